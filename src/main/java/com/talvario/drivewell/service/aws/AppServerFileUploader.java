/*
 * Uploads a local file over HTTP to a given URL through an HttpURLConnection carrying the app's
 * identity headers. The session ID is resolved once at construction and added to every connection.
 * upload sets the length, content type, optional AWS token headers and a Content-Encoding taken
 * from the file extension. It then writes the body and returns the connection without reading the
 * response.
 */
package com.talvario.drivewell.service.aws;

import android.content.Context;
import android.os.Build;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.KeystoreHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppServerFileUploader {
    /**
     * Null when neither stored form exists or decryption fails; the session header is then
     * omitted.
     */
    final String sessionId;

    public AppServerFileUploader(Context context) {
        sessionId = loadSessionId(context);
    }

    private String loadSessionId(Context context) {
        String sessionId = Sp.get(context).getString("session_id", null);
        String encryptedSessionId = Sp.get(context).getString("encrypted_session_id", null);
        if (sessionId != null) {
            return sessionId;
        } else if (encryptedSessionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return KeystoreHelper.get(context).decrypt(encryptedSessionId);
            } catch (Exception e) {
                CLog.e("AppServerUploader", "getSessionId", e);
            }
        }
        return null;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        AppConfiguration config = AppConfiguration.getConfiguration();

        conn.setRequestProperty("X-Cmt-Api-Key", config.getApiKey());
        conn.setRequestProperty("X-Cmt-Deviceid", config.getDeviceID());
        conn.setRequestProperty("X-Cmt-Version", config.getAppVersion());

        // user headers, if any
        String userID = config.getUserSecret();
        // The user secret is sent as the user ID header only when one is configured.
        if (userID != null) {
            conn.setRequestProperty("X-Cmt-Userid", userID);
        }

        if (sessionId != null) {
            conn.setRequestProperty("X-Cmt-Session-id", sessionId);
        }

        return conn;
    }

    public HttpURLConnection upload(URL url, File file,
                                    String contentType, boolean hasAwsCredentials) throws IOException {
        HttpURLConnection conn = createConnection(url);
        configureUpload(conn, file, contentType, hasAwsCredentials);

        // The body is copied in 64 KB chunks; try-with-resources closes both streams, but the
        // connection is left for the caller to read and close.
        try (OutputStream os = conn.getOutputStream();
             FileInputStream is = new FileInputStream(file)) {
            int count;
            byte[] buffer = new byte[64 * 1024];
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        }
        return conn;
    }

    private void configureUpload(HttpURLConnection urlConnection, File file, String contentType, boolean hasAwsCredentials) {
        urlConnection.setDoOutput(true);
        // Fixed-length streaming needs the bytes written to match file.length() exactly, so the
        // file must not change between this call and the copy loop.
        urlConnection.setFixedLengthStreamingMode((int) file.length());
        urlConnection.setRequestProperty("Content-Type", contentType);

        AwsTokens tokens = AwsTokens.get();

        // AWS headers are added only when the caller asks for them and tokens are available;
        // otherwise the upload goes ahead without them.
        if (hasAwsCredentials && tokens != null) {
            String key = tokens.accessKey;
            String secret = tokens.secretKey;
            String sessionToken = tokens.sessionToken;

            urlConnection.setRequestProperty("X-Cmt-Aws-Access-Key", key);
            urlConnection.setRequestProperty("X-Cmt-Aws-Secret-Key", secret);
            urlConnection.setRequestProperty("X-Cmt-Aws-Session-Token", sessionToken);
        }

        // Only the last dot-separated part picks the encoding: data.json.gz splits into [data,
        // json, gz] and gives gzip, while a name with no known suffix sends no Content-Encoding
        // header.
        String[] filenameParts = file.getName().split("[.]");
        if (filenameParts.length > 0) {
            String contentEncoding = null;
            if (filenameParts[filenameParts.length-1].equals("gz")) {
                contentEncoding = "gzip";
            } else if (filenameParts[filenameParts.length-1].equals("bz2")) {
                contentEncoding = "bzip2";
            }
            if (contentEncoding != null) {
                urlConnection.setRequestProperty("Content-Encoding", contentEncoding);
            }
        }
    }

}
