// Stand-in for Realm Java's io.realm.RealmList: a plain list, queried with where().
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    transient RealmStore store;

    public RealmQuery<E> where() {
        // Unmanaged lists can be queried too, whereas Realm throws.
        return new RealmQuery<>(null, store, null, () -> this);
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }
}
