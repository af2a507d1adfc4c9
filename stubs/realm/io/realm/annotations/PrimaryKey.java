package io.realm.annotations;

/**
 * Stand-in for Realm's primary key annotation.
 */
public @interface PrimaryKey {
}
