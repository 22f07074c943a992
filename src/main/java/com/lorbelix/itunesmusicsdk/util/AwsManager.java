package com.lorbelix.itunesmusicsdk.util;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.transfer.TransferManager;

/**
 * Hands out one shared S3 client and one transfer manager for the preview buckets.
 * <p>
 * The endpoint is read from the system property "itunes.s3.url" (default: the S3 host the feed
 * lives on); when the property changes, the next call builds a new client for it. Keys come from
 * the system properties "aws.accessKeyId" and "aws.secretKey"; without them requests go out
 * unsigned, so private buckets, or no network, fail with an exception that reaches the
 * subscriber's onError.
 */
public class AwsManager {
    public static final String ENDPOINT_PROPERTY = "itunes.s3.url";
    private static final String DEFAULT_ENDPOINT = "https://s3-us-west-1.amazonaws.com";

    private static AmazonS3Client s3Client = null;
    private static TransferManager transferManager = null;
    private static String clientEndpoint = null;

    /**
     * The bucket names hold dots, which do not fit the host certificate, so the bucket goes into
     * the path rather than the host name.
     */
    public static synchronized AmazonS3Client getS3Client(Context context) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
        if (s3Client == null || !endpoint.equals(clientEndpoint)) {
            s3Client = new AmazonS3Client(getCredentials());
            s3Client.setEndpoint(endpoint);
            s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            clientEndpoint = endpoint;
            if (transferManager != null) transferManager.shutdownNow(false);
            transferManager = null;
        }
        return s3Client;
    }

    public static synchronized TransferManager getS3TransferManager(Context context) {
        AmazonS3Client client = getS3Client(context);
        if (transferManager == null) {
            transferManager = new TransferManager(client);
        }
        return transferManager;
    }

    private static AWSCredentials getCredentials() {
        String accessKey = System.getProperty("aws.accessKeyId");
        String secretKey = System.getProperty("aws.secretKey");
        if (accessKey == null || secretKey == null) return new AnonymousAWSCredentials();
        return new BasicAWSCredentials(accessKey, secretKey);
    }
}
