/*
 * Gathers a unit string, a name, a read configuration and a channel for one ObjectProperty without
 * validating any of them. The ObjectProperty constructor then reads the four getters. Unset fields
 * stay null.
 */
package com.dralelix.dquidpmp2.datastructures;

public class ObjectPropertyBuilder {
    private String propertyUm;
    private String mPropertyName;
    private JSONStructure.ObjectProperty.PropertyReadConf mPropertyReadConf;
    private JSONStructure.ObjectProperty.Channel mChannel;

    public String getPropertyUm() {
        return propertyUm;
    }

    public String getmPropertyName() {
        return mPropertyName;
    }

    public JSONStructure.ObjectProperty.PropertyReadConf getmPropertyReadConf() {
        return mPropertyReadConf;
    }

    public JSONStructure.ObjectProperty.Channel getmChannel() {
        return mChannel;
    }

    public ObjectPropertyBuilder setPropertyUm(String propertyUm) {
        this.propertyUm = propertyUm;
        return this;
    }

    public ObjectPropertyBuilder setPropertyName(String propertyName) {
        this.mPropertyName = propertyName;
        return this;
    }

    public ObjectPropertyBuilder setPropertyReadConf(JSONStructure.ObjectProperty.PropertyReadConf propertyReadConf) {
        this.mPropertyReadConf = propertyReadConf;
        return this;
    }

    public ObjectPropertyBuilder setChannel(JSONStructure.ObjectProperty.Channel channel) {
        this.mChannel = channel;
        return this;
    }

    /**
     * Each call builds a new ObjectProperty that shares the same PropertyReadConf and Channel
     * objects as any earlier call.
     */
    public JSONStructure.ObjectProperty createObjectProperty() {
        return new JSONStructure.ObjectProperty(this);
    }
}
