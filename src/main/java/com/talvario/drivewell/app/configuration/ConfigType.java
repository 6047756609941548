package com.talvario.drivewell.app.configuration;

/**
 * Where a client configuration comes from: built into the app, the company's remote settings, or
 * the signed-in user's settings.
 */
public enum ConfigType {
    EMBEDDED_COMPANY_CONFIG,
    REMOTE_COMPANY_CONFIG,
    USER_CONFIG
}
