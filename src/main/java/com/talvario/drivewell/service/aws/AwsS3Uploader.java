/*
 * Uploads a file to S3 under the key userSecret/deviceId/fileName in the configured uploads
 * bucket, with AES-256 server-side encryption. One S3 client, built from temporary session tokens,
 * the configured endpoint and a resolved region, is reused across calls. A client error discards
 * it and invalidates the tokens so that the next call rebuilds it. Missing tokens or a missing
 * user secret throw UploaderException, while other upload failures return false.
 */
package com.talvario.drivewell.service.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FileUploader;

import java.io.File;

// not thread-safe: the S3 client is created lazily without synchronization.
public class AwsS3Uploader implements FileUploader {
    private AmazonS3Client s3Client;

    @Override
    public boolean uploadFile(int id, File file) throws UploaderException {
        // The client is built on first use and kept. It is reset after a client error so that
        // it is rebuilt with fresh tokens.
        if (s3Client == null) {
            s3Client = createS3Client();
            if (s3Client == null) {
                throw new UploaderException(id + " Could not create AWS client");
            }
        }
        // The length is used only in the error log.
        long length = file.length();

        AppConfiguration config = AppConfiguration.getConfiguration();
        String userID = config.getUserSecret();
        if (userID == null) {
            throw new UploaderException(id + " Cannot uploadAndDeleteOneFile without valid userID");
        }
        // For example, user secret u1, device d1 and file 123.bz2 give the key u1/d1/123.bz2.
        String key = userID + "/" + config.getDeviceID() + "/" + file.getName();
        ObjectMetadata s3ObjMetaData = new ObjectMetadata();
        s3ObjMetaData.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        PutObjectRequest poReq = new PutObjectRequest(config.getUploadsBucketName(), key, file);
        poReq.setMetadata(s3ObjMetaData);
        // Returns true only when putObject completes; other failures are logged and reported as
        // false rather than thrown.
        boolean uploaded = false;
        try {
            s3Client.putObject(poReq);
            uploaded = true;
        } catch (AmazonClientException ace) {
            CLog.w("AwsS3Uploader", ace.getMessage());
            AwsTokens.invalidate();
            s3Client = null;
        } catch (Exception e) {
            CLog.e("AwsS3Uploader", id + " uploadAndDeleteOneFile "
                    + file.getName()+ " size=" + length, e);
        }
        return uploaded;
    }

    /**
     * Package-private; returns null when no tokens exist. The connection timeout is 15000 ms, and
     * the endpoint is set before the region.
     */
    AmazonS3Client createS3Client() {
        AmazonS3Client s3;
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            return null;
        }
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setConnectionTimeout(15000);
        s3 = new AmazonS3Client(new BasicSessionCredentials(tokens.accessKey,
                tokens.secretKey, tokens.sessionToken), clientConfig);
        String endpoint = AppConfiguration.getConfiguration().getS3endpoint();
        Region region = resolveRegion();
        s3.setEndpoint(endpoint);
        s3.setRegion(region);
        return s3;
    }

    /**
     * Returns the configured region, falling back to US_EAST_1 if it cannot be resolved.
     * @return a Region object.
     */
    private Region resolveRegion() {
        // Regions.fromName throws IllegalArgumentException for an unknown name, which is logged
        // and leaves regionEnum null; a null configured region skips the lookup. Either way, or
        // when getRegion returns null, the fixed mapping below decides the region.
        String configRegion = AppConfiguration.getConfiguration().getAwsRegion();
        Regions regionEnum = null;
        try {
            if (configRegion != null) {
                regionEnum = Regions.fromName(configRegion);
            }
        } catch (IllegalArgumentException e) {
            CLog.w("AwsS3Uploader", "Unknown region " + configRegion);
        }
        Region region;

        if (regionEnum != null) {
            region = Region.getRegion(regionEnum);
            if (region != null) {
                return region;
            }
        }
        // backup plan
        if ("us-west-2".equals(configRegion)) {
            region = Region.getRegion(Regions.US_WEST_2);
        } else if ("us-west-1".equals(configRegion)) {
            region = Region.getRegion(Regions.US_WEST_1);
        } else if ("eu-west-1".equals(configRegion)) {
            region = Region.getRegion(Regions.EU_WEST_1);
        } else {
            region = Region.getRegion(Regions.US_EAST_1);
        }
        return region;
    }

}
