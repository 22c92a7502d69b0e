package com.aldelix.trainer.recorder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * What has been observed about a recording, as a set of flags; the recorder creates a new one for
 * each recording.
 */
public class RecordingHealth {
    public enum Flags {
        /** Some traffic has reached the recorder. */
        ANY_TRAFFIC_RECORDED
    }

    public RecordingHealth() {
    }

    /**
     * @return the flags observed so far; the set can be changed and is safe for several threads
     */
    public Set<Flags> getHealthFlags() {
        return _flags;
    }

    @Override
    public String toString() {
        return "RecordingHealth" + _flags;
    }

    private final Set<Flags> _flags = Collections.synchronizedSet(EnumSet.noneOf(Flags.class));
}
