package com.dralelix.sdk.core;

/**
 * <b>This class represents the finder for DQ Units.</b>
 *
 * It provides a set of methods that handle the discovery process of the available DQ Units
 * and that provide the discovered DQ Units and errors to the registered listener.
 *
 * @see   DiscovererListener
 * @see   DQUnit
 */
public abstract class Discoverer {

    /**
     * The listener notified of discovered DQ Units and discovery errors.
     */
    public DiscovererListener listener;

    /**
     * Stores the listener that implementations notify. The field is public, so it can be replaced
     * after construction. Null is not rejected here.
     */
    public Discoverer(DiscovererListener listener) {
        this.listener = listener;
    }

    /**
     * Start the discovery process of the available DQ Units.
     * <p>
     * Calling this method will activate the communication channels with the DQ Units
     * to establish a connection and then when a DQUnit is available,
     * the onDQUnitDiscovered() method of the associated listener will be called.
     *
     * @see DQUnit
     * @see DiscovererListener
     */
    abstract public void startDiscovering();

    /**
     * Stop the discovery process of the available DQ Units.
     * <p>
     * Calling this method will deactivate the communication channels with the DQ Units,
     * then no more DQUnits will be discovered. However, the DQ Units discovered previously with
     * the startDiscovering() method won't be disconnected and will continue to be usable and
     * their operations won't be interrupted.
     *
     * These DQ Units won't be discovered again if the startDiscovering() method will be
     * called again.
     *
     * @see DQUnit
     * @see DiscovererListener
     */
    abstract public void stopDiscovering();

    /**
     * Returns the type of connection established with the DQ Unit usable by this class.
     * <p>
     * This method may be used when there are many Discoverers related to the same listener
     * to know which communication channel can be used to communicate with the discovered DQ Units.
     *
     * @see   DQUnit
     * @see   DiscovererListener
     * @see   DQConnectivityType
     */
    abstract public DQConnectivityType getDQConnectivityType();

    /**
     * Returns the identifier of this discoverer.
     */
    abstract public Integer getIdentifier();

}
