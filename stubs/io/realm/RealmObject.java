// Stand-in for Realm Java's io.realm.RealmObject: a plain base class; a stored object is the object itself.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient RealmStore store;

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) throw new IllegalArgumentException("We only support adding listeners on managed objects.");
        // Unlike Realm, this does not check for a Looper.
        store.addListener(this, listener, null);
    }
}
