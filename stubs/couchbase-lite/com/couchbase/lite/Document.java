/*
 * Stand-in for Couchbase Lite's Document (Couchbase Lite is not on Maven Central): a snapshot of
 * one stored document.
 */
package com.couchbase.lite;

import java.util.Map;

/** A document as it was when read: its id and properties. */
public class Document {
    private final String id;
    final Map<String, Object> props;

    Document(String id, Map<String, Object> props) {
        this.id = id;
        this.props = Values.storeMap(props);
    }

    public String getId() {
        return id;
    }

    /** A plain, modifiable copy of the properties, nested maps and lists included. */
    public Map<String, Object> toMap() {
        return Values.storeMap(props);
    }

    /** An editable copy with the same id; saving it replaces this document. */
    public MutableDocument toMutable() {
        return new MutableDocument(id, props);
    }
}
