package com.peltanor.portal.common.database;

import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.peltanor.portal.common.webservice.Anonymous;
import com.peltanor.portal.common.webservice.PortalRemoteInterface;
import com.peltanor.portal.common.webservice.UploadCredentials;

public interface PortalServiceDatabase extends PortalRemoteInterface
{
   /**
    * Register a new user.
    * 
    * @param name user's name
    * @param email user's email address
    * @param company user's company
    * @return true for success, false otherwise (if, for example, the user already exists)
    */
   @Anonymous
   public Boolean createRegistration(String name, String email, String company, Boolean fHearAboutUpdates);

   /**
    * Activate a license key.
    * 
    * @param licenseKey activation key
    * @param email email address
    * @param machineId the network interface MAC address of the users machine
    * @param hostName the host name of the users machine
    * @return the (activated) license key
    * @throws Exception on error
    */
   public byte[] getActivatedLicenseKey(String licenseKey, String email, String machineId, String hostName) throws Exception;
   /**
    * This overload differs from the String form only in its first parameter type. A call passing a
    * literal null there is ambiguous and will not compile without a cast. Only this byte[] form is
    * marked Anonymous.
    */
   @Anonymous public byte[] getActivatedLicenseKey(byte[] bytes, String email, String machineId, String hostName) throws Exception;

   /**
    * Deactivate (free) a license key.
    * 
    * @param licenseKey activation key
    * @return the (deactivated) license key
    * @throws Exception on error
    */
   @Anonymous public byte[] deactivateLicenseKey(byte[] licenseKey) throws Exception;

   /**
    * Get a new "lite" license for the currently logged-in user.  If the user already has a lite license, that will be returned.  Otherwise,
    * the user will be assigned an expiring "lite" license.
    * 
    * @param level  0 for single-tester lite license, -1 for multi-tester lite license
    * @return the metadata for the lite license.
    * @see LicenseMetaData
    */
   public LicenseMetaData createLiteLicense(Integer level) throws Exception;

   /**
    * Validate a license.
    * 
    * @param licenseKey the license key to validate
    * @return the result of the validation
    */
   @Anonymous
   public ValidationResult validateLicense(byte[] licenseKey);

   /**
    * Get metadata about the available licenses.
    * 
    * @return a list of available licenses
    * @deprecated use {@link #getAvailableLicenses2()}
    */
   @Deprecated
   public LicenseMetaData[] getAvailableLicenses();

   /**
    * Get metadata about the available licenses.
    * 
    * @return a list of available licenses
    */
   public LicenseMetaData2[] getAvailableLicenses2();

   /**
    * Return quoted pricing information for a potential upgrade to an existing license.
    * 
    * @param licenseKey a currently active license that the user would like to upgrade
    * @param code of the license upgrade, which is one of {@link LicenseMetaData#FULL},
    * {@link LicenseMetaData#LIC_CCUPGRADE1}, {@link LicenseMetaData#LIC_CCUPGRADE10},
    * {@link LicenseMetaData#LIC_CCUPGRADE25}, {@link LicenseMetaData#LIC_CCUPGRADE100}
    * @throws IllegalArgumentException if licenseKey is invalid or the user doesn't have an active plan
    * 
    * @return price quote or null if 1) no upgrade is available or 2) the given upgrade code is invalid
    * @deprecated use {@link #getLicenseUpgrade2(byte[], Integer)}
    */
   @Deprecated
   @Anonymous
   public LicenseMetaData getLicenseUpgrade(byte[] licenseKey, Integer code) throws IllegalArgumentException;

   /**
    * Return quoted pricing information for a potential upgrade to an existing license.
    * 
    * @param licenseKey a currently active license that the user would like to upgrade
    * @param code of the license upgrade, the desired concurrency of the product
    *
    * @return price quote or null if 1) no upgrade is available or 2) the given upgrade code is invalid
    */
   @Anonymous
   public LicenseMetaData2 getLicenseUpgrade2(byte[] licenseKey, Integer code) throws IllegalArgumentException;

   /**
    * Return an upgrade recommendation for the given licenses.
    * 
    * @param licenseKeys the user's current license keys
    * @param bundleLevel the bundle level to consider
    * @return the upgrade recommendation
    */
   @Anonymous
   public UpgradeRecommendation getUpgradeRecommendation(byte[][] licenseKeys, Integer bundleLevel) throws IllegalArgumentException;

   /**
    * Check to see if the current client should be shown a survey prior to shutting down the app.
    * 
    * @param userId an active session id for the current user
    * @param sessionId exit session id, if exiting a controller or agent
    * @param completedSurveys surveys already completed by the user, if applicable
    * @param type we should be launching, either (e.g.) portal-dashboard, portal-agent, etc.
    */
   @Anonymous
   public Boolean shouldSurveyAtShutdown(String userId, String sessionId, String[] completedSurveys, String type);
   
   /**
    * Get the time remaining from a non-expired "demo" license.  If a non-expired demo license is not found, a call to this
    * method will create a demo license for the user.
    * 
    * @param email email address
    * @param machineId the network interface MAC address of the users machine
    * @param bundle, one of the {@link LicenseMetaData2}.BUNDLE licenses
    * @return the time remaining from the demo license, in milliseconds, or 0L if no active license was found
    */
   @Anonymous
   public long getDemoTimeRemaining(String email, String machineId, Integer bundle);

   /**
    * Store metadata about a load test.
    * @param testResult
    */
   @Anonymous
   public void newTestResult(HeadlessControllerTestResult testResult);

   /**
    * @return A list of the user's organizations with corresponding user/key/secret/name
    */
   public OrganizationInfo[] getOrganizationInfos();

   /**
    * Returns the default credentials for uploading a zip archive to the actual load testing location.
    * 
    * @param projectId The project on which the user will perform the upload.  If null, an upload to a default unnamed project will take place.  
    * @return The default credentials for uploading a zip archive to the user's organization S3 bucket.
    */
   public UploadCredentials getS3UploadPermission(Long projectId);

   /**
    * Create a test record in the portal for possible analysis later on.
    *
    * @param startTime the start time of the test, in milliseconds since the Epoch
    * @param endTime the end time of the test, in milliseconds since the Epoch
    * @return a key that may be used to identify the test for analysis
    */
   public Long createTestResult(Long projectId, Long scenarioId, Long agentId, Long generatorId, 
         String name, String description, Long startTime, Long endTime, 
         String notes);

   /**
    * Get a URL for the dashboard from the given test result.
    *
    * @param resultKey an identification key for the test, obtained from createTestResult
    * @return an URL that may be displayed in a web browser to show results from a specific test
    */
   @Deprecated
   public String getDashboardUrl(String resultKey, Long projectId) throws Exception;

   /**
    * Get a URL for the dashboard from the given test result, using authentication.  
    * The current site and a short-lived URL will be used to authenticate the new session.
    *
    * @param resultKey an identification key for the test, obtained from createTestResult
    * @param baseUrl the base URL (e.g. http://localhost) to return if dashboard authentication fails.
    *
    * @return a URL (without scheme) that auto-authenticates to the server and shows results from a specific test
    */
   @Anonymous
   public String getDashboardUrlWithAuth(String resultKey, Long projectId, String baseUrl, String ignored) throws Exception;

   /**
    * Update the test result's URL.
    *
    * @param reportUrl the report URL to set on the test result
    * @param resultKey the test result's key
    */
   public Boolean updateTestResultReportUrl(String reportUrl, String resultKey, Long projectId);

   /**
    * Get the current AI usage quota for the authenticated user.
    *
    * @return AIUsageQuotaInfo containing used, limit, remaining, and period info
    */
   public AIUsageQuotaInfo getAIUsageQuota();

   /**
    * Record an AI interaction for the authenticated user.
    *
    * @return the new total number of AI interactions used in the current period
    */
   public Integer recordAIInteraction();

   /**
    * Get the current AI usage quota using a license key hash for lookup.
    *
    * @param licenseKeyHash the hash of the license key identifying the customer
    * @return AIUsageQuotaInfo containing used, limit, remaining, and period info
    */
   @Anonymous
   public AIUsageQuotaInfo getAIUsageQuotaByHash(String licenseKeyHash);

   /**
    * Record an AI interaction using a license key hash for lookup.
    *
    * @param licenseKeyHash the hash of the license key identifying the customer
    * @return the new total number of AI interactions used in the current period
    */
   @Anonymous
   public Integer recordAIInteractionByHash(String licenseKeyHash);

   /**
    * Device login: issues a device token.
    *
    * @param portalURL portal base URL, e.g. "https://localhost:8443"
    * @param productCode the product identifier
    * @param name user-friendly name for this device
    * @return the issued token plus the entitlement snapshot at login time
    * @throws Exception on auth failure or network error
    */
   @Anonymous
   public DeviceLoginResult deviceLogin(String portalURL, String productCode, String name) throws Exception;

   /**
    * Revoke a device token on logout.
    *
    * @param token the device token being revoked
    * @return true if the server acknowledged the revoke
    * @throws Exception if the server rejects the call
    */
   @Anonymous
   public Boolean revokeDevice(String token) throws Exception;

   /**
    * Check the caller's current entitlement.
    *
    * @param portalURL portal base URL
    * @param productId the product the caller wants to run
    * @throws Exception on failure
    * @return the resolved entitlement
    */
   @Anonymous
   public EntitlementResult checkEntitlement(String portalURL, Long productId) throws Exception;

   /**
    * Acquire a concurrency seat for the {@code (user, host, product)}
    * triple. Denial is a normal outcome, not an exception: on
    * "all seats in use" the result carries the current holders.
    *
    * Grants are lease-based and must be kept alive with {@link #heartbeatSeat}.
    *
    * @param portalURL portal base URL
    * @param productId same semantics as checkEntitlement
    * @param heldByUser the OS username on the client
    * @param heldByHost the client host name
    * @return the lease id on grant; holders snapshot on denial
    * @throws Exception on RPC/network failure or no entitlement
    */
   @Anonymous
   public AcquireSeatResult acquireSeat(String portalURL, Long productId, String heldByUser, String heldByHost) throws Exception;

   /**
    * Heart-beat an active seat lease. Called periodically by the client
    * while the seat is in use.
    *
    * @param portalURL portal base URL
    * @param leaseId the id returned from acquireSeat
    * @return the outcome
    * @throws Exception on RPC/network failure
    */
   @Anonymous
   public HeartbeatResult heartbeatSeat(String portalURL, String leaseId) throws Exception;

   /**
    * Release a seat.
    *
    * @param portalURL portal base URL
    * @param leaseId the id returned from acquireSeat
    * @return true if the call reached the server
    * @throws Exception on RPC/network failure
    */
   @Anonymous
   public Boolean releaseSeat(String portalURL, String leaseId) throws Exception;

   /**
    * List the current active seats for the caller's product.
    *
    * @param portalURL portal base URL
    * @param productId same semantics as checkEntitlement
    * @throws Exception on RPC/network failure or no entitlement
    * @return the active seats plus seat-count summary
    */
   @Anonymous
   public ActiveSeatsResult listActiveSeats(String portalURL, Long productId) throws Exception;
}
