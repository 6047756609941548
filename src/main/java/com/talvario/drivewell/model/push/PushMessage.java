/*
 * Holds a parsed push: where a tap should lead (screen, URL or friend), the text to show, and the
 * note id. Also holds the note-id constants and intent-extra keys shared with NotificationHelper.
 */
package com.talvario.drivewell.model.push;

public class PushMessage {
    public final String targetView;
    public final String targetUrl;
    public final String customText;
    public final int targetFriendId;
    /**
     * Not final because PushMessageIntentService creates messages with 0 and sets the id
     * afterwards from the push type; an id left at 0 makes NotificationHelper draw a random one.
     */
    public int noteId;

    static public final String NOTIFICATIION_OPEN_FB_DIALOG = "com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG";
    static public final String NOTIFICATION_TARGET_FRIEND_ID = "com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID";
    /**
     * Fixed ids let a newer push of the same kind replace the earlier notification instead of
     * stacking beside it.
     */
    static public final int NOTE_ID_FRIEND_REQUESTS = 45012;
    static public final int NOTE_ID_FRIEND_MESSAGES = 45013;
    static public final int NOTE_ID_NEW_FRIENDS = 45014;
    static public final int NOTE_ID_NEW_RESULTS = 45015;
    static public final int NOTE_ID_NEW_ACHIEVEMENTS = 45016;
    static public final int NOTE_ID_FB_CONNECT = 45017;
    /**
     * Ids cleared when the app comes to the foreground; NOTE_ID_FB_CONNECT is left out.
     */
    public static final int[] INFO_NOTE_LIST = new int[]{NOTE_ID_FRIEND_REQUESTS, NOTE_ID_FRIEND_MESSAGES, NOTE_ID_NEW_FRIENDS, NOTE_ID_NEW_RESULTS, NOTE_ID_NEW_ACHIEVEMENTS};

    @Override
    public String toString() {
        return "PushMessage [targetView=" + targetView + ", targetUrl=" + targetUrl + ", customText=" + customText
                + ", targetFriendId=" + targetFriendId + ", noteId=" + noteId + "]";
    }

    public PushMessage(String targetView, String targetUrl, String customText, int targetFriendId, int noteId) {
        this.targetView = targetView;
        this.targetUrl = targetUrl;
        this.customText = customText;
        this.targetFriendId = targetFriendId;
        this.noteId = noteId;
    }
}
