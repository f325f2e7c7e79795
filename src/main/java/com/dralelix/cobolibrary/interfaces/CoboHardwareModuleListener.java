package com.dralelix.cobolibrary.interfaces;

/**
 * Defines the interface of the communication with a D-Quid CoboClient.
 * Defines the callback notifying the state of the connection and the reception of a message.
 */
public interface CoboHardwareModuleListener {
    /**
     * Called once the connection to the target device has been established
     */
    void onCoboHardwareModuleConnection();

    /**
     * Called when a message is received through the bluetooth channel
     */
    void onCoboHardwareModuleReceiveData(byte[] data);

    /**
     * Called when there is an error involving the underlying communication channel
     */
    void onCoboHardwareModuleError(Error error);

    /**
     * Called when the clients deliberately disconnect from the remote device
     */
    void onCoboHardwareModuleDisconnection();
}
