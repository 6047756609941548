/*
 * Response built from an AppFriends value by handing its friends field to the Friends constructor.
 */
package com.talvario.drivewell.model.types;

public class RemoveFriendResponse extends Friends {

    public RemoveFriendResponse(AppFriends appFriends) {
        super(appFriends.friends);
    }
}
