/*
 * Stand-in for Firebase Realtime Database (not served): one in-memory tree per process, with
 * children, push keys, queries ordered by a child with endAt, and value and child listeners.
 * Everything that would go to or come from the database server runs on the main thread in the
 * order it was asked for; while the database is offline (goOffline) it waits, and goOnline lets it
 * run. Values are stored as the database stores them: maps of children, strings, numbers and
 * booleans (objects are turned into maps of their fields, and back, with Gson).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    static final Gson GSON = new Gson();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final Random random = new Random();
    private boolean online = true;
    private long lastPushTime;
    private int pushSequence;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void goOnline() {
        online = true;
        for (Runnable operation : waiting) {
            mainHandler.post(operation);
        }
        waiting.clear();
    }

    /**
     * Runs a server operation on the main thread, now in order when online, else after goOnline.
     */
    synchronized void run(Runnable operation) {
        if (online) {
            mainHandler.post(operation);
        } else {
            waiting.add(operation);
        }
    }

    /**
     * A key for a new child: the time in milliseconds and a counter, in hexadecimal of fixed
     * width, so keys sort in the order they were made, and a random tail.
     */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            pushSequence++;
        } else {
            lastPushTime = now;
            pushSequence = 0;
        }
        return String.format(Locale.US, "%012x%04x%04x", lastPushTime, pushSequence, random.nextInt(0x10000));
    }

    /**
     * A copy of the value stored at the path, or null.
     */
    Object getValue(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /**
     * Stores the value (already in the database's form; null removes) at the path, then tells the
     * listeners whose data changed.
     */
    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        List<Registration> related = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.query.isRelatedTo(path)) {
                related.add(registration);
                before.add(registration.query.value());
            }
        }

        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            // The parents on the way are made, or dropped when they are left empty.
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (int i = 0; i < path.size() - 1; i++) {
                parents.add(node);
                Object child = node.get(path.get(i));
                if (!(child instanceof Map)) {
                    if (value == null) {
                        node = null;
                        break;
                    }
                    child = new TreeMap<String, Object>();
                    node.put(path.get(i), child);
                }
                node = (Map<String, Object>) child;
            }
            if (node != null) {
                if (value == null) {
                    node.remove(path.get(path.size() - 1));
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                } else {
                    node.put(path.get(path.size() - 1), value);
                }
            }
        }

        for (int i = 0; i < related.size(); i++) {
            Registration registration = related.get(i);
            if (registrations.contains(registration)) {
                registration.changed(before.get(i), registration.query.value(), false);
            }
        }
    }

    void addRegistration(final Registration registration) {
        registrations.add(registration);
        run(new Runnable() {
            @Override
            public void run() {
                if (registrations.contains(registration)) {
                    registration.changed(null, registration.query.value(), true);
                }
            }
        });
    }

    void removeRegistration(Query query, Object listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener() == listener && registration.query.path.equals(query.path)) {
                iterator.remove();
            }
        }
    }

    /**
     * The database's form of a value: maps of children (no empty ones), strings, booleans, Long
     * for whole numbers and Double for others; null for nothing.
     */
    static Object toStored(Object value) {
        if (value == null) {
            return null;
        }
        return toStored(GSON.toJsonTree(value));
    }

    private static Object toStored(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                BigDecimal number = primitive.getAsBigDecimal();
                try {
                    return number.longValueExact();
                } catch (ArithmeticException e) {
                    return number.doubleValue();
                }
            }
            return primitive.getAsString();
        }
        TreeMap<String, Object> children = new TreeMap<>();
        if (element.isJsonArray()) {
            // Lists are stored as children keyed by their index.
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                putStored(children, String.valueOf(i), array.get(i));
            }
        } else {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                putStored(children, entry.getKey(), entry.getValue());
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putStored(Map<String, Object> children, String key, JsonElement element) {
        Object stored = toStored(element);
        if (stored != null) {
            children.put(key, stored);
        }
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> result = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return result;
        }
        return value;
    }

    /**
     * A listener attached to a query: a value listener hears the query's whole value when it
     * changes, a child listener hears which children were added, changed or removed.
     */
    static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;

        Registration(Query query, ValueEventListener valueListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = null;
        }

        Registration(Query query, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = null;
            this.childListener = childListener;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }

        /**
         * Tells the listener about the change from the value before to the value after; the first
         * call gives the value as it is.
         */
        void changed(Object before, Object after, boolean first) {
            if (valueListener != null) {
                if (first || (before == null ? after != null : !before.equals(after))) {
                    valueListener.onDataChange(new DataSnapshot(query.getRef(), after));
                }
                return;
            }
            Map<String, Object> oldChildren = childrenOf(before);
            Map<String, Object> newChildren = childrenOf(after);
            for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
                if (!newChildren.containsKey(entry.getKey())) {
                    childListener.onChildRemoved(new DataSnapshot(query.getRef().child(entry.getKey()), entry.getValue()));
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(query.getRef().child(entry.getKey()), entry.getValue());
                if (!oldChildren.containsKey(entry.getKey())) {
                    childListener.onChildAdded(snapshot, previousKey);
                } else if (!oldChildren.get(entry.getKey()).equals(entry.getValue())) {
                    childListener.onChildChanged(snapshot, previousKey);
                }
                previousKey = entry.getKey();
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> childrenOf(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
        }
    }
}
