/* Stand-in for Realm, whose native engine cannot load on the JVM: an in-memory store. */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows of each class, keyed by their @PrimaryKey field, per configuration name. */
public class Realm {
    private static final Map<String, Map<Class<?>, Map<Object, Object>>> STORES = new HashMap<>();
    private static RealmConfiguration sDefaultConfiguration = new RealmConfiguration.Builder().build();
    private final Map<Class<?>, Map<Object, Object>> mTables;

    private Realm(Map<Class<?>, Map<Object, Object>> tables) {
        mTables = tables;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        Map<Class<?>, Map<Object, Object>> tables = STORES.get(sDefaultConfiguration.mName);
        if (tables == null) {
            tables = new HashMap<>();
            STORES.put(sDefaultConfiguration.mName, tables);
        }
        return new Realm(tables);
    }

    /**
     * If the transaction throws, its earlier writes stay in place; Realm cancels them.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (Realm.class) {
            Map<Object, Object> table = mTables.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                mTables.put(object.getClass(), table);
            }
            for (Field field : object.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    // The caller's object itself is stored and returned, with no copy and no check
                    // for an open transaction, so later changes to it alter the row; Realm returns
                    // a managed copy and throws outside a transaction.
                    table.put(valueOf(object, field.getName()), object);
                    return object;
                }
            }
            throw new IllegalArgumentException(object.getClass() + " has no primary key");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (Realm.class) {
            List<E> rows = new ArrayList<>();
            Map<Object, Object> table = mTables.get(clazz);
            if (table != null) {
                for (Object row : table.values()) {
                    rows.add(clazz.cast(row));
                }
            }
            return new RealmQuery<>(rows);
        }
    }

    /** The stand-in's rows are plain objects that stay valid after close, so they are listed as they are. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E row : realmObjects) {
            copies.add(row);
        }
        return copies;
    }

    public void close() {
    }

    static Object valueOf(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + fieldName, e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
