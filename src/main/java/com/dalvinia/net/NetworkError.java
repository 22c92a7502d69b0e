package com.dalvinia.net;

import com.aldelix.trainer.model.PlaybackError;

/**
 * A failure of the network connection of a transaction: a host that cannot be reached, a timeout,
 * a connection closed early or a message that cannot be parsed.
 */
public class NetworkError extends PlaybackError {
    public NetworkError(String description, Throwable exception) {
        this(System.currentTimeMillis(), description, exception);
    }

    public NetworkError(long time, String description, Throwable exception) {
        super(time, description, METRIC_SET_ID_UNKNOWN);
        if (exception != null)
            setException(exception);
    }

    private static final long serialVersionUID = 1L;
}
