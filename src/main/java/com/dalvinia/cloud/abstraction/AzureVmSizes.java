package com.dalvinia.cloud.abstraction;

import java.util.HashMap;
import java.util.Map;

/**
 * The vCPU count and quota family of the Azure VM sizes load engines may use.
 */
public final class AzureVmSizes
{
	private AzureVmSizes()
	{
	}

	/**
	 * One VM size.
	 */
	public static final class VmSize
	{
		VmSize(String name, int vcpus, String quota_family)
		{
			_name = name;
			_vcpus = vcpus;
			_quota_family = quota_family;
		}

		public String getName() { return _name; }
		public int getVcpus() { return _vcpus; }

		/**
		 * @return The quota family the size counts against, e.g. "standardDSv3Family".
		 */
		public String getQuotaFamily() { return _quota_family; }

		@Override
		public String toString() { return _name + " (" + _vcpus + " vCPU, " + _quota_family + ")"; }

		private final String _name;
		private final int _vcpus;
		private final String _quota_family;
	}

	/**
	 * @param size A size name such as "Standard_D2s_v3"; the case is ignored.
	 * @return The size, or null if it is not known.
	 */
	public static VmSize lookup(String size)
	{
		if(size == null)
			return null;
		return SIZES.get(size.toLowerCase());
	}

	private static void add(String name, int vcpus, String family)
	{
		SIZES.put(name.toLowerCase(), new VmSize(name, vcpus, family));
	}

	private static final Map<String, VmSize> SIZES = new HashMap<String, VmSize>();
	static
	{
		add("Standard_B2s", 2, "standardBSFamily");
		add("Standard_B2ms", 2, "standardBSFamily");
		add("Standard_B4ms", 4, "standardBSFamily");
		add("Standard_D2s_v3", 2, "standardDSv3Family");
		add("Standard_D4s_v3", 4, "standardDSv3Family");
		add("Standard_D8s_v3", 8, "standardDSv3Family");
		add("Standard_D2s_v5", 2, "standardDSv5Family");
		add("Standard_D4s_v5", 4, "standardDSv5Family");
		add("Standard_D8s_v5", 8, "standardDSv5Family");
		add("Standard_F2s_v2", 2, "standardFSv2Family");
		add("Standard_F4s_v2", 4, "standardFSv2Family");
		add("Standard_F8s_v2", 8, "standardFSv2Family");
	}
}
