/*
 * Gson fills this from the requests_received field, and it stays null when the field is absent.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_friend_requests_received.
 */
public class FriendRequestsResponse extends AppServerResponse {
    public List<FriendRequest> requestsReceived;
}
