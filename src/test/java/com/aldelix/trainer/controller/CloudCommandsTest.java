/*
 * Drives the controller's cloud, monitor and upload commands through CommandRun.run, which checks
 * each exit status and returns the printed text, then compares that text with what the account
 * folder and direct EC2 clients show. All tests share one controller, started once in a temporary
 * home with the distribution host set to the loopback address. Before each test the account store
 * is pointed at a folder in that home and its files are deleted, so accounts added in one test do
 * not appear in another. Accounts are added with the same 'add' command a user would give. Several
 * tests then build an Ec2Operations from the same key, secret and region to start, list or inspect
 * instances themselves.
 */
package com.aldelix.trainer.controller;

import static com.aldelix.trainer.controller.CommandRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.azure.AzureConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineAssignmentRule;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance.InstanceState;

/**
 * The cloud jobs on the stand-ins of stubs/: accounts, the EC2 and Azure dry runs, the licence refusal of a launch, engine
 * tracking and termination, account browsing, engine assignment, CloudWatch monitors and S3 uploads.
 */
class CloudCommandsTest {

   @TempDir
   static File home;

   @BeforeAll
   static void start() throws Exception {
      // CommandRun.start writes the preferences file and sets the location properties before
      // starting the controller, so it runs once here before any command.
      CommandRun.start(home);
      // The Azure validation test expects its failure message about the distribution server while
      // this host is set.
      SystemProperties.getInstance().setProperty(SystemProperties.DISTRIBUTION_HOST_PROP, "127.0.0.1");
   }

   @BeforeEach
   void emptyAccountFolder() throws Exception {
      final File folder = new File(home, "prefs/cloud-accounts");
      CloudAccountConfiguration.overrideStorageFolder(folder);
      // mkdirs comes first because listFiles returns null for a folder that does not exist, and
      // the loop would then fail.
      folder.mkdirs();
      for (File file : folder.listFiles())
         file.delete();
   }

   /**
    * The secret is built from the key, so key AKIASHOP gives secret-AKIASHOP, and a test can
    * create its own EC2 client from the key alone.
    */
   private static String addAmazon(String name, String key, String region, String keypair) throws Exception {
      return run(0, HeadlessController::cloud, "add", "amazon", name, key, "secret-" + key, region, keypair);
   }

   @Test
   void accountsAreSavedListedAndDeletedWithTheAzureSecretEncrypted() throws Exception {
      addAmazon("Shop", "AKIASHOP", "us-east-1", "engine-key");
      run(0, HeadlessController::cloud, "add", "azure", "Lab", "tenant-1", "client-1", "azure-s3cret", "sub-1", "westeurope");

      final String listing = run(0, HeadlessController::cloud, "accounts");
      // Each listing line shows the region's display name with the key pair, so us-east-1 and
      // engine-key become 'US East (N. Virginia) / engine-key'; the Azure line shows region and
      // subscription.
      assertTrue(listing.contains("Az-  Shop [US East (N. Virginia) / engine-key]"), listing);
      assertTrue(listing.contains("Azure-  Lab [West Europe / sub-1]"), listing);
      // Only one Azure account exists here, so the single file with the Azure- prefix is azure[0].
      final File[] azure = new File(home, "prefs/cloud-accounts").listFiles((dir, name) -> name.startsWith("Azure-"));
      final String stored = new String(Files.readAllBytes(azure[0].toPath()));
      // The file holds the client secret with an ENC marker and without its plain text, yet
      // findCloudAccount returns it decrypted, so the value survives storing and reading back.
      assertTrue(stored.contains("client_secret=ENC") && !stored.contains("azure-s3cret"), stored);
      assertEquals("azure-s3cret", ((AzureConfiguration) HeadlessController.findCloudAccount("Lab")).getClientSecret());

      run(0, HeadlessController::cloud, "delete", "Shop");
      final String remaining = run(0, HeadlessController::cloud, "accounts");
      assertFalse(remaining.contains("Shop"), remaining);
      assertTrue(remaining.contains("Lab"), remaining);
      // A second delete of the removed account ends with status 2, whereas the first ended with 0.
      run(2, HeadlessController::cloud, "delete", "Shop");
   }

   @Test
   void validationDryRunsTheLaunchOnTheEc2StandInAndLaunchIsRefusedWithoutLicence() throws Exception {
      addAmazon("Shop", "AKIAVALID", "us-east-1", "engine-key");
      final String validated = run(0, HeadlessController::cloud, "validate", "Shop", "2");
      // With a count of 2, validation prints the RunInstances request it would send: the image,
      // type m5.large, count 1..2 and the account's key pair.
      assertTrue(validated.startsWith("Validated: RunInstances[image=ami-0a1e0000000000001, type=m5.large, count=1..2, key=engine-key"), validated);

      final String refused = run(1, HeadlessController::cloud, "launch", "Shop", "2");
      assertTrue(refused.startsWith("launch failed: Cloud load engines require a PRO license."), refused);
      // Describing instances with the same credentials afterwards gives an empty list, so the
      // refused launch started no instance.
      assertEquals(Collections.emptyList(), AwsServiceFactory.createEc2Operations("AKIAVALID", "secret-AKIAVALID", "us-east-1").describeInstances(null));

      // Calling the @BeforeEach method directly empties the folder, so 'Shop' can be added again
      // with a key pair the EC2 side does not know.
      emptyAccountFolder();
      addAmazon("Shop", "AKIAVALID", "us-east-1", "no-such-key");
      final String failed = run(1, HeadlessController::cloud, "validate", "Shop", "2");
      // With that key pair the dry run ends with status 1 and reports the service error
      // InvalidKeyPair.NotFound.
      assertTrue(failed.startsWith("validation failed: InvalidKeyPair.NotFound"), failed);
   }

   @Test
   void azureValidationNeedsTheEngineInstallerAndLaunchIsRefusedWithoutLicence() throws Exception {
      run(0, HeadlessController::cloud, "add", "azure", "Lab", "tenant-1", "client-1", "azure-s3cret", "sub-1", "eastus");
      final String failed = run(1, HeadlessController::cloud, "validate", "Lab", "2");
      // The test expects validation to stop at the distribution server, which is set to the
      // loopback address in start().
      assertTrue(failed.startsWith("validation failed: Could not reach the distribution server"), failed);
      final String refused = run(1, HeadlessController::cloud, "launch", "Lab", "2");
      assertTrue(refused.startsWith("launch failed: Cloud load engines require a PRO license."), refused);
   }

   @Test
   void runningInstancesAreFoundAsEnginesAndTerminated() throws Exception {
      addAmazon("Fleet", "AKIAFLEET", "eu-west-1", "engine-key");
      final Ec2Operations ec2 = AwsServiceFactory.createEc2Operations("AKIAFLEET", "secret-AKIAFLEET", "eu-west-1");
      final Ec2Operations.RunInstancesSpec spec = new Ec2Operations.RunInstancesSpec();
      spec.setImageId("ami-0a1e0000000000001");
      spec.setInstanceType("m5.large");
      // Only the maximum count is set; the test relies on two instances coming back, which the
      // engine count of 2 below confirms.
      spec.setMaxCount(2);
      final List<Ec2Operations.Ec2Instance> instances = ec2.runInstances(spec).getInstances();

      final String engines = run(0, HeadlessController::cloud, "engines");
      // An engine line gives the account name, two spaces and the instance id, and the last line
      // gives the total.
      assertTrue(engines.contains("Fleet  " + instances.get(1).getInstanceId()) && engines.endsWith("2 cloud engine(s)\n"), engines);

      // terminate with no arguments acts on the engines found, and the line for each one names its
      // account, region and key pair.
      final String terminated = run(0, HeadlessController::cloud, "terminate");
      assertTrue(terminated.contains(instances.get(0).getInstanceId() + " (Fleet [EU (Ireland) / engine-key])  terminating  (termination requested)"), terminated);
      // Termination may still be under way, so each instance may be either shutting down or
      // terminated.
      for (Ec2Operations.Ec2Instance instance : ec2.describeInstances(null))
         assertTrue(EnumSet.of(InstanceState.SHUTTING_DOWN, InstanceState.TERMINATED).contains(instance.getState()), instance.toString());
   }

   @Test
   void browsingListsWhatTheAccountHoldsInItsRegion() throws Exception {
      addAmazon("Shop", "AKIABROWSE", "us-west-2", "engine-key");
      final String listing = run(0, HeadlessController::cloud, "browse", "Shop");
      // Browsing reports what the EC2 side holds for the account in us-west-2: subnets with CIDR
      // and zone, security groups, key pairs, engine images and free elastic IPs.
      assertTrue(listing.contains("  subnet subnet-00000000000000004 (172.31.32.0/20, us-west-2c)"), listing);
      assertTrue(listing.contains("security group default (sg-00000000000000005)"), listing);
      assertTrue(listing.contains("key pair engine-key"), listing);
      assertTrue(listing.contains("engine image RealBrowserLoadEngine-x64-"), listing);
      assertTrue(listing.contains("free elastic ip 127.0.0.3"), listing);
   }

   @Test
   void simulatedAssignmentCountsNewEnginesAndMissingAccounts() throws Exception {
      addAmazon("Mumbai", "AKIASIM", "ap-south-1", "engine-key");
      // Three rules: ap-south with 3 engines and both flags true, sa-east with 2 and one flag
      // true, ca-central with 4 and its flag false; only ap-south-1 has an account.
      final LoadProfile profile = new LoadProfile("Checkout");
      profile.setEngineAssignmentConfiguration(new EngineAssignmentConfigurationBuilder()
            .addRule(new CloudEngineAssignmentRule(AmazonRegion.AZ_REGION_AP_SOUTH, 3, true, true))
            .addRule(new CloudEngineAssignmentRule(AmazonRegion.AZ_REGION_SA_EAST, 2, true))
            .addRule(new CloudEngineAssignmentRule(AmazonRegion.AZ_REGION_CA_CENTRAL, 4, false)).build());

      final EngineAssignmentSimulator simulation = profile.getSimulatedEngineAssignmentResult();
      // The expected count is 3 + 2 = 5 from the first two rules; the 4 of the rule whose flag is
      // false is not included.
      assertEquals(5, simulation.getNewCloudEngines());
      assertEquals(5, simulation.getTotalEngines());
      // With no account for sa-east or ca-central, further configuration is reported as required.
      assertTrue(simulation.isFurtherConfigurationRequired());
      // Only the Mumbai account, with its 3 engines from the ap-south rule, appears among the
      // elastic IP counts.
      assertEquals(Collections.singletonMap(HeadlessController.findCloudAccount("Mumbai"), 3), simulation.getElasticIpEngineCountsByAccount());
   }

   @Test
   void cloudWatchMonitorIsTestedAgainstTheStandInAndItsStartIsRefusedWithoutLicence() throws Exception {
      addAmazon("Watch", "AKIAWATCH", "ap-northeast-1", "engine-key");
      // The monitor is enabled and saved but not started without a professional licence, so the
      // command ends with 1 after first reporting it enabled with the account's key and region.
      final String output = run(1, HeadlessController::monitor, "cloudwatch", "Watch", "role=web");
      assertTrue(output.startsWith("enabled Tag: role=web (access key AKIAWATCH in ap-northeast-1)"), output);
      assertTrue(output.contains("monitor not started: Pro Feature: Real-time Server Monitoring requires a professional license."), output);
      // The saved monitor holds the account name, '||' and the tag URL-encoded, so role=web is
      // stored as role%3Dweb.
      assertTrue(SystemProperties.getInstance().getServerMonitorConfiguration().toString().contains("monitor=Watch||role%3Dweb, enabled=true"));
      assertTrue(run(0, HeadlessController::monitor, "list").contains("Tag: role=web CLOUDWATCH "));

      final String unknown = run(1, HeadlessController::monitor, "rds", "Nobody", "us-east-1", "orders", "Orders");
      // An unknown account name fails the RDS monitor before anything is enabled, and the command
      // prints only this one line.
      assertEquals("unable to enable Orders: No AWS account named Nobody\n", unknown);
   }

   @Test
   void uploadedFolderIsListedBackFromTheBucket() throws Exception {
      // With no account yet and a file that does not exist, the upload ends with status 1.
      run(1, HeadlessController::upload, "missing.txt", "site-files", "x");
      addAmazon("Shop", "AKIAUPLOAD", "us-east-1", "engine-key");
      final File folder = new File(home, "site");
      new File(folder, "css").mkdirs();
      Files.write(new File(folder, "index.html").toPath(), "<p>hi</p>".getBytes());
      Files.write(new File(folder, "css/site.css").toPath(), "p{}".getBytes());

      final String output = run(0, HeadlessController::upload, folder.getPath(), "site-files", "release/1");
      // The folder's files go under the prefix release/1 and are listed back in key order, so
      // css/site.css comes before index.html.
      assertTrue(output.endsWith("objects under s3://site-files/release/1:\n  release/1/css/site.css\n  release/1/index.html\n"), output);
   }
}
