package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Told about the progress of the HTTP recorder.
 */
public interface iHTTPRecorderListener {
    /**
     * The recorder has started (its proxies run, or a recording began).
     */
    void started();

    /**
     * A recording has stopped and all its transactions have been processed.
     */
    void stopped();

    /**
     * A transaction has been recorded (and titled).
     */
    void finishedCommand(HttpTransaction txn);

    /**
     * A new page has been started by the transactions recorded.
     */
    void finishedWebPage(WebPage page);
}
