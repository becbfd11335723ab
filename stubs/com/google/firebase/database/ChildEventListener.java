/*
 * Stand-in for Firebase Realtime Database's ChildEventListener (not served): hears the children of
 * a location or query of the in-memory tree (see FirebaseDatabase) that are added, changed or
 * removed; previousChildName is the key of the child before it in the query's order (null: first).
 */
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);
}
