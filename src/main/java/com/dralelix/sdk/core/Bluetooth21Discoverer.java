/*
 * Finds classic Bluetooth units through the system discovery broadcast. startDiscovering checks
 * the default adapter, registers mReceiver for ACTION_FOUND once, and starts adapter discovery.
 * Each found device whose name is DQIO followed by 16 characters is reported to the listener. The
 * serial is the name without its prefix, passed with a BluetoothClassicIdentifier. stopDiscovering
 * cancels discovery and unregisters the receiver. Failures are reported as DQError through the
 * listener.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class Bluetooth21Discoverer extends Discoverer {

    private static final String DQIO_NAME_PREFIX = "DQIO";
    /**
     * A full device name is 20 characters: the 4-character prefix plus a 16-character serial.
     */
    private static final int DQIO_NAME_LEN = 20;

    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_2_1;

    // Bluetooth discovery
    private BluetoothAdapter mBluetoothAdapter;
    private Context applicationContext;
    /**
     * Guards against registering mReceiver twice on repeated starts, and against unregistering it
     * when it was never registered.
     */
    private boolean receiverRegistered = false;

    Bluetooth21Discoverer(DiscovererListener listener) {
        super(listener);

        // Read once here. If the device has no adapter, every start reports error code 2.
        mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
    }

    @Override
    public void startDiscovering() {
        try {
            // Stored so stopDiscovering can unregister from the same context. It is set before the
            // adapter checks.
            applicationContext = SharedObjects.MAIN_INSTANCE.getAppCtx();
            if (mBluetoothAdapter == null) {
                listener.onDiscoveryError(new DQError(2,"Bluetooth"));
                return;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                listener.onDiscoveryError(new DQError(3,"Bluetooth not active"));
                return;
            }

            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            // The receiver stays registered across repeated starts until stopDiscovering clears
            // the flag.
            if (!receiverRegistered) {
                applicationContext.registerReceiver(mReceiver, filter);
                receiverRegistered = true;
            }

            // startDiscovery returning false is reported, but the receiver stays registered.
            if (!mBluetoothAdapter.startDiscovery()) {
                listener.onDiscoveryError(new DQError(Integer.MAX_VALUE, "Bluetooth discoverer can't start"));
            }
        } catch (DQNullContextException e) {
            listener.onDiscoveryError(new DQError(Integer.MAX_VALUE,"Bluetooth discoverer can't obtaing application context"));
        }
    }

    @Override
    public void stopDiscovering() {
        if (mBluetoothAdapter == null)
            return;
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Unregisters only when this instance registered, using the context saved by
        // startDiscovering.
        if (receiverRegistered) {
            applicationContext.unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public Integer getIdentifier() {
        return 2;
    }

    // The BroadcastReceiver that listens for discovered devices
    // and reports those named like DQ Units
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The switch on the action string throws if the action is null, and the general
                // catch below turns that into a "Fatal exception" error.
                switch (intent.getAction()) {

                    case BluetoothDevice.ACTION_FOUND:
                        // When discovery finds a device
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Both checks apply: "DQIO0123456789ABCDEF" passes and yields serial
                        // "0123456789ABCDEF", while a 19-character name is skipped.
                        if (device != null && device.getName() != null
                                && device.getName().startsWith(DQIO_NAME_PREFIX)
                                && device.getName().length() == DQIO_NAME_LEN) {
                            try {
                                String serial = device.getName().substring(
                                        DQIO_NAME_PREFIX.length());
                                listener.onDQUnitDiscovered(serial, new BluetoothClassicIdentifier((device)));
                            } catch (Exception e) {
                                listener.onDiscoveryError(new DQError(e.getMessage()));
                            }
                        }
                        break;
                    // Any other action is reported as error code 2 rather than ignored.
                    default:
                        listener.onDiscoveryError(new DQError(2, "Bluetooth discoverer received an action it can't handle!"));
                }
            } catch (IllegalStateException e) {
                listener.onDiscoveryError(new DQError(e.getMessage()));
            } catch (Exception e) {
                listener.onDiscoveryError(new DQError("Fatal exception"));
            }
        }
    };
}
