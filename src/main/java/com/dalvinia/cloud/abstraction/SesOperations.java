package com.dalvinia.cloud.abstraction;

/**
 * The SES (e-mail) calls, independent of any AWS SDK. The tree creates these through
 * {@link com.dalvinia.cloud.AwsServiceFactory} but calls none yet.
 */
public interface SesOperations
{
}
