/*
 * Stand-in for Couchbase Lite's QueryChangeListener (Couchbase Lite is not on Maven Central).
 */
package com.couchbase.lite;

/** Called after each change to the query's database. */
public interface QueryChangeListener {
    void changed(QueryChange change);
}
