/*
 * Builds EC2 launch recipes for load engines from JSON resources under /config/ec2-user-data, and
 * fills a recipe's user-data script with an installer download URL. getUserDataEngines tries each
 * size key through getUserDataEngine and drops keys with no AMI for the account's region.
 * getUserDataFor resolves the URL through findInstallerUrl, which tries the highest released
 * installer, then the release URL for the current version, then a development build looked up via
 * S3. The release URL and the release-URL checker are cached in static fields under the class lock
 * until resetCachedResults clears them.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.EngineInstallerResolver;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataEngines {

  public static final String HTTP_TINY = "http-engine-tiny";
  public static final String HTTP_MEDIUM = "http-engine-medium";
  public static final String HTTP_HIGH_CPU = "http-engine-high-cpu";
  public static final String HTTP_HIGH_CPU_C4 = "http-engine-high-cpu-c4";
  public static final String HTTP_HIGH_MEMORY = "http-engine-high-memory";
  public static final String REALBROWSER_MEDIUM = "realbrowser-engine-medium";

  /**
   * Host serving public installers; SystemProperties supplies it, with the literal passed as its
   * default.
   */
  private static final String PUBLIC_DISTRIBUTION_HOSTNAME = SystemProperties.getInstance().getDistributionHost("peltanor-distribution.s3.amazonaws.com");
  /**
   * Lazily built by getGlobalLinuxReleasedInstallerTester; null means not yet built or reset.
   */
  private static IUrlChecker GLOBAL_LINUX_INSTALLER_URL_TESTER = null;
  /**
   * Lazily filled by getHighestReleasedInstallerUrl; null means not yet found or reset.
   */
  private static URL GLOBAL_HIGHEST_RELEASE_URL = null;

  /**
   * S3 bucket checked for development installers.
   */
  private static final String S3_DISTRIBUTION_BUCKET = "peltanor-distribution";
  /**
   * Region in which that bucket resides.
   */
  private static final AmazonRegion S3_DISTRIBUTION_BUCKET_REGION = AmazonRegion.AZ_REGION_US;

  private UserDataEngines() {
  }

  /**
   * Returns null for a null name; otherwise resolves the name inside the ec2-user-data config
   * directory without checking that the file exists.
   */
  public static File getUserDataConfigurationFile(final String filename) {
    if (filename == null) {
      return null;
    }
    final File config_dir = new File(SystemProperties.getConfigFile("ec2-user-data"));
    return new File(config_dir, filename);
  }

  /**
   * Returns null when the JSON lacks an "amis" object or an entry for the account's region; any
   * other missing key or bad syntax becomes a RuntimeException, and a read failure is logged
   * before being rethrown.
   */
  public static AmazonAMICloudMachineLaunchRecipe getUserDataEngine(final String key,
      final AmazonConfiguration account) {
    try {
      final String config_resource = new StringBuilder(35).append("/config/ec2-user-data/")
          .append(key).append(".json").toString();
      final JSONObject config = new JSONObject(
          FileUtilities.loadTextResource(UserDataEngines.class, config_resource));
      final AmazonAMICloudMachineLaunchRecipe result = new AmazonAMICloudMachineLaunchRecipe(
          account.getInternalId());
      result.setName(config.getString("name"));
      result.setInstanceType(config.getString("instance-type"));

      // Get AMI ID from config determined by account's AWS region
      try {
        // The "amis" object maps AWS region identifiers to AMI IDs, so one recipe file serves
        // every region.
        result.setId(config.getJSONObject("amis").getString(account.getRegion()
            .getAWSRegionIdentifier()));
      } catch (final JSONException e) {
        // Unavailable in account's region
        return null;
      }

      result.setTestcaseType(new TestcaseType(config.getString("testcase-type")));
      // Only the base name of this File is used later, by getUserDataFor, to load the script from
      // the classpath.
      result.setUserData(UserDataEngines.getUserDataConfigurationFile(config
          .getString("user-data")));
      return result;
    } catch (final IOException e) {
      Debug.log.out("Failed to load user data engine launch recipes - ", e);
      throw new RuntimeException(
          "Problem with disk access, probably whie loading EC2 user data configuration - ", e);
    } catch (final JSONException e) {
      throw new RuntimeException("Invalid syntax in user data configuration file - ", e);
    }
  }

  /**
   * Get the UTF-8 encoded user data relevant for the specific AMI, with the installer URL filled
   * in.
   */
  public static byte[] getUserDataFor(final AmazonAMICloudMachineLaunchRecipe ami,
      final AmazonConnection connection) throws IOException {
    // Throws NoSuchElementException when no installer can be located, before any resource is read.
    final URL installer_url = findInstallerUrl(connection.getAccount());
    final File user_data_file = ami.getUserData();
    // The script is read from the classpath under the same folder, not from the config directory
    // the File points into.
    final String user_data_resource = new StringBuilder(30).append("/config/ec2-user-data/")
        .append(user_data_file.getName()).toString();
    // String.replace substitutes every occurrence of the placeholder, not just the first.
    final String result = FileUtilities.loadTextResource(UserDataEngines.class, user_data_resource)
        .replace("$INSTALLER_URL", installer_url.toExternalForm());
    return result.getBytes("utf-8");
  }

  public static List<AmazonAMICloudMachineLaunchRecipe> getUserDataEngines(
      final AmazonConfiguration _account) {
    final ArrayList<AmazonAMICloudMachineLaunchRecipe> result = new ArrayList<>();
    // Array order sets list order; keys unavailable in the region are skipped, so the list may be
    // empty.
    final String[] instance_sizes = new String[] { UserDataEngines.HTTP_MEDIUM,
        UserDataEngines.HTTP_TINY, UserDataEngines.HTTP_HIGH_CPU, UserDataEngines.HTTP_HIGH_CPU_C4,
        UserDataEngines.HTTP_HIGH_MEMORY, UserDataEngines.REALBROWSER_MEDIUM };
    for (final String size : instance_sizes) {
      final AmazonAMICloudMachineLaunchRecipe engine = getUserDataEngine(size, _account);
      if (engine != null) {
        result.add(engine);
      }
    }
    return result;
  }

  /**
   * Synchronized on the class like the lazy getters, so a reset cannot interleave with
   * initialisation.
   */
  public static synchronized void resetCachedResults() {
    GLOBAL_LINUX_INSTALLER_URL_TESTER = null;
    GLOBAL_HIGHEST_RELEASE_URL = null;
  }

  private static URL findInstallerUrl(final AmazonConfiguration config)
      throws NoSuchElementException {

    // Try to find the highest available released installer. See
    // EngineInstallerResolver.
    final URL highest_release_url = getHighestReleasedInstallerUrl();
    // A null here means no higher release was resolved, so the fallbacks run.
    if (highest_release_url != null) {
      return highest_release_url;
    }

    // Fallback #1: check whether the released installer for this version is
    // present in the public distribution bucket.
    final IUrlChecker release_checker = getGlobalLinuxReleasedInstallerTester();
    final IUrlChecker.CheckResult release_check = release_checker.check();
    // Only PRESENT returns; ABSENT and UNKNOWN fall through.
    switch (release_check) {
    case PRESENT:
      return release_checker.getUrl();
    }

    final LinkedList<URL> possible_urls = new LinkedList<URL>();
    // An UNKNOWN result keeps the release URL as a last-resort candidate; ABSENT discards it.
    if (release_check == IUrlChecker.CheckResult.UNKNOWN) {
      possible_urls.add(release_checker.getUrl());
    }

    // Fallback #2: check for a development installer in the distribution
    // bucket via S3.
    try {
      // Checks the key development/<installer name> in the fixed bucket using the account's
      // configuration; any RuntimeException is logged and the search continues.
      final IUrlChecker dev_checker = new S3UrlChecker(config, S3_DISTRIBUTION_BUCKET,
          S3_DISTRIBUTION_BUCKET_REGION,
          new StringBuilder(20).append("development/").append(getInstallerFileName()).toString());
      final IUrlChecker.CheckResult dev_check = dev_checker.check();
      switch (dev_check) {
      case PRESENT:
        return dev_checker.getUrl();
      }
    } catch (final RuntimeException re) {
      Debug.log.out("UserDataEngines.findInstallerUrl() - error testing for development build:", re);
    }

    // Reached empty only when the release check was ABSENT and no development build was found.
    if (possible_urls.isEmpty()) {
      // Neither a public released installer nor a development build is present.
      throw new NoSuchElementException(new StringBuilder(70)
          .append(
              "No available remote Load Engine installers for version ")
          .append(SystemProperties.getInstance().getSoftwareVersion()).append(" (looking for ")
          .append(getInstallerFileName()).append(")").toString());
    }
    // The list holds at most the one release URL added for an UNKNOWN check.
    return possible_urls.getFirst();
  }

  /**
   * Returns just the base name of the .tar.gz installer file for the current software version.
   */
  private static String getInstallerFileName() {
    // For software version 1.2.3 this yields "wploadengine-x64_1.2.3.tar.gz".
    return new StringBuilder(25).append("wploadengine-x64_")
        .append(SystemProperties.getInstance().getSoftwareVersion().toString()).append(".tar.gz")
        .toString();
  }

  private static synchronized IUrlChecker getGlobalLinuxReleasedInstallerTester() {
    if (GLOBAL_LINUX_INSTALLER_URL_TESTER == null) {
      try {
        final URL url = new URL("https", UserDataEngines.PUBLIC_DISTRIBUTION_HOSTNAME,
            new StringBuilder(20).append("/release/").append(getInstallerFileName()).toString());
        GLOBAL_LINUX_INSTALLER_URL_TESTER = new CachingUrlChecker(new UrlChecker(url));
      } catch (final MalformedURLException mue) {
        throw new RuntimeException(mue);
      }
    }
    return GLOBAL_LINUX_INSTALLER_URL_TESTER;
  }

  /**
   * Cached discovery of the highest released installer URL. See EngineInstallerResolver.
   */
  private static synchronized URL getHighestReleasedInstallerUrl() {
    // A null result is not cached, so while nothing is found every call queries the resolver
    // again.
    if (GLOBAL_HIGHEST_RELEASE_URL == null) {
      GLOBAL_HIGHEST_RELEASE_URL = EngineInstallerResolver.highestReleasedInstallerUrl(
          UserDataEngines.PUBLIC_DISTRIBUTION_HOSTNAME, "release/",
          SystemProperties.getInstance().getSoftwareVersion());
    }
    return GLOBAL_HIGHEST_RELEASE_URL;
  }

}
