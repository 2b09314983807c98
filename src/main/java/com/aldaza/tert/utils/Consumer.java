/*
 * A single-method callback that receives one value of type T.
 */
package com.aldaza.tert.utils;

public interface Consumer<T> {
    void listen(T obj);
}
