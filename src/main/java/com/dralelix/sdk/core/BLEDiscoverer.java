/*
 * Scans for nearby Bluetooth LE units and reports each one to the DiscovererListener with its
 * serial and a BluetoothLEIdentifier. The constructor picks the BLEDiscovery strategy on API 18
 * and above; otherwise the strategy stays null and start and stop do nothing. Starting initialises
 * the Bluetooth manager and adapter lazily. It stops any running scan and arms a Handler timer
 * that calls stopDiscovering after 30 seconds. Both strategies turn a 16-byte, byte-reversed
 * serial from the advertisement into a string. Setup failures go to the listener as DQError codes.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to discover Bluetooth Low Energy enabled DQ Units nearby
 */
@TargetApi(18)
class BLEDiscoverer extends Discoverer{

    private final static String TAG = "BLEDiscoverer";
    /**
     * Length of one scan in milliseconds, after which stopTimer ends it.
     */
    private final static int TIME_DISCOVERING = 30 * 1000;

    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;

    // Bluetooth LE
    private BluetoothManager   mBluetoothManager;
    private BluetoothAdapter   mBluetoothAdapter;

    /**
     * Null below API 18; every start or stop path returns early in that case.
     */
    private MyBLEDiscovery     bleDiscoverer;

    /**
     * Non-null exactly while a stop is pending. _stopDiscovering clears it, so a later start does
     * not stop twice.
     */
    private Handler mHandler;
    private Runnable stopTimer = new Runnable() {
        @Override
        public void run() {
            stopDiscovering();
        }
    };

    BLEDiscoverer(DiscovererListener listener){
        super(listener);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleDiscoverer = new BLEDiscovery();
        }else{
            DQLog.e(TAG, "Will not use BLE since Android API < 18");
            bleDiscoverer = null;
        }
    }

    @Override
    public void startDiscovering() {
        _startDiscovering();
    }

    /**
     * initializeBluetooth runs only while mBluetoothManager is null. Once the manager is set,
     * later calls skip the feature and enabled checks and rely on the strategy's own adapter
     * checks.
     */
    private void _startDiscovering() {
        if(bleDiscoverer == null){
            return;
        }

        boolean initRet;
        if (mBluetoothManager == null){
            initRet = initializeBluetooth();
            if(!initRet){
                return;
            }
        }

        // A start during a running scan cancels the pending stop and ends the current scan first,
        // so each start gets a fresh 30-second window.
        if(mHandler != null){
            mHandler.removeCallbacks(stopTimer);
            stopDiscovering();
        }

        // new Handler() binds to the calling thread's Looper, so start must be called from a
        // thread that has one.
        mHandler = new Handler();
        mHandler.postDelayed(stopTimer, TIME_DISCOVERING);

        bleDiscoverer.startDiscovery();
    }

    @Override
    public void stopDiscovering() {
        _stopDiscovering();
    }

    private void _stopDiscovering() {
        if(bleDiscoverer == null){
            return;
        }

        boolean initRet;
        if (mBluetoothManager == null){
            initRet = initializeBluetooth();
            if(!initRet){
                return;
            }
        }

        // Called both directly and by stopTimer. When stopTimer fires, removing its already-run
        // callback has no effect.
        bleDiscoverer.stopDiscovery();
        if(mHandler != null){
            mHandler.removeCallbacks(stopTimer);
        }
        mHandler = null;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public Integer getIdentifier() {
        return 1;
    }

    /**
     * Returns false after reporting the error for most failures: code 2 for no LE feature, no
     * manager or no adapter, and code 3 when Bluetooth is disabled. A missing application context
     * is only printed. On success mBluetoothAdapter is set for the strategies.
     */
    private boolean initializeBluetooth(){
        Context appctx;
        try {
            appctx = SharedObjects.MAIN_INSTANCE.getAppCtx();
        }catch (DQNullContextException e){
            e.printStackTrace();
            return false;
        }

        if (!appctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(TAG, "Bluetooth LE not supported.");
            listener.onDiscoveryError(new DQError(2, "Bluetooth LE not supported."));
            return false;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) appctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                DQLog.e(TAG, "Unable to initialize BluetoothManager.");
                listener.onDiscoveryError(new DQError(2, "Unable to initialize BluetoothManager."));
                return false;
            }
        }

        // The manager may already be assigned from an earlier call that failed later, so the
        // adapter is fetched again each time.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            listener.onDiscoveryError(new DQError(2, "Unable to obtain a BluetoothAdapter."));
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            DQLog.e(TAG, "Bluetooth not enabled.");
            listener.onDiscoveryError(new DQError(3,"Bluetooth LE"));
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class BLEDiscoveryLollipop implements MyBLEDiscovery{
        private BluetoothLeScanner leScanner;

        @Override
        public void startDiscovery() {
            DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - startDiscovery");
            // The scanner is fetched once and cached. If the adapter is null, leScanner stays null
            // and startScan cannot run.
            if(leScanner == null && mBluetoothAdapter != null){
                leScanner = mBluetoothAdapter.getBluetoothLeScanner();

                if(leScanner == null){
                    DQLog.e(TAG, "Unable to obtain a BluetoothLeScanner");
                    listener.onDiscoveryError(new DQError(Integer.MAX_VALUE, "Unable to obtain a BluetoothLeScanner"));
                    return;
                }
            }

            ScanFilter.Builder builder = new ScanFilter.Builder();
            // Filters on both the advertised name DQIO and the service UUID, so a device must
            // match both.
            builder.setDeviceName("DQIO").setServiceUuid(ParcelUuid.fromString("88FE7F19-B739-4029-909B-38A74465DD7B"));

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(builder.build());

            ScanSettings.Builder scanbuild = new ScanSettings.Builder();
            scanbuild.setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            if(mBluetoothAdapter.isEnabled()) {
                leScanner.startScan(filters, scanbuild.build(), leScanCallback);
            }
        }

        @Override
        public void stopDiscovery() {
            DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - stopDiscovery");
            if(leScanner != null) {
                if(mBluetoothAdapter.isEnabled()) {
                    leScanner.stopScan(leScanCallback);
                    return;
                }
            }
        }

        private ScanCallback leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - onScanResult");
                //Serial in manufacturerData!
                byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData(48059);
                if(manufacturerData == null)
                    return;

                // Only the first 16 bytes of the manufacturer data are used.
                byte[] serialBytes = new byte[16];
                System.arraycopy(manufacturerData, 0, serialBytes, 0, 16);

                // Reverses the bytes in place: a stored sequence 0F...00 comes back as 00...0F,
                // which restores the reading order of the serial.
                for (int i = 0; i < serialBytes.length / 2;  i++) {
                    byte tmp = serialBytes[i];
                    serialBytes[i] = serialBytes[serialBytes.length - 1 - i];
                    serialBytes[serialBytes.length - 1 - i] = tmp;
                }

                // Decoded with the platform default charset.
                String serial = new String(serialBytes, 0, 16);
                DQLog.d("BLEDiscoverer", "BLEDiscoveryLollipop - found new device with serial: " + serial);

                listener.onDQUnitDiscovered(serial, new BluetoothLEIdentifier(result.getDevice()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                DQLog.e("BLEDiscoverer", "BLEDiscoveryLollipop - onScanFailed with errorcode "+errorCode);
                // Scan failures are passed on as DQError with code Integer.MAX_VALUE.
                listener.onDiscoveryError(new DQError(Integer.MAX_VALUE, "onScanFailed with errorcode "+errorCode));
            }
        };
    }

    /**
     * Uses the pre-Lollipop startLeScan API. Scans only while the adapter exists and is enabled,
     * and stops likewise.
     */
    private class BLEDiscovery implements MyBLEDiscovery{
        @Override
        public void startDiscovery() {
            DQLog.d("BLEDiscoverer", "BLEDiscovery - startDiscovery");

            if(mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }

        @Override
        public void stopDiscovery() {
            DQLog.d("BLEDiscoverer", "BLEDiscovery - stopDiscovery");

            if(mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }

        private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    //scanrecord:
                    //  [4] 0x09 => Complete Local Name
                    //  [5..8] "DQIO" Name of device
                    //  [10] 0xFF => Manufacturer Specific Data
                    //  [13..28] Serial Number of device [serial is stored byte-reversed]
                    //  [30] 0x06 => Service data marker

                    if (scanRecord[4] == 9 && (scanRecord[10] & 0xFF) == 0xFF && scanRecord[30] == 6) {
                        // After the marker bytes match, the name at offsets 5..8 must also read
                        // DQIO.
                        if(!new String(scanRecord, 5, 4).equals("DQIO"))
                            return;

                        // Copies 16 bytes from offset 13, that is offsets 13..28, then reverses
                        // them exactly as the Lollipop path does.
                        byte[] serialBytes = new byte[16];
                        System.arraycopy(scanRecord, 13, serialBytes, 0, 16);

                        for (int i = 0; i < serialBytes.length / 2;  i++) {
                            byte tmp = serialBytes[i];
                            serialBytes[i] = serialBytes[serialBytes.length - 1 - i];
                            serialBytes[serialBytes.length - 1 - i] = tmp;
                        }

                        String serial = new String(serialBytes, 0, 16);
                        DQLog.d(TAG, "BLEDiscovery - found new device with serial: " + serial);

                        listener.onDQUnitDiscovered(serial, new BluetoothLEIdentifier(device));
                    }
                }
            };
    }

    /**
     * Common start and stop contract for the two scanning strategies.
     */
    private interface MyBLEDiscovery{
        void startDiscovery();
        void stopDiscovery();
    }
}
