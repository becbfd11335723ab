/*
 * Stand-in for Firebase Realtime Database's Query (not served): the children of a location of the
 * in-memory tree (see FirebaseDatabase), ordered by key or by the value of one child, and cut off
 * after an endAt value.
 */
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final Double endAt;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Double endAt) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.endAt = endAt;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, endAt);
    }

    /**
     * Only the children whose order value is at or below the given one (nulls and booleans sort
     * before numbers, strings and maps after them).
     */
    public Query endAt(double value) {
        return new Query(database, path, orderByChild, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.run(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getRef(), value()));
            }
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistration(this, listener);
    }

    /**
     * Whether a write at the path can change what this query holds.
     */
    boolean isRelatedTo(List<String> writePath) {
        int common = Math.min(path.size(), writePath.size());
        return path.subList(0, common).equals(writePath.subList(0, common));
    }

    /**
     * The value at the location; for an ordered or cut query its children in the query's order
     * (null when none is left).
     */
    Object value() {
        Object value = database.getValue(path);
        if ((orderByChild == null && endAt == null) || !(value instanceof Map)) {
            return value;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Map.Entry<String, Object> child = new AbstractMap.SimpleEntry<>((String) entry.getKey(), entry.getValue());
            if (endAt == null || compareValues(orderValue(child), endAt) <= 0) {
                children.add(child);
            }
        }
        // The sort is stable, so children of the same order value stay in key order.
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> first, Map.Entry<String, Object> second) {
                return compareValues(orderValue(first), orderValue(second));
            }
        });
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderByChild == null) {
            return child.getKey();
        }
        Object value = child.getValue();
        for (String key : orderByChild.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    private static int compareValues(Object first, Object second) {
        int rankFirst = rank(first);
        int rankSecond = rank(second);
        if (rankFirst != rankSecond) {
            return rankFirst - rankSecond;
        }
        switch (rankFirst) {
            case 1:
                return ((Boolean) first).compareTo((Boolean) second);
            case 2:
                return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
            case 3:
                return ((String) first).compareTo((String) second);
            default:
                return 0;
        }
    }
}
