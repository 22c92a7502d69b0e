package com.dalvinia.cloud.services;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.S3Operations;
import com.dalvinia.commandline.S3FileUploaderV2;
import com.dalvinia.commandline.S3FolderUploaderV2;

import java.io.File;

/**
 * Utility class for creating S3 uploaders with NO AWS SDK v1 dependencies.
 * Converts AWS credentials to v2 format and creates properly configured uploaders.
 *
 */
public class S3UploadService {

    // ========== FILE UPLOADER METHODS ==========

    /**
     * Create an S3FileUploaderV2 configured with the given credentials and S3Operations.
     *
     * @param credentials AWS credentials (SDK v2 format)
     * @param bucketName S3 bucket name
     * @param s3key S3 key/path for uploaded file
     * @param upload_file Local file to upload
     * @param s3ops S3Operations implementation
     * @return Configured S3FileUploaderV2 instance
     */
    public static S3FileUploaderV2 createFileUploader(AwsCredentials credentials,
                                                      String bucketName,
                                                      String s3key,
                                                      File upload_file,
                                                      S3Operations s3ops) {
        // Null skips setS3Operations, so the uploader keeps the S3Operations it was constructed
        // with. The four-argument overload depends on this by passing null.
        S3FileUploaderV2 uploader = new S3FileUploaderV2(credentials, bucketName, s3key, upload_file);
        if (s3ops != null) {
            uploader.setS3Operations(s3ops);
        }
        return uploader;
    }

    /**
     * Create an S3FileUploaderV2 with default S3Operations.
     *
     * @param credentials AWS credentials (SDK v2 format)
     * @param bucketName S3 bucket name
     * @param s3key S3 key/path for uploaded file
     * @param upload_file Local file to upload
     * @return Configured S3FileUploaderV2 instance
     */
    public static S3FileUploaderV2 createFileUploader(AwsCredentials credentials,
                                                      String bucketName,
                                                      String s3key,
                                                      File upload_file) {
        // Delegates with null, so the uploader's own S3Operations stays in place.
        return createFileUploader(credentials, bucketName, s3key, upload_file, null);
    }

    // ========== FOLDER UPLOADER METHODS ==========

    /**
     * Create an S3FolderUploaderV2 configured with the given credentials and S3Operations.
     *
     * @param credentials AWS credentials (SDK v2 format)
     * @param bucketName S3 bucket name
     * @param prefix S3 prefix/destination folder
     * @param source_folder Local folder to upload
     * @param s3ops S3Operations implementation
     * @return Configured S3FolderUploaderV2 instance
     */
    public static S3FolderUploaderV2 createFolderUploader(AwsCredentials credentials,
                                                          String bucketName,
                                                          String prefix,
                                                          File source_folder,
                                                          S3Operations s3ops) {
        S3FolderUploaderV2 uploader = new S3FolderUploaderV2(credentials, bucketName, prefix, source_folder);
        // As with the file uploader, a null s3ops leaves the uploader's own S3Operations
        // untouched.
        if (s3ops != null) {
            uploader.setS3Operations(s3ops);
        }
        return uploader;
    }

    /**
     * Create an S3FolderUploaderV2 with default S3Operations.
     *
     * @param credentials AWS credentials (SDK v2 format)
     * @param bucketName S3 bucket name
     * @param prefix S3 prefix/destination folder
     * @param source_folder Local folder to upload
     * @return Configured S3FolderUploaderV2 instance
     */
    public static S3FolderUploaderV2 createFolderUploader(AwsCredentials credentials,
                                                          String bucketName,
                                                          String prefix,
                                                          File source_folder) {
        // Delegates with null, so the folder uploader keeps its own S3Operations.
        return createFolderUploader(credentials, bucketName, prefix, source_folder, null);
    }

    // ========== HELPER METHODS ==========

    /**
     * Convert AWS SDK v1 credentials to v2 AwsCredentials.
     *
     * @param v1Credentials The v1 credentials object
     * @return AwsCredentials instance for v2 SDK
     */
    public static AwsCredentials fromV1Credentials(Object v1Credentials) {
        // Reflection keeps this class free of compile-time references to SDK v1 types. Methods are
        // looked up by name on the runtime class of the argument.
        try {
            Class<?> clazz = v1Credentials.getClass();

            // This compares the exact class name, so subclasses fall through to the next branch.
            // This type carries no session token, so the two-argument constructor is used.
            if (clazz.getName().equals("com.amazonaws.auth.BasicAWSCredentials")) {
                String accessKey = (String) clazz.getMethod("getAWSAccessKeyId").invoke(v1Credentials);
                String secretKey = (String) clazz.getMethod("getAWSSecretKey").invoke(v1Credentials);
                return new AwsCredentials(accessKey, secretKey);
            }
            else if (clazz.getMethod("getAWSAccessKeyId") != null) {
                // This branch is reached for any type with a public getAWSAccessKeyId. getMethod
                // throws NoSuchMethodException when a method is absent rather than returning null,
                // so such a type ends in the catch below.
                String accessKey = (String) clazz.getMethod("getAWSAccessKeyId").invoke(v1Credentials);
                String secretKey = (String) clazz.getMethod("getAWSSecretKey").invoke(v1Credentials);
                String sessionToken = null;

                // A session token is optional. Any failure to find or call getSessionToken leaves
                // it null, and the three-argument constructor receives null.
                try {
                    sessionToken = (String) clazz.getMethod("getSessionToken").invoke(v1Credentials);
                } catch (Exception e) {
                    // Not a session credential, that's OK
                }

                return new AwsCredentials(accessKey, secretKey, sessionToken);
            }

            throw new IllegalArgumentException("Unsupported credentials type: " + clazz.getName());

        } catch (Exception e) {
            // Every failure is rethrown as a RuntimeException with the cause attached. This
            // includes the IllegalArgumentException above and the NullPointerException from a null
            // argument.
            throw new RuntimeException("Failed to convert AWS SDK v1 credentials", e);
        }
    }
}
