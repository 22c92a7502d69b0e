package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;
import java.util.List;

/**
 * Runs the assignment rules without enabling anything. Cloud requests only check whether a launch
 * is possible and return the messages as results.
 */
public class CloudEngineConfigurationValidator extends CloudConnectedEngineConfigurationProxy {
   public CloudEngineConfigurationValidator(LoadProfile profile) {
      super(profile);
   }
   
   @Override
   public void enableNewConfiguration(EngineConfiguration config) {
      //we discard the engine and don't do anything with it!
   }
   
   @Override
   public void setConfigurationState(EngineConfiguration config,boolean enabled) {
      //again, we discard everything...
   }
   
   @Override
   protected List<EngineConfigurationResult> runCloudEngineLauncher(
         CloudAccountConfiguration account,ICloudMachineLaunchRecipeProvider recipe_provider, int engines, boolean useElasticIp) throws Exception {
      //elastic IP not relevant here, since engines are only validated, not launched
	   
      CloudEngineLauncher launcher = account.createCloudEngineLauncher(recipe_provider,engines,null);
      
      return(EngineConfigurationResult.fromMessages(launcher.validateCanLaunchEngines(false)));
   }
   
   @Override
   public void setRemainingEngines(Collection<EngineConfiguration> remaining) {
      //I dont care about remaining engines!
   }

   /**
    * waits until all pending engine launch tasks in the launch pool have completed
    */
   
   public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException, CancelledOperationException {
      // Validation runs as pool tasks, so results are complete only after this returns.
      getLaunchPool().awaitCompletion(listener);
   }
}
