/*
 * Stand-in for Couchbase Lite's Expression (Couchbase Lite is not on Maven Central): the values
 * and conditions of a query, evaluated against each document in memory.
 */
package com.couchbase.lite;

import java.util.Map;

/**
 * A value or condition evaluated per document. Conditions yield TRUE, FALSE or null (unknown, as
 * in SQL); a row matches only on TRUE. A missing property reads as null.
 */
public class Expression {
    /** How an expression computes its value from one document. */
    interface Eval {
        Object eval(String id, Map<String, Object> props);
    }

    private final Eval eval;

    Expression(Eval eval) {
        this.eval = eval;
    }

    Object evaluate(String id, Map<String, Object> props) {
        return eval.eval(id, props);
    }

    /** The document's top-level property with this name; null when missing. */
    public static Expression property(String name) {
        // Reads only a top-level key; Couchbase Lite also follows dotted key paths into nested
        // dictionaries, which give null here.
        return new Expression((id, props) -> props.get(name));
    }

    public static Expression string(String value) {
        return value(value);
    }

    public static Expression booleanValue(boolean value) {
        return value(value);
    }

    public static Expression intValue(int value) {
        return value(value);
    }

    /** A constant; null stands for a null value. */
    public static Expression value(Object value) {
        Object stored = Values.store(value);
        return new Expression((id, props) -> stored);
    }

    /** Negation; unknown stays unknown. */
    public static Expression not(Expression expression) {
        return new Expression((id, props) -> {
            Boolean b = (Boolean) expression.evaluate(id, props);
            return b == null ? null : !b;
        });
    }

    /**
     * Equality; numbers compare by value across Integer, Long and Double. Comparing with null or
     * a missing property is unknown, never TRUE.
     */
    public Expression equalTo(Expression other) {
        return new Expression((id, props) -> {
            Object a = evaluate(id, props);
            Object b = other.evaluate(id, props);
            return a == null || b == null ? null : Values.same(a, b);
        });
    }

    /** TRUE when the value is null or missing, FALSE otherwise. */
    public Expression isNullOrMissing() {
        return new Expression((id, props) -> evaluate(id, props) == null);
    }

    /** SQL AND: FALSE if either side is FALSE, otherwise unknown if either is unknown. */
    public Expression and(Expression other) {
        return new Expression((id, props) -> {
            Boolean a = (Boolean) evaluate(id, props);
            Boolean b = (Boolean) other.evaluate(id, props);
            if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) return false;
            return a == null || b == null ? null : true;
        });
    }

    /** SQL OR: TRUE if either side is TRUE, otherwise unknown if either is unknown. */
    public Expression or(Expression other) {
        return new Expression((id, props) -> {
            Boolean a = (Boolean) evaluate(id, props);
            Boolean b = (Boolean) other.evaluate(id, props);
            if (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) return true;
            return a == null || b == null ? null : false;
        });
    }

    /** TRUE if the value equals one of the given ones; unknown when the value is null or missing. */
    public Expression in(Expression... expressions) {
        return new Expression((id, props) -> {
            Object value = evaluate(id, props);
            if (value == null) return null;
            for (Expression e : expressions) {
                if (Values.same(value, e.evaluate(id, props))) return true;
            }
            return false;
        });
    }
}
