/*
 * Drives a tag's challenge/response exchange over a BLE characteristic through
 * TagSynchronousAccess, which holds the challenge, the keys under test and the authorized state.
 * authorizeTag first reads a 16-byte challenge and stops early if the tag is already authorized or
 * needs no authorization. It then tries the stored keys through tryAuth, and after that asks the
 * app server up to twice for a new key and two write instructions. Keys are read from and saved to
 * TagDb by MAC address. abort() makes later challenge reads and key installs return at once.
 */
package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerTagAuthorizeTask;
import com.talvario.drivewell.service.types.TagAuthorizationRequest;
import com.talvario.drivewell.service.types.TagAuthorizationResponse;
import com.talvario.drivewell.service.types.TagInstruction;
import com.talvario.drivewell.service.types.TagSessionKey;

import java.util.Arrays;
import java.util.List;

/**
 * Authorizes a tag by challenge/response: tries the stored session keys first and
 * otherwise asks the app server for a new session key and its install instructions.
 */
public class TagAuthorizer {
    @NonNull
    private final Context mContext;
    @NonNull
    private final String tag;
    @NonNull
    private final String mTagMacAddress;
    private final TagSynchronousAccess mSync;
    private final BluetoothGattCharacteristic mTagAuthorize;
    /**
     * Set by abort(), but checked only at the start of readTagChallenge and installSessionKey, so
     * a read loop already under way still finishes.
     */
    private boolean aborting;

    public TagAuthorizer(@NonNull Context context, @NonNull String tagMacAddress, BluetoothGattCharacteristic authChar, TagSynchronousAccess sync) {
        mContext = context;
        mTagMacAddress = tagMacAddress;
        mTagAuthorize = authChar;
        mSync = sync;
        tag = "TagAuth-" + tagMacAddress;
        aborting = false;
    }

    void abort() {
        aborting = true;
    }

    List<TagSessionKey> getSessionKeys() {
        TagDb tagDb = TagDb.get(mContext);
        return tagDb.getTagSessionKeys(mTagMacAddress);
    }

    /**
     * The new key is saved as primary with the first stored key as secondary. For example, stored
     * [A, B] plus new C saves C with A as secondary. The key is also added to mSync so the current
     * session can use it.
     */
    void saveSessionKey(TagSessionKey sessionKey) {
        TagDb tagDb = TagDb.get(mContext);
        List<TagSessionKey> oldKeys = tagDb.getTagSessionKeys(mTagMacAddress);

        TagSessionKey oldSecondary = null;
        // With no stored key, the new key is saved with no secondary.
        if (oldKeys.size() > 0) {
            oldSecondary = oldKeys.get(0); // keep the current first key as the new secondary key
        }
        tagDb.saveTagSessionKeys(mTagMacAddress, sessionKey, oldSecondary);
        mSync.addSessionKey(sessionKey);
    }

    /**
     * Reads the characteristic up to twice, and a reply shorter than 17 bytes counts as a failed
     * read. The result is passed to mSync even when both reads fail, as a null challenge with
     * flags 0.
     */
    public byte[] readTagChallenge() {
        if (aborting) return null;
        if (mTagAuthorize == null) {
            CLog.i(tag, "No auth characteristic - older firmware?");
            return null;
        }

        byte[] challenge = null;
        byte challengeFlags = 0;
        int attempt;
        for (attempt = 0; attempt < 2; attempt++) {
            byte[] readResult = mSync.read(mTagAuthorize);
            if (readResult != null && readResult.length > 16) {
                // 16 challenge bytes followed by the auth flags byte
                challengeFlags = readResult[16];
                CLog.i(tag, "read auth flags " + challengeFlags + " on attempt " + attempt);
                challenge = Arrays.copyOfRange(readResult, 0, 16);
                break;
            } else {
                CLog.e(tag, "Failed to read challenge from tag on attempt " + attempt);
            }
        }

        mSync.setChallenge(challenge, challengeFlags);
        return challenge;
    }

    /**
     * Needs exactly two instructions. Each is Base64-decoded and written unencrypted, and the loop
     * keeps writing after one fails. Only when every write succeeds is a non-null key saved and
     * tryAuth run, and its result is returned.
     */
    public boolean installSessionKey(TagSessionKey sessionKey, List<TagInstruction> instructions) {
        if (aborting) return false;
        if (mTagAuthorize == null) {
            CLog.e(tag, "Cannot install key if no auth characteristic exists.");
            return false;
        }

        boolean allOk = (instructions != null && instructions.size() == 2);
        if (allOk) {
            for (TagInstruction inst : instructions) {
                byte[] data = Base64.decode(inst.data, Base64.DEFAULT);
                CLog.i(tag, "Writing auth instruction " + TagCrypto.bytesToHex(data));
                if (!mSync.write(mTagAuthorize, data, TagSynchronousAccess.WriteMode.Unencrypted)) {
                    allOk = false;
                    CLog.w(tag, "Auth instruction failed");
                }
            }
        } else {
            CLog.w(tag, "No instructions or wrong size in installSessionKey");
        }
        if (!allOk) {
            CLog.w(tag, "Unable to install new key.");
            return false;
        }

        if (sessionKey != null) {
            saveSessionKey(sessionKey);
        }

        return tryAuth();

    }

    public enum AuthorizeResult {
        SUCCESS,
        FAIL_MISSING_CHALLENGE,
        FAIL_SERVER_REJECTION,
        FAIL_MISC
    }

    /**
     * The challenge is read first because that read passes the auth flags byte to mSync before
     * isTagAuthorized and isTagAuthorizationRequired are asked.
     */
    public AuthorizeResult authorizeTag() {
        byte[] challenge = readTagChallenge();
        CLog.i(tag, "Tag challenge read");

        if (mSync.isTagAuthorized()) {
            CLog.i(tag, "Tag already authorized");
            return AuthorizeResult.SUCCESS;
        }

        if (!mSync.isTagAuthorizationRequired()) {
            CLog.i(tag, "Auth not required");
            return AuthorizeResult.SUCCESS;
        }
        // A missing challenge gets one more read after a one-second pause. Since each
        // readTagChallenge makes two attempts, that is up to four reads before
        // FAIL_MISSING_CHALLENGE.
        if (challenge == null) {
            CLog.w(tag, "Failed to read challenge - retry");
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                //unlikely, but just log it and try again
                CLog.i(tag, "Exception in sleep");
            }
            challenge = readTagChallenge();
            if (challenge == null) {
                CLog.i(tag, "Authorize tag: Missing challenge");
                return AuthorizeResult.FAIL_MISSING_CHALLENGE;
            }
        }

        // if we have any session keys to try, configure the sync to use those and then try
        // authorization
        {
            // Stored keys are tried before the server is contacted; a null list leaves mSync's
            // keys as they were.
            List<TagSessionKey> sessionKeys = getSessionKeys();
            if (sessionKeys != null) {
                mSync.setSessionKeys(sessionKeys);
            }
            if (tryAuth()) {
                return AuthorizeResult.SUCCESS;
            }
        }

        // A server response installs its key. A null response ends with FAIL_SERVER_REJECTION
        // unless it was a network failure, which moves on to the next attempt, as does a failed
        // install; if both attempts fail this way, the result is FAIL_MISC.
        for (int attempt = 0; attempt < 2; attempt++) {
            challenge = readTagChallenge();
            if (challenge != null) {
                TagAuthorizationRequest authReq = new TagAuthorizationRequest(mTagMacAddress, challenge);
                AppServerTagAuthorizeTask tagAuthTask = new AppServerTagAuthorizeTask(mContext, authReq);
                NetworkResultStatus result = tagAuthTask.makeRequest();
                TagAuthorizationResponse resp = tagAuthTask.getResponse();
                if (resp != null) {
                    if (installSessionKey(resp.getSessionKey(), resp.instructions)) {
                        return AuthorizeResult.SUCCESS;
                    }
                } else if (result != NetworkResultStatus.NETWORK_FAILURE) {
                    CLog.e(tag, "Tag refused by server during authorize_tag call.");
                    return AuthorizeResult.FAIL_SERVER_REJECTION;
                }
            } else {
                CLog.w(tag, "Unable to read challenge on attempt " + attempt);
            }
        }
        return AuthorizeResult.FAIL_MISC;
    }


    /**
     * Tries key slots 0 and 1 in turn, re-reading the challenge after each so that mSync has fresh
     * flags before isTagAuthorized is checked. If neither works, mSync is deauthorized before
     * returning false.
     */
    private boolean tryAuth() {
        CLog.i(tag, "Authorize tag: try each key");
        for (int key = 0; key < 2; key++) {
            mSync.authKey(key, mTagAuthorize);
            readTagChallenge();
            if (mSync.isTagAuthorized()) {
                CLog.i(tag, "Tag authorized");
                return true;
            }
            CLog.i(tag, "Failed to authorize tag");
        }

        CLog.i(tag, "Tag not authorized");
        mSync.deauth();
        return false;
    }
}
