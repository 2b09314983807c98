/*
 * Stand-in for Couchbase Lite's Meta (Couchbase Lite is not on Maven Central): a document's
 * metadata in queries.
 */
package com.couchbase.lite;

/** Document metadata usable in queries. */
public final class Meta {
    /** The document's id. */
    public static final Expression id = new Expression((docId, props) -> docId);

    private Meta() {
    }
}
