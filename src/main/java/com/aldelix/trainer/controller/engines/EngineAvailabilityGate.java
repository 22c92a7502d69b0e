package com.aldelix.trainer.controller.engines;

import com.dalvinia.cloud.abstraction.EngineReadiness;

/**
 * Side-effect free decision logic for whether a load engine is ready to receive load.
 *
 * @see com.dalvinia.cloud.abstraction.EngineReadiness
 */
public final class EngineAvailabilityGate
{
    /**
     * Holds static helpers only and is never instantiated.
     */
    private EngineAvailabilityGate() {}

    /**
     * Whether the engine's readiness state is {@code READY}.
     */
    public static boolean isAvailableToReceiveLoad(com.dalvinia.cloud.abstraction.EngineStatus status)
    {
        // Only READY counts. Every other readiness state means not available. A null status throws
        // NullPointerException.
        if(status.getReadiness().getState() == EngineReadiness.ReadinessState.READY)
        {
            return true;
        }
        return false;
    }

    /** What the enable-retry loop should do after inspecting an engine's status. */
    public enum Decision
    {
        /** Engine is READY: enable it. */
        ENABLE,
        /** Engine not ready yet and we are within the retry window: re-poll. */
        RETRY,
        /** Engine not ready and we are out of time: fail activation. */
        FAIL
    }

    /**
     * Decides the next action for the enable-retry loop.
     *
     * @param status             the engine's latest reported status
     * @param withinRetryWindow  whether the retry window is still open
     */
    public static Decision decide(com.dalvinia.cloud.abstraction.EngineStatus status, boolean withinRetryWindow)
    {
        if(isAvailableToReceiveLoad(status))
        {
            return Decision.ENABLE;
        }
        // Readiness wins over the window, so a READY engine is enabled even after the window has
        // closed.
        return withinRetryWindow ? Decision.RETRY : Decision.FAIL;
    }

    /**
     * A human-readable explanation of why an engine is not ready. Includes the
     * readiness state and, if present, the last error.
     */
    public static String describeFailure(com.dalvinia.cloud.abstraction.EngineStatus status)
    {
        EngineReadiness readiness = status.getReadiness();
        String description =
            "Engine is not available to receive load (readiness=" + readiness.getState() + ")";
        // The last error is appended only when it is non-null.
        if(readiness.getLastError() != null)
        {
            description += ": " + readiness.getLastError();
        }
        return description;
    }
}
