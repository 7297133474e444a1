/*
 * Stand-in for Realm's query (see Realm.java). A field name may be a dotted path through a list
 * field, such as "users.value": an object matches when any element of the list does.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final RealmResults<E> results;

    RealmQuery(RealmResults<E> results) {
        this.results = results;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // Filters at once by removing objects from the one shared results list, unlike Realm,
        // which runs the query only at findAll; so findAll returns this same list, changed by any
        // later equalTo or sort.
        results.removeIf(object -> !matches(object, fieldName.split("\\."), 0, value));
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = Comparator.comparing(object -> (Comparable) get(object, fieldName));
        results.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return this;
    }

    public RealmResults<E> findAll() {
        return results;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }

    private static boolean matches(Object object, String[] path, int index, String value) {
        if (index == path.length) {
            return Objects.equals(object, value);
        }
        Object field = get(object, path[index]);
        if (field instanceof List) {
            return ((List<?>) field).stream().anyMatch(element -> matches(element, path, index + 1, value));
        }
        return matches(field, path, index + 1, value);
    }

    private static Object get(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }
}
