/*
 * Stand-in for Couchbase Lite's ListenerToken (Couchbase Lite is not on Maven Central): the handle
 * Query.addChangeListener returns and Query.removeChangeListener takes.
 */
package com.couchbase.lite;

/** Identifies one registered query change listener. */
public class ListenerToken {
    final Query query;
    final QueryChangeListener listener;

    ListenerToken(Query query, QueryChangeListener listener) {
        this.query = query;
        this.listener = listener;
    }
}
