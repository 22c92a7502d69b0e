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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Launches Cloud Engines in Amazon.  Configures the Cloud Engine launch request
 * with the security group and user-data script, then launches the given number of
 * instances.
 */
class AmazonCloudEngineLauncher extends CloudEngineLauncher
{
    private final AmazonConfiguration _account;
    private final ICloudMachineLaunchRecipeProvider _provider;
    private final CloudEngineConnectionMonitor _connection_monitor;
    AmazonCloudEngineLauncher( AmazonConfiguration account,
                               ICloudMachineLaunchRecipeProvider provider,
                               int num_engines,
                               CloudEngineConnectionMonitor connection_monitor)
    {
        super(num_engines);
        _account = account;
        _provider = provider;
        _connection_monitor = connection_monitor;  // Watches the launched engines for startup/connection.

        _debug_progress = DebugProperties.getDebugState("AWS.progress");
    }


    /**
     * Builds the launch request for the Cloud Engines from the account settings and the given recipe.
     * @param connection connection to the Amazon account
     * @param ami launch recipe to use
     * @param group security group to use, or null for none
     * @param engines number of CEs still to launch
     * @return launch configuration for the RunInstances API call, which launches multiple Cloud Engines at once.
     * @throws java.lang.Exception if couldn't create request, e.g. no key pair is configured
     */
    private final Ec2Operations.RunInstancesSpec createLaunchRequest(
            AmazonConnection connection,
            AmazonAMICloudMachineLaunchRecipe ami,
            Ec2Operations.SecurityGroupInfo group,
            int engines
    ) throws Exception
    {
        // Callers pass the count still to launch, which stays positive while launchEngines' loop
        // runs.
        if (engines <= 0)
        {
            throw new RuntimeException("Engines parameter must be a positive integer.");
        }

        // Validate security key is present
        String security_key = _account.getSecurityKey();
        // A whitespace-only key counts as missing. The check comes before any AWS call is built.
        if (security_key == null || security_key.trim().isEmpty())
        {
            throw new IllegalStateException(
                "Cannot launch EC2 instances without an SSH key pair. " +
                "Please configure a valid EC2 key pair in the AWS account settings. " +
                "To create a key pair: AWS Console → EC2 → Key Pairs → Create Key Pair. " +
                "Then add the key name to your AWS account configuration.");
        }

        // Build a provider-agnostic run-instances spec.
        Ec2Operations.RunInstancesSpec launch_config = new Ec2Operations.RunInstancesSpec();
        launch_config.setImageId(ami.getId());
        launch_config.setInstanceType(ami.getInstanceType());
        // At least half of the capped request must start or EC2 launches none. For example, 10
        // engines gives min 5 and max 10, 150 gives min 25 and max 100, and 1 gives min 1, because
        // 1/2 rounds down to 0.
        launch_config.setMinCount(Math.max(1, Math.min(50, engines) / 2));
        // At most 100 instances per request. The loop in launchEngines asks again for whatever is
        // still missing.
        launch_config.setMaxCount(Math.max(1, Math.min(100, engines)));
        launch_config.setKeyName(security_key);

        String subnetId = _account.getSubnetId();
        if (subnetId != null && !subnetId.isEmpty())
        {
            launch_config.setSubnetId(subnetId);
        }

        if (group != null)
        {
            String id = group.getGroupId();
            List<String> securityGroupIds = new ArrayList<>();
            securityGroupIds.add(id);
            launch_config.setSecurityGroupIds(securityGroupIds);
            Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added security group ID: " + id);
        }

        // Only the recipe's user data decides whether any is sent. The bytes come from
        // UserDataEngines and are base64-encoded because RunInstances takes user data in base64.
        if (ami.getUserData() != null)
        {
            byte[] userData = UserDataEngines.getUserDataFor(ami, connection);
            String userDataBase64 = Base64.getEncoder().encodeToString(userData);
            launch_config.setUserData(userDataBase64);

            Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - Added user data: "
                    + userData.length + " bytes (base64: " + userDataBase64.length() + " chars)" );
        }
        else
        {
            Debug.log.out("AmazonCloudEngineLauncher.createLaunchRequest() - WARNING: No user data! AMI will boot but Load Engine will NOT be installed!" );
        }

        return launch_config;
    }

    /**
     * Obtains the security group.  Some AMIs may have an explicit group ID, else it is configured
     * via Ec2Controller.configureLoadEngineSecurityGroupSynchronously.
     *
     * @param ami           launch recipe which may name a security group
     * @param ec2Ops        EC2_Operations instance to use
     * @param validate_only indicates the operation is for validation only
     * @return AWS security group to use with the Cloud Engine, or null when validating without an explicit group
     */
    private Ec2Operations.SecurityGroupInfo getSecurityGroup(AmazonAMICloudMachineLaunchRecipe ami, Ec2Operations ec2Ops, boolean validate_only)
    {
        String id = ami.getSecurityGroupId();
        Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - ami.getSecurityGroupId()=" + id + ", validate_only=" + validate_only);
        // An explicit group ID is used as given, with no AWS lookup, even when only validating.
        if (id != null)
        {
            Ec2Operations.SecurityGroupInfo info = new Ec2Operations.SecurityGroupInfo();
            info.setGroupId(id);
            Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - created SecurityGroupInfo with ID: " + id);
            return info;
        }
        else if (validate_only)
        {
            Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - skipping security group for validation in VPC-only region");
            return null;
        }
        else
        {
            try
            {
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - calling configureLoadEngineSecurityGroupSynchronously with vpcId=" + _account.getVpcId());
                Ec2Operations.SecurityGroupInfo group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2Ops, _account.getVpcId());
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - using security group: " + group.getGroupId());
                return group;
            }
            catch (Exception e)
            {
                // Logged and rethrown unchanged, so launchEngines fails before any instance is
                // launched.
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - Exception during security group creation: " + e.getClass().getName() + ": " + e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Launches the Cloud Engines configured using the specified account information.
     * @return A list containing the configuration of every launched Cloud Engine.
     * @throws java.lang.Exception on error
     */
    @Override
    public List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception
    {
        // The license check is outside the try, so its failure skips the Elastic IP cleanup.
        Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - CALLED with fail_fast=" + fail_fast + ", num_engines=" + _cloud_engine_count);
        if (!AccountTierService.canUseCloudEngines()) {
            throw new IllegalStateException(
                "Cloud load engines require a PRO license.\n\nhttp://portal.example");
        }

        boolean use_elastic_ip = false;
        Ec2Operations ec2Ops = null;
        // Holds instance IDs from every batch. It is used only to terminate instances if the
        // Elastic IP path fails.
        List<String> launched_instance_ids_for_cleanup = new ArrayList<>();
        // Allocation IDs this launch holds in RESERVED_EIP_ALLOCATION_IDS until it finishes.
        List<String> held_allocation_ids = new ArrayList<>();
        try
        {
            if(_debug_progress)
            {
                Debug.log.out("AmazonCloudEngineLauncher: Starting launchEngines: fail_fast = " + fail_fast);
            }

            List<CloudEngineConfiguration> result = new ArrayList<>();

            // Record cloud engine launch in session log for feature analytics
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

            AmazonConnection connection = (AmazonConnection) _account.createConnection();

	        ec2Ops = connection.getEc2Operations();
            AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
            // The security group is resolved once and reused for every batch.
            Ec2Operations.SecurityGroupInfo sec_group = getSecurityGroup(best_ami, ec2Ops, false);

            // Preflight: with Elastic IPs, refuse to proceed unless there are at least as many
            // free (unassociated) Elastic IPs as requested engines. No instances are launched in that case.
            use_elastic_ip = best_ami.getUseElasticIp();
            // One free Elastic IP per engine, reserved up-front so an address can't be used twice.
            Deque<Ec2Operations.ElasticIpInfo> reserved_eips = new ArrayDeque<>();
            if (use_elastic_ip)
            {
                // Describing and picking addresses happens under the same lock that serializes
                // launches.
                synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
                {
                    // Addresses held by another launch that has not associated them yet are skipped.
                    List<Ec2Operations.ElasticIpInfo> free = new ArrayList<>();
                    for (Ec2Operations.ElasticIpInfo info : ElasticIpAllocations.freeAddresses(ec2Ops.describeAddresses()))
                    {
                        if (!RESERVED_EIP_ALLOCATION_IDS.contains(info.getAllocationId()))
                        {
                            free.add(info);
                        }
                    }
                    Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - Elastic IP requested; "
                        + free.size() + " free address(es) available, "
                        + _cloud_engine_count + " needed");
                    // Throws before any instance exists, so the catch block has nothing to
                    // terminate.
                    if (free.size() < _cloud_engine_count)
                    {
                        throw new IllegalStateException(
                            ElasticIpAllocations.notEnoughMessage(
                                connection.getAccount().getRegion().getName(),
                                _cloud_engine_count,
                                free.size()));
                    }
                    // Takes the first _cloud_engine_count free addresses in the order
                    // describeAddresses returned them.
                    for (int i = 0; i < _cloud_engine_count; ++i)
                    {
                        reserved_eips.add(free.get(i));
                        RESERVED_EIP_ALLOCATION_IDS.add(free.get(i).getAllocationId());
                        held_allocation_ids.add(free.get(i).getAllocationId());
                    }
                }
            }

            // EC2 may start fewer than requested (as few as MinCount). Each pass asks only for the
            // remainder, so the total launched never exceeds _cloud_engine_count.
            while(result.size() < _cloud_engine_count)
            {

                Ec2Operations.RunInstancesSpec req = createLaunchRequest(connection, best_ami, sec_group, _cloud_engine_count - result.size());

                Ec2Operations.RunInstancesResult run_result;
                synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
                {
                    // Log the imminent cloud launch so the user can see Controller is waiting on the cloud
                    ControllerLogging.log(DetailedErrorFactory.createCloudLaunchingMessage(req.getMaxCount(), connection.getAccount().getRegion().toString()));
                    // The launch and the log lines around it stay inside the lock so launches from
                    // this class do not overlap.
                    run_result = ec2Ops.runInstances(req);
                    ControllerLogging.log(new DetailedError("...", "...", "...", "...", new String[]{}));
                }
                List<Ec2Operations.Ec2Instance> launched_instances = run_result.getInstances();

                Set<String> instance_ids = new HashSet<>();
                for (Ec2Operations.Ec2Instance instance : launched_instances)
                {
                    instance_ids.add(instance.getInstanceId());
                    // IDs are recorded right after launch, before tagging and association, so a
                    // failure in those steps still terminates these instances.
                    launched_instance_ids_for_cleanup.add(instance.getInstanceId());
                }

                // The pause grows with batch size: 10 instances wait (50+10)*100 = 6000 ms.
                Thread.sleep((50+instance_ids.size())*100);  // wait a bit

                // Set tags on instances.
                if(_debug_progress)
                {
                    Debug.log.out("AmazonCloudEngineLauncher: Setting tags on new instances, numbering: " + launched_instances.size());
                }

                AmazonCloudEngineTags.setTags(ec2Ops, instance_ids, best_ami, _account);

                // With Elastic IPs, associate a reserved address with each instance and wait
                // until the instance shows it as its public IP.
                Map<String, Ec2Operations.Ec2Instance> instances_with_eip = null;
                if (use_elastic_ip)
                {
                    instances_with_eip = new HashMap<>();
                    for (Ec2Operations.Ec2Instance instance : launched_instances)
                    {
                        // Reserved addresses equal the engine count and total launches never
                        // exceed it, so this is empty only if EC2 returned more instances than
                        // requested.
                        Ec2Operations.ElasticIpInfo eip = reserved_eips.poll();
                        if (eip == null)
                        {
                            throw new IllegalStateException(
                                "Ran out of reserved Elastic IPs while associating engines.");
                        }
                        instances_with_eip.put(
                            instance.getInstanceId(),
                            associateElasticIpAndRefresh(ec2Ops, instance.getInstanceId(), eip));
                    }
                }

                // Build CloudEngineConfiguration list for each launched EC2 instance
                if(_debug_progress)
                {
                    Debug.log.out("AmazonCloudEngineLauncher: Building engine configs for new instances" );
                }

                for (Ec2Operations.Ec2Instance instance : launched_instances)
                {
                    // With Elastic IPs, the engine gets the refreshed instance that already shows
                    // the Elastic IP as its public IP.
                    Ec2Operations.Ec2Instance instance_for_engine = (instances_with_eip != null)
                        ? instances_with_eip.get(instance.getInstanceId())
                        : instance;
                    AmazonCloudEngineConfiguration engine
                        = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance.getInstanceId(), connection),
                                                             instance_for_engine,
                                                             best_ami);

                    result.add(engine);

                    // Without Elastic IPs, register each engine as it is built. With Elastic IPs,
                    // registration is deferred until all EIPs associate OK, so a mid-launch
                    // failure leaves nothing registered.
                    if (!use_elastic_ip)
                    {
                        // On this path an exception in a later batch leaves earlier engines
                        // registered and running, because the catch terminates instances only on
                        // the Elastic IP path.
                        registerEngine(engine);
                    }
                }

                // Record the batch launch
                ControllerLogging.log(DetailedErrorFactory.createCloudLaunchedMessage(instance_ids.size(), connection.getAccount().getRegion().toString()));
            }

            // All EIPs associated OK (each was verified inside associateElasticIpAndRefresh):
            // now register the engines with their public IPs.
            if (use_elastic_ip)
            {
                for (CloudEngineConfiguration engine : result)
                {
                    // The cast holds because result only receives AmazonCloudEngineConfiguration
                    // objects built above.
                    registerEngine((AmazonCloudEngineConfiguration) engine);
                }
            }

            ControllerLogging.log(DetailedErrorFactory.createDoneLaunchingMessage(result.size(), connection.getAccount().getRegion().toString()));
            Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - COMPLETED successfully, created " + result.size() + " engines");
            return result;
        }
        catch (Exception e)
        {
            Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - EXCEPTION: " + e.getClass().getName() + ": " + e.getMessage(), e);
            // On the Elastic IP path, terminate every launched instance so none keep running
            // without a working public IP, then rethrow.
            if (use_elastic_ip && ec2Ops != null && !launched_instance_ids_for_cleanup.isEmpty())
            {
                try
                {
                    Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - Elastic IP launch failed; terminating "
                        + launched_instance_ids_for_cleanup.size() + " instance(s): "
                        + launched_instance_ids_for_cleanup);
                    // A copy of the ID list is passed to terminateInstances.
                    ec2Ops.terminateInstances(new ArrayList<>(launched_instance_ids_for_cleanup));
                }
                catch (Exception cleanup)
                {
                    // A failed terminate is only logged, so the original exception is still the
                    // one rethrown.
                    Debug.log.out("AmazonCloudEngineLauncher.launchEngines() - cleanup terminate failed", cleanup);
                }
            }
            throw e;
        }
        finally
        {
            if (!held_allocation_ids.isEmpty())
            {
                synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
                {
                    RESERVED_EIP_ALLOCATION_IDS.removeAll(held_allocation_ids);
                }
            }
        }
    }

    /**
     * Registers an engine with the configuration manager and (if a connection monitor is
     * wired) the connection monitor. Extracted so the Elastic IP path can defer
     * registration until after all EIPs associate OK.
     */
    private void registerEngine(AmazonCloudEngineConfiguration engine)
    {
        EngineConfigurationManager.INSTANCE.addConfiguration(engine);
        if ( _connection_monitor != null)
        {
            // Have the monitor watch for the engine to start up and connect.
            _connection_monitor.registerPendingCloudEngineConnection(engine);
        }
    }

    /**
     * Associates the Elastic IP with the instance, then polls a targeted DescribeInstances
     * for that instance id until the association becomes visible, and returns the refreshed
     * instance carrying the attached public IP.
     * <p>
     * Both the association request and the visibility poll are retried with backoff.
     * </p>
     * @throws java.lang.Exception if the association fails or the instance never shows the Elastic IP
     */
    private Ec2Operations.Ec2Instance associateElasticIpAndRefresh(Ec2Operations ec2Ops,
            String instanceId, Ec2Operations.ElasticIpInfo eip) throws Exception
    {

        // Backoff between retry attempts.
        long[] backoff_ms = new long[] {500, 1000, 2000, 3000, 4000};

        // Associate, retrying with backoff since a newly launched instance may not be ready yet.
        Exception last = null;
        boolean associated = false;
        // Up to 6 tries (attempt 0 to 5) with 5 sleeps totalling 10500 ms.
        for (int attempt = 0; attempt <= backoff_ms.length; ++attempt)
        {
            try
            {
                ec2Ops.associateAddress(instanceId, eip.getAllocationId());
                associated = true;
                break;
            }
            catch (Exception e)
            {
                last = e;
                // No sleep after the last failed try. Its exception becomes the cause of the
                // thrown error.
                if (attempt == backoff_ms.length) break;
                Debug.log.out("AmazonCloudEngineLauncher: associateAddress retry " + (attempt + 1)
                    + " for " + instanceId + " -> " + eip.getAllocationId()
                    + " (" + e.getMessage() + ")");
                Thread.sleep(backoff_ms[attempt]);
            }
        }
        if (!associated)
        {
            throw new Exception("Failed to associate Elastic IP " + eip.getPublicIp()
                + " with instance " + instanceId, last);
        }

        // Poll describeInstances for this instance only, until it shows the Elastic IP
        // as its public IP or the retries are used up.

        Ec2Operations.InstanceFilter filter = new Ec2Operations.InstanceFilter();
        filter.setInstanceIds(Collections.singletonList(instanceId));
        // The same schedule applies: up to 6 describe calls with up to 10.5 s of sleeping between
        // them.
        for (int attempt = 0; attempt <= backoff_ms.length; ++attempt)
        {
            for (Ec2Operations.Ec2Instance inst : ec2Ops.describeInstances(filter))
            {
                // Both the ID and the public IP must match. A public IP assigned at launch does
                // not count.
                if (instanceId.equals(inst.getInstanceId())
                    && eip.getPublicIp().equals(inst.getPublicIpAddress()))
                {
                    return inst;
                }
            }
            if (attempt == backoff_ms.length) break;
            Thread.sleep(backoff_ms[attempt]);
        }
        throw new Exception("Elastic IP " + eip.getPublicIp()
            + " did not appear on instance " + instanceId + " after association.");
    }

    /**
     * Builds a launch specification and validates it with a dry run, without launching any
     * EC2 instances.
     *
     * @return A single-element list describing the validated request.
     * @throws java.lang.Exception on error, or if the dry run would have failed
     */
    @Override
    public List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception
    {
        // Validate security key BEFORE attempting anything
        String security_key = _account.getSecurityKey();
        if (security_key == null || security_key.trim().isEmpty())
        {
            throw new IllegalStateException(
                "Cannot validate EC2 launch without an SSH key pair. " +
                "Please configure a valid EC2 key pair in the AWS account settings. " +
                "To create a key pair: AWS Console → EC2 → Key Pairs → Create Key Pair.");
        }

        AmazonConnection connection = (AmazonConnection) _account.createConnection();
        Ec2Operations ec2Ops = connection.getEc2Operations();
        AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
        // validate_only is true, so no security group is created here. Without an explicit group
        // ID the dry run has no group.
        Ec2Operations.SecurityGroupInfo group = getSecurityGroup(best_ami, ec2Ops, true);

        if(_debug_progress)
        {
            Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines client.dryRun() starting.");
        }

        // Uses the same 100-instance cap as one launch request, so only the first request is
        // validated.
        Ec2Operations.RunInstancesSpec request = createLaunchRequest(connection, best_ami, group, Math.min(100, _cloud_engine_count));

        synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT)
        {
            try
            {
                Ec2Operations.DryRunResult validate_result = ec2Ops.validateRunInstances(request);

                // Successful means it *would* have succeeded.  If it would have failed, throw an error so caller knows.
                if(!validate_result.isSuccessful())
                {
                    if(_debug_progress)
                    {
                        Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines was unsuccessful.");
                    }
                    Debug.log.out("AWS DryRun failed: " + validate_result.getMessage());
                    // This exception is caught by the handler below as well, so it also goes
                    // through the VPC message check.
                    throw new Exception(validate_result.getMessage());
                }
            }
            catch (Exception e)
            {
                Debug.log.out("AWS DryRun exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                if (e.getCause() != null) {
                    Debug.log.out("AWS DryRun exception cause: " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
                }

                // Check for VPC requirement error - likely in regions requiring VPC
                String errorMessage = e.getMessage();
                // Detected only by that text in the message. Any other failure is rethrown as it
                // is.
                if (errorMessage != null && errorMessage.contains("VPCIdNotSpecified")) {
                    throw new IllegalStateException(
                        "This AWS region requires a VPC to launch instances. " +
                        "Please configure a VPC and subnet in your AWS account settings.");
                }
                Debug.log.out("AmazonCloudEngineLauncher: Re-throwing exception: " + e.getClass().getName());
                throw e;
            }
        }

        return Collections.singletonList("Validated: " + request);
    }

    /**
     * Serializes launches and related AWS calls made by this class.
     */
    private static final Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();

    /**
     * Elastic IP allocation IDs picked by launches still in progress. Guarded by
     * ENGINE_LAUNCH_SYNCHRONIZATION_POINT.
     */
    private static final Set<String> RESERVED_EIP_ALLOCATION_IDS = new HashSet<>();

    /**
     * Static, so each constructor call overwrites it for every launcher and the most recent read
     * of the debug state wins.
     */
    public static boolean _debug_progress = false;
}
