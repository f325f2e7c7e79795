package com.dralelix.sdk.core;

import java.util.Map;
import java.util.Vector;

/**
 * Defines a Write request.
 * A Write request is a structure composed of a target DQUnit and a group of
 * KB ids and Values (i.e. Write request Payload)
 */
public class DQWriteRequest extends DQRequest {

    /**
     * Set of couples KB IDs -> Value(s)
     */
    private Map<? extends DQProperty, ? extends DQData> propertiesAndDatas;

    /**
     * Create a Write request relative to the given target DQUnit and containing
     * the given KB IDs and Values.
     *
     * @param _dQUnitIds DQUnit ids
     * @param _knownBasePropertiesAndDatas KB IDs and Values
     */
    public DQWriteRequest(Vector<Byte> _dQUnitIds, Map<? extends DQProperty, ? extends DQData> _knownBasePropertiesAndDatas) {
        super(_dQUnitIds);

        this.propertiesAndDatas = _knownBasePropertiesAndDatas;

        this.reqType = DQRequestType.WRITE;
    }

    /**
     * @return the KB IDs and Values that need to be written
     */
    public Map<? extends DQProperty, ? extends DQData> getPropertiesAndDatas() {
        return propertiesAndDatas;
    }

}
