/*
 * Wraps one EC2 instance as a cloud engine, holding its latest description in two parallel forms.
 * The first is the abstraction-layer Ec2Instance, which every state query reads. The second is an
 * AWS SDK v1 Instance, kept in step for callers that still use SDK types. Every constructor and
 * updater writes both forms, converting one into the other through the private static converters.
 * A recorded termination change is checked before the polled instance state by isRunning,
 * isFinishedRunning and hasTerminationInitiated. Equality and hashing depend only on the engine
 * identifier, which also supplies the account and connection.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.Placement;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class AmazonCloudEngineConfiguration
		extends CloudEngineConfiguration {

    /**
     * Sole basis of equals and hashCode, and the source of getAccount and getConnection.
     */
    private final AmazonEngineIdentifier _engine_id;
    
    // NEW: Use abstraction layer types instead of AWS SDK types
    private final AtomicReference<Ec2Operations.Ec2Instance> _description;
    /**
     * Stays null until markAsTerminationRequested or setTerminationDescription runs; once set, it
     * takes precedence over the polled description in the running and finished checks.
     */
    private volatile InstanceStateChange _termination_state = null;
    
    // LEGACY: Maintain backward compatibility with code that uses AWS SDK types
    private final AtomicReference<Instance> _legacyDescription;
    /**
     * SDK-typed mirror of _termination_state, written by the same two methods.
     */
    private volatile com.amazonaws.services.ec2.model.InstanceStateChange _legacyTerminationState = null;
    
    // Helper methods to convert between AWS SDK v1 and abstract types
    private static Instance convertToAwsSdkV1Instance(Ec2Operations.Ec2Instance ec2Instance) {
    	// A null description stays null, so a configuration built from null holds null in both
    	// references.
    	if (ec2Instance == null) return null;
    	
    	// Copies only the fields below; any other SDK Instance field stays unset on the result.
    	Instance instance = new Instance();
    	instance.setInstanceId(ec2Instance.getInstanceId());
    	instance.setInstanceType(ec2Instance.getInstanceType());
    	instance.setState(convertToAwsSdkV1State(ec2Instance.getState()));
    	instance.setPrivateIpAddress(ec2Instance.getPrivateIpAddress());
    	instance.setPublicIpAddress(ec2Instance.getPublicIpAddress());
    	instance.setPublicDnsName(ec2Instance.getPublicDnsName());
    	instance.setPrivateDnsName(ec2Instance.getPrivateDnsName());
    	instance.setImageId(ec2Instance.getImageId());
    	instance.setVpcId(ec2Instance.getVpcId());
    	instance.setSubnetId(ec2Instance.getSubnetId());
    	// Instant is converted to Date, and the Placement object is created only when a zone
    	// exists, so a missing zone leaves placement null.
    	if (ec2Instance.getLaunchTime() != null) {
    		instance.setLaunchTime(Date.from(ec2Instance.getLaunchTime()));
    	}
    	if (ec2Instance.getAvailabilityZone() != null) {
    		Placement placement = new Placement();
    		placement.setAvailabilityZone(ec2Instance.getAvailabilityZone());
    		instance.setPlacement(placement);
    	}
    	return instance;
    }
    
    private static Ec2Operations.Ec2Instance convertFromAwsSdkV1Instance(Instance instance) {
    	// Mirrors convertToAwsSdkV1Instance field for field; a missing placement leaves the zone
    	// unset.
    	if (instance == null) return null;
    	
    	Ec2Operations.Ec2Instance ec2Instance = new Ec2Operations.Ec2Instance();
    	ec2Instance.setInstanceId(instance.getInstanceId());
    	ec2Instance.setInstanceType(instance.getInstanceType());
    	// A null SDK state comes back as UNKNOWN, not null.
    	ec2Instance.setState(convertFromAwsSdkV1State(instance.getState()));
    	ec2Instance.setPrivateIpAddress(instance.getPrivateIpAddress());
    	ec2Instance.setPublicIpAddress(instance.getPublicIpAddress());
    	ec2Instance.setPublicDnsName(instance.getPublicDnsName());
    	ec2Instance.setPrivateDnsName(instance.getPrivateDnsName());
    	ec2Instance.setImageId(instance.getImageId());
    	ec2Instance.setVpcId(instance.getVpcId());
    	ec2Instance.setSubnetId(instance.getSubnetId());
    	if (instance.getLaunchTime() != null) {
    		ec2Instance.setLaunchTime(instance.getLaunchTime().toInstant());
    	}
    	if (instance.getPlacement() != null) {
    		ec2Instance.setAvailabilityZone(instance.getPlacement().getAvailabilityZone());
    	}
    	return ec2Instance;
    }
    
    /**
     * Each constant is paired with the code and name the reverse converter reads back. REBOOTING
     * is written as code 16 "running", so converting back yields RUNNING. Any constant without a
     * case, TERMINATING included, gets 255 "unknown".
     */
    private static InstanceState convertToAwsSdkV1State(Ec2Operations.Ec2Instance.InstanceState state) {
    	if (state == null) return null;
    	InstanceState awsState = new InstanceState();
    	switch (state) {
    	case PENDING:
    		awsState.setCode(0);
    		awsState.setName("pending");
    		break;
    	case RUNNING:
    		awsState.setCode(16);
    		awsState.setName("running");
    		break;
    	case STOPPING:
    		awsState.setCode(64);
    		awsState.setName("stopping");
    		break;
    	case STOPPED:
    		awsState.setCode(80);
    		awsState.setName("stopped");
    		break;
    	case TERMINATED:
    		awsState.setCode(48);
    		awsState.setName("terminated");
    		break;
    	case SHUTTING_DOWN:
    		awsState.setCode(32);
    		awsState.setName("shutting-down");
    		break;
    	case REBOOTING:
    		awsState.setCode(16);
    		awsState.setName("running");
    		break;
    	case UNKNOWN:
    	default:
    		awsState.setCode(255);
    		awsState.setName("unknown");
    		break;
    	}
    	return awsState;
    }
    
    private static Ec2Operations.Ec2Instance.InstanceState convertFromAwsSdkV1State(InstanceState state) {
    	// A missing state or a missing code both map to UNKNOWN rather than null.
    	if (state == null) return Ec2Operations.Ec2Instance.InstanceState.UNKNOWN;
    	Integer code = state.getCode();
    	if (code == null) return Ec2Operations.Ec2Instance.InstanceState.UNKNOWN;
    	// Only the low byte selects the state, so a code of 272 gives 272 & 0xFF = 16, which maps
    	// to RUNNING; 255 and any other unlisted value fall to UNKNOWN.
    	switch (code & 0xFF) {
    	case 0:  return Ec2Operations.Ec2Instance.InstanceState.PENDING;
    	case 16: return Ec2Operations.Ec2Instance.InstanceState.RUNNING;
    	case 32: return Ec2Operations.Ec2Instance.InstanceState.SHUTTING_DOWN;
    	case 48: return Ec2Operations.Ec2Instance.InstanceState.TERMINATED;
    	case 64: return Ec2Operations.Ec2Instance.InstanceState.STOPPING;
    	case 80: return Ec2Operations.Ec2Instance.InstanceState.STOPPED;
    	default: return Ec2Operations.Ec2Instance.InstanceState.UNKNOWN;
    	}
    }
    
    /**
     * Constructor for AWS SDK v1 Instance (legacy support)
     */
    @Deprecated
	public AmazonCloudEngineConfiguration(final AmazonEngineIdentifier engine_id,
			Instance desc) {
		// Passes a null recipe, so the superclass receives a null testcase type.
		this(engine_id, desc, null);
	}
    public AmazonCloudEngineConfiguration(final AmazonEngineIdentifier engine_id,
			Instance desc, 
			AmazonAMICloudMachineLaunchRecipe ami) {
		// The testcase type comes from the recipe when one is given, otherwise null.
		super((ami != null) ? ami.getTestcaseType() : null);
		_engine_id = engine_id;
		// The abstraction form is a converted copy, while the SDK reference holds the caller's
		// object itself.
		_description = new AtomicReference<>(convertFromAwsSdkV1Instance(desc));
		_legacyDescription = new AtomicReference<>(desc);
	}
    
    /**
     * Constructor using abstraction layer instance
     */
	public AmazonCloudEngineConfiguration(final AmazonEngineIdentifier engine_id,
			Ec2Operations.Ec2Instance ec2Instance,
			AmazonAMICloudMachineLaunchRecipe ami) {
		super((ami != null) ? ami.getTestcaseType() : null);
		_engine_id = engine_id;
		_description = new AtomicReference<>(ec2Instance);
		// Here the SDK form is the derived copy instead.
		_legacyDescription = new AtomicReference<>(convertToAwsSdkV1Instance(ec2Instance));
	}

	@Deprecated
	public AmazonConnection getConnection() {
		return _engine_id.getConnection();
	}

	/**
	 * Reads the volatile field once: any recorded termination counts as finished. Otherwise
	 * TERMINATED, STOPPED and STOPPING count as finished, while SHUTTING_DOWN and PENDING do not.
	 */
	public boolean isFinishedRunning() {
		if(_termination_state != null) {
			return true;
		}
		// Fallback to checking instance state using abstraction layer
		Ec2Operations.Ec2Instance.InstanceState state = _description.get().getState();
		if(state == null) {
			return false;
		}
		switch(state) {
		case TERMINATED:
		case STOPPED:
		case STOPPING:
			return true;
		default:
			return false;
		}
	}
	
	public boolean hasTerminationInitiated() {
		// True when a termination change was recorded or when InstanceStateTest.isTerminated
		// accepts the polled state.
		if (_termination_state != null || InstanceStateTest.isTerminated(_description.get().getState())) {
			return true;
		}
		return false;
	}

	public String getEngineName() {
		// String.valueOf renders a null id as "null", giving for example "null (Main)" when the
		// account display name is Main.
		String inst_name = getInstanceId();
		return new StringBuilder(String.valueOf(inst_name))
			.append(" (")
			.append(getAccount().getDisplayName())
			.append(")")
			.toString();
	}
	
	public String getTooltip() {
		Ec2Operations.Ec2Instance instance = _description.get();
		String tip = instance.getInstanceId();
		String hostname = instance.getPublicDnsName();
		// The DNS name is appended only when non-empty, so the tooltip is either the id alone or
		// "id (host)".
		if(hostname != null && hostname.length() > 0) {
			tip += " (" + hostname + ")";
		}
		return tip;
	}
	
	public boolean isRunning() {
		// A recorded termination means not running, even if the last polled state still says
		// running.
		if(_termination_state != null) {
			return false;
		}
		return InstanceStateTest.isRunning(_description.get().getState());
	}

	/**
	 * Enabled engines defer to the superclass text.
	 */
	public String getStatusDescription() {
		if(isEnabled()) {
			return super.getStatusDescription();
		}
		
		// Copies the volatile field locally so the null check and the use below see the same
		// object.
		InstanceStateChange termination = _termination_state;
		Ec2Operations.Ec2Instance.InstanceState state = _description.get().getState();
		// When termination is recorded but polling still reports running, the requested state is
		// shown instead; for TERMINATING this returns "terminating".
		if(termination != null && InstanceStateTest.isRunning(state)) {
			return termination.getCurrentState().name().toLowerCase().replace('_', '-');
		}
		
		// Enum names become lowercase with hyphens, so SHUTTING_DOWN becomes "shutting-down"; a
		// null state becomes "unknown".
		String stateName = state != null 
				?  state.name().toLowerCase().replace('_', '-')
				: "unknown";
		
		// After the engine has been enabled once, one disconnected message is used for every
		// state. Before that, the text key is built from the state, for example
		// AmazonCloudEngineConfiguration.shutting-down.
		if(hasEnabledAtLeastOnce()) {
			return TextFactory.getText("AmazonCloudEngineConfiguration.disconnected", new Object[]{stateName});
		}
		else {
			return TextFactory.getText("AmazonCloudEngineConfiguration." + stateName, new Object[]{stateName});
		}
	}
	
	@Deprecated
	public Instance getAndSetDescription(Instance description) {
		// Rejects null so neither reference can be cleared through this path.
		if(description == null) {
			throw new NullPointerException("description");
		}
		Ec2Operations.Ec2Instance newDesc = convertFromAwsSdkV1Instance(description);
		Ec2Operations.Ec2Instance oldDesc = _description.getAndSet(newDesc);
		Instance oldLegacyDesc = _legacyDescription.getAndSet(description);
		// Returns the previous SDK-form description; both references have already been replaced.
		return oldLegacyDesc;
	}
	
	@Override
	protected String getHost() {
		// Prefers the public DNS name and falls back to the public IP when the name is null or
		// empty; the result can still be null or empty.
		String hostname = _description.get().getPublicDnsName();
		if(hostname == null || hostname.length() == 0) {
			hostname = _description.get().getPublicIpAddress();
		}
		// Every call writes a line to standard output, including the calls made through
		// hasValidHostname.
		if(hostname != null && hostname.length() != 0) {
			System.out.println("AmazonCloudEngineConfiguration.getHost() - Instance " + getInstanceId() + " hostname: " + hostname);
		} else {
			System.out.println("AmazonCloudEngineConfiguration.getHost() - Instance " + getInstanceId() + " has NO hostname yet (state=" + _description.get().getState() + ")");
		}
		return hostname;
	}
	
	/**
	 * Checks if this instance has a valid hostname configured.
	 * @return true if hostname is available, false otherwise
	 */
	public boolean hasValidHostname() {
		// Goes through getHost, so the same fallback and logging apply.
		String hostname = getHost();
		return hostname != null && hostname.length() > 0;
	}

	public String getInstanceId() {
		return _description.get().getInstanceId();
	}

	@Override
	public AmazonConfiguration getAccount() {
		return _engine_id.getAccount();
	}

	public boolean equals(Object obj) {
		// Two configurations are equal when their engine identifiers are equal, whatever their
		// descriptions or termination state.
		if(obj instanceof AmazonCloudEngineConfiguration) {
			return this._engine_id.equals(((AmazonCloudEngineConfiguration)obj)._engine_id);
		}
		else {
			return false;
		}
	}
	
	public int hashCode() {
		// Mixing in the class hash keeps the value tied to this type while staying consistent with
		// equals.
		return getClass().hashCode() ^ _engine_id.hashCode();
	}
	
	/**
	 * Gets the instance state from the abstraction layer description.
	 * @return The instance state, or null if unknown
	 */
	public Ec2Operations.Ec2Instance.InstanceState getAbstractionLayerState() {
		Ec2Operations.Ec2Instance instance = _description.get();
		// Returns null rather than failing when no description is held.
		return instance != null ? instance.getState() : null;
	}
	
	/**
	 * Updates the instance description from the abstraction layer.
	 * @param newInstance The new instance description from abstraction layer
	 * @throws NullPointerException if newInstance is null
	 */
	public void updateFromAbstractionLayer(Ec2Operations.Ec2Instance newInstance) {
		if(newInstance == null) {
			throw new NullPointerException("newInstance");
		}
		// Replaces the abstraction form, then the SDK form with a fresh converted copy; the two
		// writes are separate and not atomic together.
		_description.set(newInstance);
		// Also update legacy description for backward compatibility
		_legacyDescription.set(convertToAwsSdkV1Instance(newInstance));
	}
	
	/**
	 * Marks this instance as having termination requested using the abstraction layer.
	 * This replaces the setTerminationDescription() method that used AWS SDK types.
	 */
	public void markAsTerminationRequested() {
		// Use abstraction layer types directly
		Ec2Operations.Ec2Instance.InstanceState currentState = getAbstractionLayerState();
		// The current polled state becomes the previous state, and TERMINATING becomes the current
		// state.
		Ec2Operations.Ec2Instance.InstanceState newState = 
			Ec2Operations.Ec2Instance.InstanceState.TERMINATING;
		
		InstanceStateChange terminationChange = new InstanceStateChange(
			getInstanceId(),
			currentState,
			newState
		);
		
		_termination_state = terminationChange;
		// TERMINATING has no case in convertToAwsSdkV1State, so the SDK mirror records the current
		// state as code 255 "unknown".
		_legacyTerminationState = terminationChange.toAwsSdkV1();
	}
	
	/**
	 * Gets the instance description using abstraction layer types.
	 * This is the preferred method over getAndSetDescription().
	 * @return The current instance description from abstraction layer
	 */
	public Ec2Operations.Ec2Instance getAbstractionLayerInstance() {
		Ec2Operations.Ec2Instance instance = _description.get();
		return instance;
	}
	
	/**
	 * Sets the termination description using AWS SDK v1 type (deprecated).
	 * Use markAsTerminationRequested() instead.
	 * @deprecated Use markAsTerminationRequested() instead
	 */
	@Deprecated
	public void setTerminationDescription(com.amazonaws.services.ec2.model.InstanceStateChange description) {
		// Stored as given, so passing null clears both termination fields.
		_legacyTerminationState = description;
		
		if(description != null) {
			String instanceId = description.getInstanceId();
			Ec2Operations.Ec2Instance.InstanceState currentState = 
				convertFromAwsSdkV1State(description.getCurrentState());
			Ec2Operations.Ec2Instance.InstanceState previousState = 
				convertFromAwsSdkV1State(description.getPreviousState());
			
			// Argument order is previous, then current, matching the constructor below.
			_termination_state = new InstanceStateChange(instanceId, previousState, currentState);
		}
		else {
			_termination_state = null;
		}
	}
	
	/**
	 * Abstraction layer replacement for AWS SDK v1 InstanceStateChange.
	 * Used to track instance termination state changes.
	 */
	public static class InstanceStateChange {
		/**
		 * Immutable after construction; any of the three values may be null.
		 */
		private final Ec2Operations.Ec2Instance.InstanceState currentState;
		private final Ec2Operations.Ec2Instance.InstanceState previousState;
		private final String instanceId;
		
		public InstanceStateChange(String instanceId, 
				Ec2Operations.Ec2Instance.InstanceState previousState,
				Ec2Operations.Ec2Instance.InstanceState currentState) {
			this.instanceId = instanceId;
			this.previousState = previousState;
			this.currentState = currentState;
		}
		
		public Ec2Operations.Ec2Instance.InstanceState getCurrentState() {
			return currentState;
		}
		
		public Ec2Operations.Ec2Instance.InstanceState getPreviousState() {
			return previousState;
		}
		
		public String getInstanceId() {
			return instanceId;
		}
		
		/**
		 * Converts to AWS SDK v1 InstanceStateChange (for backward compatibility)
		 */
		public com.amazonaws.services.ec2.model.InstanceStateChange toAwsSdkV1() {
			// Each state goes through convertToAwsSdkV1State, so a null state stays null and
			// TERMINATING becomes 255 "unknown".
			com.amazonaws.services.ec2.model.InstanceStateChange change = 
				new com.amazonaws.services.ec2.model.InstanceStateChange();
			change.setInstanceId(instanceId);
			change.setPreviousState(convertToAwsSdkV1State(previousState));
			change.setCurrentState(convertToAwsSdkV1State(currentState));
			return change;
		}
	}
}
