/*
 * Connects the app to a Bluetooth data device through the SDK's BluetoothManager and turns its
 * events into dashboard values. The constructor registers this instance as the SDK's event
 * handler, so connection, acknowledgement, error and data events arrive in handleMessage. After
 * connecting it authenticates, and each acknowledgement then moves one pending step forward,
 * chosen by boolean flags: sending the CAN and K-line selection, filters and session commands.
 * Each data event drains the incoming CAN, K-line, digital and analog queues into the CanData,
 * KlineValue, Digital and Analogic slots, then passes them together to Filters.ReceivedData.
 * Several steps call through GblPref.Bd rather than this, and the selection arrays are static, so
 * they are shared by every instance.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.welvara.multimediaplatform.Functions.Filters;
import com.welvara.multimediaplatform.Utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import belvanor.bluedash.SDK.BluetoothManager;
import belvanor.bluedash.SDK.ByteArray;
import belvanor.bluedash.SDK.CANEntities;
import belvanor.bluedash.SDK.DataManager;
import belvanor.bluedash.SDK.HexUtilities;
import belvanor.bluedash.SDK.IncomingMessages;
import belvanor.bluedash.SDK.KLineEntities;

/**
 * Extends Handler so the SDK can post its events as Message objects, which handleMessage receives.
 */
public class BlueDashMethod extends Handler
{
    /*
     * Invio Messaggi
     */
    public static ArrayList<String> signalsSelected = new ArrayList<String>();
    /**
     * Parallel arrays: entry i of the priority, RLI and diagnostic-service arrays together form
     * one K-line request, and only entries 0 to KlineSelectedNumber-1 are sent by setting(). There
     * are 200 slots.
     */
    public static int[] KlinePrioritiesSelected = new int[200];
    public static byte[] KlineRliSelected = new byte[200];
    public static byte[] KlineDiagServiceSelected = new byte[200];
    /**
     * Number of valid entries in the three parallel arrays. setting() sends K-line requests only
     * when this is above zero.
     */
    public static int KlineSelectedNumber = 0;
    public BluetoothManager btManager_;
    public DataManager dataManager_;
    /**
     * Counts data events but stops at 10.
     */
    int indexLog;
    SharedPreferences preferences;
    Context context;
    /**
     * Once true it is never cleared here, so FinActivity is started at most once per instance,
     * whether by an error event or by a lost connection.
     */
    private boolean Started = false;
    /**
     * Pending-request flags. On each acknowledgement, handleMessage acts on the first flag that is
     * set, in its fixed order, and clears it.
     */
    public boolean settingRequested = false;
    public boolean settingRequestedKDTC = false;
    public boolean openSessionRequested = false;
    public boolean closeSessionRequested = false;
    public boolean passkeySetRequested = false;
    public boolean authRequested = false;
    public boolean forceConnectionClose = false;
    public boolean entered = false;
    public boolean openBelvanor = false;
    /**
     * Becomes true on the first data event after an error or connection loss. It is used to
     * dismiss the waiting dialog only once.
     */
    public boolean GOTDATA = false;
    /**
     * Result of printReceivedKdtc. It holds a single empty string when records arrived but none
     * qualified.
     */
    public String[] KDTCmessage = null;
    /*
     * Ricezione KRLI
     */
    private KRLIDataObject[] KlineValue = new KRLIDataObject[3];
    /*
     * Ricezione CAN
     */
    public CanDataObject[] CanData = new CanDataObject[30];
    /*
     * Ricezione ANALOGIC
     */
    public double[] Analogic = new double[4];
    /*
     * Ricezione Digital
     */
    public static int Digital;
    /*
     * Errori
     */
    String Err = "";
    /*
     * Filter
     */
    public Filters Filter;

    public static double speed;

    double valueprec = 12;

    /**
     * Starts FinActivity with the message under ERR and TIPO set to 1. The context must be able to
     * start an activity.
     */
    public void StartErrorIntent(String lb_err){
        Intent intent = new Intent();
        intent.putExtra("ERR", lb_err);
        intent.putExtra("TIPO", 1);
        intent.setClass(context, FinActivity.class);
        context.startActivity(intent);
    }

    public BlueDashMethod(Context activity)
    {
        try
        {
            context = activity;

            // The SDK singletons are only set up for vehicle codes below 1300. For other codes
            // btManager_ and dataManager_ stay null, so the connection and setting methods need a
            // code below 1300.
            if(GblPref.vehicleSelected<1300)
            {
                btManager_ = BluetoothManager.getInstance();
                // Registering this handler is what routes SDK events into handleMessage.
                btManager_.setEventHandler(this);
                dataManager_ = DataManager.getInstance(activity, R.raw.class.getFields());
            }
            /*
            Valori di CAN
             */
            CanData[0] = new CanDataObject("user_torque",0,0);
            CanData[1]=new CanDataObject("high_lamp",0,0);
            CanData[2]=new CanDataObject("oil_alarm",0,0);
            CanData[3]=new CanDataObject("fuel_reserve",0,0);
            CanData[4]=new CanDataObject("ABS_ON",0,0);
            CanData[5]=new CanDataObject("ATC_TUNE",0,0);
            CanData[6]=new CanDataObject("fuel_bar",0,0);
            CanData[7]=new CanDataObject("odometer",0,0);
            CanData[8]=new CanDataObject("WHTUNED",0,0);
            CanData[9]=new CanDataObject("APRC_STATO",0,0);
            CanData[10]=new CanDataObject("TRACLEVEL",0,0);
            CanData[11]=new CanDataObject("battery_voltage",0,0);
            CanData[12]=new CanDataObject("water_temp",0,0);
            CanData[13]=new CanDataObject("rear_speed",0,0);
            CanData[14]=new CanDataObject("front_speed",0,0);
            CanData[15]=new CanDataObject("consumometro",0,0);
            CanData[16]=new CanDataObject("engine_speed",0,0);
            CanData[17]=new CanDataObject("sensore_folle",0,0);
            CanData[18]=new CanDataObject("APRC_STATO",0,0);
            Log.d("aprc","candata 18: "+CanData[18]);
            CanData[19] =new CanDataObject("TRACLEVEL",0,0);
            CanData[20]=new CanDataObject("battery_voltage",0,0);
            CanData[21]=new CanDataObject("water_temp",0,0);
            CanData[22]=new CanDataObject("throttle",0,0);
             /*
            Valori di KRLI
             */
            KlineValue[0] = new KRLIDataObject(HexUtilities.getHexString((byte) 0x30),0,0);
            KlineValue[1] = new KRLIDataObject(HexUtilities.getHexString((byte) 0x34),0,0);
            if(GblPref.vehicleSelected==512)
                KlineValue[2] = new KRLIDataObject(HexUtilities.getHexString((byte) 0x4F),0,0);
            else
                KlineValue[2] = new KRLIDataObject(HexUtilities.getHexString((byte) 0x39),0,0);
            /*
            KLINE DATA REQUEST
             */
            KlineRliSelected[0] = 0x30;
            KlinePrioritiesSelected[0] = 0xFF;
            KlineDiagServiceSelected[0] = 0x21;

            KlineRliSelected[1] = 0x34;
            KlinePrioritiesSelected[1] = 0xFF;
            KlineDiagServiceSelected[1] = 0x21;

            if(GblPref.vehicleSelected==512)
               KlineRliSelected[2] = 0x4F;
            else
               KlineRliSelected[2] = 0x39;
            KlinePrioritiesSelected[2] = 0xFF;
            KlineDiagServiceSelected[2] = 0x21;
            /*
            FILTRYSET
             */
            Filter=new Filters(context);
            // A Filters error raises an exception, which the catch below only logs. The object is
            // then left usable but partly set up.
            if(Filter.getError()!="" && Filter.getError()!="null"){
                throw new Exception(Filter.getError());
            }
        }
        catch(Exception ex)
        {
            PLog.i("HEREE1", "");
        }
        // Runs after the try block even when construction failed, so stale SDK queues are cleared
        // before the first data event.
        if(GblPref.vehicleSelected<1300)
            IncomingMessages.clearData();
    }

    /**
     * Drains the KDTC queue and keeps codes whose status value is 3 and whose text is non-empty.
     * For example, codes A (status 3), B (status 1) and C (status 3) give KDTCmessage {A, C} and
     * return true.
     */
    public boolean printReceivedKdtc()
    {
        if(GblPref._debug) PLog.d("BLUEDASHMETHOD -> PRINTRECEIVEDKDTC().", "PRINTRECEIVEDKDTC().");
        ArrayList<String> items = new ArrayList();
        while(IncomingMessages.isKDTCDataPresent())
        {
            KLineEntities.KDtcdData data = IncomingMessages.getKDTCData();
            int val = data.getStatusValue();
            String code = data.getDtcValueAsString();
            if(code!=null && code!="" && val == 3){
                items.add(code);
            }
            // Set for every record, even one that is filtered out, and never reset here. After the
            // first record, every later call returns true and rebuilds KDTCmessage.
            entered=true;
        }
        if(entered){
            if(items.size()>0){
                KDTCmessage=new String[items.size()];
                for(int k = 0; k< items.size(); k++)
                    KDTCmessage[k] = items.get(k);
            }
            else
            {
                KDTCmessage=new String[1];
                KDTCmessage[0]="";
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Drains the K-line queue and keeps only the newest value for each known RLI. Records with
     * other RLIs are dropped.
     */
    public void printReceivedKrli() throws Exception{
        if(GblPref._debug) PLog.d("BLUEDASHMETHOD -> PRINTRECEIVEDKRLI().", "PRINTRECEIVEDKRLI().");
        while(IncomingMessages.isKRLIDataPresent())
        {
            KLineEntities.KRLIData data = IncomingMessages.getKRLIData();
            String rli = HexUtilities.getHexString(data.getRli());
            // The value is read as a 16-bit big-endian number from its first two bytes. For
            // example, bytes 0x01 0x2C give 300.
            double value = composeInt(data.getValue());
            long timestamp = data.getTimestamp();
            if(GblPref._debug){
                PLog.i("Srv: ", HexUtilities.getHexString(data.getDiag_srv()));
                PLog.i("Rli ", HexUtilities.getHexString(data.getRli()));
                PLog.i(" valueRli: ", HexUtilities.getHexString(data.getValue()));
            }
            KRLIDataObject temp= new KRLIDataObject(rli,value,timestamp);
            if(data.getRli()==0x30) KlineValue[0]=temp;
            else if(data.getRli()==0x34) KlineValue[1]=temp;
            else if(data.getRli()==0x39 && GblPref.vehicleSelected!=512) KlineValue[2]=temp;
            else if(data.getRli()==0x4F && GblPref.vehicleSelected==512) KlineValue[2]=temp;
        }
    }

    /**
     * Drains the CAN queue into fixed CanData slots chosen by signal name, compared without regard
     * to case. A later record for the same name overwrites an earlier one, and unknown names are
     * dropped.
     */
    public void printReceivedCan()
    {
        if(GblPref._debug) PLog.d("BLUEDASHMETHOD -> PRINTRECEIVEDCAN().", "PRINTRECEIVEDCAN().");
        while(IncomingMessages.isCanDataPresent())
        {
            CANEntities.CANData data = IncomingMessages.getCanData();
            String signalName = data.getName();
            PLog.d("CAN","NAME "+data.getName()+ " VALUE "+ data.getValue());
            double signalValue = data.getValue();
            long timestamp = data.getTimestamp();
            if(GblPref._debug)
            {
                PLog.i("ValueGauge2Signal: ", data.getName());
                PLog.i("ValueGauge2SignalValue: ", String.valueOf(data.getValue()));
            }
            CanDataObject temp= new CanDataObject(signalName,signalValue,timestamp);
            // Vehicle 1000 has its own name-to-slot table that also fills slots 19 to 29. The slot
            // decides where a value lands, not the name preset there: for example, wheel_ratio
            // replaces slot 12, which the constructor preset as water_temp.
            if(GblPref.vehicleSelected==1000) {
                if (signalName.equalsIgnoreCase("user_torque"))
                    CanData[0] = temp;
                else if (signalName.equalsIgnoreCase("fuel_bar"))
                    CanData[6] = temp;
                else if (signalName.equalsIgnoreCase("odometer"))
                    CanData[7] = temp;
                else if (signalName.equalsIgnoreCase("WHTUNED"))
                    CanData[8] = temp;
                else if (signalName.equalsIgnoreCase("APRC_STATO"))
                    CanData[9] = temp;
                else if (signalName.equalsIgnoreCase("TRACLEVEL"))
                    CanData[10] = temp;
                else if (signalName.equalsIgnoreCase("battery_voltage"))
                    CanData[11] = temp;
                else if (signalName.equalsIgnoreCase("wheel_ratio"))
                    CanData[12] = temp;
                else if (signalName.equalsIgnoreCase("rear_speed"))
                    CanData[13] = temp;
                else if (signalName.equalsIgnoreCase("front_speed"))
                    CanData[14] = temp;
                else if (signalName.equalsIgnoreCase("consumometro"))
                    CanData[15] = temp;
                else if (signalName.equalsIgnoreCase("engine_speed"))
                    CanData[16] = temp;
                else if (signalName.equalsIgnoreCase("vehicle_speed"))
                    CanData[17] = temp;
                else if (signalName.equalsIgnoreCase("sensore_folle"))
                    CanData[18] = temp;
                else if (signalName.equalsIgnoreCase("RLDoorSts"))
                    CanData[19] = temp;
                else if (signalName.equalsIgnoreCase("TrunkSts"))
                    CanData[20] = temp;
                else if (signalName.equalsIgnoreCase("DriverHRWindowSts"))
                    CanData[21] = temp;
                else if (signalName.equalsIgnoreCase("throttle"))
                    CanData[22] = temp;
                else if (signalName.equalsIgnoreCase("HeadLightsSts"))
                    CanData[23] = temp;
                else if (signalName.equalsIgnoreCase("HighBeamSts"))
                    CanData[24] = temp;
                else if (signalName.equalsIgnoreCase("LowBeamSts"))
                    CanData[25] = temp;
                else if (signalName.equalsIgnoreCase("LeftIndicatorSts"))
                    CanData[26] = temp;
                else if (signalName.equalsIgnoreCase("RightIndicatorSts"))
                    CanData[27] = temp;
                else if (signalName.equalsIgnoreCase("FogLightSts"))
                    CanData[28] = temp;
                else if (signalName.equalsIgnoreCase("RearFogLightSts"))
                    CanData[29] = temp;
            }
            else
            {
                // For every other vehicle, slots 0 to 5 and 19 to 21 are not updated and keep
                // their preset or earlier values.
                if (signalName.equalsIgnoreCase("throttle"))
                    CanData[22] = temp;
                else if (signalName.equalsIgnoreCase("TNMAM"))
                    CanData[6] = temp;
                else if (signalName.equalsIgnoreCase("FuelConsumption"))
                    CanData[7] = temp;
                else if (signalName.equalsIgnoreCase("trac_slip"))
                    CanData[8] = temp;
                else if (signalName.equalsIgnoreCase("APRC_STATO"))
                    CanData[9] = temp;
                else if (signalName.equalsIgnoreCase("traclevel"))
                    CanData[10] = temp;
                else if (signalName.equalsIgnoreCase("battery_voltage"))
                    CanData[11] = temp;
                else if (signalName.equalsIgnoreCase("wheel_ratio"))
                    CanData[12] = temp;
                else if (signalName.equalsIgnoreCase("rear_speed"))
                    CanData[13] = temp;
                else if (signalName.equalsIgnoreCase("front_speed"))
                    CanData[14] = temp;
                else if (signalName.equalsIgnoreCase("FuelLH"))
                    CanData[15] = temp;
                else if (signalName.equalsIgnoreCase("engine_speed"))
                    CanData[16] = temp;
                else if (signalName.equalsIgnoreCase("VehicleSpeed"))
                    CanData[17] = temp;
                else if (signalName.equalsIgnoreCase("sensore_folle"))
                    CanData[18] = temp;
            }
        }
    }

    /**
     * Reads the first eight bytes as a big-endian IEEE 754 double, ByteBuffer's default order.
     * Fewer than eight bytes throw BufferUnderflowException.
     */
    public static double toDouble(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getDouble();
    }

    /**
     * Drains the digital queue, but Digital is only updated and forwarded to Dash_Activity when
     * ACTIVITY_CALLER is 1. Otherwise the records are discarded and Digital keeps its old value.
     */
    public void printReceivedDigital()
    {
        if(GblPref._debug) PLog.d("BLUEDASHMETHOD -> PRINTRECEIVEDDIGITAL().", "PRINTRECEIVEDDIGITAL().");
        while(IncomingMessages.isDigitalDataPresent())
        {
            KLineEntities.DigitalData data = IncomingMessages.getDigitalData();
            if(GblPref.ACTIVITY_CALLER==1)
                Dash_Activity.receivedArrow(Digital = data.getArrows());
        }
    }

    /**
     * Drains the analog queue. Each record overwrites all four slots, so only the last one
     * survives: battery, fuel level and wheel speed as 16-bit big-endian values, and slot 3 as the
     * timestamp.
     */
    public void printReceivedAnalogic() throws Exception{
        if(GblPref._debug) PLog.d("BLUEDASHMETHOD -> PRINTRECEIVEDANALOGIC().", "PRINTRECEIVEDANALOGIC().");
        while(IncomingMessages.isAnalogicDataPresent())
        {
            KLineEntities.AnalogData data = IncomingMessages.getAnalogicData();
            Analogic[0] = composeInt(data.getvBatt());
            Analogic[1] = composeInt(data.getFuel_lev());
            Analogic[2] = composeInt(data.getWheels_speed());
            Analogic[3] = data.getTimestamp();
        }
    }

    /**
     * A DBC must be chosen and at least one signal listed. The null check matters because
     * resetCanMessagesStuff sets the list to null.
     */
    private boolean checkCanMessagesPresence()
    {
        return GblPref.selectedDbc != null && signalsSelected != null && signalsSelected.size() > 0;
    }

    public boolean checkKlineMessagesPresence()
    {
        return KlineSelectedNumber > 0;
    }

    public void resetCanMessagesStuff()
    {
        signalsSelected = null;
    }

    /**
     * Fills every slot with out-of-range markers (priority 1000, bytes -1) and sets the count to
     * zero, so the next setting() sends no K-line requests unless they are filled again.
     */
    public void resetKlineMessagesStuff()
    {
        for(int i = 0; i< KlinePrioritiesSelected.length; i++)
        {
            KlinePrioritiesSelected[i] = 1000;
            KlineRliSelected[i] = -1;
            KlineDiagServiceSelected[i] = -1;
        }
        KlineSelectedNumber = 0;
    }

    /**
     * Rebuilds the device selection from the current CAN and K-line choices and sends it. If
     * neither is present and no KDTC setting is pending, nothing is reset or sent.
     */
    public void  setting()
    {
        // Marks a pending setting so that the next acknowledgement in handleMessage calls
        // SendSettings(1).
        settingRequested = true;
        boolean isCanSetting = false;
        boolean isKlineSetting = false;
        if(checkCanMessagesPresence())
        {
            isCanSetting = true;
        }
        if(checkKlineMessagesPresence())
        {
            isKlineSetting = true;
        }
        // A pending KDTC setting forces the selection reset and send, even without CAN signals.
        if(settingRequestedKDTC)
        {
            isCanSetting = true;
        }
        if(isCanSetting || isKlineSetting)
        {
            dataManager_.resetSelection();
        }

        // Rechecked instead of using isCanSetting, so a KDTC-only request resets the selection
        // without choosing a DBC.
        if(checkCanMessagesPresence())
        {
            dataManager_.selectDbc(GblPref.selectedDbc);
            for(int k = 0; k< signalsSelected.size(); k++){
                dataManager_.selectCANMessage(signalsSelected.get(k));
            }
        }
        if(isKlineSetting)
        {

            //mettere qui le hex se vuoi cambiare le pid
            for(int i = 0; i< KlineSelectedNumber; i++)
            {
                dataManager_.selectKRLI(KlineDiagServiceSelected[i], KlineRliSelected[i], KlinePrioritiesSelected[i]);
            }
        }
        if(GblPref._debug) Utils.appendLogLine("Setting pids: ");
        // Sent through GblPref.Bd's manager, not this instance's. The K-line arrays are then
        // cleared, so each send needs them filled again, as SendSettings(1) does. The CAN list is
        // kept.
        if(isCanSetting || isKlineSetting)
        {
            GblPref.Bd.btManager_.sendDataSetting();
            resetKlineMessagesStuff();
        }
    }

    public void openBelvanorSession()
    {
        // The flag is set before the request so the matching acknowledgement is handled by the
        // open-session branch.
        openSessionRequested = true;
        GblPref.Bd.btManager_.openBelvanorSession();
    }

    public void closeBelvanorSession()
    {
        closeSessionRequested = true;
        GblPref.Bd.btManager_.closeBelvanorSession();
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address. getDefaultAdapter
     * returns null on a device without Bluetooth.
     */
    public void deviceSelected(String address)
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = btAdapter.getRemoteDevice(address);
        btManager_.connect(device);
    }

    public void disconnect()
    {
        // The session is closed before the link is dropped.
        btManager_.closeBelvanorSession();
        btManager_.disconnect();
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(GblPref._debug) PLog.d("BLUEDASHMETHOD -> HANDLEMESSAGE()", "Message: " + msg.what);
        // Dispatches on the SDK event code. Codes that are not listed are ignored.
        switch(msg.what)
        {
            case 4: // connecting
                Log.i("CONN EVENT_CONNECTING", "Richiesta connessione");
                break;
            // Authenticates with a 10-byte credential and sets authRequested, so the next
            // acknowledgement sends the settings and filters.
            case 1: // connected: send an all-zero authentication
                Log.i("CONN EVENT_CONNECTION", "connessione");
                GblPref.errorMessage = "";
                byte[] usernamePlusPassword = new byte[10];
                for(int i = 1; i<=10; i++)
                    usernamePlusPassword[i-1] = 0x00;
                ByteArray pwd = new ByteArray(usernamePlusPassword.length);
                for (int i = 0; i < usernamePlusPassword.length; i++)
                    pwd.add(usernamePlusPassword[i]);
                GblPref.Bd.btManager_.sendAuth(pwd);
                authRequested=true;
                break;
            case 6: // acknowledgement received
                Log.i("CONN EVENT_ACK_RECIEVED", "convalida ricezione");
                // Only one branch runs per acknowledgement, so the flags act as a queue in this
                // fixed order.
                if(settingRequested)
                {
                    SendSettings(1);
                    settingRequested = false;
                }
                else if(settingRequestedKDTC)
                {
                    settingRequestedKDTC = false;
                }
                else if(openSessionRequested)
                {
                    openSessionRequested = false;
                }
                else if(closeSessionRequested)
                {
                    // After the close acknowledgement it disconnects and arms
                    // forceConnectionClose, so a further acknowledgement closes the session and
                    // link again.
                    GblPref.Bd.disconnect();
                    closeSessionRequested=false;
                    forceConnectionClose=true;
                }
                else if(forceConnectionClose)
                {
                    GblPref.Bd.btManager_.closeBelvanorSession();
                    GblPref.Bd.btManager_.disconnect();
                    forceConnectionClose=false;
                }
                else if(openBelvanor)
                {
                    openBelvanor=false;
                }
                else if(authRequested){
                    Log.i("CONN SET CAN", "set can");
                    SendSettings(1);
                    if(GblPref.vehicleSelected==1000)
                        GblPref.Bd.btManager_.sendFiltersMsg("260","100","280","200","0","80","0","20");
                    else
                        GblPref.Bd.btManager_.sendFiltersMsg("100","180","200","260","30","0","0","0");
                    authRequested=false;
                    openBelvanor=true;
                }
                break;
            // On an SDK error, data is marked as not yet received, the error screen opens once per
            // instance, and any waiting dialog is closed.
            case 400: // error
                Log.i("CONN ERROR", "Errore");
                String error = "Error: " + msg.getData().getString("error");
                PLog.i("ERRORBLUETHOT","1");
                GOTDATA=false;
                if(!Started){
                    Started = true;
                    Log.i("CONN SERVER ERR", "SetServerError");
                    StartErrorIntent(error);
                }
                GblPref.CONNECTEDMODE=true;
                GblPref.NOTERR=false;
                if(GblPref.dlg!=null) GblPref.dlg.dismiss();
                break;
            case 2: // connection lost
                GOTDATA=false;
                GblPref.CONNECTEDMODE=true;
                // A connection loss during exit does not open the error screen.
                if(!GblPref.FROMEXIT)
                {
                    if(!Started){
                        Started = true;
                        StartErrorIntent(Utils.Lang(R.string.lb_err_connection,context));
                    }
                }
                updateConnectionStatus(false);
                break;
            case 3: // data received
                if(indexLog < 10)
                    indexLog++;
                try
                {
                    // Copies the current position into the find-my-bike fields on each data event.
                    GblPref.FINDMYBIKE_LAT=GblPref.LATITUDINE;
                    GblPref.FINDMYBIKE_LON=GblPref.LONGITUDINE;
                    GblPref.CONNECTEDMODE=false;
                    // Each queue is drained into the shared slots before Filter reads them, so
                    // Filter always gets the newest value of each signal.
                    printReceivedCan();
                    printReceivedKrli();
                    printReceivedDigital();
                    printReceivedAnalogic();
                    if(GblPref._debug) {
                        PLog.i("An0", String.valueOf(Analogic[0]));
                        PLog.i("An1", String.valueOf(Analogic[1]));
                        PLog.i("An2", String.valueOf(Analogic[2]));
                        PLog.i("An3", String.valueOf(Analogic[3]));
                    }
                    Err=Filter.ReceivedData(KlineValue,CanData,Analogic,Digital,null);
                    if(!GOTDATA){
                        GOTDATA=true;
                        if(GblPref.dlg!=null) GblPref.dlg.dismiss();
                    }
                    // A non-empty Filter result is rethrown and only logged by the catch, so no
                    // data event is ever passed back to the Handler.
                    if(Err!=""){
                        throw new Exception(Filter.getError());
                    }
                }
                catch (Exception ex)
                {
                    String errorMsg = ex.getMessage();
                    if(errorMsg=="") errorMsg="Generic";
                    PLog.i("Err",errorMsg);
                }
            break;
        }
    }

    /**
     * Mode 1 reloads the three default K-line requests and sets their count to 3. Other modes keep
     * the arrays as they are, which after a previous setting() means no K-line requests.
     */
    public void SendSettings(int mode)
    {
        Log.i("CONN SEND SETTINGS","SendSettings");
        if(mode==1)
        {
            KlineDiagServiceSelected[0] = 0x21;
            KlineRliSelected[0] = 0x30;
            KlinePrioritiesSelected[0] = 0xFF;

            KlineDiagServiceSelected[1] = 0x21;
            KlineRliSelected[1] = 0x34;
            KlinePrioritiesSelected[1] = 0xFF;

            KlineDiagServiceSelected[2] = 0x21;
            if(GblPref.vehicleSelected==512)
                KlineRliSelected[2] = 0x4F;
            else
                KlineRliSelected[2] = 0x39;
            KlinePrioritiesSelected[2] = 0xFF;
            KlineSelectedNumber=3;
        }
        // Selects every signal of the chosen DBC, replacing any earlier list.
        signalsSelected = new ArrayList<String>();
        String []dbcSignals=CANEntities.canDbReader.getDatabase().getDbcSignalsName(GblPref.selectedDbc);
        for(int k = 0; k< dbcSignals.length; k++) {
            signalsSelected.add(dbcSignals[k]);
        }
        // Calls setting() on GblPref.Bd, which sets that instance's settingRequested. Then it
        // opens a session, which sets openSessionRequested.
        GblPref.Bd.setting();
        openBelvanorSession();
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255. For example, byte 0xF0 gives 240.
     */
    public int byteToUnsignedInt(byte b){
        return 0x00 << 16| b & 0xff;
    }

    /**
     * Adds the bytes as unsigned values. For example, {0x10, 0xFF} gives 16 + 255 = 271.
     */
    public static int ByteToint(byte[]v) {
        short a=0;
        for(byte b : v){
            a+=(b&0xff);
        }
        return a;
    }

    /**
     * Builds a 16-bit big-endian unsigned value from the first two bytes: high byte times 256 plus
     * low byte. Fewer than two bytes throw ArrayIndexOutOfBoundsException.
     */
    private int composeInt(byte[] input) {
        int value = input[0] & 0xff;
        value *= 256;
        value += input[1] & 0xff;
        return value;
    }

    /**
     * Shows an error dialog. The casts below need the context to be an Activity.
     */
    private void SetSevereError(String messaggio){
        Context context=this.context;
        String messaggio2 = messaggio + "\n"+Utils.Lang(R.string.PopGbErr,context) + "\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Utils.Lang(R.string.lb_err,context));
        builder.setMessage(messaggio2);
        builder.setPositiveButton(Utils.Lang(R.string.CLOSE,context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ((Activity) BlueDashMethod.this.context).setResult(12);
            }
        });
        builder.setNegativeButton(Utils.Lang(R.string.NO,context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Only when ACTIVITY_CALLER is 0 does the negative button open Menu_Activity, with
                // request code 12.
                if(GblPref.ACTIVITY_CALLER==0){
                    Intent i = new Intent();
                    i.setClass(BlueDashMethod.this.context, Menu_Activity.class);
                    ((Activity) BlueDashMethod.this.context).startActivityForResult(i, 12);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs pending finalizers, then ends the whole process with status 0.
     */
    private void DestroyApp(){
        System.runFinalization();
        System.exit(0);
    }

    private void updateConnectionStatus(boolean isConnected)
    {

    }
}
