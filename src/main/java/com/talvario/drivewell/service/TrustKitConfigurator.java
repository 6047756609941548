/*
 * Configures certificate pinning for an OkHttp client. TrustKit is initialized once from the app's
 * network security configuration, and applyPinning() installs the SSL socket factory that TrustKit
 * provides for the endpoint's host.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.drivewell.api.Configuration;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;

class TrustKitConfigurator {
    private final com.datatheorem.android.trustkit.TrustKit trustKit;

    TrustKitConfigurator(Context context) {
        this.trustKit = com.datatheorem.android.trustkit.TrustKit.initializeWithNetworkSecurityConfiguration(context);
    }

    void applyPinning(OkHttpClient.Builder builder, Configuration configuration) {
        URL endpoint;
        try {
            endpoint = new URL(configuration.getEndpoint());
        } catch (MalformedURLException malformedURLException) {
            CLog.e("TrustKitInstance", malformedURLException.toString());
            // On a malformed endpoint the builder is left unchanged, so no pinning is applied.
            return;
        }
        String hostName = endpoint.getHost();
        builder.sslSocketFactory(this.trustKit.getSSLSocketFactory(hostName));
    }
}
