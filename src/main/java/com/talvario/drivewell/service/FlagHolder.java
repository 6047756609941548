/*
 * Holds one mutable boolean flag, false until setEnabled is called.
 */
package com.talvario.drivewell.service;

public class FlagHolder {

    private boolean _Enabled = false;

    public void setEnabled(boolean bool) {
        _Enabled = bool;
    }

    public boolean getEnabled() {
        return _Enabled;
    }
}
