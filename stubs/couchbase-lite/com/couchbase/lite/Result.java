/*
 * Stand-in for Couchbase Lite's Result (Couchbase Lite is not on Maven Central): one row of a
 * query.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** One row: the selected columns in select order. */
public class Result {
    private final List<Object> values;

    Result(List<Object> values) {
        this.values = values;
    }

    /** The column's value if it is a string, otherwise null. */
    public String getString(int index) {
        Object value = values.get(index);
        return value instanceof String ? (String) value : null;
    }

    /** The column's value; SelectResult.all() gives a Dictionary. */
    public Object getValue(int index) {
        return values.get(index);
    }

    /** The columns as plain values (a Dictionary becomes a Map). */
    public List<Object> toList() {
        List<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(Values.store(value));
        }
        return list;
    }
}
