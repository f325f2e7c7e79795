package com.dralelix.dquidpmp2.sdkmodules;

import android.bluetooth.BluetoothDevice;

import com.dralelix.cobolibrary.CoboHardwareModule;
import com.dralelix.cobolibrary.interfaces.CoboHardwareModuleListener;
import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.BluetoothClassicIdentifier;
import com.dralelix.sdk.core.DQConnectivityType;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQUnit;
import com.dralelix.sdk.core.HardwareIdentifier;
import com.dralelix.sdk.core.HardwareModule;

/**
 * Module in charge of the physical connection with PMP2 units
 */
public class PMP2HardwareModule extends HardwareModule implements CoboHardwareModuleListener {

    private static final String TAG = "PMP2HardwareModule";

    private CoboHardwareModule mCoboHwModule;

    private DQUnit mConnectedUnit;
    private DQUnit mConnectingUnit;

    public PMP2HardwareModule() {
        super();
        mCoboHwModule = new CoboHardwareModule(SharedUtils.getInstance().getContext(), this);
    }

    /**
     * Method called when a connection must be performed.
     *
     * @param unit unit we want to connect
     */
    @Override
    public boolean connect(DQUnit unit) {
        DQPMP2Log.debug(TAG, "connect");
        // NOTE: remember to look for a valid identifier
        BluetoothDevice device = null;
        // scan all the available identifiers
        for (HardwareIdentifier i : unit.getHardwareIdentifiers()) {
            // Only the first identifier that is a BluetoothClassicIdentifier wrapping a
            // BluetoothDevice is used; any others are ignored.
            if ((i instanceof BluetoothClassicIdentifier) && (i.getDeviceIdentifier() instanceof BluetoothDevice)) {
                device = (BluetoothDevice) i.getDeviceIdentifier();
                break;
            }
        }
        // stop if there is not a valid identifier
        if (device == null) {
            // Returning here leaves mConnectingUnit untouched, so a unit recorded by an earlier
            // attempt stays recorded.
            return false;
        }
        // store connecting unit for future uses
        mConnectingUnit = unit;
        // perform the connection
        boolean result = mCoboHwModule.connectToDevice(device, unit);
        // mConnectingUnit is set before the attempt and kept even when connectToDevice returns
        // false; only the connection callback clears it.
        return result;
    }

    /**
     * Method called when a disconnection must be performed
     *
     * @param unit unit we want to disconnect
     */
    @Override
    public boolean disconnect(DQUnit unit) {
        // The unit argument is not used; whatever device the inner module holds is disconnected.
        return mCoboHwModule.disconnect(false);
    }

    /**
     * Method called when a byte[] must be sent to a connected unit
     *
     * @param unit   destination unit
     * @param buffer byte[] to send
     */
    @Override
    public boolean sendData(DQUnit unit, byte[] buffer) {
        // The unit argument is not used; the bytes go to the single device of the inner module,
        // and false comes back only from it or when it is absent.
        boolean result = false;
        if (mCoboHwModule != null) {
            result = mCoboHwModule.sendData(buffer);
        }
        return result;
    }


    /**
     * Get the DQConnectivity type of the module
     */
    @Override
    public DQConnectivityType getDQConnectivityType() {
        return DQConnectivityType.Bluetooth_2_1;
    }

    /**
     * Get the identifier of the module
     */
    @Override
    public Integer getIdentifier() {
        return 10;
    }

    @Override
    public boolean isAvailable() {
        // Bluetooth possible exceptions might need to be handled here.
        return true;
    }

    @Override
    public void onCoboHardwareModuleConnection() {
        // Copy before clearing, so the unit being connected becomes the connected one; reversing
        // these two lines would report null.
        mConnectedUnit = mConnectingUnit;
        mConnectingUnit = null;
        listener.onConnection(this, mConnectedUnit);
    }

    @Override
    public void onCoboHardwareModuleDisconnection() {
        // Before a connection completes mConnectedUnit is null, so the pending unit is reported
        // instead. mConnectedUnit is cleared here before the unit is reported.
        DQUnit unit = (mConnectedUnit == null ? mConnectingUnit : mConnectedUnit);
        mConnectedUnit = null;
        listener.onDisconnection(this, unit);
    }

    @Override
    public void onCoboHardwareModuleReceiveData(byte[] data) {
        // mConnectedUnit is still null if data arrives before the connection callback.
        listener.onDataReceived(this, mConnectedUnit, data);
    }

    @Override
    public void onCoboHardwareModuleError(Error e) {
        // Same fallback as on disconnection; only the message of the Error is carried into the
        // DQError.
        listener.onHardwareError(this, (mConnectedUnit == null ? mConnectingUnit : mConnectedUnit), new DQError(e.getMessage()));
    }
}
