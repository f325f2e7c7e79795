package com.dralelix.cobolibrary.interfaces;

/**
 * Defines the interface to trigger the notification of a new packet or an unknown packet
 */
public interface CoboParserListener {
    /**
     * Instanced by the Parser when a new packet is received
     *
     * @param data received packet
     */
    void onPacketReceived(byte[] data);

    /**
     * Instanced by the Parser when a new packet is received but it is not one of the predefined ones
     *
     * @param data received packet
     */
    void onCustomPacketReceived(byte[] data);
}
