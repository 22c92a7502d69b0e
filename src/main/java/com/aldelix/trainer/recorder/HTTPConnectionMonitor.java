package com.aldelix.trainer.recorder;

/**
 * The connection monitor of the HTTP recorder; the recorder creates a new one for each
 * recording.
 */
public class HTTPConnectionMonitor implements iConnectionMonitor {
    public HTTPConnectionMonitor() {
        _created = System.currentTimeMillis();
    }

    /**
     * @return when (ms since the epoch) this monitor started watching
     */
    public long getCreationTime() {
        return _created;
    }

    private final long _created;
}
