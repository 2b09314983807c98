/*
 * Stand-in for Couchbase Lite's ResultSet (Couchbase Lite is not on Maven Central): the rows a
 * query returned.
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** The rows of one query run, read once, by next() or by iterating. */
public class ResultSet implements Iterable<Result> {
    private final List<Result> rows;
    private int position;

    ResultSet(List<Result> rows) {
        this.rows = rows;
    }

    /** The next row, or null when none are left. */
    public synchronized Result next() {
        return position < rows.size() ? rows.get(position++) : null;
    }

    /** Iterates over the rows not yet read. */
    @Override
    public Iterator<Result> iterator() {
        return new Iterator<Result>() {
            @Override
            public boolean hasNext() {
                synchronized (ResultSet.this) {
                    return position < rows.size();
                }
            }

            @Override
            public Result next() {
                Result row = ResultSet.this.next();
                if (row == null) throw new NoSuchElementException();
                return row;
            }
        };
    }
}
