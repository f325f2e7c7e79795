package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.dralelix.sdk.utils.DQLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bound service that owns one GATT connection at a time. Results reach the SDK as broadcasts.
 * Writes are queued and sent one by one by a sender thread that waits for each write confirmation.
 */
@TargetApi(18)
public class BluetoothLEService extends Service {

	private static String TAG = "BluetoothLEService";

	public final static String ACTION_GATT_CONNECTED = "com.dralelix.sdk.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.dralelix.sdk.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.dralelix.sdk.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.dralelix.sdk.EXTRA_DATA" ;
	public final static String AUTH_DATA = "com.dralelix.sdk.AUTH_DATA" ;
	public static String PROTO_SERVICE = "88FE7F19-B739-4029-909B-38A74465DD7B" ;
	public static String PROTO_IN_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935A" ;
	public static String PROTO_OUT_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935B" ;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SERVICE_DISCOVERED = 3;
    /**
     * Static, so every instance of the service shares it. It holds one of the STATE_* values
     * above.
     */
    public static Integer mConnectionState = STATE_DISCONNECTED;



	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	// Implements callback methods for GATT events that the app cares about.  For example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Service discovery is started only once the link is up.
			// ACTION_GATT_SERVICES_DISCOVERED follows later, from onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (mConnectionState) {
                    mConnectionState = BluetoothLEService.STATE_CONNECTED;
                }
				broadcastUpdate(ACTION_GATT_CONNECTED);
				DQLog.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				boolean res = mBluetoothGatt.discoverServices();
				DQLog.i(TAG, "Attempting to start service discovery: {}", res);
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mConnectionState) {
                    mConnectionState = BluetoothLEService.STATE_DISCONNECTED;
                }
				// Closing the handle and clearing the address means the next connect() never takes
				// the reuse branch and always calls connectGatt again. close() also interrupts the
				// sender thread.
				close() ;
				mBluetoothDeviceAddress = null;
				DQLog.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery moves the state to STATE_SERVICE_DISCOVERED. On failure
			// the state stays STATE_CONNECTED and nothing is broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (mConnectionState) {
                    mConnectionState = BluetoothLEService.STATE_SERVICE_DISCOVERED;
                }
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
			else {
				DQLog.w(TAG, "onServicesDiscovered received: {}", status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Wakes the sender thread so the next queued chunk goes out, whatever the write status.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				DQLog.w(TAG, "onCharacteristicWrite received: {}", status);
			}
                synchronized (lock) {
                	lock.notify();
                }
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			DQLog.d(TAG, "onCharacteristicChanged");
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the Binder given to the SDK
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder
	{
		public BluetoothLEService getService() {
			return BluetoothLEService.this;
		}
	}

	private Object lock = new Object();
	private LinkedBlockingQueue<QueueObject> bleQueue = new LinkedBlockingQueue<QueueObject>() ;

	/**
	 * Reports every failure as false rather than throwing: missing context, no BLE feature, no
	 * manager or adapter, or Bluetooth switched off.
	 */
	private boolean initializeBluetooth() {
        Context appCtx;
        try {
            appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
        } catch (DQNullContextException e1) {
            e1.printStackTrace();
            return false;
        }

		// Use this check to determine whether BLE is supported on the device.
        if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(TAG, "Bluetooth LE not supported.");
            return false;
        }

		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
				DQLog.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		if(!mBluetoothAdapter.isEnabled()) {
			DQLog.e(TAG, "Bluetooth not enabled.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * @return Returns true if the connection is initiated successfully. The connection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public boolean connect(BluetoothDevice device) {
		// The adapter is set up lazily on the first connect(). If that fails, connect() returns
		// false before any thread starts.
		if(mBluetoothAdapter == null) {
			if(!initializeBluetooth()) return false ;
		}

		if (device == null || device.getAddress() == null) {
			DQLog.w(TAG, "BluetoothAdapter not initialized or wrong devices.");
			return false;
		}

		// A new sender thread is started on every call that gets past the argument check,
		// including the reuse path below even when it returns false.
		if (sendDataThread != null) sendDataThread.interrupt();
		sendDataThread = new Thread(sendDataRunnable, "DraleLix BLE Send Data");
        sendDataThread.start();

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && device.getAddress().equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			DQLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_CONNECTING;
                }
				return true;
			} else {
				return false;
			}
		}
		// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
		if (mBluetoothGatt != null) mBluetoothGatt.close();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// Remembered so a later connect() to the same address can reuse this handle.
		mBluetoothDeviceAddress = device.getAddress();
		DQLog.d(TAG, "Trying to create a new connection.");
        synchronized (mConnectionState) {
            mConnectionState = STATE_CONNECTING;
            return true;
        }
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public synchronized void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			DQLog.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

        // Interrupting makes take() or wait() in the sender throw InterruptedException, which ends
        // run().
        if(sendDataThread != null) {
            sendDataThread.interrupt();
            sendDataThread = null ;
        }

        // The outcome arrives in onConnectionStateChange, which then calls close().
        mBluetoothGatt.disconnect();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are released properly.
	 */
	public synchronized void close() {
		if (mBluetoothGatt == null) {
			return;
		}

        if(sendDataThread != null) {
            sendDataThread.interrupt();
            sendDataThread = null ;
        }

		mBluetoothGatt.close();
		// A closed handle cannot be reused. Nulling it forces the next connect() through
		// connectGatt.
		mBluetoothGatt = null;
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			DQLog.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Request a write of the given bytes on a given {@code BluetoothGattCharacteristic}. The write result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to write to.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] byte_array) {
		// Returns false without writing when the data is null or there is no open handle. A true
		// result only means the stack accepted the request.
		if (byte_array == null || mBluetoothGatt == null) return false;

        characteristic.setValue(byte_array);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			DQLog.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		// Enabling locally does not make the peripheral send anything. The peripheral starts only
		// after the client configuration descriptor is written below.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// This is specific to update notification.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // The local setting is already applied when this returns false.
        if (descriptor == null) return false;
        
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
        return true;
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null, not an empty list, when there is no open handle.
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		Intent intent = null ;

		// equalsIgnoreCase is needed because UUID.toString() gives lowercase while the PROTO_*
		// constants are uppercase. Values from any other characteristic are dropped.
		if(characteristic.getUuid().toString().equalsIgnoreCase(PROTO_IN_CHAR)) {
			final byte[] data = characteristic.getValue();
			intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, data);
		}

        if(intent != null) this.sendBroadcast(intent);
	}

	// This UUID is mandated by Bluetooth SIG for enabling notifications features.
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * One pending write: the target characteristic and the bytes to send.
     */
    private class QueueObject {

    	private BluetoothGattCharacteristic writeCharacteristic;
    	private byte[] dataToWrite;

    	QueueObject(BluetoothGattCharacteristic writeCharacteristic, byte[] dataToWrite) {
			this.writeCharacteristic = writeCharacteristic;
			this.dataToWrite = dataToWrite;
		}

		BluetoothGattCharacteristic getWriteCharacteristic() {
			return writeCharacteristic;
		}

		byte[] getDataToWrite() {
			return dataToWrite;
		}
    }

    Thread sendDataThread;
    Runnable sendDataRunnable = new Runnable() {
        @Override
        public void run() {
        	try {
                while (true) {
                    QueueObject queueObject = bleQueue.take();
                    BluetoothGattCharacteristic characteristic = queueObject.getWriteCharacteristic();
                    byte[] data = queueObject.getDataToWrite();
                    if (characteristic != null && data != null) {
                        // Wait for onCharacteristicWrite before sending the next chunk
                        synchronized (lock) {
                            // The lock is taken before the write and, when the stack accepts the
                            // write, released only by wait(). This means the callback's notify
                            // cannot run before this thread is waiting.
                            if (BluetoothLEService.this.writeCharacteristic(characteristic, data)) {
                                lock.wait();
                            }
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Never blocks. The queue is unbounded, so offer() returns true. Items are sent in order, and
     * only while a sender thread started by connect() is running.
     */
    public boolean writeData(BluetoothGattCharacteristic proto_in_char, byte[] byte_array) {
        return bleQueue.offer(new QueueObject(proto_in_char, byte_array));
    }
}
