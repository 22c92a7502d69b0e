/*
 * Declares the EC2 operations as an interface plus plain data classes that carry requests, filters
 * and results between caller and implementation. A launch is described by a RunInstancesSpec,
 * which validateRunInstances can check and runInstances then acts on; the started instances come
 * back as Ec2Instance objects, and describeInstances reads them again through an InstanceFilter.
 * Security groups follow a similar path: createSecurityGroup returns an ID that authorizeIngress
 * and RunInstancesSpec take. The data classes are mutable beans whose list and map setters copy
 * the argument and turn null into an empty collection, so those getters never return null, though
 * they hand out the live collection rather than a copy.
 */
package com.dalvinia.cloud.abstraction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EC2 calls the load engine code makes, independent of any AWS SDK. An implementation is bound to one account
 * and one region. Failures are reported as unchecked exceptions; a missing resource as
 * {@link com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException}.
 */
public interface Ec2Operations
{
	/**
	 * Launches instances. At least {@link RunInstancesSpec#getMinCount()} instances start, or none and the call fails.
	 */
	RunInstancesResult runInstances(RunInstancesSpec spec);

	/**
	 * Checks whether {@link #runInstances(RunInstancesSpec)} would succeed, without launching anything.
	 */
	DryRunResult validateRunInstances(RunInstancesSpec spec);

	/**
	 * @param filter Which instances to describe; null or an empty filter describes all.
	 */
	List<Ec2Instance> describeInstances(InstanceFilter filter);

	/**
	 * Returns nothing; the resulting state of each instance can be read back through
	 * describeInstances as one of the InstanceState values.
	 */
	void terminateInstances(List<String> instance_ids);

	/**
	 * Adds (or replaces) the given tags on every listed resource.
	 */
	void createTags(Collection<String> resource_ids, Map<String, String> tags);

	/**
	 * Takes no filter, so every Elastic IP of the bound account and region comes back;
	 * ElasticIpInfo.isAssociated tells which are already in use.
	 */
	List<ElasticIpInfo> describeAddresses();

	/**
	 * The address is named by its allocation ID from ElasticIpInfo.getAllocationId, not by its
	 * public IP string.
	 */
	void associateAddress(String instance_id, String allocation_id);

	/**
	 * Pass an ImageFilter even when nothing is to be restricted; only describeInstances and
	 * describeSecurityGroups state that null is accepted.
	 */
	List<AmiInfo> describeImages(ImageFilter filter);

	/**
	 * Takes no argument, so every VPC of the bound region comes back; VpcInfo.isDefault marks the
	 * one a SecurityGroupSpec with a null VPC falls back to.
	 */
	List<VpcInfo> describeVpcs();

	/**
	 * Lists the subnets of one VPC, named by VpcInfo.getVpcId; a subnet's ID is the value
	 * RunInstancesSpec.setSubnetId takes.
	 */
	List<SubnetInfo> describeSubnets(String vpc_id);

	/**
	 * @param filter Which groups to describe; null describes all.
	 */
	List<SecurityGroupInfo> describeSecurityGroups(SecurityGroupFilter filter);

	/**
	 * Each KeyPairInfo name is the kind of value RunInstancesSpec.setKeyName takes.
	 */
	List<KeyPairInfo> describeKeyPairs();

	/**
	 * @return The ID of the new group.
	 */
	String createSecurityGroup(SecurityGroupSpec spec);

	/**
	 * Adds one inbound rule per call to a group named by ID, such as the ID createSecurityGroup
	 * returned; several rules need several calls.
	 */
	void authorizeIngress(String group_id, IngressRule rule);

	/**
	 * An EC2 instance as last described.
	 */
	class Ec2Instance
	{
		/**
		 * Besides the lifecycle states it has UNKNOWN, so a switch over the state needs a case or
		 * a default for it.
		 */
		public enum InstanceState
		{
			PENDING,
			RUNNING,
			STOPPING,
			STOPPED,
			SHUTTING_DOWN,
			TERMINATED,
			REBOOTING,
			TERMINATING,
			UNKNOWN
		}

		/**
		 * Plain get and set pairs with no checks; every field except the tag map starts null, so
		 * an instance built by hand reports null ID, state and addresses until they are set.
		 */
		public String getInstanceId() { return _instance_id; }
		public void setInstanceId(String id) { _instance_id = id; }
		public String getInstanceType() { return _instance_type; }
		public void setInstanceType(String type) { _instance_type = type; }
		public InstanceState getState() { return _state; }
		public void setState(InstanceState state) { _state = state; }
		public String getPrivateIpAddress() { return _private_ip; }
		public void setPrivateIpAddress(String ip) { _private_ip = ip; }
		public String getPublicIpAddress() { return _public_ip; }
		public void setPublicIpAddress(String ip) { _public_ip = ip; }
		public String getPublicDnsName() { return _public_dns; }
		public void setPublicDnsName(String name) { _public_dns = name; }
		public String getPrivateDnsName() { return _private_dns; }
		public void setPrivateDnsName(String name) { _private_dns = name; }
		public String getImageId() { return _image_id; }
		public void setImageId(String id) { _image_id = id; }
		public String getVpcId() { return _vpc_id; }
		public void setVpcId(String id) { _vpc_id = id; }
		public String getSubnetId() { return _subnet_id; }
		public void setSubnetId(String id) { _subnet_id = id; }
		/**
		 * The launch time is an Instant, a point on the UTC time line, not a local date.
		 */
		public Instant getLaunchTime() { return _launch_time; }
		public void setLaunchTime(Instant time) { _launch_time = time; }
		public String getAvailabilityZone() { return _availability_zone; }
		public void setAvailabilityZone(String zone) { _availability_zone = zone; }

		/**
		 * @return The instance's tags; never null.
		 */
		public Map<String, String> getTags() { return _tags; }
		/**
		 * Copies into a new LinkedHashMap, keeping the caller's iteration order while later
		 * changes to the caller's map have no effect; null gives an empty map, and since getTags
		 * returns this live map, changes made through it alter the instance.
		 */
		public void setTags(Map<String, String> tags) { _tags = tags == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(tags); }

		/**
		 * Shows only ID and state; before setState is called the state prints as "null".
		 */
		@Override
		public String toString() { return _instance_id + " (" + _state + ")"; }

		private String _instance_id;
		private String _instance_type;
		private InstanceState _state;
		private String _private_ip;
		private String _public_ip;
		private String _public_dns;
		private String _private_dns;
		private String _image_id;
		private String _vpc_id;
		private String _subnet_id;
		private Instant _launch_time;
		private String _availability_zone;
		/**
		 * Starts non-null so getTags keeps its never-null promise even if setTags is never called.
		 */
		private Map<String, String> _tags = new LinkedHashMap<String, String>();
	}

	/**
	 * What to launch.
	 */
	class RunInstancesSpec
	{
		/**
		 * The setters store values as given, with no range or null checks.
		 */
		public String getImageId() { return _image_id; }
		public void setImageId(String id) { _image_id = id; }
		public String getInstanceType() { return _instance_type; }
		public void setInstanceType(String type) { _instance_type = type; }
		/**
		 * Both counts default to 1, so an untouched spec asks for exactly one instance.
		 */
		public int getMinCount() { return _min_count; }
		public void setMinCount(int count) { _min_count = count; }
		public int getMaxCount() { return _max_count; }
		public void setMaxCount(int count) { _max_count = count; }
		public String getKeyName() { return _key_name; }
		public void setKeyName(String name) { _key_name = name; }
		public String getSubnetId() { return _subnet_id; }
		public void setSubnetId(String id) { _subnet_id = id; }
		public List<String> getSecurityGroupIds() { return _security_group_ids; }
		/**
		 * Copies the list, null giving an empty one; getSecurityGroupIds returns that live list,
		 * so IDs can also be added to it directly.
		 */
		public void setSecurityGroupIds(List<String> ids) { _security_group_ids = ids == null ? new ArrayList<String>() : new ArrayList<String>(ids); }

		/**
		 * @return The user data, base64 encoded, or null.
		 */
		public String getUserData() { return _user_data; }
		/**
		 * Takes text that is already base64 encoded; no encoding happens here.
		 */
		public void setUserData(String base64) { _user_data = base64; }

		/**
		 * Shows everything but the user data.
		 */
		@Override
		public String toString()
		{
			// Prints the counts as min..max, e.g. "1..3" for min 1 and max 3, and gives the user
			// data only as its length, e.g. "120 chars", or "none" when it is null.
			return "RunInstances[image=" + _image_id + ", type=" + _instance_type + ", count=" + _min_count + ".." + _max_count
					+ ", key=" + _key_name + ", subnet=" + _subnet_id + ", groups=" + _security_group_ids
					+ ", userdata=" + (_user_data == null ? "none" : _user_data.length() + " chars") + "]";
		}

		private String _image_id;
		private String _instance_type;
		private int _min_count = 1;
		private int _max_count = 1;
		private String _key_name;
		private String _subnet_id;
		private List<String> _security_group_ids = new ArrayList<String>();
		private String _user_data;
	}

	/**
	 * The instances a launch started.
	 */
	class RunInstancesResult
	{
		/**
		 * Copies the list so later changes to the caller's list do not show here; a null list
		 * gives an empty result rather than a null one.
		 */
		public RunInstancesResult(List<Ec2Instance> instances)
		{
			_instances = instances == null ? new ArrayList<Ec2Instance>() : new ArrayList<Ec2Instance>(instances);
		}

		/**
		 * Returns the internal list itself, so changes made by a caller are seen by every later
		 * caller.
		 */
		public List<Ec2Instance> getInstances() { return _instances; }

		private final List<Ec2Instance> _instances;
	}

	/**
	 * The outcome of a dry run.
	 */
	class DryRunResult
	{
		/**
		 * Stores both values as given; the message is not checked for null.
		 */
		public DryRunResult(boolean successful, String message)
		{
			_successful = successful;
			_message = message;
		}

		public boolean isSuccessful() { return _successful; }
		public String getMessage() { return _message; }

		private final boolean _successful;
		private final String _message;
	}

	/**
	 * Selects instances by ID and/or state. An empty list means no restriction.
	 */
	class InstanceFilter
	{
		/**
		 * With no IDs set and states set to a list holding only RUNNING, the filter selects every
		 * running instance, because the empty ID list restricts nothing.
		 */
		public List<String> getInstanceIds() { return _instance_ids; }
		public void setInstanceIds(List<String> ids) { _instance_ids = ids == null ? new ArrayList<String>() : new ArrayList<String>(ids); }
		public List<Ec2Instance.InstanceState> getStates() { return _states; }
		public void setStates(List<Ec2Instance.InstanceState> states) { _states = states == null ? new ArrayList<Ec2Instance.InstanceState>() : new ArrayList<Ec2Instance.InstanceState>(states); }

		private List<String> _instance_ids = new ArrayList<String>();
		private List<Ec2Instance.InstanceState> _states = new ArrayList<Ec2Instance.InstanceState>();
	}

	/**
	 * Selects images by ID, owner, tags and location (owner/name, '*' matching any text). An empty
	 * list or map means no restriction.
	 */
	class ImageFilter
	{
		/**
		 * A location such as an owner, "/", then "engine-*" matches every image of that owner
		 * whose name starts with "engine-".
		 */
		public List<String> getLocations() { return _locations; }
		public void setLocations(List<String> locations) { _locations = locations == null ? new ArrayList<String>() : new ArrayList<String>(locations); }
		public List<String> getImageIds() { return _image_ids; }
		public void setImageIds(List<String> ids) { _image_ids = ids == null ? new ArrayList<String>() : new ArrayList<String>(ids); }
		public List<String> getOwners() { return _owners; }
		public void setOwners(List<String> owners) { _owners = owners == null ? new ArrayList<String>() : new ArrayList<String>(owners); }
		public Map<String, String> getTags() { return _tags; }
		/**
		 * Copies the map, null giving an empty one, so the filter never holds null and the
		 * caller's later changes do not reach it.
		 */
		public void setTags(Map<String, String> tags) { _tags = tags == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(tags); }

		private List<String> _locations = new ArrayList<String>();
		private List<String> _image_ids = new ArrayList<String>();
		private List<String> _owners = new ArrayList<String>();
		private Map<String, String> _tags = new LinkedHashMap<String, String>();
	}

	/**
	 * A machine image.
	 */
	class AmiInfo
	{
		public String getImageId() { return _image_id; }
		public void setImageId(String id) { _image_id = id; }
		public String getName() { return _name; }
		public void setName(String name) { _name = name; }
		public boolean isPublic() { return _public; }
		public void setPublic(boolean is_public) { _public = is_public; }
		public String getArchitecture() { return _architecture; }
		public void setArchitecture(String architecture) { _architecture = architecture; }

		/**
		 * Shows the name first with the ID in parentheses; a missing name prints as "null".
		 */
		@Override
		public String toString() { return _name + " (" + _image_id + ")"; }

		private String _image_id;
		private String _name;
		private boolean _public;
		private String _architecture;
	}

	/**
	 * An Elastic IP address of the account.
	 */
	class ElasticIpInfo
	{
		public String getAllocationId() { return _allocation_id; }
		public void setAllocationId(String id) { _allocation_id = id; }
		public String getPublicIp() { return _public_ip; }
		public void setPublicIp(String ip) { _public_ip = ip; }

		/**
		 * @return The instance the address is associated with, or null.
		 */
		public String getInstanceId() { return _instance_id; }
		public void setInstanceId(String id) { _instance_id = id; }

		/**
		 * @return True if the address is associated with an instance or network interface.
		 */
		public boolean isAssociated() { return _associated; }
		/**
		 * The flag is kept apart from the instance ID, so an address tied to a network interface
		 * can read as associated while getInstanceId is null.
		 */
		public void setAssociated(boolean associated) { _associated = associated; }

		@Override
		public String toString() { return _public_ip + " (" + _allocation_id + ")"; }

		private String _allocation_id;
		private String _public_ip;
		private String _instance_id;
		private boolean _associated;
	}

	class VpcInfo
	{
		public String getVpcId() { return _vpc_id; }
		public void setVpcId(String id) { _vpc_id = id; }
		public String getCidrBlock() { return _cidr_block; }
		public void setCidrBlock(String cidr) { _cidr_block = cidr; }
		public boolean isDefault() { return _default; }
		public void setDefault(boolean is_default) { _default = is_default; }
		public String getName() { return _name; }
		public void setName(String name) { _name = name; }

		/**
		 * With no name only the ID is printed, e.g. "vpc-1", otherwise "vpc-1 (main)" for a VPC
		 * named main.
		 */
		@Override
		public String toString() { return _name == null ? _vpc_id : _vpc_id + " (" + _name + ")"; }

		private String _vpc_id;
		private String _cidr_block;
		private boolean _default;
		private String _name;
	}

	class SubnetInfo
	{
		public String getSubnetId() { return _subnet_id; }
		public void setSubnetId(String id) { _subnet_id = id; }
		public String getVpcId() { return _vpc_id; }
		public void setVpcId(String id) { _vpc_id = id; }
		public String getCidrBlock() { return _cidr_block; }
		public void setCidrBlock(String cidr) { _cidr_block = cidr; }
		public String getAvailabilityZone() { return _availability_zone; }
		public void setAvailabilityZone(String zone) { _availability_zone = zone; }

		@Override
		public String toString() { return _subnet_id + " (" + _cidr_block + ", " + _availability_zone + ")"; }

		private String _subnet_id;
		private String _vpc_id;
		private String _cidr_block;
		private String _availability_zone;
	}

	class KeyPairInfo
	{
		public String getKeyName() { return _key_name; }
		public void setKeyName(String name) { _key_name = name; }
		public String getKeyFingerprint() { return _fingerprint; }
		public void setKeyFingerprint(String fingerprint) { _fingerprint = fingerprint; }

		/**
		 * Only the key name is printed; the fingerprint does not appear.
		 */
		@Override
		public String toString() { return _key_name; }

		private String _key_name;
		private String _fingerprint;
	}

	class SecurityGroupInfo
	{
		/**
		 * The group ID is what RunInstancesSpec.setSecurityGroupIds and authorizeIngress take,
		 * while SecurityGroupFilter matches on the group name.
		 */
		public String getGroupId() { return _group_id; }
		public void setGroupId(String id) { _group_id = id; }
		public String getGroupName() { return _group_name; }
		public void setGroupName(String name) { _group_name = name; }
		public String getDescription() { return _description; }
		public void setDescription(String description) { _description = description; }
		public String getVpcId() { return _vpc_id; }
		public void setVpcId(String id) { _vpc_id = id; }

		@Override
		public String toString() { return _group_name + " (" + _group_id + ")"; }

		private String _group_id;
		private String _group_name;
		private String _description;
		private String _vpc_id;
	}

	/**
	 * A security group to create. A null VPC means the region's default.
	 */
	class SecurityGroupSpec
	{
		/**
		 * The spec carries no rules; once createSecurityGroup has returned the ID, inbound rules
		 * are added one at a time with authorizeIngress.
		 */
		public String getGroupName() { return _group_name; }
		public void setGroupName(String name) { _group_name = name; }
		public String getDescription() { return _description; }
		public void setDescription(String description) { _description = description; }
		public String getVpcId() { return _vpc_id; }
		public void setVpcId(String id) { _vpc_id = id; }

		private String _group_name;
		private String _description;
		private String _vpc_id;
	}

	/**
	 * Selects security groups by name and VPC. An empty list or a null VPC means no restriction.
	 */
	class SecurityGroupFilter
	{
		/**
		 * With names set to a list holding only "engine" and a VPC ID set, only groups named
		 * engine in that VPC match; leaving the list empty and the VPC null matches every group.
		 */
		public List<String> getGroupNames() { return _group_names; }
		public void setGroupNames(List<String> names) { _group_names = names == null ? new ArrayList<String>() : new ArrayList<String>(names); }
		public String getVpcId() { return _vpc_id; }
		public void setVpcId(String id) { _vpc_id = id; }

		private List<String> _group_names = new ArrayList<String>();
		private String _vpc_id;
	}

	/**
	 * An inbound rule of a security group.
	 */
	class IngressRule extends com.dalvinia.cloud.abstraction.IngressRule
	{
		/**
		 * Adds nothing to the package-level class it extends, but inside this interface the name
		 * IngressRule means this nested subclass, so authorizeIngress accepts only instances of it
		 * and not plain base-class rules.
		 */
		public IngressRule()
		{
		}
	}
}
