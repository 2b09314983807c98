/*
 * Stand-in for Couchbase Lite's SelectResult (Couchbase Lite is not on Maven Central): one column
 * of a query's rows.
 */
package com.couchbase.lite;

/** One selected column. */
public class SelectResult {
    private final Expression expression;

    private SelectResult(Expression expression) {
        this.expression = expression;
    }

    /** The whole document's properties, as a Dictionary. */
    public static SelectResult all() {
        return new SelectResult(new Expression((id, props) -> new Dictionary(props)));
    }

    /** The value of an expression, such as Meta.id. */
    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression);
    }

    Expression getExpression() {
        return expression;
    }
}
