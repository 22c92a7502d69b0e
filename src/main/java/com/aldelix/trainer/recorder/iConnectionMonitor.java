package com.aldelix.trainer.recorder;

/**
 * Watches the network activity of a recording.
 */
public interface iConnectionMonitor {
}
