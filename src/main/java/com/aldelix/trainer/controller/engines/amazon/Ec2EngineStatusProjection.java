package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.EngineReadiness;
import com.dalvinia.cloud.abstraction.EngineStatus;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;

import java.time.Instant;

/**
 * Pure, side-effect-free projection of a raw AWS EC2 instance state
 * into the cloud-neutral {@link EngineStatus} triple.
 */
public final class Ec2EngineStatusProjection {
	private Ec2EngineStatusProjection() {}

	public static EngineStatus project(final Ec2Operations.Ec2Instance.InstanceState state, final EngineReadiness readiness) {
		// A missing readiness becomes PROBING, stamped with the current time at each call.
		final EngineReadiness effectiveReadiness = readiness != null
				? readiness
				: new EngineReadiness(EngineReadiness.ReadinessState.PROBING, null, Instant.now());

		// A state not yet known maps the same as PENDING.
		if (state == null) {
			// We haven't resolved the instance's state yet — treat as creating.
			return new EngineStatus(ProvisioningState.CREATING, PowerState.STARTING, effectiveReadiness);
		}

		switch (state) {
		case PENDING:
			return new EngineStatus(ProvisioningState.CREATING, PowerState.STARTING, effectiveReadiness);

		case RUNNING:
		// A rebooting instance is still reported as running.
		case REBOOTING:
			return new EngineStatus(ProvisioningState.SUCCEEDED, PowerState.RUNNING, effectiveReadiness);

		case STOPPING:
			return new EngineStatus(ProvisioningState.SUCCEEDED, PowerState.STOPPING, effectiveReadiness);

		case STOPPED:
			return new EngineStatus(ProvisioningState.SUCCEEDED, PowerState.STOPPED, effectiveReadiness);

		case TERMINATING:
		// Both shutdown states map to the same result: deleting, power stopping.
		case SHUTTING_DOWN:
			return new EngineStatus(ProvisioningState.DELETING, PowerState.STOPPING, effectiveReadiness);

		case TERMINATED:
			return new EngineStatus(ProvisioningState.DELETING, PowerState.DEALLOCATED, effectiveReadiness);

		// UNKNOWN is treated like a new instance that is still starting.
		case UNKNOWN:
			return new EngineStatus(ProvisioningState.CREATING, PowerState.STARTING, effectiveReadiness);

		default:
			// Reaching here means the enum has a value this method does not map.
			throw new IllegalStateException("Unmapped EC2 instance state: " + state);
		}
	}
}
