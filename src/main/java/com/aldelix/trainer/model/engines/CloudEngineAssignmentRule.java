/*
 * An assignment rule for one cloud datacenter that first reuses matching existing cloud engines
 * and then asks the proxy to launch whatever is still missing. applyConfiguration walks the
 * existing configurations and removes from that collection every cloud engine in its datacenter.
 * It enables or disables each claimed running engine through the proxy, and finally requests the
 * shortfall with the rule's elastic IP flag. All fields are fixed at construction.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Collection;
import java.util.Iterator;

public class CloudEngineAssignmentRule implements EngineAssignmentRule {
	private final CloudDatacenter _datacenter;
	private final int _num_engines;
	private final boolean _enabled;
	private final boolean _use_elastic_ip;
	private static final long serialVersionUID = 7899949033649644260L;
	
	public CloudEngineAssignmentRule(CloudDatacenter datacenter,int num_engines,boolean enabled) {
		this(datacenter,num_engines,enabled,false);
	}
	
	public CloudEngineAssignmentRule(CloudDatacenter datacenter,int num_engines,boolean enabled,boolean use_elastic_ip) {
		if(datacenter==null)
			throw new NullPointerException("datacenter");
		
		_datacenter = datacenter;
		
		if(num_engines<0)
			throw new IllegalArgumentException("negative engine count: "+num_engines);
		
		_num_engines = num_engines;
		_enabled = enabled;
		
		_use_elastic_ip = use_elastic_ip;
	}
	
	@Override
	public EngineAssignmentRuleResult applyConfiguration(
			Collection<? extends EngineConfiguration> existing_configurations,EngineConfigurationRequestProxy proxy) {
		EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
		
		// A disabled rule targets zero engines, so every running engine it claims is disabled and
		// nothing is launched.
		int remaining_engines = _enabled ? _num_engines : 0; 
		
		// An explicit iterator is used because matched entries are removed, so the caller's
		// collection must support removal; entries left afterwards were not claimed by this rule.
		for(Iterator<? extends EngineConfiguration> it = existing_configurations.iterator();it.hasNext();) {
			EngineConfiguration ec = it.next();
			
			if(!(ec instanceof CloudEngineConfiguration))
			   continue;
			
			CloudEngineConfiguration cloud_engine = (CloudEngineConfiguration)ec;
			
			if(!_datacenter.equals(cloud_engine.getAccount().getDatacenter()))
			   continue;
			
			// Removal happens before the finished check, so finished engines in this datacenter
			// are claimed too but are neither counted nor passed to the proxy.
			it.remove();
			
			if(cloud_engine.isFinishedRunning())
			   continue;
			
			// An engine is used only while the target is not yet met and, when the proxy names an
			// optimal testcase type, only if the engine's type matches. For example, a target of 3
			// with two matching running engines enables both and leaves 1 to launch.
			boolean useit = remaining_engines > 0;
			
			TestcaseType type = proxy.getOptimalTypeForEngineLaunch();
			
			if(type!=null)
				useit &= type.equals(ec.getOptimalTestcaseExecutionType());

			// Every claimed running engine gets an explicit state, so surplus or mismatched
			// engines are disabled rather than left as they were.
			proxy.setConfigurationState(ec,useit);
			
			if(useit) {
				result.add(ec);
				remaining_engines--;
			}
		}
		
		final boolean debug_progress = DebugProperties.getDebugState("AWS.progress");
		
		if(debug_progress)
	      Debug.log.out("CloudEngineAssignmentRule.appyConfiguration() called with engines_remaining="+remaining_engines);
		
		// Only the shortfall is launched, and the returned future is added to the result alongside
		// the reused configurations.
		if(remaining_engines > 0) 
			result.add(proxy.launchNewEngines(_datacenter,remaining_engines,_use_elastic_ip));
		
		return(result);
	}

	public CloudDatacenter getDatacenter() {return(_datacenter);}
	public int getNumberEngines() {return(_num_engines);}
	public boolean getUseElasticIp() {return(_use_elastic_ip);}
	public boolean getEnabled() {return(_enabled);}

	@Override
	public String toString() {
		return("Try to use "+_num_engines+" load engine(s) in "+_datacenter.toString());
	}
}
