/*
 * Stand-in for the EC2 adapter of the maker's private SDK bundle com.dalvinia.awssdkv2, which AwsServiceFactory loads
 * by name. Instead of calling Amazon EC2 it keeps the account's resources of one region (VPCs, subnets, security
 * groups, key pairs, images, Elastic IPs, instances and their tags) in a JSON state file under the preferences
 * folder (cloud-stand-ins/ec2/ACCESS_KEY/REGION.json). A new region starts as a new account does: a default VPC with
 * three subnets and its default security group, plus one key pair ("engine-key"), two free Elastic IPs and the load
 * engine images. Instances are pending for two seconds, then running at 127.0.0.1; terminated ones shut down for two
 * seconds, then stay terminated. Nothing is started or contacted.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ec2V2Adapter implements Ec2Operations
{
	/**
	 * How long an instance stays pending, and shutting down, in ms.
	 */
	static final long STATE_CHANGE_MS = 2000;

	/**
	 * The images a new region holds: ID, name, owner. The load engine images are those of the launch recipes in
	 * /config/ec2-user-data/.
	 */
	static final String[][] IMAGES = {
		{"ami-0a1e0000000000001", "engines/LoadEngine-x64-", "000000000000"},
		{"ami-0a1e0000000000002", "engines/RealBrowserLoadEngine-x64-", "000000000000"},
		{"ami-0a1e0000000000003", "ubuntu/images/hvm-ssd/ubuntu-jammy-22.04-amd64-server", "111111111111"},
	};

	/**
	 * Uses the credentials of the environment (AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY) or of the system properties
	 * aws.accessKeyId and aws.secretKey.
	 */
	public Ec2V2Adapter(String region)
	{
		this(defaultCredential("AWS_ACCESS_KEY_ID", "aws.accessKeyId"), defaultCredential("AWS_SECRET_ACCESS_KEY", "aws.secretKey"), region);
	}

	public Ec2V2Adapter(String access_key, String secret_key, String region)
	{
		_access_key = access_key;
		_secret_key = secret_key;
		_region = AmazonRegion.getRegion(region).getAWSRegionIdentifier();
	}

	static String defaultCredential(String variable, String property)
	{
		String value = System.getenv(variable);
		return value != null ? value : System.getProperty(property);
	}

	@Override
	public RunInstancesResult runInstances(RunInstancesSpec spec)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONObject subnet = checkLaunch(state, spec);
			List<Ec2Instance> result = new ArrayList<Ec2Instance>();
			long now = System.currentTimeMillis();
			// Every launch starts exactly MaxCount instances. Amazon EC2 may start fewer, down to
			// MinCount, when capacity is short.
			for(int i = 0; i < spec.getMaxCount(); i++)
			{
				JSONObject instance = new JSONObject();
				instance.put("id", StandInState.nextId(state, "i-"));
				instance.put("type", spec.getInstanceType());
				instance.put("state", Ec2Instance.InstanceState.PENDING.name());
				instance.put("image", spec.getImageId());
				instance.put("key", spec.getKeyName());
				instance.put("subnet", subnet.getString("id"));
				instance.put("vpc", subnet.getString("vpc"));
				instance.put("az", subnet.getString("az"));
				instance.put("groups", new JSONArray(spec.getSecurityGroupIds().isEmpty() ? defaultGroups(state, subnet.getString("vpc")) : spec.getSecurityGroupIds()));
				instance.put("user_data", spec.getUserData());
				instance.put("launch", now);
				instance.put("changed", now);
				instance.put("tags", new JSONObject());
				state.getJSONArray("instances").put(instance);
				result.add(toInstance(instance));
			}
			save(state);
			return new RunInstancesResult(result);
		}
	}

	@Override
	public DryRunResult validateRunInstances(RunInstancesSpec spec)
	{
		synchronized(StandInState.LOCK)
		{
			try
			{
				checkLaunch(load(), spec);
				return new DryRunResult(true, "Request would have succeeded, but DryRun flag is set.");
			}
			catch(RuntimeException e)
			{
				if(e.getMessage() != null && e.getMessage().startsWith("AuthFailure"))
					throw e;
				return new DryRunResult(false, e.getMessage());
			}
		}
	}

	@Override
	public List<Ec2Instance> describeInstances(InstanceFilter filter)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONArray instances = state.getJSONArray("instances");
			List<Ec2Instance> result = new ArrayList<Ec2Instance>();
			List<String> ids = filter == null ? new ArrayList<String>() : filter.getInstanceIds();
			for(String id : ids)
				findInstance(state, id);
			for(int i = 0; i < instances.length(); i++)
			{
				Ec2Instance instance = toInstance(instances.getJSONObject(i));
				if(!ids.isEmpty() && !ids.contains(instance.getInstanceId()))
					continue;
				if(filter != null && !filter.getStates().isEmpty() && !filter.getStates().contains(instance.getState()))
					continue;
				result.add(instance);
			}
			return result;
		}
	}

	@Override
	public void terminateInstances(List<String> instance_ids)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			for(String id : instance_ids)
				findInstance(state, id);
			for(String id : instance_ids)
			{
				JSONObject instance = findInstance(state, id);
				String current = instance.getString("state");
				if(current.equals("TERMINATED") || current.equals("SHUTTING_DOWN"))
					continue;
				instance.put("state", Ec2Instance.InstanceState.SHUTTING_DOWN.name());
				instance.put("changed", System.currentTimeMillis());
				instance.remove("public_ip");
				JSONArray addresses = state.getJSONArray("addresses");
				for(int i = 0; i < addresses.length(); i++)
					if(id.equals(addresses.getJSONObject(i).optString("instance", null)))
						addresses.getJSONObject(i).remove("instance");
			}
			save(state);
		}
	}

	@Override
	public void createTags(Collection<String> resource_ids, Map<String, String> tags)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			List<JSONObject> resources = new ArrayList<JSONObject>();
			for(String id : resource_ids)
			{
				JSONObject resource = null;
				// Only instances, images, VPCs, subnets and security groups can be tagged in this
				// stub. EC2 can also tag key pairs and Elastic IP allocations, which here end in
				// InvalidID.
				for(String list : new String[] {"instances", "images", "vpcs", "subnets", "groups"})
					if(resource == null)
						resource = StandInState.find(state.getJSONArray(list), id);
				if(resource == null)
					throw new ResourceNotFoundException("InvalidID: The ID '" + id + "' is not valid", "Resource", "InvalidID");
				resources.add(resource);
			}
			for(JSONObject resource : resources)
			{
				if(!resource.has("tags"))
					resource.put("tags", new JSONObject());
				for(Map.Entry<String, String> tag : tags.entrySet())
					resource.getJSONObject("tags").put(tag.getKey(), tag.getValue());
			}
			save(state);
		}
	}

	@Override
	public List<ElasticIpInfo> describeAddresses()
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray addresses = load().getJSONArray("addresses");
			List<ElasticIpInfo> result = new ArrayList<ElasticIpInfo>();
			for(int i = 0; i < addresses.length(); i++)
			{
				JSONObject address = addresses.getJSONObject(i);
				ElasticIpInfo info = new ElasticIpInfo();
				info.setAllocationId(address.getString("id"));
				info.setPublicIp(address.getString("ip"));
				info.setInstanceId(address.optString("instance", null));
				info.setAssociated(info.getInstanceId() != null);
				result.add(info);
			}
			return result;
		}
	}

	@Override
	public void associateAddress(String instance_id, String allocation_id)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONObject address = StandInState.find(state.getJSONArray("addresses"), allocation_id);
			if(address == null)
				throw new ResourceNotFoundException("InvalidAllocationID.NotFound: The allocation ID '" + allocation_id + "' does not exist", "Address", "InvalidAllocationID.NotFound");
			JSONObject instance = findInstance(state, instance_id);
			if(!instance.getString("state").equals("RUNNING"))
				throw new IllegalStateException("IncorrectInstanceState: The instance '" + instance_id + "' is not in a valid state for this operation.");
			String associated = address.optString("instance", null);
			if(associated != null && !associated.equals(instance_id))
				throw new IllegalStateException("Resource.AlreadyAssociated: resource " + allocation_id + " is already associated with associate-id " + associated);
			JSONArray addresses = state.getJSONArray("addresses");
			for(int i = 0; i < addresses.length(); i++)
				if(instance_id.equals(addresses.getJSONObject(i).optString("instance", null)))
					addresses.getJSONObject(i).remove("instance");
			address.put("instance", instance_id);
			instance.put("public_ip", address.getString("ip"));
			save(state);
		}
	}

	@Override
	public List<AmiInfo> describeImages(ImageFilter filter)
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray images = load().getJSONArray("images");
			for(String id : filter.getImageIds())
				if(StandInState.find(images, id) == null)
					throw new ResourceNotFoundException("InvalidAMIID.NotFound: The image id '[" + id + "]' does not exist", "Image", "InvalidAMIID.NotFound");
			List<AmiInfo> result = new ArrayList<AmiInfo>();
			for(int i = 0; i < images.length(); i++)
			{
				JSONObject image = images.getJSONObject(i);
				if(!filter.getImageIds().isEmpty() && !filter.getImageIds().contains(image.getString("id")))
					continue;
				if(!filter.getOwners().isEmpty() && !filter.getOwners().contains(image.getString("owner")))
					continue;
				if(!StandInState.hasTags(image.optJSONObject("tags"), filter.getTags()))
					continue;
				if(!filter.getLocations().isEmpty() && !matchesLocation(image.getString("name"), filter.getLocations()))
					continue;
				AmiInfo info = new AmiInfo();
				info.setImageId(image.getString("id"));
				info.setName(image.getString("name"));
				info.setPublic(image.getBoolean("public"));
				info.setArchitecture(image.getString("architecture"));
				result.add(info);
			}
			return result;
		}
	}

	/**
	 * @return Whether an image's location (here its name, which starts with a folder) matches one of the patterns.
	 */
	private static boolean matchesLocation(String location, List<String> patterns)
	{
		for(String pattern : patterns)
			if(location.matches("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E"))
				return true;
		return false;
	}

	@Override
	public List<VpcInfo> describeVpcs()
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray vpcs = load().getJSONArray("vpcs");
			List<VpcInfo> result = new ArrayList<VpcInfo>();
			for(int i = 0; i < vpcs.length(); i++)
			{
				JSONObject vpc = vpcs.getJSONObject(i);
				VpcInfo info = new VpcInfo();
				info.setVpcId(vpc.getString("id"));
				info.setCidrBlock(vpc.getString("cidr"));
				info.setDefault(vpc.getBoolean("default"));
				info.setName(vpc.optJSONObject("tags") == null ? null : vpc.getJSONObject("tags").optString("Name", null));
				result.add(info);
			}
			return result;
		}
	}

	@Override
	public List<SubnetInfo> describeSubnets(String vpc_id)
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray subnets = load().getJSONArray("subnets");
			List<SubnetInfo> result = new ArrayList<SubnetInfo>();
			for(int i = 0; i < subnets.length(); i++)
			{
				JSONObject subnet = subnets.getJSONObject(i);
				if(vpc_id != null && !vpc_id.equals(subnet.getString("vpc")))
					continue;
				SubnetInfo info = new SubnetInfo();
				info.setSubnetId(subnet.getString("id"));
				info.setVpcId(subnet.getString("vpc"));
				info.setCidrBlock(subnet.getString("cidr"));
				info.setAvailabilityZone(subnet.getString("az"));
				result.add(info);
			}
			return result;
		}
	}

	@Override
	public List<SecurityGroupInfo> describeSecurityGroups(SecurityGroupFilter filter)
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray groups = load().getJSONArray("groups");
			List<SecurityGroupInfo> result = new ArrayList<SecurityGroupInfo>();
			for(int i = 0; i < groups.length(); i++)
			{
				JSONObject group = groups.getJSONObject(i);
				if(filter != null && !filter.getGroupNames().isEmpty() && !filter.getGroupNames().contains(group.getString("name")))
					continue;
				if(filter != null && filter.getVpcId() != null && !filter.getVpcId().equals(group.getString("vpc")))
					continue;
				SecurityGroupInfo info = new SecurityGroupInfo();
				info.setGroupId(group.getString("id"));
				info.setGroupName(group.getString("name"));
				info.setDescription(group.getString("description"));
				info.setVpcId(group.getString("vpc"));
				result.add(info);
			}
			return result;
		}
	}

	@Override
	public List<KeyPairInfo> describeKeyPairs()
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray keys = load().getJSONArray("keys");
			List<KeyPairInfo> result = new ArrayList<KeyPairInfo>();
			for(int i = 0; i < keys.length(); i++)
			{
				KeyPairInfo info = new KeyPairInfo();
				info.setKeyName(keys.getJSONObject(i).getString("name"));
				info.setKeyFingerprint(keys.getJSONObject(i).getString("fingerprint"));
				result.add(info);
			}
			return result;
		}
	}

	@Override
	public String createSecurityGroup(SecurityGroupSpec spec)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			String vpc_id = spec.getVpcId() != null ? spec.getVpcId() : defaultVpcId(state);
			if(StandInState.find(state.getJSONArray("vpcs"), vpc_id) == null)
				throw new ResourceNotFoundException("InvalidVpcID.NotFound: The vpc ID '" + vpc_id + "' does not exist", "Vpc", "InvalidVpcID.NotFound");
			if(spec.getGroupName() == null || spec.getGroupName().isEmpty())
				throw new IllegalArgumentException("MissingParameter: The request must contain the parameter groupName");
			if(findGroup(state, spec.getGroupName(), vpc_id) != null)
				throw new IllegalStateException("InvalidGroup.Duplicate: The security group '" + spec.getGroupName() + "' already exists for VPC '" + vpc_id + "'");
			JSONObject group = new JSONObject();
			group.put("id", StandInState.nextId(state, "sg-"));
			group.put("name", spec.getGroupName());
			group.put("description", spec.getDescription() == null ? "" : spec.getDescription());
			group.put("vpc", vpc_id);
			group.put("rules", new JSONArray());
			state.getJSONArray("groups").put(group);
			save(state);
			return group.getString("id");
		}
	}

	@Override
	public void authorizeIngress(String group_id, IngressRule rule)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONObject group = StandInState.find(state.getJSONArray("groups"), group_id);
			if(group == null)
				throw new ResourceNotFoundException("InvalidGroup.NotFound: The security group '" + group_id + "' does not exist", "SecurityGroup", "InvalidGroup.NotFound");
			JSONArray rules = group.getJSONArray("rules");
			for(int i = 0; i < rules.length(); i++)
			{
				JSONObject existing = rules.getJSONObject(i);
				if(existing.getString("protocol").equals(rule.getProtocol()) && existing.getInt("from") == rule.getFromPort()
						&& existing.getInt("to") == rule.getToPort() && existing.getString("source").equals(rule.getSourceIp()))
					throw new IllegalStateException("InvalidPermission.Duplicate: the specified rule \"" + rule + "\" already exists");
			}
			// Rules are stored without checking the protocol name, the port range or the source
			// CIDR, all of which EC2 validates.
			rules.put(new JSONObject().put("protocol", rule.getProtocol()).put("from", rule.getFromPort()).put("to", rule.getToPort()).put("source", rule.getSourceIp()));
			save(state);
		}
	}

	/**
	 * Checks a launch request as EC2 does.
	 *
	 * @return The subnet the instances would start in.
	 */
	private JSONObject checkLaunch(JSONObject state, RunInstancesSpec spec)
	{
		if(spec.getImageId() == null || StandInState.find(state.getJSONArray("images"), spec.getImageId()) == null)
			throw new ResourceNotFoundException("InvalidAMIID.NotFound: The image id '[" + spec.getImageId() + "]' does not exist", "Image", "InvalidAMIID.NotFound");
		if(spec.getInstanceType() == null || spec.getInstanceType().isEmpty())
			throw new IllegalArgumentException("InvalidParameterValue: The instance type is missing");
		if(spec.getMinCount() < 1 || spec.getMaxCount() < spec.getMinCount())
			throw new IllegalArgumentException("InvalidParameterValue: MinCount " + spec.getMinCount() + " and MaxCount " + spec.getMaxCount() + " do not form a range");
		if(spec.getKeyName() != null && !hasKeyPair(state, spec.getKeyName()))
			throw new ResourceNotFoundException("InvalidKeyPair.NotFound: The key pair '" + spec.getKeyName() + "' does not exist", "KeyPair", "InvalidKeyPair.NotFound");
		JSONObject subnet;
		if(spec.getSubnetId() != null)
		{
			subnet = StandInState.find(state.getJSONArray("subnets"), spec.getSubnetId());
			if(subnet == null)
				throw new ResourceNotFoundException("InvalidSubnetID.NotFound: The subnet ID '" + spec.getSubnetId() + "' does not exist", "Subnet", "InvalidSubnetID.NotFound");
		}
		else
		{
			String vpc_id = defaultVpcId(state);
			subnet = null;
			JSONArray subnets = state.getJSONArray("subnets");
			for(int i = 0; i < subnets.length() && subnet == null; i++)
				if(subnets.getJSONObject(i).getString("vpc").equals(vpc_id))
					subnet = subnets.getJSONObject(i);
			if(subnet == null)
				throw new IllegalStateException("VPCIdNotSpecified: No default subnet for the default VPC '" + vpc_id + "'");
		}
		for(String group_id : spec.getSecurityGroupIds())
		{
			JSONObject group = StandInState.find(state.getJSONArray("groups"), group_id);
			if(group == null)
				throw new ResourceNotFoundException("InvalidGroup.NotFound: The security group '" + group_id + "' does not exist", "SecurityGroup", "InvalidGroup.NotFound");
			if(!group.getString("vpc").equals(subnet.getString("vpc")))
				throw new IllegalArgumentException("InvalidParameter: Security group " + group_id + " and subnet " + subnet.getString("id") + " belong to different networks.");
		}
		return subnet;
	}

	private static String defaultVpcId(JSONObject state)
	{
		JSONArray vpcs = state.getJSONArray("vpcs");
		for(int i = 0; i < vpcs.length(); i++)
			if(vpcs.getJSONObject(i).getBoolean("default"))
				return vpcs.getJSONObject(i).getString("id");
		throw new IllegalStateException("VPCIdNotSpecified: No default VPC for this user");
	}

	private static List<String> defaultGroups(JSONObject state, String vpc_id)
	{
		List<String> result = new ArrayList<String>();
		JSONObject group = findGroup(state, "default", vpc_id);
		if(group != null)
			result.add(group.getString("id"));
		return result;
	}

	private static JSONObject findGroup(JSONObject state, String name, String vpc_id)
	{
		JSONArray groups = state.getJSONArray("groups");
		for(int i = 0; i < groups.length(); i++)
			if(groups.getJSONObject(i).getString("name").equals(name) && groups.getJSONObject(i).getString("vpc").equals(vpc_id))
				return groups.getJSONObject(i);
		return null;
	}

	private static boolean hasKeyPair(JSONObject state, String name)
	{
		JSONArray keys = state.getJSONArray("keys");
		for(int i = 0; i < keys.length(); i++)
			if(keys.getJSONObject(i).getString("name").equals(name))
				return true;
		return false;
	}

	private static JSONObject findInstance(JSONObject state, String id)
	{
		JSONObject instance = StandInState.find(state.getJSONArray("instances"), id);
		if(instance == null)
			throw new ResourceNotFoundException("InvalidInstanceID.NotFound: The instance ID '" + id + "' does not exist", "Instance", "InvalidInstanceID.NotFound");
		return instance;
	}

	private Ec2Instance toInstance(JSONObject json)
	{
		Ec2Instance instance = new Ec2Instance();
		instance.setInstanceId(json.getString("id"));
		instance.setInstanceType(json.getString("type"));
		instance.setState(Ec2Instance.InstanceState.valueOf(json.getString("state")));
		instance.setImageId(json.getString("image"));
		instance.setVpcId(json.getString("vpc"));
		instance.setSubnetId(json.getString("subnet"));
		instance.setAvailabilityZone(json.getString("az"));
		instance.setLaunchTime(Instant.ofEpochMilli(json.getLong("launch")));
		instance.setPublicIpAddress(json.optString("public_ip", null));
		if(instance.getState() != Ec2Instance.InstanceState.TERMINATED)
			instance.setPrivateIpAddress("127.0.0.1");
		instance.setTags(StandInState.toMap(json.optJSONObject("tags")));
		return instance;
	}

	/**
	 * Reads the region's state, creating it on first use, and moves instances on whose pending or shutting-down time
	 * is over.
	 */
	private JSONObject load()
	{
		// This stub only checks that both keys are present and non-empty. EC2 answers AuthFailure
		// to any key pair it cannot validate, whereas here any non-empty pair works and each
		// access key gets an account of its own.
		if(_access_key == null || _access_key.isEmpty() || _secret_key == null || _secret_key.isEmpty())
			throw new IllegalStateException("AuthFailure: AWS was not able to validate the provided access credentials");
		JSONObject state = StandInState.read(getFile());
		if(state == null)
			state = createRegion();
		long now = System.currentTimeMillis();
		JSONArray instances = state.getJSONArray("instances");
		for(int i = 0; i < instances.length(); i++)
		{
			JSONObject instance = instances.getJSONObject(i);
			// States move on only when a call reads the state, and after a fixed 2000 ms. For
			// example, an instance launched at t=0 and read at t=1500 is still PENDING; read at
			// t=2100, it becomes RUNNING with changed set to 2100.
			if(now - instance.getLong("changed") < STATE_CHANGE_MS)
				continue;
			if(instance.getString("state").equals("PENDING"))
			{
				instance.put("state", Ec2Instance.InstanceState.RUNNING.name());
				instance.put("changed", now);
				if(!instance.has("public_ip"))
					instance.put("public_ip", "127.0.0.1");
			}
			else if(instance.getString("state").equals("SHUTTING_DOWN"))
			{
				instance.put("state", Ec2Instance.InstanceState.TERMINATED.name());
				instance.put("changed", now);
			}
		}
		save(state);
		return state;
	}

	private void save(JSONObject state)
	{
		StandInState.write(getFile(), state);
	}

	File getFile()
	{
		return new File(StandInState.getFolder(), "ec2/" + StandInState.fileName(_access_key) + "/" + _region + ".json");
	}

	private JSONObject createRegion()
	{
		JSONObject state = new JSONObject();
		state.put("region", _region);
		String vpc_id = StandInState.nextId(state, "vpc-");
		state.put("vpcs", new JSONArray().put(new JSONObject().put("id", vpc_id).put("cidr", "172.31.0.0/16").put("default", true).put("tags", new JSONObject())));
		JSONArray subnets = new JSONArray();
		for(int i = 0; i < 3; i++)
			subnets.put(new JSONObject().put("id", StandInState.nextId(state, "subnet-")).put("vpc", vpc_id)
					.put("cidr", "172.31." + (16 * i) + ".0/20").put("az", _region + (char)('a' + i)).put("tags", new JSONObject()));
		state.put("subnets", subnets);
		state.put("groups", new JSONArray().put(new JSONObject().put("id", StandInState.nextId(state, "sg-")).put("name", "default")
				.put("description", "default VPC security group").put("vpc", vpc_id).put("rules", new JSONArray()).put("tags", new JSONObject())));
		// The fingerprint is a SHA-1 of the key name and the region, not of any key material as in
		// EC2, and no private key exists for it.
		state.put("keys", new JSONArray().put(new JSONObject().put("name", "engine-key").put("fingerprint", fingerprint("engine-key " + _region))));
		JSONArray images = new JSONArray();
		String version = SystemProperties.getInstance().getSoftwareVersion().toString();
		for(String[] image : IMAGES)
			images.put(new JSONObject().put("id", image[0]).put("name", image[1].endsWith("-") ? image[1] + version : image[1])
					.put("owner", image[2]).put("public", true).put("architecture", "x86_64").put("tags", new JSONObject()));
		state.put("images", images);
		JSONArray addresses = new JSONArray();
		for(int i = 2; i <= 3; i++)
			addresses.put(new JSONObject().put("id", StandInState.nextId(state, "eipalloc-")).put("ip", "127.0.0." + i));
		state.put("addresses", addresses);
		state.put("instances", new JSONArray());
		return state;
	}

	private static String fingerprint(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			for(byte b : digest)
				result.append(result.length() == 0 ? "" : ":").append(String.format("%02x", b));
			return result.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private final String _access_key;
	private final String _secret_key;
	private final String _region;
}
