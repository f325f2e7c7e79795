package com.dralelix.sdk.core;

/**
 * The ConfigurationRequestListener is used by the Configuration request
 * class to notify of Success or Error of a call.
 */
interface ConfigurationRequestListener {

    /**
     * Receives the unit and its configuration as an unparsed JSON string.
     */
    void onConfigurationReceived(DQUnit unit, String json);

    void onConfigurationRequestFailed(DQUnit unit, DQError error);

}
