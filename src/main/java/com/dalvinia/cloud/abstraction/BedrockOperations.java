package com.dalvinia.cloud.abstraction;

/**
 * The Bedrock calls, independent of any AWS SDK. The tree creates these through
 * {@link com.dalvinia.cloud.AwsServiceFactory} but calls none yet.
 */
public interface BedrockOperations
{
}
