package com.dalvinia.realbrowsers.recording;

import com.aldelix.trainer.recorder.iConnectionMonitor;

/**
 * The connection monitor of a real browser recording. The browser sends its events to the RBI
 * endpoint rather than through the recording proxy, so there are no proxy connections to watch.
 */
public class RealBrowserConnectionMonitor implements iConnectionMonitor {
}
