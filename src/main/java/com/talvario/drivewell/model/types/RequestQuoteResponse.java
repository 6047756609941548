package com.talvario.drivewell.model.types;

/**
 * Answer to request_quote.
 */
public class RequestQuoteResponse extends AppServerResponse {
}
