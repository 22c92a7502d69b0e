package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.EngineStatus;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Engine row backed by an Azure VM.
 *
 * <p>Live {@link AzureResourceManagerOperations.VmView} snapshots keep the row aligned with the
 * VM's provisioning and power state; {@link #isEnabled} still reflects the engine connection.</p>
 *
 * <h3>Connect-stall detection</h3>
 *
 * A VM whose power state is {@code RUNNING} but which does not connect back
 * within {@link #CONNECT_GRACE_MS} is flagged as unresponsive in the status
 * text and the tooltip. The flag clears once the engine is enabled.
 */
public class AzureCloudEngineConfiguration extends CloudEngineConfiguration {

  /** Default wait before flagging a running-but-silent VM as stalled (5 minutes). */
  private static final long DEFAULT_CONNECT_GRACE_SECONDS = 300L;

  /**
   * How long to wait after the VM is seen RUNNING before flagging the row as unresponsive
   * instead of "connecting". Tunable via -Dwpi.azure.connect.grace.seconds.
   */
  private static final long CONNECT_GRACE_MS =
      1000L * Long.getLong("wpi.azure.connect.grace.seconds", DEFAULT_CONNECT_GRACE_SECONDS);

  private final AzureEngineIdentifier _engine_id;
  private final String _resource_group;
  private final AtomicReference<AzureResourceManagerOperations.VmView> _description;
  /**
   * Set once by markAsTerminationRequested and never cleared. It overrides the reported Azure
   * state in isRunning, isFinishedRunning, hasTerminationInitiated and the status text.
   */
  private volatile boolean _termination_initiated = false;

  /** millis timestamp when the VM was first seen RUNNING while not enabled; 0 = not in that state. */
  private volatile long _connectingSinceMs = 0L;

  /**
   * Snapshot of {@link #isConnectStalled()} taken at the last update; part of
   * {@link #getStateKey()}.
   */
  private volatile boolean _connectStalled = false;

  /**
   * The view may be null. Every reader of _description handles null.
   */
  public AzureCloudEngineConfiguration(final AzureEngineIdentifier engine_id,
      final String resourceGroup, final AzureResourceManagerOperations.VmView view) {
    super(TestcaseType.HTTP);
    _engine_id = engine_id;
    _resource_group = resourceGroup;
    _description = new AtomicReference<>(view);
  }

  public String getVmName() {
    return _engine_id.getVmName();
  }

  public String getResourceGroup() {
    return _resource_group;
  }

  public AzureResourceManagerOperations.VmView getAbstractionLayerView() {
    return _description.get();
  }

  /**
   * Compact key that changes when the provisioning state, power state or stall flag changes.
   */
  public String getStateKey() {
    AzureResourceManagerOperations.VmView v = _description.get();
    if (v == null) return null;
    // _connectStalled is a snapshot from the last update, so the key changes only when a new view
    // arrives, not when the grace period merely elapses.
    return v.getProvisioningState() + "|" + v.getPowerState() + "|" + _connectStalled;
  }

  /**
   * Rejects null. The timestamp is updated and the view stored before the stall flag is cached, so
   * the flag reflects this update.
   */
  public void updateFromAbstractionLayer(final AzureResourceManagerOperations.VmView newView) {
    if (newView == null) {
      throw new NullPointerException("newView cannot be null");
    }
    // Project the (provisioningState, powerState) pair into an EngineStatus.
    EngineStatus projected = AzureEngineStatusProjection.project(
        newView.getProvisioningState(), newView.getPowerState());
    // Report the projected power state to the base class.
    powerStateObserved(projected.getPower());
    // Maintain the "connecting since" timestamp so {@link #isConnectStalled()}
    // can detect VMs that booted but never connect: stamped the first time the
    // VM is seen RUNNING while not enabled, cleared otherwise.
    if (projected.getPower() == PowerState.RUNNING && !isEnabled()) {
      // The first stamp is kept so repeated RUNNING views do not restart the grace period.
      if (_connectingSinceMs == 0L) {
        _connectingSinceMs = System.currentTimeMillis();
      }
    } else {
      // Any other power state, or an enabled engine, resets the stamp. A later RUNNING view starts
      // a full new grace period.
      _connectingSinceMs = 0L;
    }

    // Keep the last known public IP when the new view has none.
    AzureResourceManagerOperations.VmView toStore = newView;
    String newIp = newView.getPublicIp();
    if (newIp == null || newIp.isEmpty()) {
      AzureResourceManagerOperations.VmView current = _description.get();
      String knownIp = current != null ? current.getPublicIp() : null;
      if (knownIp != null && !knownIp.isEmpty()) {
        // Builds a copy carrying the new name and states but the old address. This way a view
        // reported without an IP does not blank the host or the tooltip.
        toStore = new AzureResourceManagerOperations.VmView(
            newView.getName(),
            newView.getProvisioningState(),
            newView.getPowerState(),
            knownIp);
      }
    }
    _description.set(toStore);
    // Cache the stall flag eagerly so status-column rendering stays cheap.
    _connectStalled = isConnectStalled();
  }

  /**
   * @return {@code true} when the VM has been in {@code RUNNING} but the engine has not been
   *   enabled within {@link #CONNECT_GRACE_MS}, and termination has not been requested.
   */
  public boolean isConnectStalled() {
    if (_termination_initiated || isEnabled()) return false;
    long since = _connectingSinceMs;
    if (since == 0L) return false;
    // With the default 300 seconds, CONNECT_GRACE_MS is 300000. A VM stamped at time t counts as
    // stalled from t + 300000 ms. This value is computed live, unlike _connectStalled.
    return System.currentTimeMillis() - since >= CONNECT_GRACE_MS;
  }

  /**
   * Mark logical termination without waiting for Azure to report it.
   */
  public void markAsTerminationRequested() {
    _termination_initiated = true;
  }

  @Override
  protected String getHost() {
    AzureResourceManagerOperations.VmView v = _description.get();
    return v == null ? null : v.getPublicIp();
  }

  @Override
  protected ProvisioningState getProvisioningState() {
    return projectCurrentState().getProvisioning();
  }

  @Override
  protected PowerState getPowerState() {
    return projectCurrentState().getPower();
  }

  private EngineStatus projectCurrentState() {
    AzureResourceManagerOperations.VmView v = _description.get();
    if (v == null) {
      // A missing view is projected from a (null, null) state pair.
      return AzureEngineStatusProjection.project(null, null);
    }
    return AzureEngineStatusProjection
        .project(v.getProvisioningState(), v.getPowerState());
  }

  @Override
  public boolean isRunning() {
    if (_termination_initiated) {
      return false;
    }
    return getPowerState() == PowerState.RUNNING;
  }

  @Override
  public boolean isFinishedRunning() {
    // Once termination is requested this reports finished even while Azure still says RUNNING.
    if (_termination_initiated) {
      return true;
    }
    final PowerState p = getPowerState();
    return p == PowerState.STOPPING || p == PowerState.STOPPED || p == PowerState.DEALLOCATED;
  }

  @Override
  public boolean hasTerminationInitiated() {
    if (_termination_initiated) {
      return true;
    }
    // DEALLOCATED counts both as finished and as termination initiated.
    return getProvisioningState() == ProvisioningState.DELETING
        || getPowerState() == PowerState.DEALLOCATED;
  }

  @Override
  public String getEngineName() {
    return getVmName() + " (" + getAccount().getDisplayName() + ")";
  }

  @Override
  public String getTooltip() {
    AzureResourceManagerOperations.VmView v = _description.get();
    final String ip = v == null ? null : v.getPublicIp();
    String base;
    if (ip != null && !ip.isEmpty()) {
      base = getVmName() + " (" + ip + ")";
    } else {
      base = getVmName();
    }
    // Uses the live stall check, so the tooltip can show the hint before the cached state key
    // changes.
    if (isConnectStalled()) {
      return base + " — " + TextFactory.getText("AzureCloudEngineConfiguration.unresponsive_hint");
    }
    return base;
  }

  public String getPublicIpAddress() {
    AzureResourceManagerOperations.VmView v = _description.get();
    return v == null ? null : v.getPublicIp();
  }

  @Override
  public String getStatusDescription() {
    // Azure-specific text is used only while the engine is not enabled. The termination flag is
    // checked first, then provisioning FAILED, DELETING and CREATING, which take precedence over
    // power state.
    if (!isEnabled()) {
      if (_termination_initiated) {
        return TextFactory.getText("AzureCloudEngineConfiguration.terminating");
      }
      final ProvisioningState provisioning = getProvisioningState();
      if (provisioning == ProvisioningState.FAILED) {
        return TextFactory.getText("AzureCloudEngineConfiguration.failed");
      }
      if (provisioning == ProvisioningState.DELETING) {
        return TextFactory.getText("AzureCloudEngineConfiguration.terminating");
      }
      if (provisioning == ProvisioningState.CREATING) {
        return TextFactory.getText("AzureCloudEngineConfiguration.creating");
      }
      switch (getPowerState()) {
        case STARTING:
          return TextFactory.getText("AzureCloudEngineConfiguration.starting");
        case RUNNING:
          if (isConnectStalled()) {
            return TextFactory.getText("AzureCloudEngineConfiguration.unresponsive");
          }
          // A RUNNING VM whose engine has been enabled before reads as disconnected rather than
          // connecting.
          return hasEnabledAtLeastOnce()
              ? TextFactory.getText("AzureCloudEngineConfiguration.disconnected")
              : TextFactory.getText("AzureCloudEngineConfiguration.connecting");
        case STOPPING:
          return TextFactory.getText("AzureCloudEngineConfiguration.stopping");
        case STOPPED:
          return TextFactory.getText("AzureCloudEngineConfiguration.stopped");
        case DEALLOCATED:
          return TextFactory.getText("AzureCloudEngineConfiguration.deallocated");
        default:
          break;
      }
    }
    return super.getStatusDescription();
  }

  @Override
  public AzureConfiguration getAccount() {
    return _engine_id.getAccount();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AzureCloudEngineConfiguration)) {
      return false;
    }
    final AzureCloudEngineConfiguration as = (AzureCloudEngineConfiguration) obj;
    // Identity is the engine id alone. View, resource group and termination flag are ignored.
    return _engine_id.equals(as._engine_id);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode() ^ _engine_id.hashCode();
  }
}
