/*
 * Connects to a unit over Bluetooth LE through a bound BluetoothLEService and runs the same
 * challenge–response login as the classic module before passing data on. connect binds the service
 * on first use. Once the service is bound, a broadcast receiver for its GATT events is registered
 * and the device connection is requested. Service discovery supplies a notify characteristic for
 * incoming bytes and a write characteristic for outgoing 16-byte chunks. Notifications go through
 * gattDataReceived, which answers the 128-byte challenge, checks the ack and then forwards data,
 * while a 10-second timer on a private handler thread disconnects if the ack has not arrived.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * To use services declared in API level 18 or higher, it is necessary to add the API level modifier.
 */
@TargetApi(18)
class BluetoothLEHardwareModule extends HardwareModule {

	private static final String TAG = "BluetoothLEHardwareModule";
	private BluetoothLEService bleService = null;
	private BluetoothDevice connectingDevice = null;
	private DQUnit connectingUnit = null;
	private DQUnit connectedUnit = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private boolean isAuthenticated = false;
	private boolean responseSent = false;

	/**
	 * Static, so it records whether the service is bound for the whole process rather than for
	 * this instance; connect and disconnect use it to decide whether bleService may be called.
	 */
	private static boolean isBLEServiceRunning = false;

	Vector<Byte> authBuffer = new Vector<Byte>();

	private HandlerThread mHandlerThread;
	private Handler mConnectionHandler;
	private DQConnectivityType connectivityType;

	BluetoothLEHardwareModule() {
		connectivityType = DQConnectivityType.Bluetooth_LE;
		// The looper thread is started once here and lives as long as the module; the handler
		// posts the connection timeout onto it so the timeout runs off the main thread.
		mHandlerThread = new HandlerThread("com,dralelix.sdk.core.BluetoothLEHardwareModule.mHandlerThread");
		mHandlerThread.start();
		mConnectionHandler = new Handler(mHandlerThread.getLooper());
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Completes a first connect. The receiver is registered before the device connection is
		// requested, and the timeout starts here because connect returned before binding finished.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			isBLEServiceRunning = true;
			bleService = ((BluetoothLEService.LocalBinder) service).getService();
			try {
				Context appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
				appCtx.registerReceiver(mGattUpdateReceiver, BluetoothLEHardwareModule.makeGattUpdateIntentFilter());
			} catch (DQNullContextException e) {
				e.printStackTrace();
				// Without a context the receiver cannot be registered, so neither the timeout nor
				// the device connection is started.
				return;
			}
			mConnectionHandler.postDelayed(connectionRunnable, 10000L); //on connection failure

			bleService.connect(connectingDevice);
		}

		// Clears the bound flag and the service reference so that a later connect binds again.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			try {
				Context appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
				appCtx.unregisterReceiver(mGattUpdateReceiver);
			} catch (DQNullContextException e) {
				e.printStackTrace();
			}
			isBLEServiceRunning = false;
			bleService = null;
		}
	};

	/**
	 * Returns false if the unit is the same object that is already connected, or if it has no LE
	 * identifier holding a BluetoothDevice. A true result means only that the attempt started;
	 * success is reported by onConnection after login, and failure through onHardwareError.
	 */
	@Override
	public synchronized boolean connect(DQUnit connectingUnit) {
		if(connectedUnit == connectingUnit ) {
			return false;
		}
		DQLog.i(TAG, "connect");
		//Drop any current connection before starting a new one.
		if (isBLEServiceRunning) {
			// Any existing link is dropped through the service before a new one is requested.
			bleService.disconnect();
		}
		// A fresh challenge buffer for the new login.
		authBuffer = new Vector<Byte>(128);

		for (HardwareIdentifier hardwareIdentifier : connectingUnit.hardwareIdentifiers) {
			if (hardwareIdentifier instanceof BluetoothLEIdentifier && hardwareIdentifier.getDeviceIdentifier() instanceof BluetoothDevice) {
				//if the driver is connected it means the service is running
				if (!isBLEServiceRunning) {
					Context appCtx;
					try {
						appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
					} catch (DQNullContextException e) {
						e.printStackTrace();
						listener.onHardwareError(this, connectingUnit, new DQError(Integer.MAX_VALUE, "Context error"));
						return false;
					}
					// Binding is asynchronous, and onServiceConnected later connects to
					// connectingDevice, so the device and unit are stored before returning.
					boolean serviceBounded = appCtx.bindService(new Intent(appCtx, BluetoothLEService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
					if (serviceBounded) {
						connectingDevice = (BluetoothDevice) hardwareIdentifier.getDeviceIdentifier();
						this.connectingUnit = connectingUnit;
						return true;
					} else {
						DQLog.e(TAG, "Unable to start BLE service");
						listener.onHardwareError(this, connectingUnit, new DQError(Integer.MAX_VALUE, "Unable to start BLE service"));
						return false;
					}
				} else {
					connectingDevice = (BluetoothDevice) hardwareIdentifier.getDeviceIdentifier();
					this.connectingUnit = connectingUnit;
					// The service is already bound, so the timeout starts and the connection is
					// requested at once, returning the service's result.
					mConnectionHandler.postDelayed(connectionRunnable, 10000L); //on connection failure
					return bleService.connect(connectingDevice);
				}
			}
		}
		return false;
	}

	/**
	 * Only asks the service to drop the link; listener callbacks come from gattDisconnected when
	 * the disconnect broadcast arrives. Returns false when no service is bound.
	 */
	@Override
	public synchronized boolean disconnect(DQUnit unit) {
		if (isBLEServiceRunning) {
			bleService.disconnect();
			return true;
		}
		return false;
	}

	@Override
	public boolean sendData(DQUnit unit, byte[] byteData) {
		return sendToDraleLixUnit(byteData);
	}

	@Override
	public Integer getIdentifier() {
		return 1;
	}

	/////// communication

	private static IntentFilter makeGattUpdateIntentFilter() {
		// These four actions are the ones that mGattUpdateReceiver dispatches on.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.dralelix.sdk.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Turns the service's broadcasts into calls on this module; incoming bytes arrive as the
	 * byte-array extra of the data action.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dralelix.sdk.ACTION_GATT_CONNECTED".equals(action)) {
				gattConnected();
			} else if ("com.dralelix.sdk.ACTION_GATT_DISCONNECTED".equals(action)) {
				gattDisconnected();
			} else if ("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				gattServicesDiscovered(bleService.getSupportedGattServices());
			} else if ("com.dralelix.sdk.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] dataBuffer = intent.getByteArrayExtra("com.dralelix.sdk.EXTRA_DATA");
				gattDataReceived(dataBuffer);
			}
		}
	};

	// BluetoothGatt callbacks for connection/disconnection, service discovery,
	// receiving indication, etc.

	private void gattConnected() {
		DQLog.d(TAG, "gattConnected");
	}

	/**
	 * An authenticated unit gets onDisconnection, and a unit still logging in gets a "Connection
	 * Failed" error instead. Either way, the login flags are reset for the next attempt.
	 */
	private void gattDisconnected() {
		DQLog.d(TAG, "gattDisconnected");
		isAuthenticated = false;
		responseSent = false;
		if (connectedUnit != null) {
			listener.onDisconnection(this, connectedUnit);
			connectedUnit = null;
		} else if (connectingUnit != null) {
			listener.onHardwareError(this, connectingUnit, new DQError(Integer.MAX_VALUE, "Connection Failed"));
			connectingUnit = null;
		}

	}

	/**
	 * Enables notifications on the in characteristic so data reaches gattDataReceived, and keeps
	 * the out characteristic for writes; until that is found, every send returns false.
	 */
	private void gattServicesDiscovered(List<BluetoothGattService> serviceList) {
		DQLog.d(TAG, "gattServicesDiscovered");
		for (BluetoothGattService svc : serviceList) {
			DQLog.d(TAG, "Service UUID: {}", svc.getUuid().toString());
			if (svc.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_SERVICE)) {
				for (BluetoothGattCharacteristic chr : svc.getCharacteristics()) {
					DQLog.d(TAG, "Characteristic UUID: {}", chr.getUuid().toString());
					if (chr.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_IN_CHAR)) {
						if(!bleService.setCharacteristicNotification(chr, true)){
							listener.onHardwareError(this, connectedUnit, new DQError(Integer.MAX_VALUE, "Unable to start notification"));
						}
					}

					if (chr.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_OUT_CHAR)) {
						writeCharacteristic = chr;
					}
				}
			}
		}
	}

	/**
	 * Synchronized with connect and disconnect because it changes the same login state from the
	 * receiver's thread. It differs from the classic module in two ways: a computePassword result
	 * that does not hold exactly three elements fails the attempt at once, and the ack is checked
	 * per notification without accumulation.
	 */
	private synchronized void gattDataReceived(byte[] dataBuffer) { //similar to receivedData on BLE21
		DQLog.d(TAG, "gattDataReceived");
		// Authentication - start
		if (!isAuthenticated) {
			if (!responseSent) {//waiting for 128 bytes
				for (byte b : dataBuffer)
					authBuffer.add(b);

				// The challenge may arrive over several notifications, and every byte collected so
				// far is passed on once at least 128 are present.
				if (authBuffer.size() >= 128) {

					Object[] byteArray = authBuffer.toArray();
					byte[] bytesToRead = new byte[authBuffer.size()];
					for (int i = 0; i < authBuffer.size(); i++) {
						bytesToRead[i] = (byte) byteArray[i];
					}

					Vector<byte[]> response = AuthenticationV1.computePassword(bytesToRead);
					// if we've computed the response
					byte[] toSend = null;
					if (response != null && response.size() == 3) {
						toSend = response.elementAt(0);
					} else {
						DQLog.wtf(TAG, "Authentication - compute password failed! bytes received (size {} ) {}", bytesToRead.length, Arrays.toString(bytesToRead));
						authBuffer = new Vector<Byte>();
						listener.onHardwareError(this, connectingUnit, new DQError(Integer.MAX_VALUE, "Connection Failed"));
						connectingUnit = null;
						return;
					}

					if (toSend != null) {
						authBuffer = new Vector<Byte>();
						// A failed write ends the attempt and drops the pending unit. On success,
						// the crypter built from elements 1 and 2 is set for the ack check.
						if(!sendToDraleLixUnit(toSend)){
							listener.onHardwareError(this, connectingUnit, new DQError(Integer.MAX_VALUE, "Connection Failed"));
							connectingUnit = null;
						} else {
							responseSent = true;
							// set connection crypter
							connectingUnit.crypter = new DraleLixBLECrypter(response.elementAt(1), response.elementAt(2));
						}
					}
				}

			} else { //waiting for authack
				if (dataBuffer != null && connectingUnit != null && connectingUnit.crypter != null) {
					if (AuthenticationV1.isAuthAck(dataBuffer, connectingUnit.crypter)) {
						DQLog.d(TAG, "Auth ack received, Connected!");
						// The ack has arrived, so the pending timeout is cancelled.
						mConnectionHandler.removeCallbacks(connectionRunnable);
						isAuthenticated = true;
						connectedUnit = connectingUnit;
						connectingUnit = null;
						listener.onConnection(this, connectedUnit);
					} else {
						DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(dataBuffer));
					}
				}
			}
		} else {
			// Normal communication
			listener.onDataReceived(this, connectedUnit, dataBuffer);
		}
	}

	/**
	 * Part of the communication with the DQUnit. Splits the data into 16-byte blocks,
	 * pads the last one with zeros and writes them to the write characteristic.
	 *
	 * @param data the bytes to send
	 */
	boolean sendToDraleLixUnit(byte[] data) {
		DQLog.d(TAG, "sendToDraleLixUnit");
		if (data != null) {

			// For example, 40 bytes give 2 full chunks and lastBlockSize 8, so 3 chunks are sent:
			// 0–16, 16–32 and 32–40, the last padded to 16 with zeros. 32 bytes give lastBlockSize
			// 16 and 2 chunks. An empty array gives 0 chunks and returns true without writing.
			int chunkSize = 16; // bluetooth le can send max 20 bytes per message, 16 byte is what we use to send the data
			int chunkNumber = data.length / chunkSize;
			int lastBlockSize = data.length % chunkSize;
			if (lastBlockSize != 0) {
				chunkNumber++;
			} else {
				lastBlockSize = chunkSize;
			}

			for (int i = 0; i < chunkNumber; i++) {
				int from = i * chunkSize;
				int to = from + (i == chunkNumber - 1 ? lastBlockSize : chunkSize);
				byte[] currentBlock = Arrays.copyOfRange(data, from, to);
				BluetoothGattCharacteristic ch = (writeCharacteristic);
				if (ch != null) {
					// correct the data to length 16 bytes
					byte[] toWrite = ByteUtils.fillToSize(currentBlock, 16, (byte) 0, false);
					// Stops at the first failed write, and chunks already written are not undone.
					if (!bleService.writeData(ch, toWrite)) return false;
				} else {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * False without an app context or without the Bluetooth LE system feature.
	 */
	@Override
	public boolean isAvailable() {
		Context appCtx = null;
		try {
			appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
		} catch (DQNullContextException e) {
			e.printStackTrace();
			return false;
		}

		if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	@Override
	public DQConnectivityType getDQConnectivityType() {
		return connectivityType;
	}

	/**
	 * Posted 10 seconds after each connection request and removed only when the ack is accepted;
	 * its disconnect request is what ends an attempt that never completes login.
	 */
	private Runnable connectionRunnable = new Runnable() {
		@Override
		public void run() {
			//Runs if authack hasn't been received before the timeout.
			disconnect(connectingUnit);
		}
	};
}
