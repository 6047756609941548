/*
 * Chainable settings for the model: each setter stores one value and returns this, so calls can go
 * in any order. Add-friends and Facebook auto-friend sharing start as true, initial-location
 * sending as false, and the service class and listener as null until set.
 */
package com.talvario.drivewell.model.types;

public class ModelConfiguration {
    /**
     * Raw Class, so nothing checks what type is stored; getServiceClass returns the last value
     * set, or null.
     */
    private Class serviceClass;
    private boolean sendUsersInitialLocation;
    private boolean enableAddFriends = true;
    private boolean sharingWithFbAutoFriends = true;
    private TelematicsServiceListener listener = null;

    public Class getServiceClass() {
        return serviceClass;
    }

    public ModelConfiguration setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
        return this;
    }

    public ModelConfiguration setSendUsersInitialLocation(boolean sendUsersInitialLocation) {
        this.sendUsersInitialLocation = sendUsersInitialLocation;
        return this;
    }

    public boolean isSendUsersInitialLocation() { return sendUsersInitialLocation; }

    public ModelConfiguration setEnableAddFriends(boolean enableAddFriends) {
        this.enableAddFriends = enableAddFriends;
        return this;
    }

    public boolean isAddFriendsEnabled() { return enableAddFriends; }

    public ModelConfiguration setListener(TelematicsServiceListener listener) {
        this.listener = listener;
        return this;
    }

    public TelematicsServiceListener getListener() { return listener; }

    /**
     * Its name differs from the getter getSharingWithFbAutoFriendsDefault below, but both use the
     * same field.
     */
    public ModelConfiguration setIsFacebookAutoFriendingEnabled(boolean enableSharingWithFbAutoFriends) {
        this.sharingWithFbAutoFriends = enableSharingWithFbAutoFriends;
        return this;
    }

    /**
     * Whether in-app sharing to Facebook by default should share to all friends (False) or just Facebook auto-friends (True)
     */
    public boolean getSharingWithFbAutoFriendsDefault() { return sharingWithFbAutoFriends; }
}
