/*
 * Single-method callback that hands a value of type T to its implementer.
 */
package com.solrabex.app.utils;

public interface CompletionBlock<T> {
    void onComplete(T data);
}
