/*
 * Proxy that applies an engine assignment for real. Enabled configurations are connected through a
 * connection pool, and new cloud engines are launched with a launcher given the pool's cloud
 * connection monitor. New configurations are always scheduled for manual connection. Existing ones
 * are handed to the monitor when an automatic cloud connection is pending, and are otherwise
 * scheduled or disabled. Residual engines are ignored.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.Collection;
import java.util.List;

public class EngineConfigurationApplicator extends CloudConnectedEngineConfigurationProxy {
   public EngineConfigurationApplicator(LoadProfile profile) {
      super(profile);
   }
   
   @Override
   public void enableNewConfiguration(EngineConfiguration config) {
      _engine_connection_pool.scheduleManualEngineConnection(config,true);
   }
   
   @Override
   public void setConfigurationState(EngineConfiguration config,boolean enabled) {
      if(enabled) {
         if(config instanceof CloudEngineConfiguration) {
            CloudEngineConfiguration cec = (CloudEngineConfiguration)config;
            
            // A cloud engine with an automatic connection pending is registered with the monitor
            // and returns early, so it is not also scheduled for a manual connection.
            if(cec.isAutomaticConnectionPending()) {
               _engine_connection_pool.getCloudConnectionMonitor().registerPendingCloudEngineConnection(cec);
               
               return;
            }
         }
         
         _engine_connection_pool.scheduleManualEngineConnection(config,false);
      } else
         config.disable();
   }
   
   @Override
   protected List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration account,ICloudMachineLaunchRecipeProvider recipe_provider,int engines,boolean useElasticIp) throws Exception {
   	// Elastic IP is applied by wrapping the provider, so every recipe the launcher obtains has it
   	// enabled.
   	if(useElasticIp)
   		recipe_provider = ElasticIpRecipeProvider.wrap(recipe_provider);
   	
      // The launcher receives the same cloud connection monitor that setConfigurationState
      // registers pending engines with.
      CloudEngineLauncher launcher = account.createCloudEngineLauncher(recipe_provider,engines,getConnectionPool().getCloudConnectionMonitor());
      
      return(EngineConfigurationResult.fromEngineConfigurations(launcher.launchEngines(false)));
   }
   
   @Override
   public void setRemainingEngines(Collection<EngineConfiguration> remaining) {
      //I dont care about residual engines!
   }

   EngineConnectionPool getConnectionPool() {return(_engine_connection_pool);}
   
   /**
    * Created with the object and shared by enabling, state changes and launches.
    */
   private final EngineConnectionPool _engine_connection_pool = new EngineConnectionPool();
}
