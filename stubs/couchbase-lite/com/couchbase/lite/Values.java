/*
 * Part of the stand-in for Couchbase Lite (not on Maven Central): how the in-memory database
 * copies and compares the values stored in documents.
 */
package com.couchbase.lite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Value copying and comparison shared by documents, results and expressions. */
final class Values {
    private Values() {
    }

    /**
     * Copies a value into the stored form: strings, numbers, booleans, null, and nested maps and
     * lists of them. A Date becomes its ISO-8601 UTC string, as Couchbase Lite stores dates.
     */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date) value);
        }
        if (value instanceof Dictionary) {
            return ((Dictionary) value).toMap();
        }
        if (value instanceof Map) {
            return storeMap((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(store(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /** Copies a map of properties into the stored form. */
    static Map<String, Object> storeMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), store(entry.getValue()));
        }
        return copy;
    }

    /**
     * Equality as queries use it: numbers by value whatever their boxed type (a Float by its
     * decimal form), everything else by equals; null equals only null.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (isWhole(a) && isWhole(b)) {
                return ((Number) a).longValue() == ((Number) b).longValue();
            }
            return toDouble((Number) a) == toDouble((Number) b);
        }
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isWhole(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static double toDouble(Number n) {
        return n instanceof Float ? Double.parseDouble(n.toString()) : n.doubleValue();
    }
}
