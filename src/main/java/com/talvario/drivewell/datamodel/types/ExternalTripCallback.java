/*
 * Base class for success/error callbacks. Each instance takes its id from a static counter that
 * starts at 0 and wraps after 255, so the 257th instance gets id 0 again.
 */
package com.talvario.drivewell.datamodel.types;

import android.support.annotation.NonNull;

public abstract class ExternalTripCallback {

    private static int _idCounter = -1;

    public final int id;

    public ExternalTripCallback() {
        id = getCounter();
    }

    private static int getCounter() {
        _idCounter++;
        if (_idCounter > 255) {
            _idCounter = 0;
        }
        return _idCounter;
    }

    public abstract void onSuccess();

    public abstract void onError(@NonNull String message);

}
