package com.dralelix.cobolibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dralelix.cobolibrary.interfaces.CoboDiscovererListener;

/**
 * Finds the Cobo device among the Bluetooth devices connected to the phone, through a profile
 * proxy and ServiceSPPListener. The constructor only stores its arguments; the search starts with
 * startDiscovering().
 */
public class CoboDiscoverer {

    private Context mContext;
    private CoboDiscovererListener mListener;
    private volatile boolean mDiscovering = false;

    public CoboDiscoverer(Context context, CoboDiscovererListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void startDiscovering() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            mListener.onDiscoveryError("Bluetooth not active");
            return;
        }
        mDiscovering = true;
        boolean requested = adapter.getProfileProxy(mContext, new ServiceSPPListener(new ServiceSPPListener.ISppConnectedListener() {
            @Override
            public void onDeviceFounded(BluetoothDevice dp) {
                if (mDiscovering) {
                    mListener.onDeviceDiscovered(dp);
                }
            }

            @Override
            public void onNothingFounded() {
                if (mDiscovering) {
                    mListener.onDiscoveryError("No Cobo device connected");
                }
            }
        }), BluetoothProfile.HEADSET);
        if (!requested) {
            mListener.onDiscoveryError("Bluetooth profile not available");
        }
    }

    /**
     * Results that arrive after this call are dropped.
     */
    public void stopDiscovering() {
        mDiscovering = false;
    }
}
