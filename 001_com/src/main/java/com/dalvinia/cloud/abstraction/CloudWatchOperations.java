package com.dalvinia.cloud.abstraction;

/**
 * The CloudWatch calls of the server monitors, independent of any AWS SDK. The tree creates these through
 * {@link com.dalvinia.cloud.AwsServiceFactory} but calls none yet.
 */
public interface CloudWatchOperations
{
}
