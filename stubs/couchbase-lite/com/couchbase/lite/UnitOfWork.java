/*
 * Stand-in for Couchbase Lite's UnitOfWork (Couchbase Lite is not on Maven Central): the body of
 * Database.inBatch.
 */
package com.couchbase.lite;

/** Work run as one batch by Database.inBatch. */
public interface UnitOfWork {
    void run() throws CouchbaseLiteException;
}
