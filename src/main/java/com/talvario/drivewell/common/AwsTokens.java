/*
 * Holds an access key, secret key, session token and expiration, and persists them as Gson JSON
 * under one key in the Sp preference store. set stamps the object with the current time through
 * created() before saving. get reloads it, and drops it and returns null when it has no
 * expiration, has passed it, or was stamped more than six hours ago. Sp.get(Context) must have run
 * before set or get.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

public class AwsTokens {
    private final static String TAG = "AwsTokens";
    public final String accessKey;
    public final Date expiration;
    public final String secretKey;
    public final String sessionToken;

    private static String AWS_TOKENS = "AWS_TOKENS";

    private long createTs; // set by created(); tokens older than six hours count as expired

    /**
     * createTs stays 0 here, so a new object reports isExpired() true until created() runs.
     */
    public AwsTokens(String accessKey, Date expiration, String secretKey, String sessionToken) {
        this.accessKey = accessKey;
        this.expiration = expiration;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    @Override
    public String toString()
    {
        return "AwsTokens ["
                + "accessKey="
                + StringUtils.getShortenedString(accessKey)
                + ", expiration="
                + expiration
                + ", secretKey="
                + StringUtils.getShortenedString(secretKey)
                + ", sessionToken="
                + StringUtils.getShortenedString(sessionToken)
                + ", createTs="
                + createTs
                + "]";
    }

    public void created()
    {
        createTs = System.currentTimeMillis();
    }

    public boolean isExpired() {
        long nowTs = System.currentTimeMillis();

        // six hours
        if(Math.abs(createTs-nowTs) > 21600000L) {
            return true;
        }

        long expMs = expiration != null ? expiration.getTime() : 0;
        return expMs == 0 || expMs < nowTs;

    }

    public synchronized static void set(AwsTokens tokens) {
        if (tokens == null) {
            Sp.get().edit().remove(AWS_TOKENS).apply();
        } else {
            // Stamping changes the caller's object too, and createTs is serialized along with the
            // credentials, so the age check still works after a reload.
            tokens.created();
            Sp.get().edit()
                    .putString(AWS_TOKENS, CmtService.getGson().toJson(tokens, new TypeToken<AwsTokens>() {
                    }.getType()))
                    .apply();
        }
    }

    public synchronized static AwsTokens get() {
        try {
            String tokens = Sp.get().getString(AWS_TOKENS, null);
            if (tokens == null) {
                return null;
            }
            AwsTokens tok = CmtService.getGson().fromJson(tokens, new TypeToken<AwsTokens>() {
            }.getType());
            if (tok.isExpired()) {
                Sp.get().edit().remove(AWS_TOKENS).apply();
                return null;
            }
            return tok;
        }
        catch(Exception e) {
            CLog.e(TAG,"getAwsTokens",e);
            return null;
        }
    }

    public static void invalidate() {
        set(null);
    }

}
