/* Stand-in for Realm, whose native engine cannot load on the JVM: an in-memory store. */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {
    private final List<E> mRows;

    RealmQuery(List<E> rows) {
        mRows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        List<E> kept = new ArrayList<>();
        for (E row : mRows) {
            Object field = Realm.valueOf(row, fieldName);
            if (field == null ? value == null : field.equals(value)) {
                kept.add(row);
            }
        }
        return new RealmQuery<>(kept);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        List<E> kept = new ArrayList<>();
        for (E row : mRows) {
            Object field = Realm.valueOf(row, fieldName);
            if (field != null && ((Number) field).longValue() >= from && ((Number) field).longValue() <= to) {
                kept.add(row);
            }
        }
        return new RealmQuery<>(kept);
    }

    public Number max(String fieldName) {
        Number max = null;
        for (E row : mRows) {
            Number field = (Number) Realm.valueOf(row, fieldName);
            if (field != null && (max == null || field.doubleValue() > max.doubleValue())) {
                max = field;
            }
        }
        return max;
    }

    /**
     * The results are a snapshot of the rows taken at where(); they do not update as Realm's live
     * results do.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(mRows);
        return results;
    }

    public E findFirst() {
        return mRows.isEmpty() ? null : mRows.get(0);
    }
}
