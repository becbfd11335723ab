/*
 * Stand-in for FirebaseUI's SnapshotParser (FirebaseUI needs the Firebase Realtime Database, which
 * is not served): turns a snapshot of the in-memory database into the adapter's item.
 */
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {
    T parseSnapshot(DataSnapshot snapshot);
}
