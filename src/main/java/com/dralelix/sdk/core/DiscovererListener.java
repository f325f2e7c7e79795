package com.dralelix.sdk.core;

/**
 * <b>This is the interface that allows to implement the methods to handle the discovery of DQ Units.</b>
 *
 * It provides a set of methods that don't have to be invoked of which is responsible to receive
 * the discovered DQ Units and errors by accessing the delegate are the methods that the delegate has to implement
 * to handle the discovery of the DQ Units by the associated {@link Discoverer} object.
 *
 * @see   Discoverer
 * @see   DQUnit
 */
public interface DiscovererListener {

    /**
     * Invoked when a DQ Unit is discovered and available to be used to communicate.
     *
     * @param dqUnitName the name of the discovered DQ Unit
     * @param hardwareIdentifier    the hardware identifier of the discovered DQ Unit
     */
    void onDQUnitDiscovered(String dqUnitName, HardwareIdentifier hardwareIdentifier);

    /**
     * Invoked when an error occurred during the detecting process of DQ Units
     * that may led to interruption.
     *
     * @param error The error info
     *
     * @see   DQError
     */
    void onDiscoveryError(DQError error);
}
