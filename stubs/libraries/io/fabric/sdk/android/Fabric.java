/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting service's loader, which no
 * registry serves. It reports every kit as started at once; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final InitializationCallback<Fabric> callback;

    private Fabric(InitializationCallback<Fabric> callback) {
        this.callback = callback;
    }

    public static Fabric with(Fabric fabric) {
        if (fabric.callback != null) {
            fabric.callback.success(fabric);
        }
        return fabric;
    }

    public static class Builder {
        private InitializationCallback<Fabric> callback;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.callback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(callback);
        }
    }
}
