/*
 * Launches a requested number of EC2 instances for one Amazon account, and can check beforehand
 * with a dry run that such a launch would be accepted. Both paths open a fresh AmazonConnection,
 * ask the recipe provider for the AMI, pick a security group and build the same kind of
 * RunInstancesSpec through createLaunchRequest. launchEngines loops in batches until it holds the
 * requested count. It tags each batch and registers every instance with EngineConfigurationManager
 * and, when one is given, with the connection monitor. EC2 launch calls from all launchers are
 * serialized on one static lock.
 */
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
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AmazonCloudEngineLauncher extends CloudEngineLauncher
{
	private final AmazonConfiguration _account;
	private final ICloudMachineLaunchRecipeProvider _provider;
	private final CloudEngineConnectionMonitor _connection_monitor;

	AmazonCloudEngineLauncher(AmazonConfiguration account, ICloudMachineLaunchRecipeProvider provider,
		int num_engines, CloudEngineConnectionMonitor connection_monitor)
	{
		super(num_engines);
		_account = account;
		_provider = provider;
		_connection_monitor = connection_monitor;
		// _debug_progress is static, so each new launcher resets the flag for every instance from
		// the AWS.progress debug property.
		_debug_progress = DebugProperties.getDebugState("AWS.progress");
	}

	private final Ec2Operations.RunInstancesSpec createLaunchRequest(AmazonConnection connection, AmazonAMICloudMachineLaunchRecipe ami, Ec2Operations.SecurityGroupInfo group, int engines) throws Exception
	{
		// Rejects a zero or negative count before any spec is built.
		if (engines <= 0)
			throw new RuntimeException("Engines parameter must be a positive integer.");

		// Checked here as well, so launchEngines also fails before calling EC2 when no key pair is
		// configured.
		String security_key = _account.getSecurityKey();
		   // Check for a null/empty security key before attempting to launch
		if (security_key == null || security_key.trim().isEmpty())
			throw new IllegalStateException("Cannot launch EC2 instances without an SSH key pair. "
				+ "Please configure a valid EC2 key pair in the AWS account settings. "
				+ "To create a key pair: AWS Console → EC2 → Key Pairs → Create Key Pair. "
				+ "Then add the key name to your AWS account configuration.");

		// Count example: engines=7 gives min 7/2=3 and max 7; engines=1 gives min max(1,0)=1 and
		// max 1; engines=120 gives min 50/2=25 and max 100, so one call may start anywhere from 25
		// to 100 instances.
		Ec2Operations.RunInstancesSpec launch_config = new Ec2Operations.RunInstancesSpec();
		launch_config.setImageId(ami.getId());
		launch_config.setInstanceType(ami.getInstanceType());
			// Min is half of the requested engines (capped at 50 before halving), at least 1
		launch_config.setMinCount(Math.max(1, Math.min(50, engines) / 2));
			// Max 100 or requested engines, whichever is smaller (must be at least 1)
		launch_config.setMaxCount(Math.max(1, Math.min(100, engines)));
		launch_config.setKeyName(security_key);

		// A null group, which only the validation path can produce, leaves the spec without
		// security group ids.
		if (group != null)
		{
			String id = group.getGroupId();
			List<String> securityGroupIds = new ArrayList<>();
			securityGroupIds.add(id);
			launch_config.setSecurityGroupIds(securityGroupIds);
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added security group ID: " + id);
		}

		// The bytes come from UserDataEngines, built from the AMI and the connection, so
		// getUserData only decides whether any user data is sent. The bytes are Base64-encoded as
		// the EC2 API expects.
		if (ami.getUserData() != null)
		{
			byte[] userData = UserDataEngines.getUserDataFor(ami, connection);
			String userDataBase64 = java.util.Base64.getEncoder().encodeToString(userData);
			launch_config.setUserData(userDataBase64);
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added user data: " + userData.length + " bytes (base64: " + userDataBase64.length() + " chars)");
		}
		else
		{
			Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - WARNING: No user data! AMI will boot but Load Engine will NOT be installed!");
		}

		return launch_config;
	}

	private Ec2Operations.SecurityGroupInfo getSecurityGroup(AmazonAMICloudMachineLaunchRecipe ami, Ec2Operations ec2Ops, boolean validate_only)
	{
		// Order of choice: a group id named by the recipe, then no group when only validating,
		// then a group configured on EC2 synchronously.
		String id = ami.getSecurityGroupId();
		Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - ami.getSecurityGroupId()=" + id + ", validate_only=" + validate_only);
		if (id != null)
		{
			Ec2Operations.SecurityGroupInfo info = new Ec2Operations.SecurityGroupInfo();
			info.setGroupId(id);
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - created SecurityGroupInfo with ID: " + id);
			return info;
		}
		else if (validate_only)
		{
			// When only validating, skip the security group and return null
			Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - skipping security group for validation in VPC-only region");
			return null;
		}
		else
		{
			try
			{
				Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - calling configureLoadEngineSecurityGroupSynchronously");
				Ec2Operations.SecurityGroupInfo group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2Ops);
				Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - using security group: " + group.getGroupId());
				return group;
			}
			catch (Exception e)
			{
				Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - Exception during security group creation: " + e.getClass().getName() + ": " + e.getMessage());
				// Rethrown after logging, so a launch fails outright when the group cannot be set
				// up.
				throw e;
			}
		}
	}

	@Override
	public List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception
	{
		Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - CALLED with fail_fast=" + fail_fast + ", num_engines=" + _cloud_engine_count);
		try
		{
			if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: Starting launchEngines: fail_fast = " + fail_fast);

			List<CloudEngineConfiguration> result = new ArrayList<>();
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

			// A new connection per call; its Ec2Operations serves every EC2 request in this
			// launch.
			AmazonConnection connection = new AmazonConnection(_account);
			Ec2Operations ec2Ops = connection.getEc2Operations();

			// This could throw an exception if the provider makes it, but that's ok.
			AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
			// Chosen once before the loop, so every batch reuses the same AMI and security group.
			Ec2Operations.SecurityGroupInfo sec_group = getSecurityGroup(best_ami, ec2Ops, false);

			// Each pass requests only the engines still missing. EC2 may start fewer than the max
			// count: asking for 7 may yield 3, and the next pass then asks for 4.
			while (result.size() < _cloud_engine_count)
			{
				Ec2Operations.RunInstancesSpec req = createLaunchRequest(connection, best_ami, sec_group, _cloud_engine_count - result.size());

				Ec2Operations.RunInstancesResult run_result;
				// The static lock keeps runInstances calls from any launcher in this JVM from
				// overlapping.
				synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
				{
					ControllerLogging.log(DetailedErrorFactory.createCloudLaunchingMessage(req.getMaxCount(),connection.getAccount().getRegion().toString()));
					run_result = ec2Ops.runInstances(req);
					ControllerLogging.log(new DetailedError("...","...","...","...")); // Placeholder message once the launch call returns
				}

				// Ids are gathered into a set for tagging. The pause that follows lasts (50 + n) *
				// 100 ms, for example 6000 ms for 10 instances, before setTags runs.
				Set<String> instance_ids = new HashSet<>();
				for (Ec2Operations.Ec2Instance instance : run_result.getInstances())
					instance_ids.add(instance.getInstanceId());

				// Wait before tagging, longer for more instances
				Thread.sleep((50 + instance_ids.size()) * 100);

				if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: Setting tags on new instances, numbering: " + run_result.getInstances().size());
				AmazonCloudEngineTags.setTags(ec2Ops, instance_ids,best_ami,_account);
				if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: Adding new engines to ECM");

				for (Ec2Operations.Ec2Instance instance : run_result.getInstances())
				{
					// Each instance becomes an engine keyed by its instance id and connection. It
					// is added to the global manager and, when a monitor was given, registered as
					// a pending connection.
					AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance.getInstanceId(), connection), instance, best_ami);
					EngineConfigurationManager.INSTANCE.addConfiguration(engine);
					if (_connection_monitor != null)
						_connection_monitor.registerPendingCloudEngineConnection(engine);
					result.add(engine);
				}

				ControllerLogging.log(DetailedErrorFactory.createCloudLaunchedMessage(instance_ids.size(),connection.getAccount().getRegion().toString()));
			}

			// Reached only once result holds the requested count; any exception skips this
			// message.
			ControllerLogging.log(DetailedErrorFactory.createDoneLaunchingMessage(result.size(),connection.getAccount().getRegion().toString()));
			Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - COMPLETED successfully, created " + result.size() + " engines");
			return result;
		}
		catch (Exception e)
		{
			// Logs with the stack trace and rethrows the same exception. Engines registered in
			// earlier batches stay registered.
			Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - EXCEPTION: " + e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;  // Re-throw so it still propagates
		}
	}

	@Override
	public List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception
	{
		// Validation needs a key pair name just as a real launch does, and fails before any
		// connection is opened.
		String security_key = _account.getSecurityKey();
		   // Check for a null/empty security key before attempting validation
		if (security_key == null || security_key.trim().isEmpty())
			throw new IllegalStateException("Cannot validate EC2 launch without an SSH key pair. "
				+ "Please configure a valid EC2 key pair in the AWS account settings. "
				+ "To create a key pair: AWS Console → EC2 → Key Pairs → Create Key Pair.");

		AmazonConnection connection = new AmazonConnection(_account);
		Ec2Operations ec2Ops = connection.getEc2Operations();
		AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
		// validate_only is true, so when the recipe names no group, none is created on EC2 and the
		// dry run goes without one.
		Ec2Operations.SecurityGroupInfo group = getSecurityGroup(best_ami, ec2Ops, true);

		if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines client.dryRun() starting.");

		// The dry run is sized like the first batch of a real launch, at most 100 engines.
		Ec2Operations.RunInstancesSpec request = createLaunchRequest(connection, best_ami, group, Math.min(100,_cloud_engine_count));
		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
		{
			try
			{
				// An unsuccessful result becomes an exception carrying its message, so it passes
				// through the same handling as errors thrown by the call itself.
				Ec2Operations.DryRunResult result = ec2Ops.validateRunInstances(request);
				if (!result.isSuccessful())
				{
					if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines was unsuccessful.");
					Debug.log.out("AWS DryRun failed: " + result.getMessage());
					throw new Exception(result.getMessage());
				}
			}
			catch (Exception e)
			{
				// Log the exception and its cause, if any
				Debug.log.out("AWS DryRun exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
				if (e.getCause() != null)
					Debug.log.out("AWS DryRun exception cause: " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());

				// Check if this is the expected VPCIdNotSpecified error,
				// using the exception's class name for runtime exceptions
				String errorCode;
				// Only runtime exceptions use their class simple name as the code; checked
				// exceptions all become UnknownError and are rethrown.
				if (e instanceof RuntimeException)
				{
					errorCode = e.getClass().getSimpleName();
				}
				else
				{
					errorCode = "UnknownError";
				}

				Debug.log.out("AmazonCloudEngineLauncher: Normalized ErrorCode: " + errorCode);

				// A match returns a success message instead of failing the validation.
				if ("VPCIdNotSpecified".equals(errorCode))
				{
					// Treated as a successful validation: the credentials work,
					// only a VPC configuration is missing
					Debug.log.out("AmazonCloudEngineLauncher: Treating VPCIdNotSpecified as successful validation - credentials are valid, VPC config needed");
					// Return a success message instead of throwing
					return Collections.singletonList("Validated: Credentials are valid. VPC configuration required for actual launches.");
				}
				// Re-throw any other exceptions
				Debug.log.out("AmazonCloudEngineLauncher: Re-throwing exception: " + e.getClass().getName());
				throw e;
			}
		}
		// On success the spec itself is reported, rendered by its toString.
		return Collections.singletonList("Validated: " + request);
	}

	/**
	 * One static lock shared by every launcher instance.
	 */
	private static final Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();
	public static boolean _debug_progress = false;
}
