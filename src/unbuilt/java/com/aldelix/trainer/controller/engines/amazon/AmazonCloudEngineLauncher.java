package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.ControllerLogging;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launches cloud load engines as Amazon EC2 instances.
 */
class AmazonCloudEngineLauncher extends CloudEngineLauncher
{
	/**
	 * num_engines is handed to the base class and read back as _cloud_engine_count.
	 * connection_monitor may be null.
	 */
	AmazonCloudEngineLauncher(
		AmazonConfiguration account,
		ICloudMachineLaunchRecipeProvider provider,
		int num_engines,
		CloudEngineConnectionMonitor connection_monitor)
	{
		super(num_engines);
		_account = account;
		_provider = provider;
		_connection_monitor = connection_monitor;
		_debug_progress = DebugProperties.getDebugState("AWS.progress");	
	}

	/**
	 * One request asks for at most 100 instances and requires at least half of at most 50 to
	 * start; see step 3.
	 */
	private final Ec2Operations.RunInstancesSpec createLaunchRequest(
			AmazonConnection connection,
			AmazonAMICloudMachineLaunchRecipe ami,
			Ec2Operations.SecurityGroupInfo securityGroup,
			int engines
			) throws Exception
	{
		//
		// 1. Basic sanity check.
		//
		if (engines <= 0)
			throw new RuntimeException("Engines parameter must be a positive integer.");
		
		//
		// 2. We cannot proceed without a security key. Check that now.
		//
		String security_key = _account.getSecurityKey();
		if ((security_key == null) || security_key.trim().isEmpty())
		{
			throw new IllegalStateException(
				"Cannot launch EC2 instances without an SSH key pair. " +
				"Please configure a valid EC2 key pair in the AWS account settings. " +
				"To create a key pair: AWS Console \u2192 EC2 \u2192 Key Pairs \u2192 Create Key Pair. " +
				"Then add the key name to your AWS account configuration."
			);
		}

		//
		// 3. Now build our run request.
		//
		Ec2Operations.RunInstancesSpec launch_config = new Ec2Operations.RunInstancesSpec();
		launch_config.setImageId(ami.getId());
		launch_config.setInstanceType(ami.getInstanceType());
		// Worked numbers: 1 engine gives min 1 and max 1, 7 gives min 3 and max 7, and 150 gives
		// min 25 and max 100.
		launch_config.setMinCount(Math.max(1, Math.min(50,	engines) / 2));		// Minimum is half, or 1 if half is less than 1.
		launch_config.setMaxCount(Math.max(1, Math.min(100, engines)));
		launch_config.setKeyName(security_key);

		// 4. Subnet. Pin the launch to the account's subnet when one is configured;
		//	  otherwise SubnetId is omitted and AWS picks the default subnet.
		String subnetId = _account.getSubnetId();
		if (subnetId != null && !subnetId.isEmpty())
			launch_config.setSubnetId(subnetId);

		// 5. Security group.
		//
		//	  EC2 launches can specify EITHER SecurityGroupIds OR SecurityGroups, not both.
		//	  When launching into a subnet/VPC, we must use SecurityGroupIds with
		//	  the fully-qualified security group ID (e.g., "sg-e7013321").
		if (securityGroup != null)
		{
			String id = securityGroup.getGroupId();
			List<String> securityGroupIds = new ArrayList<>();
			securityGroupIds.add(id);
			launch_config.setSecurityGroupIds(securityGroupIds);
			
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added security group ID: " + id);
		}
				
		// 6.	Add the user data, if specified.
		if (null != ami.getUserData())
		{
			// The recipe's user data only decides whether user data is sent. The bytes actually
			// sent come from UserDataEngines.
			byte[] userData = UserDataEngines.getUserDataFor(ami, connection);
			// Encode the bytes directly to base64 to preserve binary data
			// without corrupting it through a string round-trip
			String userDataBase64 = Base64.getEncoder().encodeToString(userData);
			launch_config.setUserData(userDataBase64);

			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added user data: " + userData.length +
				" bytes (base64: " + userDataBase64.length() + " chars)");
		}
		else
		{
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - WARNING: No user data! AMI will boot but Load Engine will NOT be installed!");
		}

		return launch_config;
	}

	/**
	 * This method obtains a security group to use for this set of one or more engine instances.
	 *
	 * @param ami The image to use to root around for the security group ID.
	 * @param ec2Ops The EC2 operations interface to use for any needed operations.
	 * @param validate_only If true, don't go to "create security group" lengths if no security group
	 *                      is specified -- this allows the validation DryRun to proceed without one.
	 * @return a SecurityGroupInfo object containing the security group ID, or null.
	 */
	private Ec2Operations.SecurityGroupInfo getSecurityGroup(
		AmazonAMICloudMachineLaunchRecipe ami,
		Ec2Operations ec2Ops,
		boolean validate_only)
	{
		String id = ami.getSecurityGroupId();
		Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - ami.getSecurityGroupId()=" + id + ", validate_only=" + validate_only);

		// A recipe-supplied ID is used as is; no lookup checks that it exists.
		if (null != id)
		{
			// Create a SecurityGroupInfo with just the ID.
			Ec2Operations.SecurityGroupInfo info = new Ec2Operations.SecurityGroupInfo();
			info.setGroupId(id);
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - created SecurityGroupInfo with ID: " + id);
			return info;
		}
		if (validate_only)
		{
			// In validate mode, skip creating the security group if not already specified.
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - skipping security group for validation in VPC-only region");
			// Returning null makes createLaunchRequest leave the security groups unset.
			return null;
		}
		try
		{
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - calling configureLoadEngineSecurityGroupSynchronously with vpcId=" + _account.getVpcId());
			Ec2Operations.SecurityGroupInfo group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2Ops, _account.getVpcId());
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - using security group: " + group.getGroupId());
			return group;
		}
		catch (Exception e)
		{
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - Exception during security group creation: " + e.getClass().getName() + ": " + e.getMessage());
			// Logged, then rethrown unchanged. No group is returned.
			throw e;
		}
	}
	/**
	 * Validates that the cloud engines can be launched, by asking AWS for a dry run of the launch request.
	 * Throws if the launch would not be possible.
	 */
	@Override
	public List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception
	{
		//
		// 1. An EC2 key pair is required; check it before contacting AWS.
		//
		String security_key = _account.getSecurityKey();
		if ((security_key == null) || security_key.trim().isEmpty())
		{
			throw new IllegalStateException(
				"Cannot validate EC2 launch without an SSH key pair. " +
				"Please configure a valid EC2 key pair in the AWS account settings. " +
				"To create a key pair: AWS Console \u2192 EC2 \u2192 Key Pairs \u2192 Create Key Pair."
			);
		}

		//
		// 2. Next we create a client with which we can call validation methods.
		//
		AmazonConnection connection = (AmazonConnection)_account.createConnection();
		Ec2Operations ec2Ops = connection.getEc2Operations();

		//
		// 3. Get references to objects needed to create the validate request.
		//
		AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
		// Validation never creates a security group; see getSecurityGroup.
		Ec2Operations.SecurityGroupInfo group = getSecurityGroup(best_ami ,ec2Ops, true);

		//
		// 4. Send the validate request. Note the synchronization, making these calls synchronous.
		//
		if (_debug_progress)
			Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines client.dryRun() starting.");

		// The dry run is built for at most 100 engines, the same cap a single real launch request
		// uses.
		Ec2Operations.RunInstancesSpec request = createLaunchRequest(connection, best_ami, group, Math.min(100, _cloud_engine_count));

		// The lock is static, so dry runs and launches from every launcher in this class loader
		// run one at a time.
		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
		{
			try
			{
				Ec2Operations.DryRunResult result = ec2Ops.validateRunInstances(request);

				// If validation failed, throw an exception with the error details.
				if (!result.isSuccessful())
				{
					if (_debug_progress)
						Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines was unsuccessful.");

					// Log the detailed error message for support.
					Debug.log.out("AWS DryRun failed: " + result.getMessage());

					// This exception is caught just below, so a failed dry run also goes through
					// the VPCIdNotSpecified mapping before it is rethrown.
					throw new Exception(result.getMessage());
				}
				// Success! Launch request is valid.
			}
			catch (Exception e)
			{
				// Log all exception details for support debugging.
				Debug.log.out("AWS DryRun exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
				if (e.getCause() != null)
					Debug.log.out("AWS DryRun exception cause: " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());

				// Provide friendly error message for common AWS issues
				String errorMessage = e.getMessage();
				// Only this message text is mapped. In that case the original exception and its
				// cause are replaced by the message below.
				if (errorMessage != null && errorMessage.contains("VPCIdNotSpecified"))
				{
					throw new IllegalStateException(
						"This AWS region requires a VPC to launch instances. " +
						"Please configure a VPC and subnet in your AWS account settings."
					);
				}

				Debug.log.out("AmazonCloudEngineLauncher: Re-throwing exception: " + e.getClass().getName());
				throw e;
			}
		}

		// Return a success message listing what was validated (for logging purposes).
		List<String> whatWasValidated = Collections.singletonList("Validated: " + request);
		return whatWasValidated;
	}

	@Override
	public List<CloudEngineConfiguration> launchEngines(
		boolean fail_fast) throws Exception
	{
		Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - CALLED with fail_fast=" + fail_fast + ", num_engines=" + _cloud_engine_count);
		
		// Checked before the try, so a missing license is not logged as a launch exception.
		if (!AccountTierService.canUseCloudEngines())
			throw new IllegalStateException("Cloud load engines require a PRO license.\n\nhttp://portal.example");

		try
		{
			if (_debug_progress)
				Debug.log.out("AmazonCloudEngineLauncher: Starting launchEngines: fail_fast = " + fail_fast);

			List<CloudEngineConfiguration> result = new ArrayList<>();
			// Record the use of cloud engines in the usage log.
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

			//
			// 1.	First we create a client with which we can launch engines, and fetch the launch recipe.
			//
			AmazonConnection connection = (AmazonConnection)_account.createConnection();
			Ec2Operations ec2Ops = connection.getEc2Operations();
			AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
			Ec2Operations.SecurityGroupInfo sec_group = getSecurityGroup(best_ami, ec2Ops, false);

			//
			// 2.	Next we launch the requested engines, repeating until the requested count has been launched,
			//		since AWS may launch fewer instances than the maximum requested.
			//
			while (result.size() < _cloud_engine_count)
			{
				// 2.1. Request a launch. Note the synchronization block to force us to operate synchronously!
				Ec2Operations.RunInstancesSpec req = createLaunchRequest(connection, best_ami, sec_group, _cloud_engine_count - result.size());

				Ec2Operations.RunInstancesResult run_result;
				// Only the launch call and its task bar messages are serialized. The pause,
				// tagging and registration below run outside the lock.
				synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
				{
					ControllerLogging.log(
								DetailedErrorFactory.createCloudLaunchingMessage(
										req.getMaxCount(), connection.getAccount().getRegion().toString()));
					run_result = ec2Ops.runInstances(req);
					// Reset the task bar info ~
					ControllerLogging.log(
								new DetailedError("...", "...", "...", "...", new String[0]));
				}

				// 2.2. Get the launched instances and their instance IDs.
				List<Ec2Operations.Ec2Instance> launched_instances = run_result.getInstances();

				// A set, so the tag call and the launched-count message see each ID once.
				Set<String> instance_ids = new HashSet<>();
				for (Ec2Operations.Ec2Instance instance : launched_instances)
				{
					instance_ids.add(instance.getInstanceId());
				}
				// Pause before tagging: 5 s plus 100 ms per instance. For example, 3 instances
				// give (50 + 3) * 100 = 5300 ms.
				Thread.sleep((50 + instance_ids.size()) * 100);

				// 2.3. Tag the new instances.
				if (_debug_progress)
					Debug.log.out("AmazonCloudEngineLauncher: Setting tags on new instances, numbering: " + launched_instances.size());

				AmazonCloudEngineTags.setTags(ec2Ops, instance_ids, best_ami, _account);

				// 2.4 Insert these launched instances into the Engine Configuration Manager so that they will be tracked.
				if (_debug_progress)
					Debug.log.out("AmazonCloudEngineLauncher: Adding new engines to ECM");

				// Each instance is added to the manager, and registered as a pending connection
				// when a monitor was given, before it counts toward the result.
				for (Ec2Operations.Ec2Instance instance : launched_instances)
				{
					AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(
						new AmazonEngineIdentifier(instance.getInstanceId(), connection),
						instance,
						best_ami
					);
					EngineConfigurationManager.INSTANCE.addConfiguration(engine);
					if (_connection_monitor != null)
						_connection_monitor.registerPendingCloudEngineConnection(engine);
					result.add(engine);
				}
				ControllerLogging.log(
							DetailedErrorFactory.createCloudLaunchedMessage(
									instance_ids.size(), connection.getAccount().getRegion().toString()));
			}
			ControllerLogging.log(
						DetailedErrorFactory.createDoneLaunchingMessage(
								result.size(), connection.getAccount().getRegion().toString()));

			Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - COMPLETED successfully, created " + result.size() + " engines");
			return result;
		}
		catch (Exception e)
		{
			// Logged with its stack trace, then rethrown unchanged. Engines already added to the
			// manager stay there.
			Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - EXCEPTION: " + e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		}
	}

	private final CloudEngineConnectionMonitor _connection_monitor;
	private final AmazonConfiguration _account;
	private final ICloudMachineLaunchRecipeProvider _provider;

	private static final Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();

	public static boolean _debug_progress = false;
}
