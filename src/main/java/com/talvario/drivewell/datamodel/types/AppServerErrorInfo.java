/*
 * Holds the list of strings named conflictFields that comes with an AppServer error, and prints
 * it.
 */
package com.talvario.drivewell.datamodel.types;

import java.util.List;

public class AppServerErrorInfo {
    public List<String> conflictFields;
    @Override
    public String toString() {
        return "AppServerErrorInfo{" +
                "conflictFields=" + conflictFields +
                '}';
    }
}
