/*
 * Stand-in for Firebase Realtime Database's DatabaseError (not served): why an operation on the
 * in-memory tree (see FirebaseDatabase) failed.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
