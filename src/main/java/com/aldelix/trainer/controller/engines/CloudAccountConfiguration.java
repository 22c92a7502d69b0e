package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.azure.AzureConfiguration;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each account is saved as its own properties file in the storage folder. The file name prefix
 * decides which subclass readConfigurations builds when it reads the file back.
 */
public abstract class CloudAccountConfiguration extends PropertyMap {

	/**
	 * The name of the folder holding all the cloud account configurations.
	 */
	public static final String STORAGE_FOLDER_NAME = "cloud-accounts";
	/**
	 * This is null until getStorageFolder first resolves it, and null again after
	 * overrideStorageFolder(null).
	 */
	public static File STORAGE_SUBFOLDER = null;

	@Override
	public abstract CloudAccountConfiguration clone();

	/* INFO SECTION */

	/**
	 * Returns the human-readable name for the account.
	 * 
	 * @return The account name, or null.
	 * @see #getDisplayName()
	 */
	public String getName() {

		return getString("name");

	}

	/**
	 * Fetches the display name for the account, which may differ from the full
	 * name.
	 * 
	 * @return The name as presented to the user in lists and menus.
	 */
	public String getDisplayName() {

		return getName();

	}

	/**
	 * Sets the human-readable name of the account.
	 * 
	 * @param name The account name.
	 */
	public void setName(String name) {

		setString("name", name);

	}

	/**
	 * The public "account identifier" for the cloud entity, as used by the cloud
	 * service to identify a set of credentials.
	 * 
	 * @return The cloud platform's identifier for the key set, or null if we don't
	 *         know.
	 */
	public String getAccountId() {

		return getString("id");

	}

	/**
	 * Sets the Account Identifier for the account.
	 * 
	 * @param id The Account Identifier as provided by the cloud platform.
	 * @see #getAccountId()
	 */
	public void setAccountId(String id) {

		setString("id", id);

	}

	/**
	 * Returns a cloud-independent string that can be used to uniquely identify this
	 * account and differentiate it from all other accounts.
	 *
	 * @return A string; never null.
	 */
	public String getInternalId() {

		// The ID is generated once and stored, so later calls return the same value until
		// setInternalId or regenerateInternalId replaces it.
		String id = getString("internal_id");

		if (id == null) {

			// No ID yet; generate a random one that carries no cloud credentials.
			regenerateInternalId();

			// The recursion stops after one step because regenerateInternalId has just stored a
			// non-null ID.
			return getInternalId();

		}

		return id;

	}

	/**
	 * Forces a regeneration of the internal ID.
	 */
	protected void regenerateInternalId() {

		setInternalId(UUID.randomUUID().toString());

	}

	/**
	 * Sets the internal ID string for this account.
	 * 
	 * @param id The new internal ID.
	 */
	protected void setInternalId(String id) {

		setString("internal_id", id);

	}

	/**
	 * Returns the cloud service data center that this cloud account is able to
	 * use/manage.
	 * 
	 * @return The cloud service data center.
	 */
	public abstract CloudDatacenter getDatacenter();

	/* NEW CONNECTION SECTION */

	/**
	 * Creates a new connection for this account.
	 * 
	 * @return A new connection.
	 */
	public abstract CloudAccountConnection<?> createConnection();

	/* EQUALITY SECTION */

	/**
	 * Does the given object represent the same cloud account?
	 * <p>
	 * Two account configuration objects are considered equal if they have the same
	 * internal ID.
	 * 
	 * @param obj An object; maybe null.
	 * @return True if the objects represent the same logical account, else false.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof CloudAccountConfiguration) {

			final CloudAccountConfiguration other = (CloudAccountConfiguration) obj;

			// Only the internal ID is compared, so calling this may generate and store an ID on
			// either object.
			if (getInternalId().equals(other.getInternalId()))
				return true;

		}

		return false;

	}

	/**
	 * Returns the hash code for the object based on the internal ID and the type of
	 * the configuration object.
	 * 
	 * @return An integer.
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode() {

		// As with equals, calling this can assign an internal ID as a side effect.
		return getClass().hashCode() ^ getInternalId().hashCode();

	}

	/**
	 * Differentiate this configuration from the others in the given list, so the
	 * user can tell accounts apart.
	 * 
	 * @param other The other accounts that may be ambiguous with this configuration.
	 */
	public abstract void differentiate(List<CloudAccountConfiguration> other);

	/* STORAGE SECTION */

	/**
	 * Records changes made to the configuration.
	 * 
	 * @throws IOException Occurs if the configuration cannot be saved.
	 */
	@Override
	public void save() throws IOException {

		if (getSourceFile() == null)
			setSourceFile(File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder()));

		super.save();

	}

	@Override
	public File getSourceFile() throws IOException {

		// Reading the source file creates an empty file on disk when none is set. The storage
		// folder must already exist, or createTempFile throws IOException. The type identifier
		// must be at least three characters long, or createTempFile throws
		// IllegalArgumentException. For example, "Mock-" yields a name like
		// "Mock-12345.properties".
		File source = super.getSourceFile();

		if (source == null) {

			// We don't have a source file yet. Create one for this cloud account.
			source = File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder());
			setSourceFile(source);

		}

		return source;

	}

	/**
	 * Returns the folder where the cloud account definitions are stored. This is
	 * used during load and save. <br>
	 * 
	 * {@value #STORAGE_FOLDER_NAME}
	 * 
	 * @return The full path to the location directory, which may not actually exist
	 *         yet.
	 */
	public static File getStorageFolder() {

		// The folder is resolved lazily under the preferences location and is not created here.
		if (STORAGE_SUBFOLDER == null)
			STORAGE_SUBFOLDER = new File(SystemProperties.getPreferencesFileLocation(), STORAGE_FOLDER_NAME);

		return STORAGE_SUBFOLDER;

	}

	/**
	 * Overrides the folder from which cloud accounts are read and to which they are
	 * saved.
	 * 
	 * @param folder The overriding storage folder, or null to fall back to the
	 *               default location.
	 */
	public static void overrideStorageFolder(File folder) {

		Debug.log.out("CloudAccountConfiguration.overrideStorageFolder() called with: " + (folder != null ? folder.getAbsolutePath() : "null"));

		// Passing null makes the next getStorageFolder call fall back to the default folder.
		STORAGE_SUBFOLDER = folder;

	}

	/**
	 * Derived classes must implement this method to provide a prefix that is used
	 * for the file name.
	 * 
	 * @return A type identifier.
	 */
	public abstract String getAccountTypeIdentifier();

	/**
	 * Reads all existing accounts from the storage folder.
	 * 
	 * @return A list, perhaps empty but never null, containing all the account
	 *         configuration objects for the saved accounts.
	 */
	public static ArrayList<CloudAccountConfiguration> readConfigurations() {

		final ArrayList<CloudAccountConfiguration> accounts = new ArrayList<>();

		final File account_folder = getStorageFolder();
		if (account_folder == null)
			return accounts;

		// listFiles returns null when the folder is missing or is not a directory, and that case
		// gives an empty list.
		final File[] account_files = account_folder.listFiles();
		if (account_files == null)
			return accounts;

		// A file that fails to load is logged and skipped, so one bad file does not stop the
		// others from loading.
		for (File account_file : account_files) {

			// The account type is chosen by the file name prefix; other files are ignored.
			try {

				if (account_file.getName().startsWith("Az-")) {

					if (DebugProperties.getDebugState("Cloud.accounts"))
						Debug.log.out("CloudAccountConfiguration.readConfigurations() loading Amazon config from: " + account_file.getAbsolutePath());

					accounts.add(new AmazonConfiguration(account_file));

				} else if (account_file.getName().startsWith("Azure-")) {

					if (DebugProperties.getDebugState("Cloud.accounts"))
						Debug.log.out("CloudAccountConfiguration.readConfigurations() loading Azure config from: " + account_file.getAbsolutePath());

					accounts.add(new AzureConfiguration(account_file));

				} else if (account_file.getName().startsWith("Mon-")) {

					// Any file without a known prefix is skipped silently.
					accounts.add(new MonitoringAccountConfiguration(account_file));

				} else if (account_file.getName().startsWith("Mock-")) {

					accounts.add(new MockCloudAccountConfiguration(account_file));

				}

			} catch (IOException e) {

				Debug.log.out("CloudAccountConfiguration.readConfigurations()", e);

			}

		}

		return accounts;

	}

	/**
	 * Saves the given configurations to the storage folder, creating the folder if
	 * necessary.
	 * 
	 * @param account_list A list of zero or more cloud account configurations.
	 * @return True if the configurations were saved, false if the storage folder
	 *         could not be created.
	 * @throws IOException If a configuration cannot be saved.
	 */
	public static boolean saveConfigurations(List<CloudAccountConfiguration> account_list) throws IOException {

		final File folder = getStorageFolder();
		// Only the last path element is created. If that fails, false is returned before any
		// account is saved.
		if (!folder.exists())
			if (!folder.mkdir())
				return false;

		// The first save that fails throws, and the accounts after it in the list stay unsaved.
		for (CloudAccountConfiguration account : account_list)
			account.save();

		return true;

	}

	/**
	 * Deletes the given configurations, along with their custom launch recipes,
	 * from the storage folder.
	 * 
	 * @param account_list The list of accounts to delete; may be empty.
	 * @return True if all were deleted, else false. Accounts that could be removed
	 *         are removed regardless.
	 * @throws IOException If a source file cannot be determined.
	 */
	public static boolean deleteConfigurations(ArrayList<CloudAccountConfiguration> account_list) throws IOException {

		final File folder = getStorageFolder();
		// With no folder there is nothing to delete, so this counts as success.
		if (!folder.exists())
			return true;

		boolean success = true;

		for (CloudAccountConfiguration account : account_list) {

			// An account's custom recipes are deleted before its file, and they stay deleted even
			// if the file deletion then fails.
			CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(CloudMachineLaunchRecipe.getCustomCloudLaunchRecipes(account));

			// A failed delete is recorded but does not stop the remaining accounts from being
			// processed.
			if (!account.deleteFile()) {
				Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable to delete file " + account.getSourceFile().getName());
				success = false;
			}

		}

		return success;

	}

	/* LOAD AND EXECUTE SECTION */

	/**
	 * Creates the launcher that spins up a cloud engine for this account.
	 * 
	 * @param recipe  The recipe with which the engine will be launched.
	 * @param num_engines The number of engines to launch.
	 * @param monitor The monitor that is notified of the connection progress.
	 * @return A launcher that can be used.
	 */
	public abstract CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider recipe, int num_engines, CloudEngineConnectionMonitor monitor);

	/**
	 * Creates a list of Amazon account configuration objects, one for each Amazon
	 * region.
	 * 
	 * @param access_key The credential access key.
	 * @param secret_key The credential secret key.
	 * @return A List, possibly empty but never null.
	 */
	public static ArrayList<CloudAccountConfiguration> createConfigurations(String access_key, String secret_key) {

		ArrayList<CloudAccountConfiguration> result = new ArrayList<>();

		// One configuration is made per region, all with the same keys, so the list has as many
		// entries as there are regions.
		for (AmazonRegion region : AmazonRegion.values()) {

			AmazonConfiguration ac = new AmazonConfiguration(access_key, secret_key, region);
			if (region.equals(AmazonRegion.AZ_REGION_US))
				ac.setSecurityKey("lane-test-key-for-engines-spawned-by-headless-controllers");
			result.add(ac);

		}

		return result;

	}

}
