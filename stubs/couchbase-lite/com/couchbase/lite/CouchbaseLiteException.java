/*
 * Stand-in for Couchbase Lite's CouchbaseLiteException (Couchbase Lite is not on Maven Central):
 * the checked exception the database and query calls declare.
 */
package com.couchbase.lite;

/** Thrown when a database or query operation fails. */
public class CouchbaseLiteException extends Exception {
    /**
     * Message only; the library's exception also carries an error domain and code.
     */
    public CouchbaseLiteException(String message) {
        super(message);
    }
}
