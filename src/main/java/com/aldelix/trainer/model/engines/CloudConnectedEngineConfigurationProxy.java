/*
 * Base class for engine request proxies that work through a cloud account. A launch request is
 * checked first on the calling thread. It is then packaged as a task for the launch pool. That
 * task looks up the first configured account for the datacenter and picks a recipe provider for
 * the proxy's optimal testcase type. It then hands both to the subclass's runCloudEngineLauncher.
 * The account map is loaded once, when the object is built, and the pool and the map are exposed
 * package-wide so subclasses and callers use the same instances.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

abstract class CloudConnectedEngineConfigurationProxy extends AbstractEngineConfigurationRequestProxy {
   public CloudConnectedEngineConfigurationProxy(LoadProfile profile) {
      super(profile);
   }
   
	@Override
	public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(
			final CloudDatacenter datacenter, final int engines,
			final boolean useElasticIp) {
	   // Negative counts are rejected immediately rather than inside the task. A count of zero
	   // skips the pool and returns an already completed future holding an empty list.
	   if(engines<0)
	      throw new IllegalArgumentException("engines: "+engines);
      if(engines==0)
         return Futures.immediateFuture(Collections.<EngineConfigurationResult>emptyList());
		return(_engine_launch_pool.startEngines(new Callable<List<EngineConfigurationResult>>() {
			@Override
			public List<EngineConfigurationResult> call() throws Exception {
		      // The lookup runs inside the task, so a datacenter with no configured account raises
		      // NoSuchElementException from call() rather than from launchNewEngines itself.
		      CloudAccountConfiguration account = getCloudAccountMap().getFirstConfiguration(datacenter);
		      
		      if(account==null)
		         throw new NoSuchElementException(TextFactory.getText("EngineConfigurationApplicator.missing_account",datacenter.toString()));
		      
		      // Recipe selection depends on both the account and the proxy's optimal testcase
		      // type. The elastic IP flag is passed through for the subclass to handle.
		      return runCloudEngineLauncher(account,getBestCloudMachineProviderForTestcaseType(account,getOptimalTypeForEngineLaunch()),engines,useElasticIp);
			}
		}));
	}
	
	/**
	 * @throws Exception only if an "unclean" operating exists (e.g. file I/O problems), logical problems are distributed as EngineConfigurationResult
	 */
	
	protected abstract List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration account,ICloudMachineLaunchRecipeProvider recipe_provider,int engines,boolean useElasticIp) throws Exception;
	
	CloudEngineLaunchPool getLaunchPool() {return(_engine_launch_pool);}
	
	CloudAccountConfigurationMap getCloudAccountMap() {return(_cloud_accounts);}
	
	private final CloudEngineLaunchPool _engine_launch_pool = new CloudEngineLaunchPool();
	
	/**
	 * Loaded during construction, so every launch made through this instance resolves accounts
	 * against this one map.
	 */
	private final CloudAccountConfigurationMap _cloud_accounts = CloudAccountConfigurationMap.loadConfiguredAccounts();
}
