// Stand-in internals for Realm Java's storage engine: one in-memory object store per configuration.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/** Plain Java objects kept by reference, one table per model class; shared by every Realm on the same path. */
final class RealmStore {
    /**
     * Stores last for the life of the process, and nothing is written to the configured file,
     * unlike Realm, which keeps the data on disk.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final int MAX_DEPTH = 4; // linked objects watched by change listeners, as Realm's deep change check

    final ReentrantLock lock = new ReentrantLock();
    final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    volatile long version;
    private Map<Class<?>, List<Object>> rollback;

    static synchronized RealmStore of(RealmConfiguration configuration) {
        return STORES.computeIfAbsent(configuration.getPath(), p -> new RealmStore());
    }

    // ---- transactions

    void begin() {
        if (lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        lock.lock();
        rollback = new HashMap<>();
        tables.forEach((c, t) -> rollback.put(c, new ArrayList<>(t)));
    }

    void commit() {
        checkInTransaction();
        rollback = null;
        version++;
        lock.unlock();
        notifyListeners();
    }

    /** Puts back the objects added or removed since begin(); field values set on plain objects stay as set. */
    void cancel() {
        checkInTransaction();
        for (List<Object> table : tables.values()) {
            for (Object o : table) manage(o, false);
        }
        tables.clear();
        tables.putAll(rollback);
        for (List<Object> table : tables.values()) {
            for (Object o : table) manage(o, true);
        }
        rollback = null;
        version++;
        lock.unlock();
    }

    boolean inTransaction() {
        return lock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- writes

    /** Stores o and every object it links to; with update, an object whose primary key is stored already is copied onto it. */
    Object upsert(Object o, boolean update, IdentityHashMap<Object, Object> seen) {
        Object done = seen.get(o);
        if (done != null) return done;
        List<Object> table = table(o.getClass());
        Field pk = primaryKey(o.getClass());
        Object target = o;
        if (pk != null && !containsIdentity(table, o)) {
            Object key = get(pk, o);
            for (Object other : table) {
                if (Objects.equals(get(pk, other), key)) {
                    // Realm throws RealmPrimaryKeyConstraintException here instead.
                    if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key);
                    target = other;
                    break;
                }
            }
        }
        seen.put(o, target);
        if (target == o && !containsIdentity(table, o)) {
            // The object is stored by reference, not copied as Realm's insert does, so later
            // changes to it reach the store even outside a transaction.
            table.add(o);
            manage(o, true);
            version++;
        }
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object e : (RealmList<?>) v) items.add(e instanceof RealmModel ? upsert(e, update, seen) : e);
                @SuppressWarnings("unchecked")
                RealmList<Object> list = (RealmList<Object>) get(f, target);
                if (list == null) {
                    list = new RealmList<>();
                    set(f, target, list);
                }
                list.clear();
                list.addAll(items);
                list.store = this;
            } else {
                if (v instanceof RealmModel) v = upsert(v, update, seen);
                if (target != o || v != get(f, target)) set(f, target, v);
            }
        }
        return target;
    }

    void delete(Collection<?> objects) {
        IdentityHashMap<Object, Boolean> gone = new IdentityHashMap<>();
        for (Object o : objects) gone.put(o, true);
        if (gone.isEmpty()) return;
        for (List<Object> table : tables.values()) table.removeIf(gone::containsKey);
        for (Object o : gone.keySet()) manage(o, false);
        // links to the deleted objects go, as in Realm
        for (List<Object> table : tables.values()) {
            for (Object o : table) {
                for (Field f : fields(o.getClass())) {
                    Object v = get(f, o);
                    if (v instanceof RealmList) ((RealmList<?>) v).removeIf(gone::containsKey);
                    else if (v != null && gone.containsKey(v)) set(f, o, null);
                }
            }
        }
        version++;
    }

    List<Object> table(Class<?> c) {
        return tables.computeIfAbsent(c, k -> new ArrayList<>());
    }

    private static boolean containsIdentity(List<Object> list, Object o) {
        for (Object e : list) if (e == o) return true;
        return false;
    }

    private void manage(Object o, boolean managed) {
        if (o instanceof RealmObject) ((RealmObject) o).store = managed ? this : null;
    }

    // ---- reflection on the model classes

    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> s = k; s != null && s != RealmObject.class && s != Object.class; s = s.getSuperclass()) {
                for (Field f : s.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Fields annotated @Ignore are read and stored too, since only static and
                    // transient fields are skipped, whereas Realm leaves @Ignore fields out.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return out;
        });
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + c.getSimpleName());
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values a (dotted) field path reaches from o; a list on the way gives one value per element. */
    static List<Object> values(Object o, String path) {
        List<Object> current = new ArrayList<>();
        current.add(o);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : current) {
                if (c == null) {
                    next.add(null);
                    continue;
                }
                Object v = get(field(c.getClass(), name), c);
                if (v instanceof RealmList) next.addAll((RealmList<?>) v);
                else next.add(v);
            }
            current = next;
        }
        return current;
    }

    // ---- change listeners

    static final class Listener {
        final Object target;
        final RealmChangeListener<Object> listener;
        /**
         * This is null for object listeners, so Realm.close() leaves them in place, whereas Realm
         * stops an instance's listeners when it closes.
         */
        final Realm realm;
        final Looper looper = Looper.myLooper();
        Object last;

        Listener(Object target, RealmChangeListener<Object> listener, Realm realm) {
            this.target = target;
            this.listener = listener;
            this.realm = realm;
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Object target, RealmChangeListener<?> listener, Realm realm) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        Listener l = new Listener(target, (RealmChangeListener<Object>) listener, realm);
        lock.lock();
        try {
            l.last = state(target);
        } finally {
            lock.unlock();
        }
        listeners.add(l);
    }

    void removeListeners(Object target, RealmChangeListener<?> listener) {
        listeners.removeIf(l -> l.target == target && (listener == null || l.listener == listener));
    }

    /** Calls each listener whose object or results changed, on the thread that added it when that thread has a Looper. */
    private void notifyListeners() {
        for (Listener l : listeners) {
            Object now;
            lock.lock();
            try {
                now = state(l.target);
            } finally {
                lock.unlock();
            }
            if (Objects.equals(now, l.last)) continue;
            l.last = now;
            if (l.looper != null && l.looper != Looper.myLooper()) {
                new Handler(l.looper).post(() -> {
                    if (listeners.contains(l)) l.listener.onChange(l.target);
                });
            } else {
                // Without a Looper the listener runs on the committing thread, inside commit,
                // whereas Realm accepts listeners only on Looper threads.
                l.listener.onChange(l.target);
            }
        }
    }

    private static Object state(Object target) {
        if (target instanceof RealmResults) {
            List<Object> out = new ArrayList<>();
            for (Object o : ((RealmResults<?>) target).evaluate()) out.add(state(o, 0, new IdentityHashMap<>()));
            return out;
        }
        return state(target, 0, new IdentityHashMap<>());
    }

    private static Object state(Object v, int depth, IdentityHashMap<Object, Boolean> path) {
        if (v instanceof RealmModel) {
            List<Object> out = new ArrayList<>();
            out.add(System.identityHashCode(v));
            if (v instanceof RealmObject && ((RealmObject) v).store == null) out.add("deleted");
            if (depth > MAX_DEPTH || path.containsKey(v)) return out;
            path.put(v, true);
            for (Field f : fields(v.getClass())) out.add(state(get(f, v), depth + 1, path));
            path.remove(v);
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) v) out.add(state(e, depth, path));
            return out;
        }
        if (v instanceof Date) return ((Date) v).getTime();
        return v;
    }
}
