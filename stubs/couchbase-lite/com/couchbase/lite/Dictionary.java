/*
 * Stand-in for Couchbase Lite's Dictionary (Couchbase Lite is not on Maven Central): what
 * SelectResult.all() yields, a document's properties.
 */
package com.couchbase.lite;

import java.util.Map;

/** A read-only set of properties. */
public class Dictionary {
    private final Map<String, Object> props;

    Dictionary(Map<String, Object> props) {
        this.props = Values.storeMap(props);
    }

    /** A plain, modifiable copy of the properties, nested maps and lists included. */
    public Map<String, Object> toMap() {
        return Values.storeMap(props);
    }
}
