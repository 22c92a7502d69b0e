package com.dalvinia.net;

import com.aldelix.util.TextFactory;

/**
 * The client gave up the connection itself (it was closed locally while a transaction was still
 * pending).
 */
public class ClientConnectionAbandonedError extends NetworkError {
    public ClientConnectionAbandonedError(Throwable exception) {
        super(TextFactory.getText("NetworkError.connection_abandoned"), exception);
    }

    private static final long serialVersionUID = 1L;
}
