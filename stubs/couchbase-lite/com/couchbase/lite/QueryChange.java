/*
 * Stand-in for Couchbase Lite's QueryChange (Couchbase Lite is not on Maven Central): what a
 * QueryChangeListener is handed.
 */
package com.couchbase.lite;

/** A change notification for one query. */
public class QueryChange {
    private final Query query;

    QueryChange(Query query) {
        this.query = query;
    }

    /** The query whose database changed; execute it again for the new rows. */
    public Query getQuery() {
        return query;
    }
}
