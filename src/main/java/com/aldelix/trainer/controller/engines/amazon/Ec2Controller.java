package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.AwsExceptionUtils;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ec2Controller
{
    /**
     * Default name for Web Performance Trainer security group
     */
    private static final String DEFAULT_SECURITY_GROUP_NAME = "WPLoadEngine";

    /**
     * Handler interface for async operations.
     */
    public interface RunInstancesHandler
    {
        void runInstancesSuccessfull(Ec2Operations.RunInstancesSpec job, Ec2Operations.RunInstancesResult results);

        void runInstancesFailed(Ec2Operations.RunInstancesSpec job, Exception exc);
    }

    public Ec2Controller(AmazonConfiguration account)
    {
        _account = account;
    }

    public CompletableFuture<Void> describeImage(AmazonAMICloudMachineLaunchRecipe recipe, DescribeImageHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");

        return CompletableFuture.runAsync(() -> {
            try
            {

                Ec2Operations.ImageFilter filter = new Ec2Operations.ImageFilter();
                filter.setImageIds(Collections.singletonList(recipe.getId()));
                List<Ec2Operations.AmiInfo> images = getEc2Operations().describeImages(filter);

                if (images.size() != 1)
                {
                    handler.describeImageFailed(recipe, new IllegalStateException("Received result for " + images.size() + " images"));
                    return;
                }

                handler.describeImageSuccessful(recipe, images.get(0));

            } catch (Exception e)
            {
                handler.describeImageFailed(recipe, AwsExceptionNormalizer.normalizeException(e));
            }
        });
    }


    private Ec2Operations getEc2Operations()
    {
        return AwsServiceFactory.createEc2Operations(
            _account.getAccessKeyId(),
            _account.getSecretKey(),
            _account.getRegion().getAWSRegionIdentifier()
        );
    }


    /**
     * Image filter for the default testcase types.
     *
     * @return AMI image filter for LoadEngines
     */
    public static Ec2Operations.ImageFilter createDescribeLoadEngineImagesFilter()
    {
        return createDescribeLoadEngineImagesFilter(Arrays.asList(TestcaseType.getDefaultTypes()));
    }

    public static Ec2Operations.ImageFilter createDescribeLoadEngineImagesFilter(Collection<TestcaseType> types)
    {
        Ec2Operations.ImageFilter filter = new Ec2Operations.ImageFilter();

        // Note: Filter images of 64 bit images within the caller
        filter.setOwners(Collections.singletonList("YOUR_AWS_ACCOUNT_ID"));
        Map<String, String> tags = new HashMap<>();
        tags.put("state", "available");
        if (!types.isEmpty()) {
            List<String> possible_locations = new ArrayList<>(3);
            // Internal and public load engines
            if (types.contains(TestcaseType.REAL_BROWSER))
            {
                //noinspection SpellCheckingInspection
                possible_locations.add("*/RealBrowserLoadEngine-*");
            }
            if (types.contains(TestcaseType.HTTP))
            {
                //noinspection SpellCheckingInspection
                possible_locations.add("*/Private-LoadEngine-*");
                //noinspection SpellCheckingInspection
                possible_locations.add("*/LoadEngine-*");
            }
            filter.setLocations(possible_locations);
        }
        filter.setTags(tags);

        return filter;
    }

    /**
     * Static factory method for image filter.
     *
     * @param testcaseTypes TestcaseType constants (currently unused)
     * @return empty AMI image filter
     */
    public static Ec2Operations.ImageFilter createDescribeLoadEngineImagesRequest(Set<TestcaseType> testcaseTypes)
    {
        return new Ec2Operations.ImageFilter();
    }

    /**
     * Interface for handling responses handler.
     */
    public interface DescribeLoadEngineImagesHandler
    {
        void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> descriptors);

        void describeLoadEngineImagesFailed(Exception exception);
    }

    /**
     * Searches for available images to use for LoadEngine
     *
     * @param filter Request object with filter attributes
     * @param handler Handler to be called with response
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> describeLoadEngineImages(final Ec2Operations.ImageFilter filter, DescribeLoadEngineImagesHandler handler)
    {
        if (handler == null)
        {
            throw new NullPointerException("handler");
        }

        return CompletableFuture.runAsync(() -> {
            try
            {
                // Query for images
                List<Ec2Operations.AmiInfo> images = getEc2Operations().describeImages(filter);

                // Convert response to companion values
                List<AmazonAMICloudMachineLaunchRecipe> descriptors = new ArrayList<>(images.size());
                for (Ec2Operations.AmiInfo image : images) {
                    AmazonAMICloudMachineLaunchRecipe ami = imageToLaunchRecipe(image, _account);
                    //----- Is image supported/is recognized?
                    if (ami == null)
                        continue;
                    descriptors.add(ami);
                }
                // Send results to the handler
                handler.describeLoadEngineImagesSuccessfull(descriptors);
            } catch (Exception e)
            {
                handler.describeLoadEngineImagesFailed(AwsExceptionUtils.normalizeException(e));
            }
        });
    }

    public interface DescribeVpcsHandler
    {
        void describeVpcsSucceeded(List<Ec2Operations.VpcInfo> vpcs);
        void describeVpcsFailed(Exception exc);
    }

    /**
     * Describe all VPCs in the account.
     *
     * @param handler Handler for success/failure callbacks
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> describeVpcs(DescribeVpcsHandler handler)
    {
        if (handler == null)
        {
            throw new NullPointerException("handler");
        }

        final AtomicBoolean notified = new AtomicBoolean();
        return CompletableFuture.runAsync(() -> {
            try {
                Debug.log.out("Ec2Controller.describeVpcs() - Starting AWS API call");

                // Call AWS API through the abstraction layer
                List<Ec2Operations.VpcInfo> vpcs = getEc2Operations().describeVpcs();

                Debug.log.out("Ec2Controller.describeVpcs() - AWS API call succeeded, found " + vpcs.size() + " VPCs");
                if (notified.compareAndSet(false, true)) handler.describeVpcsSucceeded(vpcs);
            } catch (Exception e) {
                Debug.log.out("Ec2Controller.describeVpcs() - Exception: " + e.getClass().getName() + ": " + e.getMessage(), e);
                if (notified.compareAndSet(false, true)) handler.describeVpcsFailed(AwsExceptionUtils.normalizeException(e));
            }
        }).orTimeout(90, TimeUnit.SECONDS)
        .exceptionally(throwable -> {
            Debug.log.out("Ec2Controller.describeVpcs() - Operation timed out or failed", throwable);
            if (notified.compareAndSet(false, true)) handler.describeVpcsFailed(new RuntimeException("AWS API call timed out after 90 seconds", throwable));
            return null;
        });
    }

    public interface DescribeSubnetsHandler
    {
        void describeSubnetsSucceeded(List<Ec2Operations.SubnetInfo> subnets);
        void describeSubnetsFailed(Exception exc);
    }

    /**
     * Describe all subnets in a given VPC.
     *
     * @param vpcId The VPC ID to query subnets for
     * @param handler Handler for success/failure callbacks
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> describeSubnets(String vpcId, DescribeSubnetsHandler handler)
    {
        if (handler == null)
        {
            throw new NullPointerException("handler");
        }

        final AtomicBoolean notified = new AtomicBoolean();
        return CompletableFuture.runAsync(() -> {
            try {
                Debug.log.out("Ec2Controller.describeSubnets() - Starting AWS API call for vpcId=" + vpcId);

                // Call abstraction layer
                List<Ec2Operations.SubnetInfo> subnets = getEc2Operations().describeSubnets(vpcId);

                Debug.log.out("Ec2Controller.describeSubnets() - AWS API call succeeded, found " + subnets.size() + " subnets");
                if (notified.compareAndSet(false, true)) handler.describeSubnetsSucceeded(subnets);
            } catch (Exception e) {
                Debug.log.out("Ec2Controller.describeSubnets() - Exception: " + e.getClass().getName() + ": " + e.getMessage(), e);
                if (notified.compareAndSet(false, true)) handler.describeSubnetsFailed(AwsExceptionUtils.normalizeException(e));
            }
        }).orTimeout(90, TimeUnit.SECONDS)
        .exceptionally(throwable -> {
            Debug.log.out("Ec2Controller.describeSubnets() - Operation timed out or failed", throwable);
            if (notified.compareAndSet(false, true)) handler.describeSubnetsFailed(new RuntimeException("AWS API call timed out after 90 seconds", throwable));
            return null;
        });
    }

    public interface DescribeSecurityGroupsHandler
    {
        void querySecurityGroupsSucceeded(List<Ec2Operations.SecurityGroupInfo> groups);
        void querySecurityGroupsFailed(Exception exc);
    }

    /**
     * Query all security groups.
     *
     * @param handler Handler for success/failure callbacks
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> describeSecurityGroups(DescribeSecurityGroupsHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");

        final AtomicBoolean notified = new AtomicBoolean();
        return CompletableFuture.runAsync(() -> {
            try {
                Debug.log.out("Ec2Controller.describeSecurityGroups() - Starting AWS API call");

                // Call AWS API through the abstraction layer
                List<Ec2Operations.SecurityGroupInfo> result = getEc2Operations().describeSecurityGroups(null);

                Debug.log.out("Ec2Controller.describeSecurityGroups() - AWS API call succeeded, found " + result.size() + " groups");
                if (notified.compareAndSet(false, true)) handler.querySecurityGroupsSucceeded(result);

                Debug.log.out("Ec2Controller.describeSecurityGroups() - Handler callback completed");
            } catch (Exception e) {
                Debug.log.out("Ec2Controller.describeSecurityGroups() - Exception: " + e.getClass().getName() + ": " + e.getMessage(), e);
                if (notified.compareAndSet(false, true)) handler.querySecurityGroupsFailed(AwsExceptionUtils.normalizeException(e));
            }
        }).orTimeout(90, TimeUnit.SECONDS)
        .exceptionally(throwable -> {
            Debug.log.out("Ec2Controller.describeSecurityGroups() - Operation timed out or failed", throwable);
            if (notified.compareAndSet(false, true)) handler.querySecurityGroupsFailed(new RuntimeException("AWS API call timed out after 90 seconds", throwable));
            return null;
        });
    }

    //----- Describe Elastic IPs ---------//



    public interface DescribeElasticIpsHandler
    {
        void queryElasticIpsSucceeded(List<Ec2Operations.ElasticIpInfo> addresses);
        void queryElasticIpsFailed(Exception exc);
    }

    /**
     * Query all elastic IP addresses.
     *
     * @param handler Handler for success/failure callbacks; {@code addresses} contains only unassociated
     *                addresses, suitable for assignment to a launched instance.
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> describeAvailableElasticIps(DescribeElasticIpsHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");

        final AtomicBoolean notified = new AtomicBoolean();
        return CompletableFuture.runAsync(() -> {
            try {
                Debug.log.out("Ec2Controller.describeAvailableElasticIps() - Starting AWS API call");

                // Keep only addresses not attached to any instance
                List<Ec2Operations.ElasticIpInfo> free = ElasticIpAllocations
                        .freeAddresses(getEc2Operations().describeAddresses());

                Debug.log.out("Ec2Controller.describeAvailableElasticIps() - AWS API call succeeded, " + free.size() + " unassociated address(es)");
                if (notified.compareAndSet(false, true)) handler.queryElasticIpsSucceeded(free);
            } catch (Exception e) {
                Debug.log.out("Ec2Controller.describeAvailableElasticIps() - Exception: " + e.getClass().getName() + ": " + e.getMessage(), e);
                if (notified.compareAndSet(false, true)) handler.queryElasticIpsFailed(AwsExceptionUtils.normalizeException(e));
            }
        }).orTimeout(90, TimeUnit.SECONDS)
        .exceptionally(throwable -> {
            Debug.log.out("Ec2Controller.describeAvailableElasticIps() - Operation timed out or failed", throwable);
            if (notified.compareAndSet(false, true)) handler.queryElasticIpsFailed(new RuntimeException("AWS API call timed out after 90 seconds", throwable));
            return null;
        });
    }

    //----- Describe Keys ---------//



    public interface DescribeKeysHandler
    {
        void describeKeysSucceeded(List<Ec2Operations.KeyPairInfo> keys);

        void describeKeysFailed(Exception exc);
    }

    /**
     * Query all keys.
     *
     * @param handler Handler for success/failure callbacks
     * @return CompletableFuture that completes when operation finishes
     */
    public CompletableFuture<Void> describeKeys(DescribeKeysHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");

        final AtomicBoolean notified = new AtomicBoolean();
        return CompletableFuture.runAsync(() -> {
            try {
                Debug.log.out("Ec2Controller.describeKeys() - Starting AWS API call");

                // Call AWS API through the abstraction layer
                List<Ec2Operations.KeyPairInfo> results = getEc2Operations().describeKeyPairs();

                Debug.log.out("Ec2Controller.describeKeys() - AWS API call succeeded, found " + results.size() + " keys");
                if (notified.compareAndSet(false, true)) handler.describeKeysSucceeded(results);

                Debug.log.out("Ec2Controller.describeKeys() - Handler callback completed");
            } catch (Exception exc) {
                Debug.log.out("Ec2Controller.describeKeys() - Exception: " + exc.getClass().getName() + ": " + exc.getMessage(), exc);
                if (notified.compareAndSet(false, true)) handler.describeKeysFailed(AwsExceptionUtils.normalizeException(exc));
            }
        }).orTimeout(90, TimeUnit.SECONDS)
        .exceptionally(throwable -> {
            Debug.log.out("Ec2Controller.describeKeys() - Operation timed out or failed", throwable);
            if (notified.compareAndSet(false, true)) handler.describeKeysFailed(new RuntimeException("AWS API call timed out after 90 seconds", throwable));
            return null;
        });
    }

    public interface InitializeSecurityGroupHandler
    {
        void securityGroupInitializationSuccessfull(String securityGroupName, String securityGroupid);

        void securityGroupInitializationFailed(Exception se);
    }

    /**
     * Creates the Trainer security group if it does not exist
     *
     * Asynchronous variant of {@link #configureLoadEngineSecurityGroupSynchronously(Ec2Operations)} with
     * result and error handler.
     *
     * @param handler Handler to receive notices
     * @return A completed or a Future for a scheduled task
     */
    public Future<?> createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler)
    {
        return manageLoadEngineSecurityGroup(new LoadEngineSecurityGroupHandler()
        {
            @Override
            public void securityGroupFound(Ec2Operations ec2Ops, Ec2Operations.SecurityGroupInfo group)
            {
                handler.securityGroupInitializationSuccessfull(group.getGroupName(), group.getGroupId());
            }

            @Override
            public void noSecurityGroupFound(Ec2Operations ec2Ops)
            {
                String group_id;
                try
                {
                    Ec2Operations.SecurityGroupSpec spec = new Ec2Operations.SecurityGroupSpec();
                    spec.setGroupName(DEFAULT_SECURITY_GROUP_NAME);
                    spec.setDescription(TextFactory.getText("CloudAccounts.amazon.security_group_description"));

                    // Pass VPC ID if configured
                    String vpcId = _account.getVpcId();
                    if (vpcId != null && !vpcId.isEmpty())
                    {
                        spec.setVpcId(vpcId);
                    }

                    group_id = ec2Ops.createSecurityGroup(spec);

                    // Create proper permissions
                    List<Ec2Operations.IngressRule> permissions = getDefaultSecurityGroupPermissions();
                    for (Ec2Operations.IngressRule rule : permissions)
                    {
                        ec2Ops.authorizeIngress(group_id, rule);
                    }
                    CloudAccounts.log.out("Created security group " + DEFAULT_SECURITY_GROUP_NAME + " in region " + _account.getRegion());
                }
                catch (Exception ex)
                {
                    handler.securityGroupInitializationFailed(ex);
                    return;
                }
                handler.securityGroupInitializationSuccessfull(DEFAULT_SECURITY_GROUP_NAME, group_id);
            }

            @Override
            public void onError(Exception exception)
            {
                handler.securityGroupInitializationFailed(exception);
            }
        });
    }

    private Future<?> manageLoadEngineSecurityGroup(final LoadEngineSecurityGroupHandler handler)
    {
        return CompletableFuture.runAsync(() -> {
            try {
                Ec2Operations ec2Ops = getEc2Operations();
                Ec2Operations.SecurityGroupFilter filter = new Ec2Operations.SecurityGroupFilter();
                filter.setGroupNames(Collections.singletonList(DEFAULT_SECURITY_GROUP_NAME));
                
                // Filter by VPC if configured
                String vpcId = _account.getVpcId();
                if (vpcId != null && !vpcId.isEmpty())
                {
                    filter.setVpcId(vpcId);
                }
                
                List<Ec2Operations.SecurityGroupInfo> groups = ec2Ops.describeSecurityGroups(filter);
                if (groups.isEmpty())
                {
                    handler.noSecurityGroupFound(ec2Ops);
                }
                else
                {
                    handler.securityGroupFound(ec2Ops, groups.get(0));
                }
            } catch (Exception exception) {
                // A missing security group may be reported as ResourceNotFoundException
                if (exception instanceof ResourceNotFoundException)
                {
                    ResourceNotFoundException rnfe = (ResourceNotFoundException) exception;
                    if ("SecurityGroup".equals(rnfe.getResourceType()) ||
                        (rnfe.getErrorCode() != null && rnfe.getErrorCode().contains("InvalidGroup")))
                    {
                        handler.noSecurityGroupFound(getEc2Operations());
                        return;
                    }
                }

                // Fall through to normal error handling
                Exception normalized = AwsExceptionNormalizer.normalizeException(exception);
                if (normalized.getMessage() != null && normalized.getMessage().contains("InvalidGroup.NotFound"))
                {
                    handler.noSecurityGroupFound(getEc2Operations());
                }
                else
                {
                    handler.onError(normalized);
                }
            }
        });
    }

    /**
     * Ensures the Trainer security group exists.
     *
     * Creates the Trainer security group if it doesn't exist.
     * This is a synchronous call that blocks until the group is created.
     *
     * @param ec2Ops       EC2 operations interface
     * @return The security group info
     */
    public static Ec2Operations.SecurityGroupInfo configureLoadEngineSecurityGroupSynchronously(Ec2Operations ec2Ops) {
        return configureLoadEngineSecurityGroupSynchronously(ec2Ops, null);
    }

    /**
     * Ensures the Trainer security group exists in the specified VPC.
     *
     * @param ec2Ops       EC2 operations interface
     * @param vpcId        VPC ID where group should exist (null or empty for no VPC)
     * @return The security group info
     */
    public static Ec2Operations.SecurityGroupInfo configureLoadEngineSecurityGroupSynchronously(
        Ec2Operations ec2Ops, String vpcId)
    {
        try {
            Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - searching for security group: " + DEFAULT_SECURITY_GROUP_NAME + " in VPC: " + vpcId);
            
            // Search for existing group
            Ec2Operations.SecurityGroupFilter filter = new Ec2Operations.SecurityGroupFilter();
            filter.setGroupNames(Collections.singletonList(DEFAULT_SECURITY_GROUP_NAME));
            
            // Filter by VPC if provided
            if (vpcId != null && !vpcId.isEmpty()) {
                filter.setVpcId(vpcId);
            }
            
            List<Ec2Operations.SecurityGroupInfo> groups = ec2Ops.describeSecurityGroups(filter);
            
            if (groups.isEmpty()) {
                Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - no groups found, creating new one");
                return createDefaultLoadEngineSecurityGroupWithAbstraction(ec2Ops, vpcId);
            }
            
            Ec2Operations.SecurityGroupInfo group = groups.get(0);
            Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - found existing group: " + group.getGroupId());
            authorizeMissingDefaultLoadEngineSecurityGroupPermissions(ec2Ops, group);
            return group;
            
        } catch (RuntimeException e) {
            Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - Exception: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            // If group not found, create a new one
            if (AwsExceptionUtils.isNotFound(e)) {
                return createDefaultLoadEngineSecurityGroupWithAbstraction(ec2Ops, vpcId);
            }
            throw e;
        }
    }

    /**
     * Defines basic permissions to the group: SSH, the engine ports and RDP, open to any address.
     *
     * @return Ingress rules for the default security group
     */
    static List<Ec2Operations.IngressRule> getDefaultSecurityGroupPermissions()
    {
        Ec2Operations.IngressRule perm_ssh = createIngressRule("tcp",22,22,"0.0.0.0/0"); // SSH
        Ec2Operations.IngressRule perm_engine = createIngressRule("tcp", SystemProperties.DEFAULT_RMI_REGISTRY_PORT, SystemProperties.DEFAULT_RMI_ENGINE_PORT, "0.0.0.0/0"); // RPC
        Ec2Operations.IngressRule perm_rdp = createIngressRule("tcp", 3389, 3389, "0.0.0.0/0"); // RDP
        return Arrays.asList(perm_ssh,perm_engine, perm_rdp);
    }

    /**
     * Helper method to create an ingress rule.
     */
    private static Ec2Operations.IngressRule createIngressRule(String protocol, int fromport, int toport, String ipRange)
    {
        Ec2Operations.IngressRule rule = new Ec2Operations.IngressRule();
        rule.setProtocol(protocol);
        rule.setFromPort(fromport);
        rule.setToPort(toport);
        rule.setSourceIp(ipRange);
        return rule;
    }

    /**
     * Creates a new Trainer security group and defines permissions for it using the abstraction layer.
     *
     * @param ec2Ops EC2 operations interface
     * @param vpcId  VPC ID where group should be created (null or empty for no VPC)
     * @return Security group info
     */
    private static Ec2Operations.SecurityGroupInfo createDefaultLoadEngineSecurityGroupWithAbstraction(Ec2Operations ec2Ops, String vpcId)
    {
        String group_name = DEFAULT_SECURITY_GROUP_NAME;
        String description = TextFactory.getText("CloudAccounts.amazon.security_group_description");

        Ec2Operations.SecurityGroupSpec spec = new Ec2Operations.SecurityGroupSpec();
        spec.setGroupName(group_name);
        spec.setDescription(description);

        // Pass VPC ID if specified
        if (vpcId != null && !vpcId.isEmpty())
        {
            spec.setVpcId(vpcId);
        }

        // Create the security group
        String group_id = ec2Ops.createSecurityGroup(spec);

        // Create proper permissions
        List<Ec2Operations.IngressRule> permissions = getDefaultSecurityGroupPermissions();
        for (Ec2Operations.IngressRule rule : permissions)
        {
            ec2Ops.authorizeIngress(group_id, rule);
        }
        CloudAccounts.log.out("Created new security group " + group_name);

        // Return the created group info
        Ec2Operations.SecurityGroupInfo info = new Ec2Operations.SecurityGroupInfo();
        info.setGroupId(group_id);
        info.setGroupName(group_name);
        info.setDescription(description);
        return info;
    }

    private static void authorizeMissingDefaultLoadEngineSecurityGroupPermissions(
        Ec2Operations ec2Ops,
        Ec2Operations.SecurityGroupInfo group)
    {
        // Try to add each default permission; failures are only logged and do not stop the others
        List<Ec2Operations.IngressRule> required_permissions = getDefaultSecurityGroupPermissions();
        for (Ec2Operations.IngressRule rule : required_permissions)
        {
            try
            {
                ec2Ops.authorizeIngress(group.getGroupId(), rule);
                CloudAccounts.log.out("Added ingress rule to security group " + group.getGroupName() + ": " +
                    rule.getProtocol() + " " + rule.getFromPort() + "-" + rule.getToPort() +
                    " from " + rule.getSourceIp());
            }
            catch (RuntimeException e)
            {
                // Rule might already exist, or we don't have permission to add rules
                Debug.log.out("Could not add ingress rule (may already exist): " + e.getMessage());
            }
        }
    }


    public static class AccountAttributeInfo
    {
        private String attributeName;
        private List<String> attributeValues;

        public AccountAttributeInfo(String name, List<String> values)
        {
            this.attributeName = name;
            this.attributeValues = values;
        }

        public String getAttributeName()
        {
            return attributeName;
        }

        public List<AttributeValueInfo> getAttributeValues()
        {
            List<AttributeValueInfo> result = new ArrayList<>();
            for (String value : attributeValues)
            {
                result.add(new AttributeValueInfo(value));
            }
            return result;
        }
    }


    public static class AttributeValueInfo
    {
        private String attributeValue;

        public AttributeValueInfo(String value)
        {
            this.attributeValue = value;
        }

        public String getAttributeValue()
        {
            return attributeValue;
        }
    }


    public interface DescribeSingleAttributeHandler
    {
        void describeAttributeSucceeded(AccountAttributeInfo result);
        void describeAttributeFailed(Exception exc);
    }

    /**
     * Query maximum number of running and pending instances within the account.
     *
     * NOTE: Account attributes functionality is not available in the abstraction layer.
     * The handler is always notified asynchronously of a failure.
     *
     * @param handler The handler to notify of success or failure
     */
    public void getAccountMaxInstances(DescribeSingleAttributeHandler handler)
    {
        // Account attributes API not available in the abstraction layer
        CompletableFuture.runAsync(() -> {
            try {
                // no work - notify via handler that we couldn't get result
                handler.describeAttributeFailed(
                    new UnsupportedOperationException("Account attributes functionality not available in abstraction layer migration. " +
                        "This is expected and non-fatal - proceeding with default limits.")
                );
            } catch (Exception e) {
                handler.describeAttributeFailed(e);
            }
        });
    }


    public interface DescribeImageHandler
    {
        void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe recipe, Ec2Operations.AmiInfo image);

        void describeImageFailed(AmazonAMICloudMachineLaunchRecipe recipe, Exception exc);
    }

    /**
     * Utility function for checking and converting images
     *
     * @param image Image to convert
     * @param account Account context for configuring the launch recipe
     * @return Launch recipe or null
     */

    public static AmazonAMICloudMachineLaunchRecipe imageToLaunchRecipe(
        Ec2Operations.AmiInfo image,
        AmazonConfiguration account)
    {

        // Recognition of LoadEngine images happens according to the image name

        //---- check name and extract data

        String location = image.getName();
        if (location == null)
            location = "";
        Matcher matcher = LOAD_ENGINE_AMI_SOURCE_PATTERN.matcher(location);
        if (!matcher.find())
        {
            return null; // not supported
        }

        //----- Recognized, create data ------

        AmazonAMICloudMachineLaunchRecipe descriptor = new AmazonAMICloudMachineLaunchRecipe(account.getAccountId());
        descriptor.setName(matcher.group(GROUP_INDEX_NAME));
        descriptor.setId(image.getImageId());

        //----- version must be numeric ----

        Version version = new Version(matcher.group(GROUP_INDEX_VERSION));
        if (!version.isAllNumeric())
        {
            return null;
        }
        descriptor.setSoftwareVersion(version);
        descriptor.setPublic(image.isPublic());

        //----- Decide instance type and testcase type ------

        String arch = image.getArchitecture();
        // The group following the name tells whether it is a real browser image or not
        if (matcher.group(GROUP_INDEX_REAL_BROWSER) != null)
        {
            descriptor.setInstanceType("c3.xlarge");
            descriptor.setTestcaseType(TestcaseType.REAL_BROWSER);
        }
        else if ("x86_64".equals(arch))
        {
            if (!SystemProperties.getInstance().getShow64bitAmazonImages())
                return null; // 64bit images only shown when enabled
            descriptor.setInstanceType("m1.large");
            descriptor.setTestcaseType(TestcaseType.HTTP);
        }
        else // other architectures
        {
            descriptor.setInstanceType("c1.medium");
            descriptor.setTestcaseType(TestcaseType.HTTP);
        }

        return descriptor;
    }

    protected final AmazonConfiguration _account;

    /**
     * Regex pattern for Amazon load engine image names
     * Capture groups:
     * 0: Matched part of the image name
     * 1: AMI base name
     * 2: Indication of a real browser based image, null otherwise
     * 3: Version number, in the format 1.2[.3[.4[.5]]] etc.
     */
    private static final Pattern LOAD_ENGINE_AMI_SOURCE_PATTERN = Pattern.compile("/((?:Private-)?(RealBrowser)?LoadEngine-(?:x64-)?((?:\\d+\\.)+\\d+))");
    private static final int GROUP_INDEX_NAME = 1;
    private static final int GROUP_INDEX_REAL_BROWSER = 2;
    private static final int GROUP_INDEX_VERSION = 3;
}
