/*
 * Stand-in for Firebase Realtime Database's ValueEventListener (not served): hears the whole value
 * of a location or query of the in-memory tree (see FirebaseDatabase).
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
