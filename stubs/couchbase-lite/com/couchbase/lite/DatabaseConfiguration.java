/*
 * Stand-in for Couchbase Lite's DatabaseConfiguration (Couchbase Lite is not on Maven Central):
 * it only records the app's files directory, which with the name identifies a database.
 */
package com.couchbase.lite;

import android.content.Context;

/** Where a database lives: the context's files directory, as on a phone. */
public class DatabaseConfiguration {
    final String directory;

    public DatabaseConfiguration(Context context) {
        this.directory = context.getFilesDir().getAbsolutePath();
    }
}
