/*
 * Bridges the PMP2 SDK to the rest of the app, turning its callbacks into RxBus posts keyed by the
 * ACTION_ strings. A single instance initialises the SDK manager and imports one DBC resource
 * chosen by vehicle. searchPmp2 starts discovery and resets a serial-keyed map,
 * onNewPMP2Discovered fills it, and connectToPmp2WithSerial picks an entry and connects. The
 * connection callbacks then move that device between the connecting and connected fields. Live
 * property data goes into the GblPref filter, while command replies and router events are
 * forwarded on the bus, and one device serial is kept in private preferences.
 */
package com.welvara.multimediaplatform.v2.pmp2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.util.Log;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.GetDevicesListReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadSwVersionReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.DQPMP2Manager;
import com.dralelix.dquidpmp2.core.PMP2;
import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;
import com.hwangjr.rxbus.RxBus;
import com.welvara.multimediaplatform.ApplicationContext;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens both to the manager (discovery) and to each device it connects to (connection, data,
 * replies and router events), so one object receives every callback.
 */
@Keep
public class Pmp2Controller implements DQPMP2ManagerListener, PMP2Listener {

    public static final String ACTION_PMP2_DISCOVERED = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERED";
    public static final String ACTION_PMP2_CONNECTED = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_CONNECTED";
    public static final String ACTION_PMP2_DISCONNECTED = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCONNECTED";
    public static final String ACTION_PMP2_DISCOVERY_ERROR = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERY_ERROR";
    public static final String ACTION_GET_SW_VERSION = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION";
    public static final String ACTION_GET_DEVICE_LIST = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_DEVICE_LIST";
    public static final String ACTION_INQUIRY_ENTRY = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_INQUIRY_ENTRY";
    public static final String ACTION_INQUIRY_END = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_INQUIRY_END";
    public static final String ACTION_PMP2_DEVICE_CONNECTED = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_CONNECTED";
    public static final String ACTION_PMP2_DEVICE_DISCONNECTED = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_DISCONNECTED";
    public static final String ACTION_PMP2_DEVICE_ASSOCIATION_END = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_ASSOCIATION_END";
    public static final String ACTION_PMP2_BT_STATUS = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_BT_STATUS";
    public static final String ACTION_PMP2_NAME_CHANGED = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_NAME_CHANGED";
    public static final String ACTION_ABORT_INQUIRY = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_ABORT_INQUIRY";
    public static final String ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW";
    public static final String ACTION_PMP2_DELETE_ASSOCIATED_DEVICE = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DELETE_ASSOCIATED_DEVICE";
    public static final String ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE";

    private static final String TAG = "Pmp2Controller";

    private Context mContext;

    /**
     * Discovered devices keyed by serial; a rediscovered serial replaces the earlier entry. The
     * map is created only by searchPmp2, so it is null until a search has started.
     */
    private Map<String,PMP2> mDiscoveredPmp2;

    private static final String PREFERENCES_FILE_KEY = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.PREFERENCES_FILE_KEY";
    private static final String MY_PMP2_SERIAL_KEY = "com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.MY_PMP2_SERIAL_KEY";

    /**
     * Set while a connect is pending and cleared on success or failure; mConnectedPMP2 holds the
     * device only after onConnection has promoted it.
     */
    private PMP2 mConnectingPMP2;
    private PMP2 mConnectedPMP2;

    /**
     * Package-private and reached only through the holder below, so this setup runs once per
     * process. The vehicle code is read only here, so changing it later does not reload the DBC.
     */
    Pmp2Controller() {

        mContext = ApplicationContext.getAppContext();
        DQPMP2Manager.getInstance().init(mContext);
        DQPMP2Manager.getInstance().addListener(this);

        // pick the CAN database matching the selected vehicle code
        if(GblPref.vehicleSelected == 1100
                || GblPref.vehicleSelected == 1200
                || GblPref.vehicleSelected == 1400) {
            DQPMP2Manager.getInstance().importDbc(R.raw.vsette);
        } else if(GblPref.vehicleSelected == 1000
                || GblPref.vehicleSelected == 1500) {
            DQPMP2Manager.getInstance().importDbc(R.raw.california);
        } else if(GblPref.vehicleSelected == 1300) {
            DQPMP2Manager.getInstance().importDbc(R.raw.caponord);
        } else {
            // Code 1300 and any unlisted code load the same resource, so an unknown vehicle still
            // gets a database.
            DQPMP2Manager.getInstance().importDbc(R.raw.caponord);
        }
    }

    /**
     * The constructor runs when the holder class is first initialised, which happens on this first
     * call.
     */
    public static Pmp2Controller getInstance() {
        return Pmp2ControllerHelper.INSTANCE;
    }

    public void searchPmp2() {

        // A fresh map on each search drops devices found earlier, so a serial from an older search
        // can no longer be connected.
        mDiscoveredPmp2 = new HashMap<>();

        DQPMP2Manager.getInstance().startSearchingPMP2();
    }

    public void stopSearchPmp2() {

        DQPMP2Manager.getInstance().stopSearchingPMP2();
    }

    /**
     * Serials not in the current map are ignored without any event. The listener is added before
     * connect() so the connection callbacks reach this object.
     */
    public void connectToPmp2WithSerial(String serial) {

        PMP2 pmp2 = mDiscoveredPmp2.get(serial);

        if(pmp2 != null) {

            mConnectingPMP2 = pmp2;

            pmp2.addListener(this);

            pmp2.connect();
        }
    }

    public PMP2 getConnectedPMP2() {

        return mConnectedPMP2;
    }


    @Override
    public void onNewPMP2Discovered(PMP2 pmp2){

        PLog.d(TAG, "Found device");

        // Writes into the map created by searchPmp2, which must therefore have run before
        // discovery callbacks arrive.
        mDiscoveredPmp2.put(pmp2.getSerial(),pmp2);

        RxBus.get().post(ACTION_PMP2_DISCOVERED, pmp2);
    }

    public String getMyPmp2Serial(){

        // Returns an empty string when no serial has been saved.
        return getPmp2SharedPreferences().getString(MY_PMP2_SERIAL_KEY, "");

    }
    public void saveMyPmp2Serial(String serial ){

        SharedPreferences.Editor editor = getPmp2SharedPreferences().edit();

        editor.putString(MY_PMP2_SERIAL_KEY, serial);

        // commit() writes before returning, unlike apply(); its boolean result is not checked.
        editor.commit();
    }

    private void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    private SharedPreferences getPmp2SharedPreferences() {
        // Always uses the application context and MODE_PRIVATE, so the file is shared by every
        // caller in the app.
        return ApplicationContext.getAppContext().getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    }


    /**
     * Both error overloads only log; no bus event is posted for them.
     */
    @Override
    public void onErrorOccurred(Error error) {

        PLog.d(TAG, "onErrorOccurred");
    }

    @Override
    public void onConnection() {
        PLog.d(TAG, "onConnection");

        // Promotes the pending device. If no connect was pending, the connected field becomes null
        // and nothing is posted.
        mConnectedPMP2 = mConnectingPMP2;
        mConnectingPMP2 = null;

        if(mConnectedPMP2 != null) {

            // The bus post comes before the timeout and subscription are set, so subscribers see a
            // device that is not yet subscribed to its properties.
            RxBus.get().post(ACTION_PMP2_CONNECTED, mConnectedPMP2);

            mConnectedPMP2.setCommunicationTimout(10000);
            mConnectedPMP2.subscribeToAllProperties(100);
        }



    }

    @Override
    public void onDisconnection() {
        PLog.d(TAG, "onDisconnection");

        // Posted before clearing, so subscribers learn which device dropped. Nothing is posted if
        // nothing was connected, since the bus rejects a null payload.
        if(mConnectedPMP2 != null) {
            RxBus.get().post(ACTION_PMP2_DISCONNECTED, mConnectedPMP2);
        }

        mConnectedPMP2 = null;
    }

    @Override
    public void onConnectionFailed() {
        PLog.d(TAG, "onConnectionFailed");

        // A failed connect is reported under the discovery-error action with a fixed string.
        // Clearing the pending device afterwards keeps a later onConnection from promoting it.
        RxBus.get().post(ACTION_PMP2_DISCOVERY_ERROR, "Discovery Error");

        mConnectingPMP2 = null;


    }

    @Override
    public void onErrorOccurred(String s) {

        PLog.d(TAG, "onErrorOccurred");
    }

    @Override
    public void onDataReceived(Map<DQProperty, List<DQData>> map) {

        // Rekeys the data by property name for the filter; two properties with the same name would
        // leave only the later list.
        Map<String, List<DQData>> dQData = new HashMap<>();

        for(Map.Entry<DQProperty, List<DQData>> entry :  map.entrySet()) {

            dQData.put(entry.getKey().getName() ,entry.getValue());
        }
        // Live data, as with the dongle's data packets: Menu_Activity stops waiting for it.
        GblPref.CONNECTEDMODE = false;
        GblPref.Bd.Filter.ReceivedData(null, null, null, 0, dQData);

        // Pre-increment and then modulo keeps the counter in 0..99: at 99 it becomes 100, and 100
        // % 100 gives 0.
        GblPref.pmp2Vbatt_contatoreAggiornamento = (++GblPref.pmp2Vbatt_contatoreAggiornamento)%100;

    }



    @Override
    public void onCommandReplyMessageReceived(BTRouterCommandReply commandReply) {


        // Replies are routed by numeric command id. Only the first two ids are cast to typed
        // replies and reduced to their payload; the rest are posted whole, and unlisted ids are
        // dropped.
        if(commandReply.getCommandId() == 65034){

            GetDevicesListReply getDevicesListReply = (GetDevicesListReply) commandReply;

            // An empty list comes back as null, which the bus rejects: it is posted as an empty map.
            Map<Integer, String> devices = getDevicesListReply.getDevices();
            RxBus.get().post(ACTION_GET_DEVICE_LIST, devices != null ? devices : new HashMap<Integer, String>());

        } else if(commandReply.getCommandId() == 65286){

            ReadSwVersionReply readSwVersionReply = (ReadSwVersionReply) commandReply;

            RxBus.get().post(ACTION_GET_SW_VERSION, readSwVersionReply.getApplicationSwVersion());

        } else if(commandReply.getCommandId() == 65026){
            RxBus.get().post(ACTION_ABORT_INQUIRY,commandReply);
        } else if(commandReply.getCommandId() == 65036){
            RxBus.get().post(ACTION_PMP2_NAME_CHANGED,commandReply);
        } else if(commandReply.getCommandId() == 65028){
            RxBus.get().post(ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW,commandReply);
        } else if(commandReply.getCommandId() == 65030){
            RxBus.get().post(ACTION_PMP2_DELETE_ASSOCIATED_DEVICE,commandReply);
        } else if(commandReply.getCommandId() == 65029){
            RxBus.get().post(ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE,commandReply);
        }
    }

    /**
     * These router-event callbacks keep no state and forward each event unchanged on its own
     * action.
     */
    @Override
    public void onInquiryEntry(InquiryEntry inquiryEntry) {

        RxBus.get().post(ACTION_INQUIRY_ENTRY, inquiryEntry);
    }

    @Override
    public void onInquiryEnd(InquiryEnd inquiryEnd) {

        RxBus.get().post(ACTION_INQUIRY_END, inquiryEnd);
    }

    @Override
    public void onDeviceConnected(DeviceConnected deviceConnected) {

        RxBus.get().post(ACTION_PMP2_DEVICE_CONNECTED, deviceConnected);
    }

    @Override
    public void onDeviceDisconnected(DeviceDisconnected deviceDisconnected) {

        RxBus.get().post(ACTION_PMP2_DEVICE_DISCONNECTED, deviceDisconnected);
    }

    @Override
    public void onDeviceAssociationEnd(DeviceAssociationEnd deviceAssociationEnd) {

        RxBus.get().post(ACTION_PMP2_DEVICE_ASSOCIATION_END, deviceAssociationEnd);
    }

    @Override
    public void onBluetoothStatus(BluetoothStatus bluetoothStatus) {
        PLog.d(TAG, "onBluetoothStatus");

        RxBus.get().post(ACTION_PMP2_BT_STATUS, bluetoothStatus);
    }





    @Override
    public void onReplyTimeoutFiredForCommand(BTRouterCommand btRouterCommand) {

        // %02X prints the id in hex with at least two digits, so id 10 logs as "0x0A". A timeout
        // is only logged, so no reply event ever reaches subscribers.
        Log.d(TAG, String.format("onCommandTimeout 0x%02X", btRouterCommand.getCommandId()));

    }

    /**
     * Holder idiom: INSTANCE is built when this class is initialised, on first access from
     * getInstance.
     */
    private static class Pmp2ControllerHelper {
        private static final Pmp2Controller INSTANCE = new Pmp2Controller();
    }
}
