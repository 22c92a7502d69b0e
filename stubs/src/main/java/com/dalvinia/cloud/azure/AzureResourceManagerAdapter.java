/*
 * Stand-in for the Azure Resource Manager adapter of the maker's private SDK bundle com.dalvinia.azuresdk, which
 * AwsServiceFactory loads by name. Instead of calling Azure it keeps the subscription's resource groups, virtual
 * networks, network security groups, public IPs, network interfaces and virtual machines in a JSON state file under
 * the preferences folder (cloud-stand-ins/azure/SUBSCRIPTION.json). Every public IP is 127.0.0.1. A new VM is
 * "Creating"/"Starting" for two seconds, then "Succeeded"/"Running"; deleted VMs and groups go after two seconds.
 * The subscription has the Ubuntu 22.04 image and a quota of 10 vCPUs per VM family and region. Nothing is started
 * or contacted.
 */
package com.dalvinia.cloud.azure;

import com.aldelix.trainer.controller.engines.azure.AzureRegion;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.dalvinia.cloud.abstraction.AzureVmSizes;
import com.dalvinia.cloud.abstraction.IngressRule;
import com.dalvinia.cloud.abstraction.v2.StandInState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureResourceManagerAdapter implements AzureResourceManagerOperations
{
	/**
	 * How long a VM is being created, and a VM or group being deleted, in ms.
	 */
	static final long STATE_CHANGE_MS = 2000;

	/**
	 * The vCPUs the subscription may use per VM family and region.
	 */
	static final int VCPU_QUOTA = 10;

	/**
	 * The marketplace images the subscription can use, as "publisher:offer:sku".
	 */
	static final List<String> IMAGES = Arrays.asList("Canonical:0001-com-ubuntu-server-jammy:22_04-lts-gen2",
			"Canonical:0001-com-ubuntu-server-jammy:22_04-lts");

	static final List<String> PROVIDERS = Arrays.asList("Microsoft.Compute", "Microsoft.Network", "Microsoft.Storage");

	public AzureResourceManagerAdapter(AzureServicePrincipalCredentials credentials)
	{
		_credentials = credentials;
	}

	@Override
	public void createResourceGroup(String resource_group, String region, Map<String, String> tags)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			AzureRegion.fromId(region);
			JSONObject group = findGroup(state, resource_group);
			if(group == null)
			{
				group = new JSONObject().put("id", resource_group).put("region", region);
				state.getJSONArray("groups").put(group);
			}
			group.put("tags", new JSONObject(tags));
			save(state);
		}
	}

	@Override
	public String createVirtualNetworkWithSubnet(String resource_group, String vnet_name, String address_space, String subnet_name, String subnet_prefix)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			String vnet_id = resourceId(existingGroup(state, resource_group), "Microsoft.Network/virtualNetworks", vnet_name);
			String subnet_id = vnet_id + "/subnets/" + subnet_name;
			add(state, "vnets", new JSONObject().put("id", vnet_id).put("group", resource_group).put("space", address_space)
					.put("subnet", subnet_id).put("prefix", subnet_prefix));
			save(state);
			return subnet_id;
		}
	}

	@Override
	public String createNetworkSecurityGroup(String resource_group, String name, List<IngressRule> rules)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			String id = resourceId(existingGroup(state, resource_group), "Microsoft.Network/networkSecurityGroups", name);
			JSONArray json_rules = new JSONArray();
			for(IngressRule rule : rules)
				json_rules.put(rule.toString());
			add(state, "nsgs", new JSONObject().put("id", id).put("group", resource_group).put("rules", json_rules));
			save(state);
			return id;
		}
	}

	@Override
	public PublicIpInfo createPublicIp(String resource_group, String name)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			String id = resourceId(existingGroup(state, resource_group), "Microsoft.Network/publicIPAddresses", name);
			add(state, "ips", new JSONObject().put("id", id).put("group", resource_group).put("ip", "127.0.0.1"));
			save(state);
			return new PublicIpInfo(id, "127.0.0.1");
		}
	}

	@Override
	public String createNic(String resource_group, String name, String subnet_id, String public_ip_id, String nsg_id)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			String id = resourceId(existingGroup(state, resource_group), "Microsoft.Network/networkInterfaces", name);
			boolean subnet_found = false;
			JSONArray vnets = state.getJSONArray("vnets");
			for(int i = 0; i < vnets.length(); i++)
				subnet_found |= vnets.getJSONObject(i).getString("subnet").equals(subnet_id);
			if(!subnet_found)
				throw new IllegalArgumentException("InvalidResourceReference: Subnet " + subnet_id + " was not found");
			if(public_ip_id != null && StandInState.find(state.getJSONArray("ips"), public_ip_id) == null)
				throw new IllegalArgumentException("InvalidResourceReference: Public IP " + public_ip_id + " was not found");
			if(nsg_id != null && StandInState.find(state.getJSONArray("nsgs"), nsg_id) == null)
				throw new IllegalArgumentException("InvalidResourceReference: Network security group " + nsg_id + " was not found");
			add(state, "nics", new JSONObject().put("id", id).put("group", resource_group).put("subnet", subnet_id)
					.put("ip", public_ip_id == null ? JSONObject.NULL : public_ip_id));
			save(state);
			return id;
		}
	}

	@Override
	public void createLinuxVm(String resource_group, String vm_name, String size, String image, String admin_user,
			String ssh_public_key, String custom_data_base64, String nic_id, Map<String, String> tags)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONObject group = existingGroup(state, resource_group);
			String region = group.getString("region");
			AzureVmSizes.VmSize vm_size = AzureVmSizes.lookup(size);
			if(vm_size == null)
				throw new IllegalArgumentException("InvalidParameter: The requested VM size " + size + " is not available in location " + region);
			if(!resolves(image))
				throw new IllegalArgumentException("InvalidParameter: The platform image " + image + " is not available");
			if(freeVcpus(state, vm_size.getQuotaFamily(), region) < vm_size.getVcpus())
				throw new IllegalStateException("OperationNotAllowed: Operation could not be completed as it results in exceeding approved "
						+ vm_size.getQuotaFamily() + " Cores quota in " + region);
			JSONObject nic = StandInState.find(state.getJSONArray("nics"), nic_id);
			if(nic == null)
				throw new IllegalArgumentException("InvalidResourceReference: Network interface " + nic_id + " was not found");
			if(nic.has("vm"))
				throw new IllegalStateException("NicInUse: Network interface " + nic_id + " is used by VM " + nic.getString("vm"));
			String id = resourceId(group, "Microsoft.Compute/virtualMachines", vm_name);
			nic.put("vm", vm_name);
			long now = System.currentTimeMillis();
			add(state, "vms", new JSONObject().put("id", id).put("name", vm_name).put("group", resource_group).put("region", region)
					.put("size", vm_size.getName()).put("image", image).put("admin", admin_user).put("nic", nic_id)
					.put("tags", new JSONObject(tags)).put("provisioning", "Creating").put("power", "Starting").put("changed", now));
			save(state);
		}
	}

	@Override
	public void deleteResourceGroupAsync(String resource_group)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONObject group = existingGroup(state, resource_group);
			group.put("deleting", System.currentTimeMillis());
			JSONArray vms = state.getJSONArray("vms");
			for(int i = 0; i < vms.length(); i++)
				if(vms.getJSONObject(i).getString("group").equals(resource_group))
					deleting(vms.getJSONObject(i));
			save(state);
		}
	}

	@Override
	public void deleteVirtualMachineAsync(String resource_group, String vm_name)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONObject vm = findVm(state, resource_group, vm_name);
			if(vm == null)
				throw new IllegalArgumentException("ResourceNotFound: The Resource 'Microsoft.Compute/virtualMachines/" + vm_name
						+ "' under resource group '" + resource_group + "' was not found");
			deleting(vm);
			save(state);
		}
	}

	@Override
	public List<String> listResourceGroupsWithTag(String tag_name, String tag_value)
	{
		synchronized(StandInState.LOCK)
		{
			JSONArray groups = load().getJSONArray("groups");
			List<String> result = new ArrayList<String>();
			for(int i = 0; i < groups.length(); i++)
				if(tag_value.equals(groups.getJSONObject(i).getJSONObject("tags").optString(tag_name, null)))
					result.add(groups.getJSONObject(i).getString("id"));
			return result;
		}
	}

	@Override
	public List<VmView> listVirtualMachines(String resource_group)
	{
		synchronized(StandInState.LOCK)
		{
			JSONObject state = load();
			JSONArray vms = state.getJSONArray("vms");
			List<VmView> result = new ArrayList<VmView>();
			for(int i = 0; i < vms.length(); i++)
			{
				JSONObject vm = vms.getJSONObject(i);
				if(!vm.getString("group").equals(resource_group))
					continue;
				JSONObject nic = StandInState.find(state.getJSONArray("nics"), vm.getString("nic"));
				JSONObject ip = nic == null ? null : StandInState.find(state.getJSONArray("ips"), nic.optString("ip"));
				result.add(new VmView(vm.getString("name"), vm.getString("provisioning"), vm.getString("power"), ip == null ? null : ip.getString("ip")));
			}
			return result;
		}
	}

	@Override
	public boolean subscriptionAccessible()
	{
		// This stub only checks that the tenant ID, client ID, client secret and subscription ID
		// are all non-blank, and it contacts nothing. Azure, unlike the stub, accepts the service
		// principal only after it has verified the credentials when signing in.
		return hasCredentials();
	}

	@Override
	public boolean regionEnabled(String region)
	{
		try
		{
			AzureRegion.fromId(region);
			return true;
		}
		catch(IllegalArgumentException e)
		{
			return false;
		}
	}

	@Override
	public boolean resourceProviderRegistered(String namespace)
	{
		// This stub answers from the fixed PROVIDERS list of three namespaces and ignores the
		// subscription. Azure keeps the registration state of each resource provider separately
		// for each subscription.
		return PROVIDERS.contains(namespace);
	}

	@Override
	public boolean imageResolves(String image, String region)
	{
		return regionEnabled(region) && resolves(image);
	}

	@Override
	public int vcpuQuotaAvailable(String quota_family, String region)
	{
		synchronized(StandInState.LOCK)
		{
			return freeVcpus(load(), quota_family, region);
		}
	}

	private static boolean resolves(String image)
	{
		int last = image == null ? -1 : image.lastIndexOf(':');
		return last > 0 && IMAGES.contains(image.substring(0, last));
	}

	private static int freeVcpus(JSONObject state, String quota_family, String region)
	{
		int used = 0;
		JSONArray vms = state.getJSONArray("vms");
		for(int i = 0; i < vms.length(); i++)
		{
			JSONObject vm = vms.getJSONObject(i);
			AzureVmSizes.VmSize size = AzureVmSizes.lookup(vm.getString("size"));
			if(vm.getString("region").equals(region) && size.getQuotaFamily().equals(quota_family))
				used += size.getVcpus();
		}
		// In this stub the quota is the fixed VCPU_QUOTA for every subscription, family and
		// region. Azure sets its vCPU quotas per subscription and allows them to be raised.
		return Math.max(0, VCPU_QUOTA - used);
	}

	private static void deleting(JSONObject vm)
	{
		vm.put("provisioning", "Deleting");
		vm.put("power", "Stopping");
		vm.put("changed", System.currentTimeMillis());
	}

	private String resourceId(JSONObject group, String type, String name)
	{
		return "/subscriptions/" + _credentials.getSubscriptionId() + "/resourceGroups/" + group.getString("id") + "/providers/" + type + "/" + name;
	}

	private static void add(JSONObject state, String list, JSONObject resource)
	{
		if(StandInState.find(state.getJSONArray(list), resource.getString("id")) != null)
			throw new IllegalStateException("Conflict: " + resource.getString("id") + " already exists");
		state.getJSONArray(list).put(resource);
	}

	private static JSONObject findGroup(JSONObject state, String name)
	{
		JSONObject group = StandInState.find(state.getJSONArray("groups"), name);
		return group == null || group.has("deleting") ? null : group;
	}

	private static JSONObject existingGroup(JSONObject state, String name)
	{
		JSONObject group = findGroup(state, name);
		if(group == null)
			throw new IllegalArgumentException("ResourceGroupNotFound: Resource group '" + name + "' could not be found.");
		return group;
	}

	private static JSONObject findVm(JSONObject state, String resource_group, String name)
	{
		JSONArray vms = state.getJSONArray("vms");
		for(int i = 0; i < vms.length(); i++)
			if(vms.getJSONObject(i).getString("group").equals(resource_group) && vms.getJSONObject(i).getString("name").equals(name))
				return vms.getJSONObject(i);
		return null;
	}

	private boolean hasCredentials()
	{
		for(String value : new String[] {_credentials.getTenantId(), _credentials.getClientId(), _credentials.getClientSecret(), _credentials.getSubscriptionId()})
			if(value == null || value.trim().isEmpty())
				return false;
		return true;
	}

	/**
	 * Reads the subscription's state and finishes the creations and deletions whose time is over.
	 */
	private JSONObject load()
	{
		if(!hasCredentials())
			throw new IllegalStateException("AuthenticationFailed: the service principal credentials are incomplete");
		JSONObject state = StandInState.read(getFile());
		if(state == null)
		{
			state = new JSONObject();
			for(String list : new String[] {"groups", "vnets", "nsgs", "ips", "nics", "vms"})
				state.put(list, new JSONArray());
		}
		long now = System.currentTimeMillis();
		JSONArray vms = state.getJSONArray("vms");
		for(int i = vms.length() - 1; i >= 0; i--)
		{
			JSONObject vm = vms.getJSONObject(i);
			if(now - vm.getLong("changed") < STATE_CHANGE_MS)
				continue;
			if(vm.getString("provisioning").equals("Creating"))
				vm.put("provisioning", "Succeeded").put("power", "Running").put("changed", now);
			else if(vm.getString("provisioning").equals("Deleting"))
			{
				vms.remove(i);
				JSONObject nic = StandInState.find(state.getJSONArray("nics"), vm.getString("nic"));
				if(nic != null)
					nic.remove("vm");
			}
		}
		JSONArray groups = state.getJSONArray("groups");
		for(int i = groups.length() - 1; i >= 0; i--)
			if(groups.getJSONObject(i).has("deleting") && now - groups.getJSONObject(i).getLong("deleting") >= STATE_CHANGE_MS)
			{
				String name = groups.getJSONObject(i).getString("id");
				groups.remove(i);
				for(String list : new String[] {"vnets", "nsgs", "ips", "nics", "vms"})
				{
					JSONArray resources = state.getJSONArray(list);
					for(int j = resources.length() - 1; j >= 0; j--)
						if(resources.getJSONObject(j).getString("group").equals(name))
							resources.remove(j);
				}
			}
		save(state);
		return state;
	}

	private void save(JSONObject state)
	{
		StandInState.write(getFile(), state);
	}

	private File getFile()
	{
		return new File(StandInState.getFolder(), "azure/" + StandInState.fileName(_credentials.getSubscriptionId()) + ".json");
	}

	private final AzureServicePrincipalCredentials _credentials;
}
