package com.dralelix.sdk.core;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The callback interface which must be implemented by an external listener to be able to receive DQManager events.
 * <p>
 * These events are dispatched on an internal callback handler thread.
 * So, when calling methods on items associated with the Android main thread's Looper, always wrap the relevant callback parts in
 * <p><code>android.os.Handler.post(Runnable runnable)</code>
 * <p>
 * Also, please read the {@link DQManager#setListener(DQManagerListener)} method details.
 */
public interface DQManagerListener {

	/**
	 * This method is called by the SDK's {@link DQManager} when a new DraleLix Object is discovered
	 * <p>
	 * This callback takes place on the callback handler thread (internal), thus typically NOT on the main UI thread!
	 */
	public abstract void onNewObjectDiscovered(DQObject dqObject);

	/**
	 * This method is called by the SDK's {@link DQManager} when a discovery error occurs.
	 */
	public abstract void onDiscoveryError(DQError e);

	/**
	 * This method is called by the SDK's {@link DQManager} when a DQObject successfully connects
	 * <p>
	 * This callback takes place on the callback handler thread (internal), thus typically NOT on the main UI thread!
	 */
	public abstract void onObjectConnected(DQObject dqObject);

    /**
     * This method is called by the SDK's {@link DQManager} when a DQObject disconnects
     * <p>
     * This callback takes place on the callback handler thread (internal), thus typically NOT on the main UI thread!
     */
    public abstract void onObjectDisconnected(DQObject dqObject);

	/**
	 * This method is called by the SDK's {@link DQManager} when a DQObject fails to connect
	 * <p>
	 * This callback takes place on the callback handler thread (internal), thus typically NOT on the main UI thread!
	 */
	public abstract void onObjectConnectionFail(DQObject dqObject, DQError error);

	/**
	 * This method is called by the SDK's {@link DQManager} when properties belonging to a DQObject have been updated
	 * <p>
	 * This callback takes place on the callback handler thread (internal), thus typically NOT on the main UI thread!
	 */
	public abstract void onObjectPropertiesUpdated(DQObject dqObject);

	/**
     * This method is called by the SDK's {@link DQManager} when data has been received from a DQObject
	 * <p>
	 * This callback takes place on the callback handler thread (internal), thus typically NOT on the main UI thread!
	 */
    public abstract void onDataReceived(DQObject dqObject,
                                        Map<DQProperty, List<DQData>> propertiesUpdate);

    /** Called when a Write request was acknowledged **/
    public abstract void onWriteRequestACKed(DQObject dqObject, Map<? extends DQProperty, ? extends DQData> propertiesAndDatas);

    /** Called when a Command request was acknowledged **/
	public abstract void onCommandRequestACKed(DQObject dqObject, DQRequestType requestType, Collection<? extends DQProperty> properties);

	/** Called when a Write request could not be acknowledged **/
	public abstract void onWriteRequestACKError(DQObject dqObject, Map<? extends DQProperty, ? extends DQData> propertiesAndDatas, DQError error);
	
	/** Called when a Command request could not be acknowledged **/
	public abstract void onCommandRequestACKError(DQObject dqObject, DQRequestType requestType, Collection<? extends DQProperty> properties, DQError error);

    /**
     * Called when an error occurs on {@link DQManager} level
     */
    public abstract void onErrorOccurred(DQError error);

    /**
	 * Must be implemented to provide the {@link DQManager} with the context it needs.
	 * Please provide the Application's Context (e.g. through getApplicationContext()) instead of an Activity's Context.
     *
     * @return the application's android.content.Context
     */
    public abstract Context provideApplicationContext();

}
