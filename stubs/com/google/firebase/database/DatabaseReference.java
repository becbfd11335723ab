/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (not served): a location of the
 * in-memory tree (see FirebaseDatabase) that can be written, removed, and given new children under
 * push keys.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    /**
     * The location under this one; the path may name several levels, as "a/b".
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * A new child under a key that sorts after the keys pushed before it.
     */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /**
     * The last key of the path; null for the root.
     */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Stores the value here (an object as the map of its fields); the listener hears when it is
     * stored, or why it could not be.
     */
    public void setValue(Object value, final CompletionListener listener) {
        final Object stored;
        try {
            stored = FirebaseDatabase.toStored(value);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onComplete(new DatabaseError("Cannot store the value: " + e.getMessage()), this);
            }
            return;
        }
        database.run(new Runnable() {
            @Override
            public void run() {
                database.write(path, stored);
                if (listener != null) {
                    listener.onComplete(null, DatabaseReference.this);
                }
            }
        });
    }

    public void removeValue() {
        database.run(new Runnable() {
            @Override
            public void run() {
                database.write(path, null);
            }
        });
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
