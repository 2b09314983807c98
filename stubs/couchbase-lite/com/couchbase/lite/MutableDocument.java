/*
 * Stand-in for Couchbase Lite's MutableDocument (Couchbase Lite is not on Maven Central): a
 * document being built or edited before Database.save.
 */
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** An editable document; new ones get a generated id. */
public class MutableDocument extends Document {
    public MutableDocument() {
        this(new HashMap<>());
    }

    /** A new document holding a copy of the given properties. */
    public MutableDocument(Map<String, Object> data) {
        this(UUID.randomUUID().toString(), data);
    }

    MutableDocument(String id, Map<String, Object> data) {
        super(id, data);
    }

    /** Sets one property (a copy of the value); a Date is stored as its ISO-8601 string. */
    public MutableDocument setValue(String key, Object value) {
        props.put(key, Values.store(value));
        return this;
    }
}
