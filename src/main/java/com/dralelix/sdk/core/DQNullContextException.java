package com.dralelix.sdk.core;

/**
 * Thrown when the SDK is not given a usable application context
 * (see {@link DQManager#setListener(DQManagerListener)})
 */
public class DQNullContextException extends Exception {
    private static final long serialVersionUID = -8983837162403323270L;

    /**
     * Takes no arguments, so every instance carries the same fixed message.
     */
    public DQNullContextException() {
        super("DraleLix SDK needs the application context ( hint: use getApplicationContext() )");
    }
}
