package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's query results: a list of stored rows that can delete them from the store.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    /**
     * No write-transaction check, unlike Realm.
     */
    public boolean deleteAllFromRealm() {
        Realm.rows.removeAll(this);
        clear();
        return true;
    }
}
