/*
 * Stand-in for FirebaseUI's FirebaseRecyclerOptions (FirebaseUI needs the Firebase Realtime
 * Database, which is not served): the query whose children a FirebaseRecyclerAdapter shows, and the
 * parser that makes items of them.
 */
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {
    private final Query query;
    private final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public Query getQuery() {
        return query;
    }

    public SnapshotParser<T> getParser() {
        return parser;
    }

    public static class Builder<T> {
        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
