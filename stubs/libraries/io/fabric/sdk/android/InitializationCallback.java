/* Stand-in for Fabric's InitializationCallback (see Fabric). */
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T result);

    void failure(Exception e);
}
