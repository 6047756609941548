/*
 * Filled from the requests_sent field; the cancel response uses the same shape.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_friend_requests_sent.
 */
public class FriendRequestsSentResponse extends AppServerResponse {
    public List<FriendRequest> requestsSent;
}
