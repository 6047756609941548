package com.talvario.drivewell.model.types;

/**
 * One piece of server-supplied marketing copy, looked up by key.
 */
public class MarketingMaterial {
    public String text;
    public String url;
    public String html;
}
