/*
 * Proxy that dry-runs an engine assignment: instead of enabling engines or launching machines, it
 * only counts them so callers can read the totals afterwards. Its callbacks add to an
 * existing-engine count and a launched-cloud count, and set a local-engine flag. The elastic IP
 * requests are tallied per account. configure then falls back to the local engine when the total
 * is zero. getResidualEngines throws until setRemainingEngines has run.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * used to simulate an {@link EngineAssignmentConfiguration} without actually committing changes to a {@link LoadProfile},
 * or a particular UI/panel
 */

public class EngineAssignmentSimulator extends AbstractEngineConfigurationRequestProxy {
	public EngineAssignmentSimulator(LoadProfile profile) {
		super(profile);
	}
	
	/**
	 * Counts non-local engines enabled through any callback. Nothing decrements it, so each
	 * enabling call adds one, even for the same configuration.
	 */
	private int _existing_engines_enabled;
	private int _cloud_engines_launched;
	private List<EngineConfiguration> _remaining_engines;
	
	/**
	 * The local engine is tracked as a flag and counts as one engine in getTotalEngines.
	 */
	private boolean _local_engine_state;
	
	private boolean _is_further_config_required = false;
	
	private CloudAccountConfigurationMap _cloud_account_map = null;
	
	/**
	 * Insertion-ordered, so accounts are reported in the order they first received elastic IP
	 * engines.
	 */
	private final Map<CloudAccountConfiguration,Integer> _elastic_ip_engines_by_account = new LinkedHashMap<>();
	
	@Override
	public void enableNewConfiguration(EngineConfiguration config) {
		if(config instanceof LocalEngineConfiguration)
			_local_engine_state = true;
		else
			_existing_engines_enabled++;
	}

	@Override
	public void setConfigurationState(EngineConfiguration config, boolean enabled) {
		if(enabled && !(config instanceof LocalEngineConfiguration))
			_existing_engines_enabled++;
		
		if(config instanceof LocalEngineConfiguration)
			_local_engine_state = enabled;
	}

	@Override
	public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(
			final CloudDatacenter datacenter, int engines, boolean useElasticIp) {
		// The requested count is added before any account check, so it is part of the totals even
		// when no account exists for the datacenter.
		_cloud_engines_launched += engines;
		
		if(engines>0) {
	      CloudAccountConfiguration account = getCloudAccountMap().getFirstConfiguration(datacenter);
	      
	      //no configured account for the requested datacenter means further configuration is required

	      _is_further_config_required |= (account==null);
	      
	      // Counts accumulate per account across calls; for example, requests of 2 and then 3 for
	      // one account give 5.
	      if(useElasticIp && account!=null)
	    	  _elastic_ip_engines_by_account.merge(account,engines,Integer::sum);
		}
		
		// No machines are started; the future is already complete with a single descriptive
		// result.
		return(Futures.immediateFuture(
			Collections.singletonList(new EngineConfigurationResult("Launched "+engines+" mock engines in "+datacenter))));
	}
	
	@Override
	public void setRemainingEngines(Collection<EngineConfiguration> remaining) {
		// The list is copied so later changes to the caller's collection do not affect
		// getResidualEngines. With several local entries, the last one decides the flag.
		_remaining_engines = new ArrayList<>(remaining);
		
		for(EngineConfiguration ec : _remaining_engines) {
			if(ec.isEnabled() && !(ec instanceof LocalEngineConfiguration))
				_existing_engines_enabled++;
			
			if(ec instanceof LocalEngineConfiguration)
				_local_engine_state = ec.isEnabled();
		}
	}
	
	public List<EngineConfiguration> getResidualEngines() {
		if(_remaining_engines==null)
			throw new IllegalStateException("simulation incomplete");
		
		return(Collections.unmodifiableList(_remaining_engines));
	}
	
	/**
	 * For example, 2 existing engines enabled, 3 launched and the local engine on gives 6.
	 */
	public int getTotalEngines() {
		return(_existing_engines_enabled+_cloud_engines_launched+(_local_engine_state?1:0));
	}
	
	public int getNewCloudEngines() {return(_cloud_engines_launched);}

	public int getExistingEnginesEnabled() {
		return(_existing_engines_enabled);
	}

	public boolean getLocalEngineEnabled() {return(_local_engine_state);}
	
	public boolean isFurtherConfigurationRequired() {
		return(_is_further_config_required);
	}

	public Map<CloudAccountConfiguration, Integer> getElasticIpEngineCountsByAccount() {
		return(Collections.unmodifiableMap(_elastic_ip_engines_by_account));
	}
	
	/**
	 * lazily loads the configured cloud accounts
	 */
	
	private CloudAccountConfigurationMap getCloudAccountMap() {
		// Loaded on first use, so a simulation that never launches a positive number of cloud
		// engines does not load the accounts.
		if(_cloud_account_map==null)
			_cloud_account_map = CloudAccountConfigurationMap.loadConfiguredAccounts();
		
		return(_cloud_account_map);
	}

	@Override
	public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration cfg) {
		EngineAssignmentRuleResult result = super.configure(cfg);
		
      // When no engine would be used at all, the local engine is switched on and added, so the
      // simulated outcome still has one engine.
      if(getTotalEngines()==0) {
         setConfigurationState(LocalEngineConfiguration.INSTANCE,true);
         result.add(LocalEngineConfiguration.INSTANCE);
      }
		
		return(result);
	}
}
