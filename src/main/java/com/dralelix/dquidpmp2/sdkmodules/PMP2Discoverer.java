package com.dralelix.dquidpmp2.sdkmodules;

import android.bluetooth.BluetoothDevice;

import com.dralelix.cobolibrary.CoboDiscoverer;
import com.dralelix.cobolibrary.interfaces.CoboDiscovererListener;
import com.dralelix.dquidpmp2.core.ConfigurationManager;
import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.BluetoothClassicIdentifier;
import com.dralelix.sdk.core.DQConnectivityType;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.Discoverer;
import com.dralelix.sdk.core.DiscovererListener;

/**
 * Class used to discover PMP2 units
 */
public class PMP2Discoverer extends Discoverer implements CoboDiscovererListener {

    private static final String TAG = "PMPDiscoverer";

    private CoboDiscoverer mCoboDiscoverer;

    /**
     * Constructor
     *
     * @param listener
     */
    public PMP2Discoverer(DiscovererListener listener) {
        super(listener);
        // create internal discoverer object that exposes only the mechanisms to discover devices (via BT)
        mCoboDiscoverer = new CoboDiscoverer(SharedUtils.getInstance().getContext(), this);
    }

    /**
     * Start discovering PMP2 units
     */
    @Override
    public void startDiscovering() {
        // Guards every call on the inner discoverer, which the constructor always creates.
        if (mCoboDiscoverer != null) {
            mCoboDiscoverer.startDiscovering();
        }
    }

    /**
     * Stop discovering PMP2 units
     */
    @Override
    public void stopDiscovering() {
        if (mCoboDiscoverer != null) {
            mCoboDiscoverer.stopDiscovering();
        }
    }

    /**
     * Get the DQConnectivity type of the discoverer
     *
     * @return Connectivity
     */
    @Override
    public DQConnectivityType getDQConnectivityType() {
        return DQConnectivityType.Bluetooth_2_1;
    }

    /**
     * Get the identifier of the discoverer
     */
    @Override
    public Integer getIdentifier() {
        return 1;
    }

    /**
     * Called by CoboDiscoverer for each Bluetooth device it finds; the same derived address is
     * stored and reported, so both must stay in step.
     */
    @Override
    public void onDeviceDiscovered(BluetoothDevice device) {
        // The unit id is 3000 followed by the MAC without colons, e.g. "00:11:22:AA:BB:CC" gives
        // "3000001122AABBCC".
        DQPMP2Log.debug(TAG, "New device discovered");
        // calculate unique address
        String bdaddress = "" + 3000 + device.getAddress().replace(":", "");
        // save device into DQPMP2 internal config (note that this code could be omitted if there is not the need to maintain this info for future scanning)
        ConfigurationManager.getInstance().saveConfiguration(device.getName(), bdaddress);
        // inform the DQSDKCore  that a new unit is discovered
        listener.onDQUnitDiscovered(bdaddress, new BluetoothClassicIdentifier(device));
    }

    @Override
    public void onDiscoveryError(String errorMessage) {
        DQPMP2Log.error(TAG, "onDiscoveryError");
        // The errorMessage text is not forwarded; listeners always receive code Integer.MAX_VALUE
        // and the fixed text "onDiscoveryError".
        listener.onDiscoveryError(new DQError(Integer.MAX_VALUE, "onDiscoveryError"));
    }
}
