package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * Answer to get_aws_tokens: temporary credentials for the results bucket.
 */
public class AwsTokens extends AppServerResponse {
    public String accessKey;
    public Date expiration;
    public String secretKey;
    public String sessionToken;
}
