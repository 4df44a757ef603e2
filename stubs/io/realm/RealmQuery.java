// Stand-in for Realm Java's io.realm.RealmQuery: conditions on fields by name (dotted paths follow links), read by reflection.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final RealmStore store;
    private final Supplier<? extends List<?>> source;
    /** Open groups; each group is OR-ed lists of AND-ed conditions, as Realm's or() joins them. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, RealmStore store, Class<E> clazz, Supplier<? extends List<?>> source) {
        this.realm = realm;
        this.store = store;
        this.source = source;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> g = new ArrayList<>();
        g.add(new ArrayList<>());
        return g;
    }

    private static Predicate<Object> join(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> copy = new ArrayList<>();
        for (List<Predicate<Object>> and : group) copy.add(List.copyOf(and));
        return o -> copy.stream().anyMatch(and -> and.stream().allMatch(p -> p.test(o)));
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        List<List<Predicate<Object>>> g = groups.peek();
        g.get(g.size() - 1).add(p);
        return this;
    }

    private RealmQuery<E> field(String fieldName, Predicate<Object> test) {
        return add(o -> RealmStore.values(o, fieldName).stream().anyMatch(test));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean real = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
            return real ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : a.equals(b);
    }

    private static boolean sameText(Object a, String b, Case casing) {
        if (a == null || b == null) return a == b;
        return casing == Case.INSENSITIVE ? ((String) a).equalsIgnoreCase(b) : a.equals(b);
    }

    // ---- groups

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("Subgroups are not properly closed.");
        return add(join(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    // ---- conditions

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return field(fieldName, v -> sameText(v, value, casing));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return field(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return field(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return field(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        // no values: nothing matches (Realm's alwaysFalse)
        return field(fieldName, v -> values != null && Arrays.stream(values).anyMatch(s -> sameText(v, s, Case.SENSITIVE)));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return field(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return field(fieldName, Objects::nonNull);
    }

    // ---- order

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> c = Comparator.comparing(o -> (Object) RealmStore.values(o, fieldName).get(0),
                Comparator.nullsFirst(RealmQuery::compare));
        if (sortOrder == Sort.DESCENDING) c = c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    // ---- results

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Subgroups are not properly closed.");
        Predicate<Object> test = join(groups.peek());
        Comparator<Object> sortBy = order;
        Supplier<? extends List<?>> from = source;
        return new RealmResults<>(realm, store, () -> {
            List<E> out = new ArrayList<>();
            for (Object o : from.get()) if (test.test(o)) out.add((E) o);
            if (sortBy != null) out.sort((Comparator<? super E>) sortBy);
            return out;
        });
    }

    public E findFirst() {
        List<E> r = findAll().evaluate();
        return r.isEmpty() ? null : r.get(0);
    }

    public long count() {
        return findAll().evaluate().size();
    }

    public Number sum(String fieldName) {
        return sum(findAll().evaluate(), fieldName);
    }

    static Number sum(List<?> rows, String fieldName) {
        long whole = 0;
        double real = 0;
        boolean isReal = false;
        for (Object o : rows) {
            for (Object v : RealmStore.values(o, fieldName)) {
                if (v instanceof Double || v instanceof Float) isReal = true;
                // Values that are not numbers are skipped, so a sum over a text field gives 0
                // where Realm throws IllegalArgumentException.
                if (v instanceof Number) {
                    whole += ((Number) v).longValue();
                    real += ((Number) v).doubleValue();
                }
            }
        }
        return isReal ? (Number) real : (Number) whole;
    }
}
