/*
 * Holds request codes for the permission and contacts prompts, using distinct values 200 to 203 so
 * their results can be told apart, and an action name for moving to a fragment.
 */
package com.talvario.drivewell.model;

public final class DataModelConstants {

    public static final int REQUEST_CODE_ASK_GPS_PERMISSION = 200;
    public static final int REQUEST_CODE_ASK_CONTACTS_PERMISSION = 201;
    public static final int REQUEST_CODE_ASK_EXTERNAL_STORAGE = 202;
    public static final int REQUEST_CODE_ASK_CONTACTS = 203;

    public static final String WARP_TO_FRAGMENT_ACTION = "com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION";

}
