/*
 * Holds a value or an error; getResult returns the value unless an error was set, in which case it
 * throws it wrapped.
 */
package com.talvario.drivewell.groups;

public class Result<T> {
    public static final String TAG = "Result";

    public void setResult(T value) {
        this.value = value;
    }

    public void setError(Throwable err){
        this.error = err;
    }

    public T getResult() {
        if(error != null) {
            throw new RuntimeException(error);
        }

        return value;
    }

    Throwable error = null;
    T value = null;

}
