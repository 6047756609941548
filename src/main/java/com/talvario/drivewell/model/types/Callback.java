/*
 * Single-method interface that hands a result of type T to a receiver.
 */
package com.talvario.drivewell.model.types;

public interface Callback<T> {
    void post(T arg);
}
