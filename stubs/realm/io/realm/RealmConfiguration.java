package io.realm;

/**
 * Stand-in for Realm's configuration: the stand-in has one store, so this holds nothing.
 */
public class RealmConfiguration {
}
