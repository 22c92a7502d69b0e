/*
 * Decorator over another recipe provider that forces the elastic IP option on every recipe it
 * returns. It reports the delegate's expected testcase types unchanged.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Set;

/**
 * wraps a sub-provider and always overrides with "use elastic IP set to TRUE"
 */

class ElasticIpRecipeProvider implements ICloudMachineLaunchRecipeProvider {
	static ICloudMachineLaunchRecipeProvider wrap(ICloudMachineLaunchRecipeProvider delegate) {
		return(new ElasticIpRecipeProvider(delegate));
	}
	
	private final ICloudMachineLaunchRecipeProvider _delegate;
	
	private ElasticIpRecipeProvider(ICloudMachineLaunchRecipeProvider delegate) {
		if(delegate==null)
			throw new NullPointerException("delegate");
		
		_delegate = delegate;
	}
	
	@Override
	public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(AmazonConnection connection) throws Exception {
		// The delegate builds the recipe first, and it is then marked with useElasticIp true
		// regardless of what the delegate set.
		return(_delegate.getCloudMachineLaunchRecipe(connection).withUseElasticIp(true));
	}
	
	@Override
	public Set<TestcaseType> getExpectedTestcaseTypes() {return(_delegate.getExpectedTestcaseTypes());}
}
