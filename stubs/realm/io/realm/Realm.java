package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm, whose native library can't load on a JVM: one in-memory store for the
 * process, shared by every instance and thread, with only the members the app calls.
 */
public class Realm {
    static final List<RealmObject> rows = new ArrayList<>();
    private static final Realm instance = new Realm();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return instance;
    }

    /** Transactions run one at a time. */
    public void executeTransaction(Transaction transaction) {
        synchronized (rows) {
            transaction.execute(this);
        }
    }

    public void insert(RealmObject object) {
        rows.add(object);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }
}
