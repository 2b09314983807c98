/*
 * Stand-in for Couchbase Lite's Query (Couchbase Lite is not on Maven Central): a select, from,
 * where and limit run over the in-memory documents, plus change listeners.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A query built by QueryBuilder.select(...).from(...), optionally .where(...) and .limit(...). */
public class Query {
    private final SelectResult[] select;
    private Database database;
    private Expression where;
    private Expression limit;

    Query(SelectResult[] select) {
        this.select = select;
    }

    public Query from(DataSource dataSource) {
        database = dataSource.database;
        return this;
    }

    /** Keeps only the documents for which the condition is TRUE. */
    public Query where(Expression condition) {
        where = condition;
        return this;
    }

    /** Returns at most this many rows. */
    public Query limit(Expression count) {
        limit = count;
        return this;
    }

    /** Runs the query: matching documents in the order they were first saved. */
    public ResultSet execute() throws CouchbaseLiteException {
        long max = Long.MAX_VALUE;
        if (limit != null) {
            Object n = limit.evaluate(null, Collections.emptyMap());
            if (!(n instanceof Number)) throw new CouchbaseLiteException("Limit is not a number: " + n);
            max = ((Number) n).longValue();
        }
        List<Result> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : database.snapshot()) {
            if (rows.size() >= max) break;
            String id = doc.getKey();
            Map<String, Object> props = doc.getValue();
            if (where != null && !Boolean.TRUE.equals(where.evaluate(id, props))) continue;
            List<Object> values = new ArrayList<>();
            for (SelectResult column : select) {
                values.add(column.getExpression().evaluate(id, props));
            }
            rows.add(new Result(values));
        }
        return new ResultSet(rows);
    }

    /** The listener runs on the saving thread after every save or delete in this database. */
    public ListenerToken addChangeListener(QueryChangeListener listener) {
        // Runs synchronously on every change, even one leaving the results unchanged; Couchbase
        // Lite calls listeners asynchronously and only when the results change.
        ListenerToken token = new ListenerToken(this, listener);
        database.addListener(token);
        return token;
    }

    public void removeChangeListener(ListenerToken token) {
        database.removeListener(token);
    }
}
