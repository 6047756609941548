package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.drivewell.api.Configuration;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.v;

class TrustKitConfigurator {
    private final com.datatheorem.android.trustkit.a_2 trustKit;

    TrustKitConfigurator(Context context) {
        this.trustKit = com.datatheorem.android.trustkit.a_2.a(context);
    }

    void applyPinning(v.a_2 builder, Configuration configuration) {
        URL endpoint;
        try {
            endpoint = new URL(configuration.getEndpoint());
        } catch (MalformedURLException malformedURLException) {
            CLog.e("TrustKitInstance", malformedURLException.toString());
            // With a malformed endpoint, the builder is left unchanged.
            return;
        }
        // Only the endpoint's host is used; scheme, port and path play no part.
        String hostName = endpoint.getHost();
        builder.a(this.trustKit.a(hostName));
    }
}
