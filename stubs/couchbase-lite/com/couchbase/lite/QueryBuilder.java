/*
 * Stand-in for Couchbase Lite's QueryBuilder (Couchbase Lite is not on Maven Central): where
 * queries start.
 */
package com.couchbase.lite;

/** Starts a query. */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    /** A query returning these columns; continue with from, then where and limit. */
    public static Query select(SelectResult... results) {
        return new Query(results);
    }
}
