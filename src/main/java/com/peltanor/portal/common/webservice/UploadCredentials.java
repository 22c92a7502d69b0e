/*
 * Carries an access key, a secret key, a bucket name and a key prefix as a serializable value. The
 * four-argument constructor sets each field and the getters return them, with no method changing
 * them later.
 */
package com.peltanor.portal.common.webservice;

import java.io.Serializable;

/**
 * Credentials for uploading a zip archive to the S3 bucket of the user's organization.
 */
public class UploadCredentials implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessKey;
    private String secretKey;
    private String bucket;
    private String keyPrefix;

    /**
     * The no-argument form leaves all four strings null, and no setter fills them.
     */
    public UploadCredentials() {
    }

    public UploadCredentials(String accessKey, String secretKey, String bucket, String keyPrefix) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucket = bucket;
        this.keyPrefix = keyPrefix;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }
}
