package com.talvario.drivewell.model.types;

/**
 * Body of request_quote; it carries no fields.
 */
public class RequestQuoteRequest {
}
