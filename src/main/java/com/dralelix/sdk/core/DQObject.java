package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstraction of a real life object, composed by a number of sensors and/or actuators.
 * Sensors and actuators are represented trough DQProperty's.
 */
public class DQObject {

	/**
	 * Tag passed to every DQLog call in this class.
	 */
	private static final String TAG = DQObject.class.getSimpleName();

	/**
	 * Membership in this set decides whether unit status and error notifications are acted on or
	 * only logged.
	 */
	HashSet<DQUnit> dralelixUnits;
	private HashMap<String, DQProperty> propertiesByName;
	private String objectId;
	private String name;
	private double lat, lon;
	private String createdBy;
	DQObjectListener listener;
	/**
	 * Object-level state: true while at least one unit is connected. It changes only in
	 * onDQUnitStatusChanged.
	 */
	boolean connected;
	private DQObjectPicture picture;
	private String visibility;
	
	/**
	 * DQObject's Thread used to invoke DQObjectListener callbacks, started by the first object and
	 * shared by all
	 */
	private static HandlerThread mHandlerThread;
	/**
	 * Handler associated to mHandlerThread
	 */
	private Handler mCallbackHandler;
	
	private DQObjectTimersHandler timers;
	

	/**
	 * Get the id of the user who created this DQObject
	 * 
	 * @return {@link String} containing the id of the user who created this
	 *         DQObject or null if it was not specified in DQObject declaration
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	/**
	 * Get the object picture attribute
	 * 
	 * @return {@link DQObjectPicture} from which is possible to retrieve this
	 *         object's picture and thumbnail, if available. Note that picture
	 *         functionality requires the network requests made by the
	 *         requestThumbDrawable() and requestPicDrawable() methods featured by
	 *         DQObjectPicture
	 */
	public DQObjectPicture getPicture() {
		return picture;
	}

	void setPicture(DQObjectPicture picture){
		this.picture=picture;
	}
	/**
	 * Get the object visibility attribute.
	 * 
	 * Visibility may be "public" or "private", depending on the json document
	 * that this DQObject represents
	 * 
	 * @return {@link String} containing "public" or "private"
	 */
	public String getVisibility() {
		return visibility;
	}

	void setVisibility(String visibility){
		this.visibility=visibility;
	}
	
	/**
	 * The first DQObject starts the callback HandlerThread. Listener callbacks are posted to it, so
	 * they run off the caller's thread and in the order they were posted.
	 */
	private DQObject() {
        
		dralelixUnits = new HashSet<DQUnit>();
		propertiesByName = new HashMap<String, DQProperty>();
		connected = false;
		lat = lon = 0;
		synchronized (DQObject.class) {
			if (mHandlerThread == null) {
				mHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObject.mHandlerThread");
				mHandlerThread.start();
			}
		}
		mCallbackHandler = new Handler(mHandlerThread.getLooper());
		// Created last, after the callback handler exists, and handed this object.
		timers = new DQObjectTimersHandler(this);
		
	}

	/**
	 * Get the name of the object.
	 * 
	 * The name can be chosen by the user who declared this DQObject.
	 * 
	 * @return The name of the object
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
	/**
	 * Get the latitude of the geographic location where this object is seen.
	 * <p>
	 * The latitude is not directly computed by object's sensors or GPS; it
	 * corresponds to the latitude set on the DQObject's declaration.
	 * 
	 * @return {@link double} representing latitude
	 */
	public double getLat() {
		return lat;
	}

	void setLat(double lat) {
		this.lat = lat;
	}
	/**
	 * Get the longitude of the geographic location where this object is seen.
	 * <p>
	 * The longitude is not directly computed by object's sensors or GPS; it
	 * corresponds to the longitude set on the DQObject's declaration.
	 * 
	 * @return {@link double} representing longitude
	 */
	public double getLon() {
		return lon;
	}

	void setLon(double lon) {
		this.lon = lon;
	}

	/**
	 * Only objectId is set here. name stays null, so isReady() is false until setName is called.
	 */
	DQObject(String objectId) {
		this();
		this.objectId = objectId;

	}

	/**
	 * Get the id of the object.
	 * 
	 * Represent the id of the json document on which this object is based.
	 * 
	 * @return {@link String} representing the id of the object
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Ready means a name has been set. connect() and disconnect() do nothing until then.
	 */
	boolean isReady() {
		return (name != null);
	}

	/**
	 * Properties are keyed by name only. A property whose name is already present replaces the
	 * earlier one, even if it belongs to another unit.
	 */
	synchronized void registerNewProperties(DQUnit unit, List<DQProperty> properties) {
		dralelixUnits.add(unit);
		for (DQProperty property : properties) {
			propertiesByName.put(property.getName(), property);
		}
	}

	/**
	 * Only this unit leaves dralelixUnits, and only the properties belonging to it are removed from
	 * the name map.
	 */
	synchronized void removeAllProperties(DQUnit unit) {
		dralelixUnits.remove(unit);
		Iterator<DQProperty> it = propertiesByName.values().iterator();
		while (it.hasNext()) {
			if (unit.equals(it.next().getDralelixUnit()))
				it.remove();
		}
	}

	/**
	 * connected follows the units as a group. It turns true when the first unit connects and false
	 * only when every unit is disconnected. Calls that do not flip it change nothing here.
	 */
	synchronized void onDQUnitStatusChanged(DQUnit unit) {
		DQLog.i(TAG, "onDQUnitStatusChanged - unit serial: {}", unit.serial);
		for (DQUnit u : dralelixUnits)
			DQLog.i(TAG, "Object has unit with serial {}", u.serial);
		/* check if the DQUnit is owned by this object */
		if (dralelixUnits.contains(unit)) {
			// Example: unit A connected and unit B not gives newConnected = true. With no units at
			// all it is false, because the "every unit disconnected" check is true on an empty
			// set.
			boolean newConnected = !isEveryUnitDisonnected();
			/* check if the status change is a new event for this object */
			if (!connected && newConnected) {
				connected = true;
				timers.stopConnectTimer();
				// On the rising edge every unit is asked to connect, so one unit coming up brings
				// the others up as well.
				connectToAllDraleLixUnits();
				
			} else if (connected && !newConnected) {
				connected = false;
				timers.stopDisconnectTimer();
				// On the falling edge every unit is asked to disconnect and the pending disconnect
				// timer is stopped.
				disconnectFromAllDraleLixUnits();
				
			} else {
				DQLog.d(TAG, "DQObject already disconnected, onObjectDisconnection() will not be fired");
			}
		} else {
			DQLog.w(TAG, "DQObject {} ({}) received a notification for a dqUnit ({}) it doesn't own",
			        objectId,
			        name,
			        unit.serial);
		}
	}

	/**
	 * DQManager is called synchronously first. The listener gets the same map instance afterwards,
	 * on the callback thread.
	 */
	void onPropertiesReceivedData(final Map<DQProperty, List<DQData>> propertiesUpdate) {

		for (DQProperty property : propertiesUpdate.keySet()) {
			DQLog.d(TAG, "Received new values for DQProperty {}:", property.getName());
			for (DQData data : propertiesUpdate.get(property)) {
				DQLog.d(TAG, data.getStringValue());
			}
		}

		/* first call onDataReceived() on DQManager (to notify it on data arrival) */
		DQManager.MAIN_INSTANCE.onDataReceived(this, propertiesUpdate);
		/* then call onDataReceived() on DQObjectListener */
		final DQObjectListener l = listener;
		if (l != null) {
			// run() uses the listener seen at post time.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					l.onDataReceived(propertiesUpdate);
				}
			});
		}
	}

	void onRequestACKed(final DQRequest request) {

		/* first notify DQManager that request has been acked */
		DQManager.MAIN_INSTANCE.onRequestACKed(this, request);
        /* then call onRequestACKed() on DQObjectListener */
		final DQObjectListener l = listener;
		if (l != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Every request type other than WRITE is cast to DQCommandRequest.
					if (request.getRequestType() == DQRequestType.WRITE) {
						l.onWriteRequestACKed(((DQWriteRequest) request).getPropertiesAndDatas());
					} else {
						l.onCommandRequestACKed(request.getRequestType(),
						        ((DQCommandRequest) request).getProperties());
					}
				}
			});
		}
	}

	/**
	 * Unlike onRequestACKed, DQManager is not told about ACK errors. Only the listener is
	 * notified.
	 */
	void onRequestACKError(final DQRequest request, final DQError error) {

		/* notify the error on DQObjectListener */
		final DQObjectListener l = listener;
		if (l != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					if (request.getRequestType() == DQRequestType.WRITE) {
						l.onWriteRequestACKError(
						        ((DQWriteRequest) request).getPropertiesAndDatas(),
						        error);
					} else {
						l.onCommandRequestACKError(request.getRequestType(),
						        ((DQCommandRequest) request).getProperties(), error);
					}
				}
			});
		}
	}

	/**
	 * Errors from units not in dralelixUnits are only logged and never reach the listener.
	 */
	void onDQUnitError(DQUnit unit, final DQError error) {
		/* check if the DQUnit is owned by this object */
		if (dralelixUnits.contains(unit)) {
			/* call onErrorOccurred() on DQObjectListener */
			final DQObjectListener l = listener;
			if (l != null) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onErrorOccurred(error);
					}
				});
			}
		} else {
			DQLog.w(TAG, "DQObject received an error notification (Error: {}) for a dqUnit () it doesn't own",
			        error.description,
			        unit.serial);
		}
	}

	/**
	 * Get the list of properties that compose this DQObject.
	 * 
	 * @return {@link HashMap} containing all the DQProperty that compose this
	 *         object, organized by their names (the names correspond to the
	 *         declared names in the json document selected on DQObject
	 *         declaration)
	 */
	public HashMap<String, DQProperty> getPropertiesByName() {
		// Returns the live map, not a copy. Changes made by the caller affect later lookups by
		// read, write and subscribe.
		return propertiesByName;
	}

	/**
	 * Register a DQObjectListener.
	 * 
	 * The callbacks defined in the registered DQObjectListener will be notified
	 * on events related to this DQObject.
	 * 
	 * @param listener
	 *            Object implementing the interface DQObjectListener that will
	 *            be notified on events.
	 */
	public void setListener(DQObjectListener listener) {
		// Passing null stops new callbacks from being posted.
		this.listener = listener;
	}

	/**
	 * Ask every DQUnit of this DQObject to connect, if the object is ready and
	 * not yet connected, and start the connection timer.
	 * 
	 * @return {@link Boolean} true if connection request has been sent
	 *         <p>
	 *         false if the object is not ready or if the device already
	 *         maintains a connection with this DQObject
	 */
	public synchronized boolean connect() {
		DQLog.d(TAG, "DQObject ({}) calling connect() on all its DQUnits", objectId);
		boolean sent = false;

		// connectToAllDraleLixUnits always returns true, so sent ends up true exactly when the object
		// is ready and not connected.
		if (isReady()) {
			if (!connected)
				sent |= connectToAllDraleLixUnits();
			else
				DQLog.i(TAG, "DQObject ({}) already connected", objectId);
		} else {
			DQLog.i(TAG, "DQObject ({}) not ready, cannot call connect()", objectId);
		}

		// connected is checked again so no connect timer starts if the state already flipped while
		// the units were being asked.
		if (sent && !connected)
			timers.startConnectTimer();
		return sent;
	}

	/**
	 * Ask every DQUnit of this DQObject to disconnect, if the object is ready
	 * and connected, and start the disconnection timer.
	 * 
	 * @return {@link Boolean} true if disconnection request has been sent
	 *         <p>
	 *         false if the object is not ready or if the device does NOT
	 *         maintain a connection with this DQObject
	 */
	public synchronized boolean disconnect() {
		DQLog.d(TAG, "DQObject ({}) calling disconnect() on all its DQUnits", objectId);
		boolean sent = false;
		if (isReady()) {
			if (connected)
				sent |= disconnectFromAllDraleLixUnits();
			else
				DQLog.i(TAG, "DQObject ({}) already disconnected", objectId);
		} else {
			DQLog.i(TAG, "DQObject ({}) not ready, cannot call disconnect()", objectId);
		}
		// Mirrors connect(). The disconnect timer starts only if a request went out and the object
		// still counts as connected.
		if (sent && connected)
			timers.startDisconnectTimer();
		return sent;
	}

	/**
	 * Indicate if the device currently maintain a connection with this DQObject
	 * 
	 * @return {@link Boolean} true if the device is currently connected to this
	 *         DQObject, false in the opposite case
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Returns null for a null or empty name, an unknown name, or a property that is not readable.
	 * subscribe and unsubscribe use it too, so they also need a readable property.
	 */
	private DQProperty getReadableDQProperty(String propertyName) {

		/* parameter checking */
		if (propertyName == null) {
			DQLog.w(TAG, "Trying to make a read request with null propertyName");
			return null;
		} else if (propertyName.length() == 0) {
			DQLog.w(TAG, "Trying to make a read request with empty propertyName");
			return null;
		}
		/* get the DQProperty object related to the server who manages the read request */
		DQProperty property = propertiesByName.get(propertyName);
		/* check if property exists and if it is readable */
		if (property == null) {
			DQLog.w(TAG, "DQProperty {} not found", propertyName);
			return null;
		} else if (!property.isReadable()) {
			DQLog.w(TAG, "Cannot read DQProperty {}: it is not readable", propertyName);
			return null;
		}
		return property;
	}

	/**
	 * Returns null for a null or empty collection, or as soon as any name is unknown. In that case
	 * the whole request is dropped and nothing is sent. Readability and writability are not
	 * checked here.
	 */
	private Map<DQUnit, Collection<DQProperty>> getUnitsToPropertiesMap(Collection<String> propertiesNames) {
		Map<DQUnit, Collection<DQProperty>> units;

		if (propertiesNames == null) {
			DQLog.w(TAG, "Trying to make a multiple read request with null propertiesNames");
			return null;
		} else if (propertiesNames.size() == 0) {
			DQLog.w(TAG, "Trying to make a multiple read request with empty propertiesNames");
			return null;
		}
		/* make a mapping between unit and property */
		/* we want to group propertiesNames by their relative unit */
		units = new HashMap<DQUnit, Collection<DQProperty>>();
		for (String propertyName : propertiesNames) {
			DQProperty property = getPropertiesByName().get(propertyName);
			if (property == null)
				return null;
			if (!units.containsKey(property.getDralelixUnit())) {
				units.put(property.getDralelixUnit(), new ArrayList<DQProperty>());
			}
			/* now that is ensured that list will not contain error on property
			 * reference, just add the property to the list
			 */
			units.get(property.getDralelixUnit()).add(property);
		}
		return units;
	}

	/**
	 * Ask to the connected server to read the property related to the specified
	 * name.
	 * 
	 * When the server response is received then onDataReceived() callback will
	 * be fired on DQObjectListener and onDataReceived() will be notified to
	 * DQManager.
	 * 
	 * @param propertyName
	 *            Name of the property to be read on the server
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */
	public boolean read(String propertyName, boolean seqWeakRel) {

		/* get the DQProperty object related to the server who manages the read request */
		DQProperty property = getReadableDQProperty(propertyName);
		if (property == null)
			return false;
		/* get the unit to which the property belongs, and send the request */
		DQUnit unit = property.getDralelixUnit();

		// The read is sent through the unit that owns the property, not through this object.
		return unit.driverModule.readProperty(unit, property,seqWeakRel);
	}

	/**
	 * Ask to the connected server to read the properties related to the
	 * specified names.
	 * 
	 * When the server response is received then onDataReceived() callback will
	 * be fired on DQObjectListener and onDataReceived() will be notified to
	 * DQManager.
	 * 
	 * @param propertiesNames
	 *            List of the names of the properties to be read on the server
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */
	public boolean readProperties(Collection<String> propertiesNames,
	        boolean seqWeakRel) {

		Map<DQUnit, Collection<DQProperty>> units;
		boolean sent = false;

		units = getUnitsToPropertiesMap(propertiesNames);

		if (units == null)
			return false;

		/* now can send messages to proper drivers */
		for (DQUnit u : units.keySet()) {
			// |= does not short-circuit, so every unit gets its request. The result is true if at
			// least one driver accepted, and failures on other units are not reported.
			sent |= u.driverModule.readProperties(u, units.get(u), seqWeakRel);
		}

		return sent;
	}

	/**
	 * Ask the server to notify this device of every update made on the
	 * property related to the specified name. <br>
	 * When the new data is received then onDataReceived() callback will be
	 * fired on DQObjectListener.
	 * <p>
	 * To deregister call unsubscribe(String, boolean);
	 * 
	 * @param propertyName
	 *            Name of the property to subscribe to
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */
	public boolean subscribe(String propertyName, boolean seqWeakRel) {

		/* get the DQProperty object related to the server who manages the read request */
		DQProperty property = getReadableDQProperty(propertyName);
		if (property == null)
			return false;
		/* get the unit to which the property belongs, and send the request */
		DQUnit unit = property.getDralelixUnit();

		return unit.driverModule.subscribeToProperty(unit, property, seqWeakRel);
	}

	/**
	 * Ask the server to notify this device of every update made on the
	 * specified properties list.
	 * 
	 * When the new data is received then onDataReceived() callback will be
	 * fired on DQObjectListener.
	 * <p>
	 * To deregister call unsubscribeFromProperties(Collection, boolean);
	 * 
	 * @param propertiesNames
	 *            List of the names of the properties to subscribe to
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */
	public boolean subscribeToProperties(Collection<String> propertiesNames,
	        boolean seqWeakRel) {
		Map<DQUnit, Collection<DQProperty>> units;
		boolean sent = false;

		units = getUnitsToPropertiesMap(propertiesNames);

		if (units == null)
			return false;

		/* now can send messages to proper drivers */
		for (DQUnit u : units.keySet()) {
			sent |= u.driverModule.subscribeToProperties(u,units.get(u),seqWeakRel);
		}
		return sent;
	}

	/**
	 * Ask to the server to remove a subscription (previously set with
	 * subscribe(String, boolean)) of this device to the property related to
	 * the specified name.
	 * 
	 * @param propertyName
	 *            Name of the property to unsubscribe from
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */

	public boolean unsubscribe(String propertyName, boolean seqWeakRel) {
		/* get the DQProperty object related to the server who manages the read request */
		DQProperty property = getReadableDQProperty(propertyName);
		if (property == null)
			return false;
		/* get the unit to which the property belongs, and send the request */
		DQUnit unit = property.getDralelixUnit();

		return unit.driverModule.unsubscribeFromProperty(unit, property, seqWeakRel);
	}

	/**
	 * Ask to the server to remove the subscriptions (previously set with
	 * subscribe(...)) of this device to the list of properties related to the
	 * specified names.
	 * 
	 * @param propertiesNames
	 *            List of the names of the properties to unsubscribe from
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */

	public boolean unsubscribeFromProperties(
	        Collection<String> propertiesNames, boolean seqWeakRel) {
		Map<DQUnit, Collection<DQProperty>> units;
		boolean sent = false;

		units = getUnitsToPropertiesMap(propertiesNames);

		if (units == null)
			return false;

		/* now can send messages to proper drivers */
		for (DQUnit u : units.keySet()) {
			sent |= u.driverModule.unsubscribeFromProperties(u, units.get(u), seqWeakRel);
		}
		return sent;
	}

	/**
	 * Ask the server to notify this device of updates made on the properties
	 * related to the specified names, with the given update interval.
	 * 
	 * When the new data is received then onDataReceived() callback will be
	 * fired on DQObjectListener.
	 * <p>
	 * To deregister call fastUnsubscribeFromProperties(Collection, boolean);
	 * 
	 * @param propertiesNames
	 *            List of the names of the properties to subscribe to
	 * @param updateTimes
	 *            interval of requested data
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */
	public boolean fastSubscribeToProperties(
	        Collection<String> propertiesNames, int updateTimes,
	        boolean seqWeakRel) {

		Map<DQUnit, Collection<DQProperty>> units;
		boolean sent = false;

		units = getUnitsToPropertiesMap(propertiesNames);

		if (units == null)
			return false;

		/* now can send messages to proper drivers */
		for (DQUnit u : units.keySet()) {
			sent |= u.driverModule.fastSubscribeToProperties(u, units.get(u), updateTimes,
			        seqWeakRel);
		}
		return sent;
	}

	/**
	 * Ask to the connected server to remove the subscriptions (previously set
	 * with fastSubscribeToProperties(...)) of this device to the list of
	 * properties related to the specified names.
	 * 
	 * @param propertiesNames
	 *            List of the names of the properties to unsubscribe from
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */
	public boolean fastUnsubscribeFromProperties(
	        Collection<String> propertiesNames, boolean seqWeakRel) {
		Map<DQUnit, Collection<DQProperty>> units;
		boolean sent = false;

		units = getUnitsToPropertiesMap(propertiesNames);

		if (units == null)
			return false;

		/* now can send messages to proper drivers */
		for (DQUnit u : units.keySet()) {
			sent |= u.driverModule.fastUnsubscribeFromProperties(u, units.get(u),
			        seqWeakRel);
		}
		return sent;
	}

	/**
	 * Ask to the connected server to write the property related to the
	 * specified name.
	 * 
	 * When the server response is received then onWriteRequestACKed() callback
	 * will be fired on DQObjectListener and onRequestACKed() will be notified
	 * to DQManager.
	 * 
	 * @param newValue
	 *            New value for the property specified in the propertyName parameter
	 * @param propertyName
	 *            Name of the property to be written on the server
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network, false in the opposite case
	 */

	public boolean write(DQData newValue, String propertyName, boolean seqWeakRel) {
        /* check parameters */
		if (newValue == null) {
			DQLog.w(TAG, "Cannot write a null DQData");
			return false;
		} else if (propertyName == null || propertyName.length() == 0) {
			DQLog.e(TAG, "Trying to writo to null or empty property: {}", propertyName);
			return false;
		}

		/* get the DQProperty object related to the server who manages the write request */
		DQProperty property = propertiesByName.get(propertyName);
		/* check if property exists and if it is writable */
		if (property == null) {
			DQLog.w(TAG, "DQProperty {} not found", propertyName);
			return false;
		} else if (!property.isWritable()) {
			DQLog.w(TAG, "Cannot write on DQProperty {}: it is not writable", propertyName);
			return false;
		}
		/* get the unit to which the property belongs, and send the request */
		DQUnit unit = property.getDralelixUnit();

		// Unlike the read calls, the driver is given only the property and value, not the unit.
		return unit.driverModule.writeToProperty(property, newValue, seqWeakRel);
	}

	/**
	 * Ask to the server to write the list of properties related to the
	 * specified names and an associated set of new values
	 * 
	 * When the server response is received then onWriteRequestACKed() callback
	 * will be fired on DQObjectListener and onRequestACKed() will be notified
	 * to DQManager.
	 * 
	 * @param newValues
	 *            {@link Map} containing as keys the names of the properties
	 *            whose value will be rewritten and containing as values the
	 *            DQData set with the new properties' values
	 * @param seqWeakRel
	 *            flag forwarded to the unit's driver with the request
	 * @return {@link Boolean} true if request has been successfully pushed on
	 *         the network
	 */

	public boolean writeToProperties(Map<String, DQData> newValues, boolean seqWeakRel) {

		boolean delivered = false;

		if (newValues == null) {
			DQLog.w(TAG, "Cannot write a null set of properties");
			return false;
		}

		// Only the names are validated, and a property that is not writable is skipped. The
		// values, including nulls, are passed to the driver unchecked.
		Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(newValues.keySet());

		if (units == null)
			return false;

		/* now can send messages to proper drivers */
		for (DQUnit u : units.keySet()) {
			// Writes go out one call per property, not one batch per unit. delivered is true if
			// any single write was accepted.
			for (DQProperty p : units.get(u)) {
				if (!p.isWritable()) {
					DQLog.w(TAG, "Cannot write on DQProperty {}: it is not writable", p.getName());
					continue;
				}
				delivered |= u.driverModule.writeToProperty(p, newValues.get(p.getName()),
				        seqWeakRel);
			}
		}
		return delivered;
	}

	@Override
	public boolean equals(Object o) {
		// Equality looks only at name, so objects with different objectIds but the same name are
		// equal. An object without a name is equal only to itself.
		return (o == this) || ((o instanceof DQObject) && (name != null)
		        && name.equals(((DQObject) o).name));
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}


	/**
	 * Returns true for an empty unit set.
	 */
	private boolean isEveryUnitConnected() {
		for (DQUnit du : dralelixUnits) {
			if (!du.connected)
				return false;
		}
		return true;
	}

	/**
	 * Returns true for an empty unit set, so an object without units never becomes connected.
	 */
	private boolean isEveryUnitDisonnected() {
		for (DQUnit du : dralelixUnits) {
			if (du.connected)
				return false;
		}
		return true;
	}

	/*
	 * Asks a single unit to connect if it is not already connected; returns
	 * true only when the connect request was made.
	 */
	private Boolean connectToUnit(DQUnit unit) {
		if (unit != null) {
			if (!unit.connected) {
				unit.connect();
				return true;
			}
		}
		return false;
	}

	/*
	 * Asks a single unit to disconnect if it is connected; returns true only
	 * when the disconnect request was made.
	 */
	private Boolean disconnectFromUnit(DQUnit unit) {
		if (unit != null) {
			if (unit.connected) {
				unit.disconnect();
				return true;
			}
		}
		return false;
	}

	/**
	 * Always returns true, and a unit that refuses the request is only logged. Units that are
	 * already connected are asked again as well.
	 */
	private boolean connectToAllDraleLixUnits() {
		/* connect to every underlying DQUnit */
		for (DQUnit unit : dralelixUnits) {
			if (unit != null) {
				if (!unit.connect())
					DQLog.w(TAG, "Connect request to unit {} failed", unit.serial);
			} else {
				DQLog.wtf(TAG,
				        "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!",
				        name,
				        objectId);
			}
		}
		return true;
	}

	/**
	 * Always returns true, like connectToAllDraleLixUnits. Refusals are only logged.
	 */
	private boolean disconnectFromAllDraleLixUnits() {
		for (DQUnit unit : dralelixUnits) {
			/* disconnect from every underlying DQUnit */
			if (unit != null) {
				if (!unit.disconnect()) {
					DQLog.w(TAG, "Disconnect request to unit {} failed", unit.serial);
				}
			} else {
				DQLog.wtf(TAG,
				        "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!",
				        name,
				        objectId);
			}
		}
		return true;
	}
}
