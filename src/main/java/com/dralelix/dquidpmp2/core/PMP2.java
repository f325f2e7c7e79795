/*
 * Wraps one DQObject as a PMP2 unit: it connects it, exposes its non-internal properties and
 * subscriptions, and turns Bluetooth-router requests into command ids handed to a
 * BTRouterCommandDispatcher. connect() must come first, because the parser and dispatcher are only
 * built in onConnectionEstablished, so router commands return false until then. Raw data arriving
 * on the read property feeds the parser, whose events and replies come back here and go out to
 * weakly held PMP2Listeners. The dispatcher sends its bytes back through the write property.
 * Connect, disconnect and the config subscription run on a per-instance PMP thread, and most
 * listener notifications are posted to a second callback thread.
 */
package com.dralelix.dquidpmp2.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralelix.dquidpmp2.R;
import com.dralelix.dquidpmp2.btrouter.BTRouterParser;
import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommandDispatcher;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.interfaces.BTRouterCommandDispatcherListener;
import com.dralelix.dquidpmp2.interfaces.BTRouterParserListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQObjectListener;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.sdk.core.DQRequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PMP2 implements DQObjectListener, BTRouterParserListener, BTRouterCommandDispatcherListener {

	private static final String TAG_INTERNAL = "PMP2";

	/**
	 * Milliseconds connect() waits for onConnectionEstablished before mConnectionRunnable reports
	 * failure.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;

	private DQObject mObject;

	private String mName;
	private String mSerial;
	/**
	 * Built once in the constructor, so it holds the object's properties as they were at that
	 * moment, minus the internal ones.
	 */
	private HashMap<String, DQProperty> mProperties;

	/**
	 * Looper thread on which onConnection, data, command-reply and timeout notifications reach
	 * listeners; disconnection, error and router-event callbacks are instead called on whichever
	 * thread delivers them here.
	 */
	private Handler mCallbackHandler;
	private HandlerThread mCallbackHandlerThread;

	/**
	 * Looper thread that runs connect and disconnect, the config subscription and the connection
	 * timeout. Both threads are created by initiliazeThreads on the first connect() and reused
	 * afterwards.
	 */
	private Handler mPmpHandler;
	private HandlerThread mPmpHandlerThread;

	/**
	 * Reply timeout in milliseconds, 5000 by default, handed to each new dispatcher when a
	 * connection is established.
	 */
	private int mCommunicationTimeout;

	/**
	 * Volatile because it is set on the caller's thread and cleared on the PMP thread or in
	 * connection callbacks.
	 */
	private volatile boolean mIsConnecting = false;
	/**
	 * Connection timeout and failure path in one: it is posted delayed by connect(), removed by
	 * onConnectionEstablished, and reposted at once by onConnectionFailed, so listeners hear
	 * onConnectionFailed through the same code either way, on the PMP thread.
	 */
	private Runnable mConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			for (Iterator<WeakReference<PMP2Listener>> iterator = mListeners.iterator(); iterator.hasNext();) {
				WeakReference<PMP2Listener> weakReference = iterator.next();
				PMP2Listener listener = weakReference.get();
				if (listener != null) {
					listener.onConnectionFailed();
				}
			}
			// Clearing the flag lets a later connect() pass its guard again.
			mIsConnecting = false;
		}
	};

	/**
	 * Name, serial and public properties are read from the object right away, so SharedUtils needs
	 * its context before a PMP2 is built.
	 */
	PMP2(DQObject object) {
		mObject = object;
		mName = mObject.getName();
		mSerial = mObject.getObjectId();
		mProperties = getPublicProperties(mObject);
		mCommunicationTimeout = 5000;
	}

	// LISTENER
	private final CopyOnWriteArrayList<WeakReference<PMP2Listener>> mListeners = new CopyOnWriteArrayList<WeakReference<PMP2Listener>>();

	/**
	 * Held weakly: a listener the caller no longer references is skipped once collected. Adding
	 * the same listener twice makes it receive every notification twice.
	 */
	public void addListener(PMP2Listener newListener) {
		mListeners.add(new WeakReference<PMP2Listener>(newListener));
	}

	public void removeListener(PMP2Listener listenerToBeRemoved) {
		// The list is copied on each change, so threads iterating it are not disturbed. Only the
		// first matching entry is removed.
		for (WeakReference<PMP2Listener> listener : mListeners) {
			PMP2Listener actual = listener.get();
			if ( (actual != null) && (actual == listenerToBeRemoved)) {
				mListeners.remove(listener);
				break;
			}
		}
	}

	public String getName() {
		return mName;
	}

	public String getSerial() {
		return mSerial;
	}

	public Map<String, DQProperty> getProperties() {
		return mProperties;
	}

	// CONNECTION METHODS PART
	// {
	public boolean connect() {
		// Refuses while a connect is pending or the object is already connected; a null object
		// also returns false.
		if ( (mObject != null) && (!mIsConnecting) && (!mObject.isConnected())) {
			mIsConnecting = true;
			initiliazeThreads();
			// This instance becomes the object's listener, so onConnectionEstablished,
			// onConnectionFailed and the other callbacks below are driven from here.
			mObject.setListener(this);
			// The timeout is armed before the connect is posted, so even a connect that never
			// answers ends in onConnectionFailed after 15 s.
			mPmpHandler.postDelayed(mConnectionRunnable, CONNECTION_TIMEOUT);
			return postPMPRunnable(new Runnable() {
				@Override
				public void run() {
					// Already set on the caller's thread, so a second connect() made before this
					// runs is refused by the guard.
					mIsConnecting = true;
					mObject.connect();
				}
			});
		} else {
			return false;
		}
	}

	/**
	 * The actual disconnect runs on the PMP thread; true only means it was queued.
	 */
	public boolean disconnect() {
		if ( (mObject != null) && (mObject.isConnected())) {
			return postPMPRunnable(new Runnable() {
				@Override
				public void run() {
					mObject.disconnect();
					mIsConnecting = false;
				}
			});
		} else {
			return false;
		}
	}

	public boolean isConnected() {
		return (mObject != null) && (mObject.isConnected());
	}

	/**
	 * Milliseconds after which -if no reply has been given- the execution times out
	 *
	 * @param timeout
	 */
	public void setCommunicationTimout(int timeout) {
		// Before a connection this only stores the value, which is applied when
		// onConnectionEstablished creates the dispatcher.
		mCommunicationTimeout = timeout;
		if (mCommandDispatcher != null)
			mCommandDispatcher.setCommunicationTimeout(mCommunicationTimeout);
	};

	public boolean setLanguage(int language) {
		if ( (mObject != null) && (mObject.isConnected())) {
			// The language goes out as one byte, so only the low 8 bits count, e.g. 257 is sent as
			// 1.
			return mObject.write(new DQData(new byte[] { (byte) language }), SharedUtils.getInstance().getStringFromResource(
					R.string.dq_pmp2_object_language_property), false);
		} else
			return false;
	};

	// PROPERTIES METHODS PART
	// {

	private Collection<String> mSubscribedProperties;
	/**
	 * Kept so unsubscribeFromProperties can resubscribe the remaining names at the same rate.
	 */
	private int mRate;

	/**
	 * Updates can only be caught once connection has been established.
	 *
	 * @param properties
	 * @param rate
	 * @return
	 */
	public boolean subscribeToProperties(Collection<String> properties, int rate) {
		if ( (mObject != null) && (mObject.isConnected())) {
			// The caller's collection is kept by reference. unsubscribeFromProperties works on a
			// copy of it.
			mSubscribedProperties = properties;
			mRate = rate;
			return mObject.fastSubscribeToProperties(properties, rate, false);
		}
		return false;
	}

	public boolean unsubscribeFromProperties(Collection<String> propertiesToBeRemoved) {
		if ( (mObject != null) && (mObject.isConnected()) && (mSubscribedProperties != null)) {
			// Example: subscribed [a, b, c], removing [b] gives [a, c]; everything is unsubscribed
			// and [a, c] resubscribed at mRate. Names that were not subscribed are ignored.
			Collection<String> updatedProperties = new ArrayList<String>(mSubscribedProperties);
			for (String propertyToBeRemoved : propertiesToBeRemoved) {
				updatedProperties.remove(propertyToBeRemoved);
			}

			// If the unsubscribe call fails, the stored set stays as it was and false is returned.
			if (unsubscribeFromAllProperties()) {
				mSubscribedProperties = updatedProperties;
				return subscribeToProperties(mSubscribedProperties, mRate);
			}
		}
		return false;
	}

	public boolean subscribeToAllProperties(int rate) {
		// Uses the public property names only, so the internal PMP2 properties are never
		// subscribed here.
		return subscribeToProperties(getProperties().keySet(), rate);
	}

	public boolean unsubscribeFromAllProperties() {
		if ( (mObject != null) && (mObject.isConnected()) && (mSubscribedProperties != null)) {
			// mSubscribedProperties is left unchanged, which unsubscribeFromProperties relies on.
			return mObject.fastUnsubscribeFromProperties(mSubscribedProperties, false);
		}
		return false;
	}

	// }

	// PMP2 METHODS PART
	// {

	public boolean readSwVersion() {
		// Each router method below just chooses a command id and argument list;
		// sendCommandToBTRouter returns false unless the object is connected and the dispatcher
		// exists.
		return sendCommandToBTRouter(65286);
	}

	public boolean setBluetoothMode(int mode) {
		return sendCommandToBTRouter(65024,
				Collections.singletonList(mode));
	}

	public boolean inquiry() {
		return sendCommandToBTRouter(65025);
	}

	public boolean abortInquiry() {
		return sendCommandToBTRouter(65026);
	}

	public boolean associateWithDevice(int deviceType, int versionFrom, int versionTo, int deviceIndex) {
		return sendCommandToBTRouter(65027,
				Arrays.asList(deviceType, versionFrom, versionTo, deviceIndex));
	}

	public boolean readAssociatedDevicesTableRow(int deviceIndex) {
		return sendCommandToBTRouter(65028,
				Collections.singletonList(deviceIndex));
	}

	public boolean modifyAssociatedDeviceWithTableRow(int deviceIndex, int precedence, int deviceType, int versionFrom,
			int versionTo) {
		return sendCommandToBTRouter(65029,
				Arrays.asList(deviceIndex, precedence, deviceType, versionFrom, versionTo));
	}

	public boolean deleteAssociatedDeviceWithTableRow(int deviceIndex) {
		return sendCommandToBTRouter(65030,
				Collections.singletonList(deviceIndex));
	}

	public boolean deleteAllAssociatedDevice() {
		return sendCommandToBTRouter(65031);
	}

	public boolean selectDriver(int bitMaskedDeviceIndexes) {
		return sendCommandToBTRouter(65032,
				Collections.singletonList(bitMaskedDeviceIndexes));
	}

	public boolean getDevicesList(int deviceType) {
		return sendCommandToBTRouter(65034,
				Collections.singletonList(deviceType));
	}

	public boolean readBluetoothInformation() {
		return sendCommandToBTRouter(65035);
	}

	/**
	 * name must not be null.
	 */
	public boolean setBluetoothName(String name) {
		// The name is sent null-terminated
		if (!name.endsWith("\0")) {
			name = name + "\0";
		}
		// The bytes come from the platform default charset, e.g. "abc" becomes four bytes ending
		// in zero.
		return sendCommandToBTRouter(65036, name.getBytes());
	}

	public boolean getDeviceConnectedProfiles(int deviceIndex) {
		return sendCommandToBTRouter(65037,
				Collections.singletonList(deviceIndex));
	}

	public boolean abortAssociation() {
		return sendCommandToBTRouter(65038);
	}

	public boolean activateIntercom(int v) {

		return sendCommandToBTRouter(64773,
				Collections.singletonList(v));
	}

	public boolean muteNavigator(int v) {

		return sendCommandToBTRouter(64256,
				Collections.singletonList(v));
	}

	public boolean shuffleOnOff(int v) {
		return sendCommandToBTRouter(63753,
				Collections.singletonList(v));
	}

	public boolean setPMP2CustomCanMessage(int canId, int dataLength, byte[] canCustomData) {

		if ( (dataLength <= 8) && (dataLength > 0) && (canCustomData != null)) {

			// Little-endian 4 bytes message ID, 1 byte length, 8 bytes data padded with 0xFF
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4 + 1 + 8);
			byte[] messageIdBuffer = new byte[4];
			// Example: canId 0x12345678 with dataLength 3 and data {1, 2, 3} gives 13 bytes: 78 56
			// 34 12, 03, 01 02 03, then five FF.
			messageIdBuffer[3] = (byte)(canId >> 24);
			messageIdBuffer[2] = (byte)(canId >> 16);
			messageIdBuffer[1] = (byte)(canId >> 8);
			messageIdBuffer[0] = (byte)canId;
			try {
				outputStream.write(messageIdBuffer);
			} catch (IOException e) {
				DQPMP2Log.error(TAG_INTERNAL, e.getMessage());
			}
			outputStream.write((byte)dataLength);

			// customData must hold at least dataLength bytes; the rest of the 8 data slots are
			// padded.
			for (int i = 0; i < 8; i++) {
				if (i < dataLength)
					outputStream.write((byte)(canCustomData[i]));
				else
					outputStream.write((byte)0xFF);
			}

			// The frame is built even when not connected, in which case false is returned.
			if ( (mObject != null) && (mObject.isConnected()))
				return mObject.write(new DQData(outputStream.toByteArray()), SharedUtils.getInstance()
						.getStringFromResource(R.string.dq_pmp2_object_customcandata_property), false);
		}

		return false;
	};

	public boolean setPMP2CustomMessage(byte[] customData, int dataSize) {

		// dataSize must be 1..128 (dataSize - 1 <= 0x7F). Only the first dataSize bytes of
		// customData are written.
		if ( (dataSize > 0) && (customData != null) && ( (dataSize - 1) <= 0x7F)) {
			// Example: dataSize 10 with a 4-byte array writes 4 bytes; dataSize 200 is refused.
			if ( (mObject != null) && (mObject.isConnected()))
				return mObject.write(new DQData(Arrays.copyOf(customData, Math.min(dataSize, customData.length))), SharedUtils.getInstance().getStringFromResource(
						R.string.dq_pmp2_object_customdata_out_property), false);
		}
		return false;
	}
	// }

	// INTERNAL MODULES STUFF
	// {

	DQObject getObject() {
		return mObject;
	}

	/**
	 * Returns the object's properties without the internal PMP2 ones.
	 */
	private HashMap<String, DQProperty> getPublicProperties(DQObject object) {
		HashMap<String, DQProperty> properties = new HashMap<String, DQProperty>();
		int numberOfSignals = 0;

		mObject.getPropertiesByName().size();

		// Names are compared with strings from SharedUtils; with no context set those are null,
		// nothing matches, and every property is kept.
		for (String key : mObject.getPropertiesByName().keySet()) {
			if (key.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_write_property)))
				Log.i(TAG_INTERNAL, "DONOTHING");
			else if (key.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property)))
				Log.i(TAG_INTERNAL, "DONOTHING");
			else if (key.equals(SharedUtils.getInstance()
					.getStringFromResource(R.string.dq_pmp2_object_language_property)))
				Log.i(TAG_INTERNAL, "DONOTHING");
			else if (key.equals(SharedUtils.getInstance().getStringFromResource(
					R.string.dq_pmp2_object_customcandata_property)))
				Log.i(TAG_INTERNAL, "DONOTHING");
			else if (key.equals(SharedUtils.getInstance().getStringFromResource(
					R.string.dq_pmp2_object_customdata_in_property)))
				Log.i(TAG_INTERNAL, "DONOTHING");
			else if (key.equals(SharedUtils.getInstance().getStringFromResource(
					R.string.dq_pmp2_object_customdata_out_property)))
				Log.i(TAG_INTERNAL, "DONOTHING");
			else {
				// All six internal names (write, read, language, custom CAN, custom data in and
				// out) fall into the branches above and are left out.
				properties.put(key, object.getPropertiesByName().get(key));
			}
		}

		Log.i(TAG_INTERNAL, "NumberSignal: " + numberOfSignals);
		return properties;
	}

	private void initiliazeThreads() {
		// The null checks make repeated connect() calls reuse the same two threads instead of
		// starting new ones.
		if (mCallbackHandlerThread == null) {
			mCallbackHandlerThread = new HandlerThread("com.dralelix.dquidpmp2.core.PMP2.mCallbackHandlerThread."
					+ mSerial);
			mCallbackHandlerThread.start();
			mCallbackHandler = new Handler(mCallbackHandlerThread.getLooper());
		}

		if (mPmpHandlerThread == null) {
			mPmpHandlerThread = new HandlerThread("com.dralelix.dquidpmp2.core.PMP2.mPmpHandlerThread." + mSerial);
			mPmpHandlerThread.start();
			mPmpHandler = new Handler(mPmpHandlerThread.getLooper());
		}
	}

	// }

	// LIBRARY OBJECTLISTENER METHODS
	// {

	@Override
	public void onConnectionEstablished() {

		// Connection went fine.
		mPmpHandler.removeCallbacks(mConnectionRunnable);
		// A new parser and dispatcher per connection; onDisconnection destroys the parser and
		// drops its reference.
		mParser = new BTRouterParser(this);
		mCommandDispatcher = new BTRouterCommandDispatcher(this, mCommunicationTimeout);

		// Subscribe to the read characteristic so that router replies and events get parsed.
		subscribeToConfigCharacteristic();

		for (WeakReference<PMP2Listener> listener : mListeners) {
			final PMP2Listener currentListener = listener.get();
			if (currentListener != null) {
				// Captured listener references keep each listener alive until its posted runnable
				// has run.
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						currentListener.onConnection();
					}
				});
			}
		}
	}

	public DQObject getmObject() {
		return mObject;
	}

	@Override
	public void onConnectionFailed(DQError error) {
		// Removing the delayed copy first keeps the failure from being reported twice.
		mPmpHandler.removeCallbacks(mConnectionRunnable);
		mPmpHandler.post(mConnectionRunnable);
	}

	@Override
	public void onDisconnection() {
		// Clearing the flag allows a new connect(), which builds a fresh parser once connected.
		mIsConnecting = false;
		mParser.destroy();
		mParser = null;
		for (WeakReference<PMP2Listener> listener : mListeners) {
			PMP2Listener currentListener = listener.get();
			if (currentListener != null) {
				currentListener.onDisconnection();
			}
		}
	}

	@Override
	public void onErrorOccurred(DQError error) {
		for (WeakReference<PMP2Listener> listener : mListeners) {
			PMP2Listener currentListener = listener.get();
			if (currentListener != null) {
				// Listeners receive only the error's message text.
				currentListener.onErrorOccurred(error.getMessage());
			}
		}
	}

	@Override
	public void onPropertiesUpdated() {

	}

	@Override
	public void onCommandRequestACKError(DQRequestType requestType, Collection<? extends DQProperty> properties,
			DQError error) {

	}

	@Override
	public void onCommandRequestACKed(DQRequestType requestType, Collection<? extends DQProperty> properties) {

	}

	@Override
	public void onDataReceived(final Map<DQProperty, List<DQData>> updatesForTheUser) {
		// The iterator's remove() lets parsed entries be dropped from the caller's map while
		// walking it. When no parser exists, read-property data stays in the map and reaches
		// listeners as raw data.
		for (Iterator<Map.Entry<DQProperty, List<DQData>>> iterator = updatesForTheUser.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<DQProperty, List<DQData>> entry = iterator.next();
			DQProperty key = entry.getKey();
			if (key.getName()
					.equals(SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property))
					&& mParser != null) {
				for (DQData data : entry.getValue()) {
					mParser.appendData(data.getRawValue());
				}
				// Skip sending this as a binary update as it gets parsed.
				iterator.remove();
			}
		}

		// Nothing is posted when every entry was parser data.
		if (updatesForTheUser.size() > 0) {
			for (WeakReference<PMP2Listener> listener : mListeners) {
				final PMP2Listener currentListener = listener.get();
				if (currentListener != null) {
					mCallbackHandler.post(new Runnable() {
						@Override
						public void run() {
							// Every listener is handed the same map object, after the
							// read-property entries have been removed.
							currentListener.onDataReceived(updatesForTheUser);
						}
					});
				}
			}
		}
	}

	@Override
	public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> updates, DQError error) {

	}

	@Override
	public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> updates) {

	}

	// }

	// This is handled internally.

	private void subscribeToConfigCharacteristic() {
		// Runs on the PMP thread, queued after any pending connect work.
		mPmpHandler.post(new Runnable() {
			@Override
			public void run() {
				mObject.subscribe(
						SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property), false);
			}
		});
	}

	private BTRouterParser mParser;
	private BTRouterCommandDispatcher mCommandDispatcher;

	private boolean postPMPRunnable(Runnable runnable) {
		// False before the first connect() because the PMP handler does not exist yet.
		return (mPmpHandler != null) && (mPmpHandler.post(runnable));
	}

	private boolean sendCommandToBTRouter(int commandId) {
		// The dispatcher is only created in onConnectionEstablished, so the null check makes these
		// calls fail before any connection.
		return ( (mObject != null) && (mObject.isConnected()) && (mCommandDispatcher != null) && (mCommandDispatcher
				.sendCommandToBTRouter(commandId)));
	}

	private boolean sendCommandToBTRouter(int commandId, Collection<Integer> arguments) {
		return ( (mObject != null) && (mObject.isConnected()) && (mCommandDispatcher != null) && (arguments != null) && (mCommandDispatcher
				.sendCommandToBTRouter(commandId, arguments)));
	}

	private boolean sendCommandToBTRouter(int commandId, byte[] body) {
		return ( (mObject != null) && (mObject.isConnected()) && (mCommandDispatcher != null) && (body != null) && (mCommandDispatcher
				.sendCommandToBTRouter(commandId, body)));
	}

	// BTRouterParserListener callback methods
	// {

	@Override
	public boolean onEventReceived(BTRouterEvent btRouterEvent) {
		if (btRouterEvent == null)
			return false;
		// Each router event id maps to the PMP2Listener method of the same event type; unknown ids
		// and null events return false.
		switch (btRouterEvent.getCommandId()) {
		case 0:
			return invokeMethodOnListeners(getMethodToInvoke("onBluetoothStatus",
					BluetoothStatus.class), (BluetoothStatus)btRouterEvent);
		case 32256:
			return invokeMethodOnListeners(getMethodToInvoke("onInquiryEntry",
					InquiryEntry.class), (InquiryEntry)btRouterEvent);
		case 32257:
			return invokeMethodOnListeners(getMethodToInvoke("onInquiryEnd", InquiryEnd.class),
					(InquiryEnd)btRouterEvent);
		case 32258:
			return invokeMethodOnListeners(getMethodToInvoke("onDeviceConnected",
					DeviceConnected.class), (DeviceConnected)btRouterEvent);
		case 32259:
			return invokeMethodOnListeners(getMethodToInvoke("onDeviceDisconnected",
					DeviceDisconnected.class), (DeviceDisconnected)btRouterEvent);
		case 32260:
			return invokeMethodOnListeners(getMethodToInvoke("onDeviceAssociationEnd",
					DeviceAssociationEnd.class), (DeviceAssociationEnd)btRouterEvent);
		default:
			return false;
		}
	}

	@Override
	public boolean onCommandReplyReceived(final BTRouterCommandReply commandReply) {
		// The dispatcher sees the reply before listeners are notified.
		if (mCommandDispatcher != null)
			mCommandDispatcher.receivedCommandReply(commandReply);

		for (WeakReference<PMP2Listener> listener : mListeners) {
			final PMP2Listener currentListener = listener.get();
			// A runnable is posted for every entry, and a collected listener is only skipped when
			// it runs.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					if (currentListener != null) {
						currentListener.onCommandReplyMessageReceived(commandReply);
					}
				}
			});
		}
		// Replies are always reported as handled.
		return true;
	}

	// BTRouterCommandDispatcherListener callback methods
	// {

	@Override
	public void onCommandDispatcherNeedsToSendDQDataToUnit(DQData toSend) {
		// Bytes the dispatcher wants sent go out on the write property; they are dropped when not
		// connected.
		if ( (mObject != null) && (mObject.isConnected())) {
			mObject.write(toSend, SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_write_property),
					false);
		}
	}

	@Override
	public void onTimeoutFiredForCommand(final BTRouterCommand command) {
		for (WeakReference<PMP2Listener> listener : mListeners) {
			final PMP2Listener currentListener = listener.get();
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					if (currentListener != null) {
						currentListener.onReplyTimeoutFiredForCommand(command);
					}
				}
			});
		}
	}

	/**
	 * Return the listener method with the given name and parameter types
	 *
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 */
	private Method getMethodToInvoke(String methodName, Class<?>... parameterTypes) {
		try {
			// Only public methods declared on PMP2Listener or its supertypes are found.
			return PMP2Listener.class.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			DQPMP2Log.error(TAG_INTERNAL, e.getMessage());
		}

		return null;
	}

	private boolean invokeMethodOnListeners(Method method, Object... parameters) {
		// A failing listener stops the loop and returns false, so later listeners miss that event.
		for (WeakReference<PMP2Listener> listener : mListeners) {
			PMP2Listener currentListener = listener.get();
			if (currentListener != null) {
				try {
					method.invoke(currentListener, parameters);
				} catch (IllegalAccessException e) {
					DQPMP2Log.error(TAG_INTERNAL, e.getMessage());
					return false;
				} catch (InvocationTargetException e) {
					DQPMP2Log.error(TAG_INTERNAL, e.getMessage());
					return false;
				}
			}
		}
		return true;
	}
	// }
}
