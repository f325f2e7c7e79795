package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DQObject's listener.
 */
public interface DQObjectListener {

	/**
	 * Callback function fired on arrival of DQObject properties new values
     * notified by server. <p>
     * 
     * Fired when a response to a read request or fast subscribe request has
     * arrived, or when the server notifies to the device a property value
     * update related to a subscribe request.
     * <p>
     * Incoming data may be related to any property of this DQObject.
     * <p>
     * 
     * This callback may be fired many times depending on subscribe requests and
     * on the refresh rate of the properties  
     * @param propertiesUpdate {@link Map} containing as keys {@link DQProperty} 
     * object related to properties received from server and as values
     * list of the last received {@link DQData} for the related property.   
	 */
	public void onDataReceived(Map<DQProperty, List<DQData>> propertiesUpdate);

    /**
     * Callback function indicating that a connection related to the DQObject has been
     * established
     */
    public void onConnectionEstablished();
    
    /**
     * Callback function indicating that a connection related to the DQObject has
     * not been established
     */
    public void onConnectionFailed(DQError error);

    /**
     * Callback function indicating that a disconnection event related to the DQObject has been
     * detected
     */
    public void onDisconnection();
    
    /**
     * Callback function indicating that an error has occurred on a DQUnit
     * related to the DQObject.
     * @param error {@link DQError} related to the occurred event
     */
	public void onErrorOccurred(DQError error);

    /**
     * Callback function fired when the list of properties which compose this
     * DQObject has been updated.
     */
    public void onPropertiesUpdated();
	
	/**
     * Callback function fired on arrival of a ACK to a write request made on this
     * DQObject's properties.<p>
     * 
     * Note: this callback does not mean that the request has been successfully
     * executed on the server. The effective execution of the request can be
     * verified only if onDataReceived() callback is received for the related property
     * <p> 
     * @param propertiesAndDatas {@link Map} which contains the {@link DQProperty}
     * objects and the {@link DQData} related to the write request sent to the server
	 */

    public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> propertiesAndDatas);

    /**
     * Callback function fired on arrival of
     * a ACK to a command request made on this
     * DQObject's properties.<p>

     * Note: this callback does not mean that the request has been successfully
     * executed on the server. The effective execution of the request can be
     * verified only if onDataReceived() callback is received for the related property
     * <p>
     * @param request type of the acknowledged command request
     * @param properties a collection of the {@link DQProperty}
     * objects related to the command request sent to the server
     */
    public void onCommandRequestACKed(DQRequestType request, Collection<? extends DQProperty> properties);

    /**
     * Callback function fired when a write request made on this DQObject's
     * properties has been answered with an error.<p>
     *
     * @param propertiesAndDatas {@link Map} which contains the {@link DQProperty}
     * objects and the {@link DQData} related to the write request sent to the server
     * @param error {@link DQError} related to the occurred event
     */
    public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> propertiesAndDatas, DQError error);

    /**
     * Callback function fired when a command request made on this DQObject's
     * properties has been answered with an error.<p>
     *
     * @param request type of the failed command request
     * @param properties a collection of the {@link DQProperty}
     * objects related to the command request sent to the server
     * @param error {@link DQError} related to the occurred event
     */
    public void onCommandRequestACKError(DQRequestType request, Collection<? extends DQProperty> properties, DQError error);
}
