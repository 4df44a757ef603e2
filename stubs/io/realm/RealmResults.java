// Stand-in for Realm Java's io.realm.RealmResults: a live list that runs its query again after each change.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    final RealmStore store;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(Realm realm, RealmStore store, Supplier<List<E>> query) {
        this.realm = realm;
        this.store = store;
        this.query = query;
    }

    /** The rows as they are now. */
    List<E> evaluate() {
        if (store == null) return query.get();
        store.lock.lock();
        try {
            // Unlike Realm, commits from other threads show at once, and a closed Realm is not
            // checked.
            if (rows == null || version != store.version || store.inTransaction()) {
                rows = query.get();
                version = store.version;
            }
            return rows;
        } finally {
            store.lock.unlock();
        }
    }

    @Override
    public E get(int location) {
        return evaluate().get(location);
    }

    @Override
    public int size() {
        return evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return List.copyOf(evaluate()).iterator();
    }

    public E first() {
        List<E> r = evaluate();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (store == null) throw new IllegalStateException("Listeners can only be added to managed results.");
        store.addListener(this, listener, realm);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener removes all of them, where Realm throws IllegalArgumentException.
        if (store != null) store.removeListeners(this, listener);
    }
}
