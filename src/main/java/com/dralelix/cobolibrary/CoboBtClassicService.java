package com.dralelix.cobolibrary;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.cobolibrary.interfaces.AuthenticationManagerListener;
import com.dralelix.sdk.core.DQUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bound service that holds the Bluetooth classic (SPP) link to a Cobo device. CoboHardwareModule
 * hears about it through the four broadcasts it registers for: authorized, data available (one
 * socket read per broadcast), disconnected and connection failed.
 */
public class CoboBtClassicService extends Service implements AuthenticationManagerListener {

    private static final String TAG = "CoboBtClassicService";

    public final static String ACTION_CLASSIC_AUTHORIZED = "com.dralelix.cobolibrary.ACTION_CLASSIC_AUTHORIZED";
    public final static String ACTION_CLASSIC_DISCONNECTED = "com.dralelix.cobolibrary.ACTION_CLASSIC_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.dralelix.cobolibrary.ACTION_DATA_AVAILABLE";
    public final static String CONNECTION_FAILED = "com.dralelix.cobolibrary.CONNECTION_FAILED";
    public final static String EXTRA_DATA = "com.dralelix.cobolibrary.EXTRA_DATA";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public class LocalBinder extends Binder {
        public CoboBtClassicService getService() {
            return CoboBtClassicService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    /**
     * Set by disconnect(), so the end of the read loop it causes is not reported as a lost link.
     */
    private volatile boolean mClosing;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Opens the SPP socket on a thread of its own. The link counts as authorized once the socket
     * is connected; a failure is reported as CONNECTION_FAILED. The unit is not needed by the
     * classic link.
     */
    public void authenticateWithDevice(final BluetoothDevice device, DQUnit unit) {
        disconnect();
        mClosing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    synchronized (CoboBtClassicService.this) {
                        if (mClosing) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                    }
                    socket.connect();
                } catch (IOException e) {
                    Log.e(TAG, "Connection failed: " + e.getMessage());
                    if (!mClosing) {
                        onAuthenticationFailed();
                    }
                    return;
                }
                onAuthenticationClassicSucceded(socket);
            }
        }, TAG + ".connect").start();
    }

    /**
     * Closes the link without a disconnection broadcast: CoboHardwareModule reports a deliberate
     * disconnection itself.
     */
    public synchronized void disconnect() {
        mClosing = true;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            mSocket = null;
        }
        mOutStream = null;
    }

    /**
     * Writes one Cobo frame (packet number index of count) to the link.
     */
    public boolean sendNotification(byte[] packet, int index, int count) {
        OutputStream out = mOutStream;
        if (out == null || packet == null) {
            return false;
        }
        try {
            out.write(packet);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Write of packet " + (index + 1) + "/" + count + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onAuthenticationSucceded(BluetoothGattCharacteristic txCharacteristic, BluetoothGattCharacteristic rxCharacteristic) {
        // Only the classic link is served here.
    }

    @Override
    public void onAuthenticationClassicSucceded(final BluetoothSocket socket) {
        final InputStream in;
        try {
            in = socket.getInputStream();
            mOutStream = socket.getOutputStream();
        } catch (IOException e) {
            onAuthenticationFailed();
            return;
        }
        broadcastUpdate(new Intent(ACTION_CLASSIC_AUTHORIZED));
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int bytes;
                    while ((bytes = in.read(buffer)) > 0) {
                        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                        intent.putExtra(EXTRA_DATA, Arrays.copyOf(buffer, bytes));
                        broadcastUpdate(intent);
                    }
                } catch (IOException e) {
                    Log.i(TAG, "Read ended: " + e.getMessage());
                }
                if (!mClosing && socket == mSocket) {
                    disconnect();
                    broadcastUpdate(new Intent(ACTION_CLASSIC_DISCONNECTED));
                }
            }
        }, TAG + ".read").start();
    }

    @Override
    public void onAuthenticationFailed() {
        disconnect();
        broadcastUpdate(new Intent(CONNECTION_FAILED));
    }

    private void broadcastUpdate(Intent intent) {
        sendBroadcast(intent);
    }
}
