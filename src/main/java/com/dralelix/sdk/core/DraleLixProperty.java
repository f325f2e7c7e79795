package com.dralelix.sdk.core;

/**
 * A property of a DraleLix unit: its read and write configurations and, for DQ V2 units, the
 * channel it travels on. Setting a configuration makes the property readable or writable.
 */
class DraleLixProperty extends DQProperty {

	private DraleLixPropertyConfiguration readPropConf;
	private DraleLixPropertyConfiguration writePropConf;
	private DQV2PropertyChannel channelProperty;

	DraleLixProperty(DQUnit unit, String name) {
		super(unit, name);
	}

	DraleLixProperty(DQUnit unit, String name, DraleLixPropertyConfiguration readConf, DraleLixPropertyConfiguration writeConf) {
		this(unit, name);
		if (readConf != null)
			setReadPropConf(readConf);
		if (writeConf != null)
			setWritePropConf(writeConf);
	}

	DraleLixPropertyConfiguration getReadPropConf() {
		return readPropConf;
	}

	DraleLixPropertyConfiguration getWritePropConf() {
		return writePropConf;
	}

	void setReadPropConf(DraleLixPropertyConfiguration readPropConf) {
		this.readPropConf = readPropConf;
		readable = true;
		readDataType = readPropConf.dataType;
	}

	void setWritePropConf(DraleLixPropertyConfiguration writePropConf) {
		this.writePropConf = writePropConf;
		writable = true;
		writeDataType = writePropConf.dataType;
	}

	DQV2PropertyChannel getChannelProperty() {
		return channelProperty;
	}

	void setChannelProperty(DQV2PropertyChannel channelProperty) {
		this.channelProperty = channelProperty;
	}

	/** The property of this unit's object, on this unit, whose read identifier is readId, or null. */
	static DraleLixProperty getDraleLixPropertyForReadIdentifier(DQUnit unit, short readId) {
		DQObject dqObject = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
		if (dqObject == null)
			return null;
		for (DQProperty property : dqObject.getPropertiesByName().values()) {
			if (property instanceof DraleLixProperty && property.getDralelixUnit() == unit) {
				DraleLixPropertyConfiguration conf = ((DraleLixProperty) property).readPropConf;
				if (conf != null && conf.identifier == readId)
					return (DraleLixProperty) property;
			}
		}
		return null;
	}
}
