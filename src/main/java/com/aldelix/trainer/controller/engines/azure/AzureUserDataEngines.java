/*
 * Loads Azure VM launch recipes from JSON resources under /config/ec2-user-data/. Each recipe gets
 * its name, VM size, testcase type, image coordinates and a user-data file.
 * getAzureUserDataEngines builds recipes from a fixed list of keys. getUserDataFor later reads the
 * recipe's user-data file from the same resource folder, fills in the installer URL and returns
 * the text as UTF-8 bytes.
 */
package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.amazon.UserDataEngines;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AzureUserDataEngines {
	public static final String AZURE_HTTP_MEDIUM = "azure-http-engine-medium";

	private AzureUserDataEngines () {
		// static only
	}

	/**
	 * The key is the resource's base name. A missing field or malformed JSON raises JSONException,
	 * and a read failure raises IOException; both are rethrown as RuntimeException, so this never
	 * returns null.
	 */
	public static AzureMachineLaunchRecipe getAzureUserDataEngine(String key) {
		try {
			String resource = "/config/ec2-user-data/" + key + ".json";
			JSONObject config = new JSONObject(FileUtilities.loadTextResource(AzureUserDataEngines.class, resource));
			AzureMachineLaunchRecipe result = new AzureMachineLaunchRecipe();
			result.setName(config.getString("name"));
			result.setVmSize(config.getString("vm-size"));
			result.setTestcaseType(new TestcaseType(config.getString("testcase-type")));
			
			JSONObject image = config.getJSONObject("image");
			result.setImagePublisher(image.getString("publisher"));
			result.setImageOffer(image.getString("offer"));
			result.setImageSku(image.getString("sku"));
			result.setImageVersion(image.getString("version"));
			
			// The user-data value is resolved through UserDataEngines. Only the resulting file's
			// name is used again, in getUserDataFor.
			result.setUserData(UserDataEngines.getUserDataConfigurationFile(config.getString("user-data"))); 

			return result;
		} catch (IOException	e) {
			Debug.log.out("Failed to load Azure user data engine launch recipes - ", e);
			throw new RuntimeException("Problem with disk access, probably while loading Azure user data configuration - ", e);
		} catch (JSONException	e) {
			throw new RuntimeException("Invalid syntax in Azure user data configuration file - ", e);
		}
	}
	
	/**
	 * Returns available (parameterized) engines for creation in the selected cloud account.
	 */ 
	public static List<AzureMachineLaunchRecipe> getAzureUserDataEngines() {
		ArrayList<AzureMachineLaunchRecipe> result = new ArrayList<>();
		String[] sizes = { 
							AZURE_HTTP_MEDIUM
						 };
		for (String size : sizes) {
			AzureMachineLaunchRecipe engine = getAzureUserDataEngine(size);
			if (engine != null) {
				result.add(engine);
			}
		}
		return result;
	}

	public static byte[] getUserDataFor(AzureMachineLaunchRecipe recipe, URL installerUrl) throws IOException {
		File  userdata = recipe.getUserData();
		// The directory part of the stored File is dropped, so the user-data file must sit in this
		// same resource folder.
		String resource = "/config/ec2-user-data/" + userdata.getName();
		String result = FileUtilities.loadTextResource(AzureUserDataEngines.class, resource);
		// String.replace is literal, not a regex, and replaces every occurrence of $INSTALLER_URL
		// with the URL's external form.
		result = result.replace("$INSTALLER_URL", installerUrl.toExternalForm());
		return result.getBytes("utf-8");
	}
}
