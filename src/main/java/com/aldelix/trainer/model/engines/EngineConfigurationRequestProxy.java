package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Collection;
import java.util.List;

/**
 * used when determining which/how many engines to use;
 * the proxy allows the rules determining engine assignment to be decoupled from the means of disabling/enabling
 * configured engines or launching new ones in the cloud
 */

public interface EngineConfigurationRequestProxy {
   void enableNewConfiguration(EngineConfiguration config);

   /**
    * Called for engines a rule has claimed. When enabled is false, the engine is to be turned off.
    */
   void setConfigurationState(EngineConfiguration config, boolean enabled);

   /**
    * @param datacenter must be non-null
    * @param engines must not be negative
    * @param useElasticIp if true then the newly launched engines will use an elastic IP
    */
   
   ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter datacenter, int engines,boolean useElasticIp);
   
   /**
    * Receives the engines that no rule claimed.
    */
   void setRemainingEngines(Collection<EngineConfiguration> remaining);
   
   /**
    * May return null. CloudEngineAssignmentRule then skips type matching and accepts any engine in
    * its datacenter.
    */
   TestcaseType getOptimalTypeForEngineLaunch();
}
