package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Realm, whose native library can't load on a JVM: one in-memory store for the
 * process, shared by every instance and thread, with only the members the app calls. As in Realm,
 * an instance serves only the thread that opened it, until it is closed.
 */
public class Realm implements Closeable {
    static final List<RealmObject> rows = new ArrayList<>();
    private static final RealmConfiguration defaultConfiguration = new RealmConfiguration();
    private static final AtomicInteger open = new AtomicInteger();
    private final Thread thread = Thread.currentThread();
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Does nothing here, whereas Realm.init sets up the library and must run before
     * getDefaultInstance.
     */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        open.incrementAndGet();
        return new Realm();
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /** Instances opened on any thread and not yet closed. */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return open.get();
    }

    /** Transactions run one at a time. */
    public void executeTransaction(Transaction transaction) {
        if (closed || thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm used after close or from another thread than its own");
        }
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

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            open.decrementAndGet();
        }
    }
}
