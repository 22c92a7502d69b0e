package com.aldelix.trainer.controller.engines;

import com.aldelix.util.DebugProperties;

import java.util.function.Predicate;

/**
 * Centralized diagnostic toggle for the cloud engine-lifecycle debug log.
 */
public final class CloudEngineDiagnostics {

    /**
     * The class holds only static helpers and cannot be instantiated.
     */
    private CloudEngineDiagnostics() { }

    /**
     * Whether the engine state diagnostics should be emitted, i.e. whether either the
     * "Cloud.engineStates" or the "AWS.engineStates" flag is set.
     *
     * @param flagLookup A predicate used to consult the truth of any flag keys.
     * @return True if the diagnostics should be emitted, else false.
     */
    public static boolean engineStatesEnabled(Predicate<String> flagLookup) {

        // Either flag enables the diagnostics. The AWS flag is consulted only when the Cloud flag
        // is off.
        if (flagLookup.test("Cloud.engineStates"))
            return true;

        if (flagLookup.test("AWS.engineStates"))
            return true;

        return false;

    }


    /**
     * Whether the engine state diagnostics should be emitted, using
     * {@link DebugProperties} as the flags' source.
     *
     * @return True if the diagnostics should be emitted, else false.
     */
    public static boolean engineStatesEnabled() {

        // This is the same check, with the flags read from DebugProperties.
        return engineStatesEnabled(DebugProperties::getDebugState);

    }

}
