/*
 * Drives units reached through an MqttHardwareModule, turning property writes and subscriptions
 * into calls on that module and turning incoming text messages into property updates for the
 * listener. Writes are gathered into a map from property name to string value and sent in one
 * call, while subscriptions pass only property names. When a unit becomes available, its property
 * configuration is read from the shared cache. If nothing usable is cached, it is fetched with a
 * ConfigurationRequest whose callbacks come back to this class. Each parsed configuration is
 * announced through updateDraleLixUnitWithPropertiesFromJSON, and connection, disconnection and
 * request failures are forwarded to the listener when one is set.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Acts as its own ConfigurationRequestListener, so a configuration requested in onDQUnitAvailable
 * comes back through onConfigurationReceived or onConfigurationRequestFailed.
 */
class DraleLixIOGprsDriverModule extends DriverModule implements ConfigurationRequestListener {
    private static final String TAG = "DraleLixIOGprsDeriverModule";

    @Override
    Integer getIdentifier() { return 2; }

    @Override
    boolean writeToProperty(DQProperty property, final DQData dataToWrite, boolean requiresAck) {
        // Wraps the one property and value in a single-entry map and sends it through
        // writeToProperties to the unit the property belongs to.
        return writeToProperties(property.getDralelixUnit(), new HashMap<DQProperty, DQData>() {{
            put(property, dataToWrite);
        }}, requiresAck);
    }

    @Override
    boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> properties_dataMap, boolean requiresAck) {
        // Without a listener nothing is sent and false is returned.
        if (listener == null) return false;

        // The unit's hardware module must be an MqttHardwareModule; any other type makes this cast
        // throw ClassCastException.
        MqttHardwareModule hardwareModule = (MqttHardwareModule) unit.hardwareModule;

        // Collects property name to string value for every entry that passes the checks below, so
        // that all of them go out in a single writeData call.
        Map<String, String> jSON = new HashMap<>();

        for (DQProperty property: properties_dataMap.keySet()) {
            DQData dqData = properties_dataMap.get(property);

            if (dqData == null) {
                DQLog.e(TAG, "Trying to write a null DQData");
                continue;
            }

            if (!property.isAvailable()) {
                DQLog.i(TAG, "DQProperty {} not available", property.getName());
                continue;
            }

            // Every property written here must be a DraleLixProperty, otherwise the cast throws.
            DraleLixPropertyConfiguration config = ((DraleLixProperty) property).getWritePropConf();
            // A property with no write configuration is skipped just like a non-writable one, with
            // only a warning logged.
            if (!property.isWritable() || config == null) {
                DQLog.w(TAG, "Trying to write a non-writable DQProperty: {}", property.getName());
            } else {
                jSON.put(property.getName(), dqData.getStringValue());
            }
        }

        // Returns false when every entry was skipped (null data, unavailable or not writable);
        // otherwise returns whatever writeData reports.
        if (jSON.size() > 0) {
            return hardwareModule.writeData(unit, jSON);
        } else {
            return false;
        }
    }

    @Override
    boolean readProperty(DQUnit unit, DQProperty property, boolean requiresAck) {
        Vector<DQProperty> property_in_vector = new Vector<>(1);
        property_in_vector.add(property);
        return readProperties(unit, property_in_vector, requiresAck);
    }

    @Override
    boolean readProperties(DQUnit unit, Collection <? extends DQProperty> properties, boolean requiresAck) {
        return false;
    }

    @Override
    boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean requiresAck) {
        Vector<DQProperty> property_in_vector = new Vector<>(1);
        property_in_vector.add(property);
        return subscribeToProperties(unit, property_in_vector, requiresAck);
    }

    @Override
    boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean requiresAck) {
        Vector<DQProperty> property_in_vector = new Vector<>(1);
        property_in_vector.add(property);
        return unsubscribeFromProperties(unit, property_in_vector, requiresAck);
    }

    @Override
    boolean fastSubscribeToProperties(DQUnit unit, Collection <? extends DQProperty> properties, int defaultSendingRateMillis, boolean requiresAck) {
        return false;
    }

    @Override
    boolean fastUnsubscribeFromProperties(DQUnit unit, Collection <? extends DQProperty> properties, boolean requiresAck) {
        return false;
    }

    @Override
    boolean subscribeToProperties(DQUnit unit, Collection <? extends DQProperty> properties, boolean requiresAck) {
        // The hardware module receives only the names, in the collection's iteration order, and
        // its result is returned as is.
        MqttHardwareModule hardwareModule = (MqttHardwareModule) unit.hardwareModule;
        String[] property_names = new String[properties.size()];
        int i = 0;
        for (DQProperty prop: properties) {
            property_names[i++] = prop.getName();
        }
        return hardwareModule.subscribeToProperties(property_names);
    }

    @Override
    boolean unsubscribeFromProperties(DQUnit unit, Collection <? extends DQProperty> properties, boolean requiresAck) {
        MqttHardwareModule hardwareModule = (MqttHardwareModule) unit.hardwareModule;
        String[] property_names = new String[properties.size()];
        int i = 0;
        for (DQProperty prop: properties) {
            property_names[i++] = prop.getName();
        }
        return hardwareModule.unsubscribeToProperties(property_names);
    }

    @Override
    void onConnection(DQUnit unit) {
        DQLog.i(TAG, String.format("onConnection(%s)", unit.toString()));
        if (listener != null) listener.onDQUnitConnected(this, unit);
    }

    @Override
    void onDisconnection(DQUnit unit) {
        DQLog.i(TAG, String.format("onDisconnection(%s)", unit.toString()));
        if (listener != null) this.listener.onDQUnitDisonnected(this, unit);
    }

    @Override
    void onDataReceivedFromUnit(DQUnit unit, byte[] data) {

        DQLog.i(TAG, "onDataReceivedFromUnit()");

        // Decodes with the platform default charset and expects text of the form
        // serial/name/value; for example "A1/temp/21.5" gives serial A1, name temp and value 21.5.
        String payload = new String(data);
        String[] propName_value = payload.split("/");
        String serial;
        String newValue;
        String propName;

        // Any other part count drops the message: a value containing '/' gives more than three
        // parts, and "A1/temp/" gives two because split removes trailing empty strings.
        if (propName_value.length != 3) return;
        else {
            serial = propName_value[0];
            propName = propName_value[1];
            newValue = propName_value[2];
        }

        // The first field must equal the unit's objectId, otherwise the message is ignored.
        if (!serial.equals(unit.objectId)) return;

        DQObject object = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        if (object == null) return;
        DQProperty property = object.getPropertiesByName().get(propName);
        // The new value becomes a one-element list under its property, which is the shape
        // onDQPropertyValueUpdate takes.
        Map<DQProperty, List<DQData>> map = new HashMap<>();
        List<DQData> list = new ArrayList<>();
        DQData dqData = new DQData(newValue);
        list.add(dqData);
        map.put(property, list);
        if (listener != null) listener.onDQPropertyValueUpdate(object, map);
    }

    @Override
    void onAuthorizationGranted() {
        DQLog.i(TAG, "onAuthorizationGranted()");
    }

    @Override
    void onAuthorizationDenied() {
        DQLog.i(TAG, "onAuthorizationDenied()");
    }

    @Override
    void onDQUnitAvailable(DQUnit unit) {
        DQLog.i(TAG, "onUnitAvaiable()");

        // The cache key is "DQObject-" plus the unit serial, the same key onConfigurationReceived
        // saves under.
        String savedConfiguration = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.serial);
        // Falls back to the server both when nothing is cached and when the cached text yields no
        // properties; in the second case the entry is deleted first, so the unusable text is not
        // read again.
        if (savedConfiguration == null || !updateDraleLixUnitWithPropertiesFromJSON(unit, savedConfiguration)) {
            DQLog.i(TAG, "no configuration found for unit with serial '" + unit.serial + "' (or error occurred while reading/parsing it). Asking server");
            SharedObjects.MAIN_INSTANCE.deleteCache("DQObject-" + unit.serial); //se per qualche motivo si era salvata una config non buona, ora vado a cancellarla.
            ConfigurationRequest confRequest = new ConfigurationRequest(unit, this);
            confRequest.performRequest(); //iniziamo con la richiesta di configurazione al server
        } else {
            DQLog.i(TAG, "using cached configuration for unit with serial '" + unit.serial + "'");
        }
    }

    @Override
    public void onConfigurationReceived(DQUnit unitRef, String configurationJSON) {
        // Caches only text that parsed into at least one property, so the text saved here is never
        // one that just failed to parse.
        if (unitRef != null && updateDraleLixUnitWithPropertiesFromJSON(unitRef, configurationJSON)) {
            DQLog.i(TAG, "caching configuration for unit with serial '" + unitRef.serial + "'");
            SharedObjects.MAIN_INSTANCE.saveToCache("DQObject-" + unitRef.serial, configurationJSON);
        }
    }

    @Override
    public void onConfigurationRequestFailed(DQUnit unitRef, DQError error) {
        if (listener != null) {
            // Failures reach the listener as driver errors for that unit; with no listener they
            // are dropped.
            listener.onDriverError(this, unitRef, error);
        }
    }

    /**
     * Returns true only for a non-null, non-empty parsed list, and returns true even when no
     * listener is set to receive it.
     */
    public boolean updateDraleLixUnitWithPropertiesFromJSON(DQUnit unitRef, String DraleLixUnitJSON) {
        List<DraleLixProperty> propertiesList = ConfigurationJSONV1ParsingUtilities.getDraleLixPropertyListFromJSON(unitRef, DraleLixUnitJSON);
        if (propertiesList != null && propertiesList.size() > 0) {
            // Elements are copied one by one because a List<DraleLixProperty> cannot be passed where
            // a List<DQProperty> is expected.
            List<DQProperty> convertedList = new ArrayList<>();
            for (DraleLixProperty dqp: propertiesList) {
                convertedList.add(dqp);
            }
            if (listener != null) listener.onDQPropertiesAvailable(this, unitRef, convertedList);
            return true;
        } else {
            return false;
        }
    }
}
