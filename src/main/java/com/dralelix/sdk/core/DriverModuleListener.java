/*
 * Callbacks a DriverModule uses toward its owner: sendData hands bytes to the transport for a
 * unit, and the others report connection changes, available properties, value updates,
 * acknowledgements and errors.
 */
package com.dralelix.sdk.core;

import java.util.List;
import java.util.Map;

interface DriverModuleListener {

    boolean sendData(DQUnit dqUnit, byte[] data);

    void onDriverError(DriverModule dm, DQUnit dqUnit, DQError dqError);

    void onDQUnitConnected(DriverModule dm, DQUnit dqUnit);

    void onDQUnitDisonnected(DriverModule dm, DQUnit dqUnit);

    void onDQPropertiesAvailable(DriverModule dm, DQUnit dqUnit, List<DQProperty> properties);

    void onDQPropertyValueUpdate(DQObject dqObject, Map<DQProperty, List<DQData>> properties);

    void onACKError(DQObject dqObject, DQRequest dqRequest, DQError dqError);

    void onACKReceived(DQObject dqObject, DQRequest dqRequest);

}
