package io.realm;

import java.lang.reflect.Field;

/**
 * Stand-in for Realm's query: filters the stored rows of one class by a field's name and value.
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> results = new RealmResults<>();

    /**
     * Rows are gathered when the query is made, not when findAll runs as in Realm.
     */
    RealmQuery(Class<E> clazz) {
        for (RealmObject row : Realm.rows) {
            if (clazz.isInstance(row)) {
                results.add(clazz.cast(row));
            }
        }
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        results.removeIf(row -> {
            try {
                Field field = row.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                return !value.equals(field.get(row));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(fieldName, e);
            }
        });
        return this;
    }

    public RealmResults<E> findAll() {
        return results;
    }
}
