/*
 * Manages one Bluetooth classic link to the device: connectToDevice binds the service, and
 * onServiceConnected registers the broadcast receiver and starts authentication with the stored
 * device and unit. The receiver's broadcasts then drive the rest: authorization creates a
 * CoboParser, incoming data is fed to it, and disconnection or failure tears it down. The parser
 * calls back into onPacketReceived and onCustomPacketReceived, which repost to the module's own
 * handler thread. Connection and data callbacks reach the listener on that thread, while
 * disconnection and error callbacks are called directly on the caller's thread. sendData works the
 * other way, splitting a buffer into frames and handing each to the service.
 */
package com.dralelix.cobolibrary;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.cobolibrary.interfaces.CoboHardwareModuleListener;
import com.dralelix.cobolibrary.interfaces.CoboParserListener;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The main class of the Cobo Hardware Communication Library.
 * It binds to the Bluetooth classic service, receiving and sending data from the Cobo through it.
 * You have to instance CoboHardwareModule and implement CoboHardwareModuleListener to handle all the callbacks.
 */
@SuppressWarnings("unused")
public class CoboHardwareModule implements CoboParserListener{

    /**
     * Needed for binding, receiver registration and stopping the service; connectToDevice refuses
     * to start while it is null.
     */
    private Context mContext;

    /**
     * Non-null from onServiceConnected until disconnect or loss of the service; sendData and
     * disconnect use it as the "bound" test.
     */
    private CoboBtClassicService mCoboClassicService = null;
    /**
     * First holds the bindService result, then is set true once the binder arrives; disconnect
     * needs it true as well as a service reference.
     */
    private boolean mIsClassicServiceRunning = false;
    private static final String TAG = "CoboHardwareModule";

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder comes from the service's in-process LocalBinder.
            mCoboClassicService = ((CoboBtClassicService.LocalBinder) service).getService();
            // The receiver is registered only once the service is bound, which matches disconnect,
            // where it is unregistered only when mCoboClassicService is non-null.
            mContext.registerReceiver(mClassicUpdateReceiver, makeClassicUpdateIntentFilter());
            // Uses the device and unit that connectToDevice stored before binding, so those fields
            // must be set before bindService is called.
            mCoboClassicService.authenticateWithDevice(mDevice,connectingUnit);
            mIsClassicServiceRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCoboClassicService = null;
            mIsClassicServiceRunning = false;
        }
    };

    private CoboParser mCoboParser;
    private CoboHardwareModuleListener mListener;

    /**
     * Dedicated thread on which connection and data callbacks reach the listener, away from the
     * thread that delivers broadcasts.
     */
    private HandlerThread mListenerHandlerThread;

    private Handler mListenerHandler;



    public CoboHardwareModule(Context context,CoboHardwareModuleListener listener) {
        mContext = context;
        mListener = listener;

        mListenerHandlerThread = new HandlerThread("com.dralelix.cobolibrary.CoboHardwareModule.mListenerHandlerThread");
        mListenerHandlerThread.start();
        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());
    }

    private DQUnit connectingUnit;
    BluetoothDevice mDevice;

    /**
     * Returns true when binding was requested or authentication was restarted; whether the link
     * succeeds is reported later through the receiver's broadcasts, not through this result.
     */
    public boolean connectToDevice(BluetoothDevice device,DQUnit connectingUnit) {
        if ((device == null) || (this.mContext == null)) {
            return false;
        }

        this.connectingUnit=connectingUnit;
        this.mDevice=device;
        // disconnect quits and nulls the thread, so a reconnect after disconnect builds a new
        // thread and handler here.
        if (mListenerHandlerThread == null) {
            mListenerHandlerThread = new HandlerThread("com.dralelix.cobolibrary.CoboHardwareModule.mListenerHandlerThread");
            mListenerHandlerThread.start();
            mListenerHandler = new Handler(mListenerHandlerThread.getLooper());
        }
        if(mCoboClassicService==null){
            Intent gattServiceIntent = new Intent(mContext, CoboBtClassicService.class);
            // bindService only reports whether binding could start; the service object itself
            // arrives later in onServiceConnected.
            mIsClassicServiceRunning =  mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if(mIsClassicServiceRunning){
                Log.d(TAG,"bindService true");
                return true;
            }else{
                Log.d(TAG,"bindService false");
                return false;
            }
        }else{
            // Already bound: authenticate again straight away, without binding or registering the
            // receiver a second time.
            mCoboClassicService.authenticateWithDevice(mDevice,connectingUnit);
            return true;
        }

    }
    /**
     * These four actions are exactly the cases the receiver's switch handles.
     */
    private static IntentFilter makeClassicUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralelix.cobolibrary.ACTION_CLASSIC_DISCONNECTED");
        intentFilter.addAction("com.dralelix.cobolibrary.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.dralelix.cobolibrary.ACTION_CLASSIC_AUTHORIZED");
        intentFilter.addAction("com.dralelix.cobolibrary.CONNECTION_FAILED");
        return intentFilter;
    }
    /**
     * Returns false when nothing is bound; silently skips the listener's disconnection callback,
     * as in the connection-failure path, which has already reported an error.
     */
    public boolean disconnect(boolean silently)
    {
        if (mCoboClassicService == null || (mIsClassicServiceRunning==false)) {
            return false;
        }
        // Order matters: the service drops the link first, then the binding and receiver are
        // released and the service is stopped.
        mCoboClassicService.disconnect();
        mContext.unbindService(mServiceConnection);
        mContext.unregisterReceiver(mClassicUpdateReceiver);
        mContext.stopService(new Intent(mContext, CoboBtClassicService.class));
        if (mListenerHandlerThread != null) {
            // quitSafely lets callbacks already queued on the thread still run before it ends.
            mListenerHandlerThread.quitSafely();
            mListenerHandlerThread = null;
        }
        mCoboClassicService=null;
        // Called directly on the caller's thread, because the listener thread has just been told
        // to quit.
        if (!silently)
            mListener.onCoboHardwareModuleDisconnection();
        return true;
    }

    // Handles various events fired by the Service.
    // ACTION_DATA_AVAILABLE: received data from the device.
    private final BroadcastReceiver mClassicUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts registered without a handler are delivered on the main thread, so each
            // case here runs there.
            final String action = intent.getAction();
            switch (action){
                case "com.dralelix.cobolibrary.ACTION_CLASSIC_DISCONNECTED": {
                    // Destroying the parser stops its thread, and later data broadcasts are
                    // ignored until the next authorization.
                    if (mCoboParser != null) {
                        mCoboParser.destroy();
                        mCoboParser = null;
                    }

                    mListener.onCoboHardwareModuleDisconnection();
                }
                    break;
                case "com.dralelix.cobolibrary.ACTION_CLASSIC_AUTHORIZED": {
                    // A new parser, with its own thread and empty receive buffer, is made for each
                    // authorization.
                    mCoboParser = new CoboParser(CoboHardwareModule.this);

                    postToListener(new Runnable(){
                        @Override
                        public void run() {
                            mListener.onCoboHardwareModuleConnection();

                        }
                    });
                }
                break;
                case "com.dralelix.cobolibrary.ACTION_DATA_AVAILABLE": {
                    if (mCoboParser != null) {
                        // Data that arrives before authorization, or after teardown, is dropped
                        // because there is no parser.
                        mCoboParser.appendData(intent.getByteArrayExtra("com.dralelix.cobolibrary.EXTRA_DATA"));
                    }
                }
                    break;
                case "com.dralelix.cobolibrary.CONNECTION_FAILED":{
                    if (mCoboParser != null) {
                        mCoboParser.destroy();
                        mCoboParser = null;
                    }
                    // The error is reported first, and disconnect(true) then tears down without a
                    // second, disconnection callback.
                    mListener.onCoboHardwareModuleError(new DQError("Connection Failed"));
                    disconnect(true);
                }
                default:
                    // do nothing
            }
        }
    };


    /**
     * Send a dataBuffer to the Cobo. The framework takes charge to packetize the buffer.
     *
     * @param dataBuffer Data Buffer to be sent.
     *
     * @return Value that indicates if packets were created and handed to the service.
     */
    public boolean sendData(byte[] dataBuffer){

        if (mCoboClassicService == null ) {
            return false;
        }

        Log.i(TAG, "Sendata To Socket");
        Vector<byte[]> packetsToSend = new Vector<>();
        // Custom out-commands are not framed; only their embedded payload is sent, as a single
        // packet.
        if(!CoboParser.isCustomDataOut(dataBuffer)){
            packetsToSend = CoboParser.createPacketForData(dataBuffer);
        }else{
            packetsToSend = CoboParser.createPacketForCustomDataOut(dataBuffer);
        }


        // A null or empty packet list means nothing was sent, so the method returns false.
        if (packetsToSend != null && packetsToSend.size() > 0) {
            int i = 0;
            for (byte[] packet : packetsToSend) {

                // Builds a spaced hex dump of the packet only for the debug log.
                StringBuilder hex = new StringBuilder(packet.length);
                for (int j = 0; j < packet.length; j++) {
                    hex.append(String.format("%02X ", packet[j]));
                }

                Log.d(TAG, "Notifying " + packet.length + " bytes: " + hex.toString());
                // Each packet is passed with its index and the total count; a refused packet is
                // only logged and the rest are still sent, so the result stays true.
                if (mIsClassicServiceRunning
                        && (!mCoboClassicService.sendNotification(packet, i, packetsToSend.size()))){
                        Log.e(TAG, "sendNotification returns false");
                }
                i++;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /// CoboParserListener


    /**
     * Method to parse a received packet from the Cobo.
     *
     * @param packet The packet received from the Cobo
     */
    @Override
    public void onPacketReceived(final byte[] packet){

        // The parser calls this on its own thread; reposting puts the listener's data callbacks on
        // the module's thread.
        postToListener(new Runnable(){
            @Override
            public void run() {
                mListener.onCoboHardwareModuleReceiveData(packet);

            }
        });

    }


    /**
     * Method to manage a custom packet received from the Cobo: it is wrapped with a header and a checksum.
     *
     * @param packet The custom packet received from the Cobo
     */
    @Override
    public void onCustomPacketReceived(byte[] packet){
        List<Byte> dq_packet = new ArrayList<Byte>();
        // Fixed header of eight bytes in which byte 4 is the payload length plus three and byte 7
        // is the payload length. For a payload {0x01, 0x02} the header bytes sum to 215, and
        // adding 1 and 2 gives 218, so the checksum byte is 0xDA and the result is 11 bytes long.
        byte[] dq_packet_header = new byte[]{(byte) 0x44, (byte) 0x51, (byte) 0x00, (byte) 0x30, (byte) (0x03 + packet.length), (byte) 0x01, (byte) 0x0A, (byte) (packet.length)};
        for (int i = 0; i < dq_packet_header.length; i++) {
            dq_packet.add(dq_packet_header[i]);
        }
        for (int i = 0; i < packet.length; i++) {
            dq_packet.add(packet[i]);
        }

        int checksum = 0;
        for (int i = 0; i < dq_packet.size(); i++) {
            // Masking with 0xFF sums each byte as unsigned; only the low eight bits of the sum are
            // kept as the checksum.
            checksum = checksum + (dq_packet.get(i) & 0xFF);
        }
        byte chk = (byte)(checksum & 0xff);
        dq_packet.add(chk);
        final byte[] dq_packet_data = new byte[dq_packet.size()];
        for (int i = 0; i < dq_packet_data.length; i++) {
            dq_packet_data[i] = dq_packet.get(i);
        }
        postToListener(new Runnable(){
            @Override
            public void run() {
                mListener.onCoboHardwareModuleReceiveData(dq_packet_data);

            }
        });



    }

    /**
     * Drops the callback without error when there is no handler or no listener.
     */
    private void postToListener(Runnable mRunnable){
        if ((mListenerHandler != null) && (mListener != null)){
            mListenerHandler.post(mRunnable);
        }
    }
}
