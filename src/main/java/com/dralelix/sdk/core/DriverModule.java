/*
 * Base for protocol drivers that sit between the transport and the SDK. Transport events arrive
 * through the on... callbacks, and the read, write and subscribe operations build requests for a
 * unit. Results go out through the listener installed with setListener. Each operation returns a
 * boolean and takes a requireACK flag.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Map;

abstract class DriverModule {

    /**
     * Null until setListener is called; subclasses report through it.
     */
    protected DriverModuleListener listener;

    void setListener(DriverModuleListener listener) {
        this.listener = listener;
    }

    abstract Integer getIdentifier();
    // Protocol callbacks
    abstract void onDataReceivedFromUnit(DQUnit dqUnit, byte[] inData);

    abstract void onDQUnitAvailable(DQUnit dqUnit);
    abstract void onConnection(DQUnit dqUnit);
    abstract void onDisconnection(DQUnit dqUnit);

    // Common methods

    abstract void onAuthorizationGranted();
    abstract void onAuthorizationDenied();

    abstract boolean readProperty(DQUnit dqUnit, DQProperty property, boolean requireACK);
    abstract boolean readProperties(DQUnit dqUnit,Collection<? extends DQProperty> properties, boolean requireACK);
    /**
     * The only operation here without a DQUnit parameter.
     */
    abstract boolean writeToProperty(DQProperty property, DQData data, boolean requireACK);
    abstract boolean writeToProperties(DQUnit dqUnit, Map<DQProperty, DQData> properties, boolean requireACK);
    abstract boolean subscribeToProperty(DQUnit dqUnit, DQProperty property, boolean requireACK);
    abstract boolean subscribeToProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties, boolean requireACK);
    abstract boolean unsubscribeFromProperty(DQUnit dqUnit, DQProperty property, boolean requireACK);
    abstract boolean unsubscribeFromProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties, boolean requireACK);
    /**
     * The only operation with a rate argument; its unsubscribe counterpart takes none.
     */
    abstract boolean fastSubscribeToProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties, int rate, boolean requireACK);
    abstract boolean fastUnsubscribeFromProperties(DQUnit dqUnit, Collection<? extends DQProperty> properties, boolean requireACK);

}
