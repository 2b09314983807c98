/*
 * Stand-in for Couchbase Lite's DataSource (Couchbase Lite is not on Maven Central): the database
 * a query reads.
 */
package com.couchbase.lite;

/** What a query reads from. */
public class DataSource {
    final Database database;

    DataSource(Database database) {
        this.database = database;
    }

    public static As database(Database database) {
        return new As(database);
    }

    /** A database data source (aliasing is not needed here). */
    public static class As extends DataSource {
        As(Database database) {
            super(database);
        }
    }
}
