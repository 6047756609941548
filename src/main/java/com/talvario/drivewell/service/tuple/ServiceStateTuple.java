/*
 * Immutable record of the service's foreground flag, its ServiceState and the app's importance,
 * exposed only through toString. It does not override equals, so instances compare by identity.
 */
package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.service.types.AppImportance;

public class ServiceStateTuple extends Tuple {
    final boolean isForeground;
    final ServiceState state;
    final AppImportance appImportance;

    public ServiceStateTuple(boolean isForeground, ServiceState state, AppImportance appImportance) {
        this.isForeground = isForeground;
        this.state = state;
        this.appImportance = appImportance;
    }

    @Override
    public String toString() {
        return "ServiceStateTuple{" +
                "isForeground=" + isForeground +
                ", state=" + state +
                ", appImportance=" + appImportance +
                '}';
    }
}
