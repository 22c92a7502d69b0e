package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.dalvinia.repository.Repository;

/**
 * A recorder of testcases: the HTTP recording proxy or the real-browser recorder.
 */
public interface iRecorder {
    /**
     * Starts (true) or stops (false) a recording.
     */
    void setRecording(boolean recording);

    boolean getRecording();

    /**
     * @return the monitor of the network activity seen while recording
     */
    iConnectionMonitor getMonitor();

    /**
     * @return what has been observed about the current recording
     */
    RecordingHealth getRecordingHealthInfo();

    Browser getBrowser();

    /**
     * Sets the browser used for the next recording.
     */
    void setBrowser(Browser browser);

    Repository getRepository();

    /**
     * Sets the repository that the recorded testcase goes into.
     */
    void setRepository(Repository repository);
}
