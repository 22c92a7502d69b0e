package com.dalvinia.cloud.abstraction;

import java.util.List;
import java.util.Map;

/**
 * The Azure Resource Manager calls the load engine code makes, independent of any Azure SDK. An implementation is
 * bound to one service principal and subscription. Failures are reported as unchecked exceptions.
 */
public interface AzureResourceManagerOperations
{
	void createResourceGroup(String resource_group, String region, Map<String, String> tags);

	/**
	 * @return The ID of the new subnet.
	 */
	String createVirtualNetworkWithSubnet(String resource_group, String vnet_name, String address_space,
			String subnet_name, String subnet_prefix);

	/**
	 * @return The ID of the new network security group.
	 */
	String createNetworkSecurityGroup(String resource_group, String name, List<IngressRule> rules);

	PublicIpInfo createPublicIp(String resource_group, String name);

	/**
	 * @return The ID of the new network interface.
	 */
	String createNic(String resource_group, String name, String subnet_id, String public_ip_id, String nsg_id);

	/**
	 * @param image "publisher:offer:sku:version"
	 * @param custom_data_base64 The first-boot script, base64 encoded.
	 */
	void createLinuxVm(String resource_group, String vm_name, String size, String image, String admin_user,
			String ssh_public_key, String custom_data_base64, String nic_id, Map<String, String> tags);

	/**
	 * Starts deleting the resource group and everything in it; returns without waiting.
	 */
	void deleteResourceGroupAsync(String resource_group);

	/**
	 * Starts deleting one virtual machine; returns without waiting.
	 */
	void deleteVirtualMachineAsync(String resource_group, String vm_name);

	/**
	 * @return The names of the resource groups carrying the given tag value.
	 */
	List<String> listResourceGroupsWithTag(String tag_name, String tag_value);

	/**
	 * @return The virtual machines of the resource group; empty if the group does not exist.
	 */
	List<VmView> listVirtualMachines(String resource_group);

	boolean subscriptionAccessible();

	boolean regionEnabled(String region);

	boolean resourceProviderRegistered(String namespace);

	boolean imageResolves(String image, String region);

	/**
	 * @return The number of vCPUs still free in the quota family and region.
	 */
	int vcpuQuotaAvailable(String quota_family, String region);

	/**
	 * A virtual machine as last seen. The states are Azure's own words, e.g. "Creating"/"Succeeded" and
	 * "Starting"/"Running"/"Deallocated".
	 */
	final class VmView
	{
		public VmView(String name, String provisioning_state, String power_state, String public_ip)
		{
			_name = name;
			_provisioning_state = provisioning_state;
			_power_state = power_state;
			_public_ip = public_ip;
		}

		public String getName() { return _name; }
		public String getProvisioningState() { return _provisioning_state; }
		public String getPowerState() { return _power_state; }

		/**
		 * @return The public IP address, or null/empty if none is assigned yet.
		 */
		public String getPublicIp() { return _public_ip; }

		@Override
		public String toString() { return _name + " (" + _provisioning_state + "/" + _power_state + ", " + _public_ip + ")"; }

		private final String _name;
		private final String _provisioning_state;
		private final String _power_state;
		private final String _public_ip;
	}

	/**
	 * A public IP resource.
	 */
	final class PublicIpInfo
	{
		public PublicIpInfo(String id, String ip_address)
		{
			_id = id;
			_ip_address = ip_address;
		}

		public String getId() { return _id; }

		/**
		 * @return The address, or null if Azure has not assigned it yet.
		 */
		public String getIpAddress() { return _ip_address; }

		private final String _id;
		private final String _ip_address;
	}
}
