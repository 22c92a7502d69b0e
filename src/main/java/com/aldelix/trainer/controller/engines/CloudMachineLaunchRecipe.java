package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.iNamed;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes cloud machine that is persisted and is used for creating new instances
 * However, it does not represent the actual cloud instance
 */
public abstract class CloudMachineLaunchRecipe extends PropertyMap implements iNamed{
	private static final long	serialVersionUID	= -8288076567472272521L;

	public CloudMachineLaunchRecipe(){
		super();
	}

	/**
	 * Creates instance with mandatory account ID
	 * @param account_id
	 */
	public CloudMachineLaunchRecipe( String account_id ){
		this();
		setString( "account_id", account_id );
	}

	/**
	 * @return name of cloud machine
	 */
	public String getName(){
		return getString( "name" );
	}

	/**
	 * @param name - name of cloud machine to set
	 */
	public void setName( final String name ){
		setString( "name", name );
	}

	/**
	 * @return identifier string that is used by a cloud vendor
	 */
	public String getId(){
		return getString( "id" );
	}

	/**
	 * @param id - identifier string used by a cloud vendor
	 */
	public void setId( final String id ){
		setString( "id", id );
	}

	/**
	 * Associate this specific cloud machine with a particular security group
	 * @return existing security group or null 
	 */
	public String getSecurityGroupId(){
		return getString( "security-group-id" );
	}

	public CloudMachineLaunchRecipe withSecurityGroupId( String group ){
		// The new value is set on the object returned by clone() and not on this recipe, which is
		// returned unchanged.
		CloudMachineLaunchRecipe clone = (CloudMachineLaunchRecipe)clone();
		clone.setString( "security-group-id", group );
		return clone;
	}

	/**
	 * Associates a new instance with a pre-defined address 
	 * @return true if an elastic IP should be used, false by default
	 */
	public boolean getUseElasticIp(){
		return getBoolean( "use-elastic-ip", false );
	}

	public void setUseElasticIp( final boolean use ){
		setBoolean( "use-elastic-ip", use );
	}

	public CloudMachineLaunchRecipe withUseElasticIp( final boolean use ){
		CloudMachineLaunchRecipe clone = (CloudMachineLaunchRecipe)clone();
		clone.setBoolean( "use-elastic-ip", use );
		return clone;
	}

	/**
	 * Every cloud machine is associated with a particular cloud account
	 * @return identifier of associated cloud account
	 */
	public String getAccountId(){
		return getString( "account_id" );
	}

	/**
	 * "User data" is a cloud-specific feature that allows to pass some text to a VM instance during launch
	 *
	 * User data is optional for any cloud
	 * @return path to a file with user data / null if no user data defined
	 * @see #setUserData(File)
	 */
	public File getUserData(){
		final String path_to_user_data = getString( "user_data" );
		if( path_to_user_data == null ){
			return null;
		}
		return new File( path_to_user_data );
	}

	/**
	 * @param file - file that contains user-data for a cloud machine instance / null for removing the reference
	 * @see #getUserData()
	 */
	public void setUserData( final File file ){
		// The absolute path is stored so the file resolves the same way whatever the working
		// directory.
		setString( "user_data", file == null ? null : file.getAbsolutePath() );
	}

	/**
	 * @return software version available on an instance of this type, or the current software version if none is stored
	 */
	public Version getSoftwareVersion(){
		// When no version is stored, this reports the version of the running software rather than
		// null.
		final String version = getString( "LTversion" );
		if( version == null ){
			return SystemProperties.getInstance().getSoftwareVersion();
		}
		return new Version( version );
	}

	/**
	 * @param version - software version
	 */
	public void setSoftwareVersion( final Version version ){
		// The version must not be null, since its toString() result is what gets stored.
		setString( "LTversion", version.toString() );
	}

	/**
	 * @return instance type of correspondent machines
	 * It defines hardware configuration that is provided on a cloud
	 */
	public String getInstanceType(){
		return getString( "InstanceType" );
	}

	/**
	 * Warning: the value is not validated
	 * @param type - instance type
	 */
	public void setInstanceType( final String type ){
		setString( "InstanceType", type );
	}

	/**
	 * @return type of the testcases installed on machines of corresponding instances / null if unset or unrecognized
	 */
	public TestcaseType getTestcaseType(){
		final String typename = getString( "PlaybackType" );
		if( typename != null ){
			TestcaseType ttype = null;
			// An unknown stored ID is logged and yields null, the same result as an unset ID.
			try{
				ttype = TestcaseType.getTypeById( typename );
			}
			catch( IllegalArgumentException iae ){
				Debug.log.out( "CloudMachineImageDescriptor.getOptimizedPlaybackType() - unrecognized type: " + typename, iae );
			}
			return ttype;
		}
		return null;
	}

	/**
	 * @param type - type of the testcases that is installed on corresponding machines
	 */
	public void setTestcaseType( final TestcaseType type ){
		String name = null;
		if( type != null ){
			name = type.getId();
		}
		setString( "PlaybackType", name );
	}

	/**
	 * @return true if this image is accessible to everyone / otherwise false for private image 
	 */
	public boolean getPublic(){
		// Images are treated as public unless a value has been stored.
		return getBoolean( "PublicImage", true );
	}

	/**
	 * @param public_image - whether the image can be used by others
	 */
	public void setPublic( final boolean public_image ){
		setBoolean( "PublicImage", public_image );
	}

	@Override
	public String toString(){
		return getName() + " (" + getId() + ")";
	}

	@Override
	public void save() throws IOException{
		if( getSourceFile() == null ){
			// The first save creates a uniquely named file in the storage folder, prefixed by the
			// image type identifier, and later saves reuse it. File.createTempFile rejects a
			// prefix shorter than three characters.
			setSourceFile( File.createTempFile( getImageTypeIdentifier(), ".properties", CloudAccountConfiguration.getStorageFolder() ) );
		}
		super.save();
	}

	/**
	 * Subclasses of images are serialized/deserialized in different ways
	 * This function is used for file naming / listing
	 * @return string that different classes of cloud images use as a prefix in file names
	 */
	public abstract String getImageTypeIdentifier();

	/**
	 * @return cloud images of the given account that are stored in the local storage folder
	 */
	public static ArrayList<? extends CloudMachineLaunchRecipe> getCustomCloudLaunchRecipes( final CloudAccountConfiguration account ){
		// Only Amazon accounts have locally stored recipes. Any other account type gets an empty
		// list.
		if( account instanceof AmazonConfiguration ){
			return getCustomAMICloudLaunchRecipes( (AmazonConfiguration)account );
		}
		else{
			return new ArrayList<>();
		}
	}

	/**
	 * @return Amazon machine images that are stored in the local machine
     * NOTE: this is particular implementation for Amazon that is used by the function above
	 */
	public static ArrayList<AmazonAMICloudMachineLaunchRecipe> getCustomAMICloudLaunchRecipes( final AmazonConfiguration account ){
		final ArrayList<AmazonAMICloudMachineLaunchRecipe> descriptors = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
		final File[] cloud_files = CloudAccountConfiguration.getStorageFolder().listFiles();

		// listFiles returns null when the folder is missing or cannot be read, so the result is an
		// empty list rather than an error.
		if( cloud_files == null ){
			return descriptors;
		}

		for( final File file : cloud_files ){
			AmazonAMICloudMachineLaunchRecipe descriptor = null;
			// Only files with this prefix are read as Amazon recipes. Other files in the shared
			// storage folder are skipped.
			if( file.getName().startsWith( "AzAmi-" ) ){
				descriptor = new AmazonAMICloudMachineLaunchRecipe();
				try{
					descriptor.load( file );
				}
				catch( final IOException e ){
					Debug.log.out( "CloudAccountConfiguration.readConfigurations()", e );
					descriptor = null;
				}
			}

			if( descriptor != null ){
				// Recipes are kept only when their stored account ID matches the account's
				// internal ID, so other accounts' recipes in the same folder are excluded.
				if( descriptor.getAccountId() != null && descriptor.getAccountId().equals( account.getInternalId() ) ){
					descriptors.add( descriptor );
				}
			}
		}

		return descriptors;
	}

	/**
	 * Saves the given launch recipes locally
	 * @return true on success, false otherwise
	 */
	public static boolean saveCustomCloudLaunchRecipes( final List<? extends CloudMachineLaunchRecipe> descriptor_list ){
		final File folder = CloudAccountConfiguration.getStorageFolder();

		// mkdir creates only the last folder level. If the folder neither exists nor can be
		// created, nothing is saved.
		if( !folder.exists() && !folder.mkdir() ){//create folder if necessary
			return false;
		}

		boolean success = true;

		// A failed save is logged and the loop continues, so one bad recipe does not stop the rest
		// from being written.
		for( final CloudMachineLaunchRecipe descriptor : descriptor_list ){
			try{
				descriptor.save();
			}
			catch( final IOException e ){
				Debug.log.out( "CloudAccountConfiguration.saveConfigurations()", e );
				success = false;
			}
		}

		return success;
	}

	public static boolean deleteCustomCloudLaunchRecipes( final List<? extends CloudMachineLaunchRecipe> descriptor_list ) throws IOException{
		final File folder = CloudAccountConfiguration.getStorageFolder();

		// With no storage folder there are no files to delete, so the method reports success
		// without looking at the list.
		if( !folder.exists() ){
			return true;//nothing to delete
		}

		boolean success = true;

		// Every recipe is tried even after a failure. The result is false if any file could not be
		// deleted.
		for( final CloudMachineLaunchRecipe descriptor : descriptor_list ){
			if( !descriptor.deleteFile() ){
				Debug.log.out( "CloudAccountConfiguration.deleteConfigurations() - unable to delete file " + descriptor.getSourceFile().getName() );
				success = false;
			}
		}

		return success;
	}
}
