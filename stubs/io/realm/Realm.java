// Stand-in for Realm Java's io.realm.Realm: an in-memory object store shared by every Realm opened on one configuration.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    static Context applicationContext;

    final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void init(Context context, String userAgent) {
        // The user agent is ignored.
        init(context);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        // The schema version and the migration are never applied here, whereas Realm runs the
        // migration when it opens an older file.
        return new Realm(RealmStore.of(configuration));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, store, clazz, () -> store.table(clazz));
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkIfValid();
        store.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (store.inTransaction()) store.cancel();
            throw e;
        }
        store.commit();
    }

    public void insert(RealmModel object) {
        store.checkInTransaction();
        store.upsert(object, false, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmModel object) {
        store.checkInTransaction();
        store.upsert(object, true, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        store.checkInTransaction();
        // The returned object is the argument itself or the stored object with the same key, not a
        // separate managed copy as Realm returns.
        return (E) store.upsert(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        store.checkInTransaction();
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
        for (RealmModel o : objects) store.upsert(o, true, seen);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.checkInTransaction();
        store.delete(List.copyOf(store.table(clazz)));
    }

    public boolean isEmpty() {
        checkIfValid();
        store.lock.lock();
        try {
            for (List<Object> table : store.tables.values()) if (!table.isEmpty()) return false;
            return true;
        } finally {
            store.lock.unlock();
        }
    }

    @Override
    public void close() {
        closed = true;
        store.listeners.removeIf(l -> l.realm == this);
    }

    private void checkIfValid() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
