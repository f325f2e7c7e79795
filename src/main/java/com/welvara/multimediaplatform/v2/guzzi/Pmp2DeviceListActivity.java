/*
 * Shows the devices known to the connected PMP2 unit in three lists (connected, associated and
 * discovered), and lets the user rename the unit, change its language and search for new devices.
 * Device data reaches the screen only through the event-bus subscriber methods, which are
 * registered in onCreate and unregistered in onDestroy. onResume starts a chain: the connected
 * list is requested first, and when it arrives the associated list is requested. A search or a
 * rename first switches the unit to Bluetooth mode 1, the mode-1 status event sends the real
 * command, and the later switch back to mode 0 closes the progress dialog. Boolean flags record
 * which flow a reply belongs to.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.SetBluetoothNameReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.guzzi.adapter.Pmp2DeviceListAdapter;
import com.welvara.multimediaplatform.v2.guzzi.widget.NonScrollListView;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Pmp2DeviceListActivity extends AppCompatActivity {
    private static final String TAG = "Pmp2DeviceConfiguration";

    //android ui
    NonScrollListView mConnectedListView, mDiscoveredListView, mAssociatedListView;
    /**
     * Hidden or shown by the info menu action. isInfoLayoutVisible tracks its state.
     */
    ViewGroup infoLayout;
    EditText pmp2NameEdittext;
    Spinner pmp2SetLanguageSpinner;
    TextView pmp2SoftwareVersionTextview;

    //listview adapters
    Pmp2DeviceListAdapter mConnectedDeviceAdapter, mAssociatedDeviceAdapter, mDiscoveredDeviceAdapter;

    /**
     * One dialog field is shared by the rename, delayed-reload and search flows. Each flow
     * overwrites it, and onInquiryEnd, onBluetoothStatus and onDestroy dismiss whichever dialog it
     * holds at the time.
     */
    ProgressDialog mProgressDialog;

    //fields
    boolean isRequestedAssociatedDevice = false;
    /**
     * Connected and associated lists come back under the same bus tag. This flag and
     * isRequestedAssociatedDevice tell onDeviceList which list a reply fills.
     */
    boolean isRequestedConnectedDevice = false;
    /**
     * Set in startInquiry and cleared only by a mode-0 status event, so a second search cannot
     * start while one is running.
     */
    boolean isInquiring = false;
    /**
     * Set when a rename is sent. onBluetoothStatus uses it to send the name in mode 1 and to
     * finish the rename in mode 0.
     */
    boolean isChangingName = false;
    boolean isInfoLayoutVisible = false;
    /**
     * Separates a table-row read the user asked for, which opens the configuration screen, from
     * other row replies, which are added to the associated list.
     */
    boolean isWaitingForAssociatedTableRow = false;
    /**
     * The spinner reports a selection once when it is first laid out. This flag swallows that
     * first call, so the language is not written to the unit when the screen opens.
     */
    boolean isInitializationCall = true;
    /**
     * Keeps the trimmed name from the key press until mode 1 is confirmed. It is set back to null
     * when the rename ends.
     */
    String newPmp2Name;
    /**
     * Created while the activity is being built, so its delayed runnable runs on the UI thread and
     * can touch the dialog.
     */
    private Handler handler = new Handler();

    /**
     * Convenience launcher. The activity needs no extras.
     */
    public static void start(Context parent){
        parent.startActivity(new Intent(parent, Pmp2DeviceListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmp2_device_list);
        // The screen stays on while this activity is visible, for example during a long search.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle("MGMP");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        infoLayout = (ViewGroup)findViewById(R.id.pmp2_device_list_info_layout);
        pmp2NameEdittext = (EditText) findViewById(R.id.pmp2_device_name_edittext);
        pmp2SetLanguageSpinner = (Spinner) findViewById(R.id.pmp2_device_language_spinner);
        pmp2SoftwareVersionTextview = (TextView) findViewById(R.id.pmp2_device_fw_version_textview);

        pmp2NameEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the keyboard's Done action, or a hardware Enter key-down. The event is
                // null for plain keyboard actions, hence the null check.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                    || ((event != null)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))){
                    // Surrounding spaces are dropped. For example, "  Road  " becomes "Road".
                    newPmp2Name = v.getText().toString().trim();
                    PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                    // An empty name, or no connected unit, sends nothing. The keyboard is hidden
                    // in either case.
                    if ((!newPmp2Name.isEmpty()) && (!newPmp2Name.equals("")) && (pmp2 != null)){
                        isChangingName = true;
                        mProgressDialog = new ProgressDialog(Pmp2DeviceListActivity.this);
                        mProgressDialog.setMessage(getResources().getString(R.string.pmp2_modifying_name));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        // The name is not sent here. Entering mode 1 produces a status event, and
                        // onBluetoothStatus sends it because isChangingName is set.
                        pmp2.setBluetoothMode(1);
                        GblPref.pmp2Mode = 1;
                    }
                    pmp2NameEdittext.clearFocus();
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(pmp2NameEdittext.getWindowToken(), 0);
                }
                // Always false, so the editor's default handling of the action also runs.
                return handled;
            }
        });
        pmp2SetLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isInitializationCall) isInitializationCall = false;
                else {
                    PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                    // The spinner position is sent as the language value unchanged, so the order
                    // of the spinner entries decides the value sent.
                    if (pmp2 != null) pmp2.setLanguage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mConnectedListView = (NonScrollListView) findViewById(R.id.pmp2_device_configuration_connected_device_list);
        mAssociatedListView = (NonScrollListView) findViewById(R.id.pmp2_device_configuration_associated_device_list);
        mDiscoveredListView = (NonScrollListView) findViewById(R.id.pmp2_device_configuration_discovered_device_list);
        View headerConnectedView = getLayoutInflater().inflate(R.layout.list_header, null);
        TextView headerConnectedTextView = (TextView) headerConnectedView.findViewById(R.id.header_text);
        headerConnectedTextView.setText(getResources().getString(R.string.pmp2_section_connected));
        // Each header is not selectable and takes list position 0. That is why the click handlers
        // subtract one.
        mConnectedListView.addHeaderView(headerConnectedView, null, false);
        View headerAssociatedView = getLayoutInflater().inflate(R.layout.list_header, null);
        TextView headerAssociatedTextView = (TextView) headerAssociatedView.findViewById(R.id.header_text);
        headerAssociatedTextView.setText(getResources().getString(R.string.pmp2_section_associated));
        mAssociatedListView.addHeaderView(headerAssociatedView, null, false);
        View headerDiscoveredView = getLayoutInflater().inflate(R.layout.list_header, null);
        TextView headerDiscoveredTextView = (TextView) headerDiscoveredView.findViewById(R.id.header_text);
        headerDiscoveredTextView.setText(getResources().getString(R.string.pmp2_section_discovered));
        mDiscoveredListView.addHeaderView(headerDiscoveredView, null, false);

        mConnectedDeviceAdapter = new Pmp2DeviceListAdapter(this, R.layout.list_row_right_arrow, R.id.device_name_textview);
        mConnectedListView.setAdapter(mConnectedDeviceAdapter);
        mConnectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the first device row, which is adapter item 0.
                Pmp2DeviceListAdapter.Device device = mConnectedDeviceAdapter.getItem(position - 1);
                PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                if (pmp2 != null){
                    // The row is read before anything opens. onReadAssociatedTableRow sees this
                    // flag and opens the configuration screen with the reply.
                    isWaitingForAssociatedTableRow = true;
                    pmp2.readAssociatedDevicesTableRow(device.getTableRow());
                }
            }
        });
        mAssociatedDeviceAdapter = new Pmp2DeviceListAdapter(this, R.layout.list_row_right_arrow, R.id.device_name_textview);
        mAssociatedListView.setAdapter(mAssociatedDeviceAdapter);
        mAssociatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pmp2DeviceListAdapter.Device device = mAssociatedDeviceAdapter.getItem(position - 1);
                PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                if (pmp2 != null){
                    isWaitingForAssociatedTableRow = true;
                    pmp2.readAssociatedDevicesTableRow(device.getTableRow());
                }
            }
        });
        mDiscoveredDeviceAdapter = new Pmp2DeviceListAdapter(this, R.layout.list_row_right_arrow, R.id.device_name_textview);
        mDiscoveredListView.setAdapter(mDiscoveredDeviceAdapter);
        mDiscoveredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovered devices have no table row yet, so the configuration screen opens
                // directly with the search entry.
                Pmp2DeviceListAdapter.Device device = mDiscoveredDeviceAdapter.getItem(position - 1);
                Pmp2DeviceConfigurationActivity
                    .startWithInquiryEntry(Pmp2DeviceListActivity.this, device.getEntry());
            }
        });

        // Registered after the adapters exist, because every subscriber writes to them.
        RxBus.get().register(this);

        // Cached name and version are shown only while a unit is connected. A later version event
        // overwrites the text.
        if (Pmp2Controller.getInstance().getConnectedPMP2() != null){
            pmp2NameEdittext.setText(GblPref.pmp2Name);
            pmp2SoftwareVersionTextview.setText(GblPref.pmp2SwVersion);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three lists are emptied so each return to this screen rebuilds them from the unit
        // instead of adding duplicates.
        mConnectedDeviceAdapter.clear();
        mAssociatedDeviceAdapter.clear();
        mDiscoveredDeviceAdapter.clear();
        mConnectedDeviceAdapter.notifyDataSetChanged();
        mAssociatedDeviceAdapter.notifyDataSetChanged();
        mDiscoveredDeviceAdapter.notifyDataSetChanged();
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 != null) {
            // After a configuration change the device list is re-read only after 3000 ms, behind a
            // non-cancelable dialog. The flag is cleared first so the delay applies once per
            // change. The dialog is dismissed when the delay ends, and the list is re-read only if
            // the device is still connected.
            if (!GblPref.pmp2DeviceConfigurationWithChange) {
                // Marks the reply as the connected list. Argument 1 requests it; onDeviceList
                // later requests argument 0 for the associated list.
                isRequestedConnectedDevice = true;
                // The request's return value is only logged.
                Log.d(TAG, "getDevicesList ret: " + pmp2.getDevicesList(1));
            } else {
                GblPref.pmp2DeviceConfigurationWithChange = false;
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(R.string.pmp2_alert_loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The unit is looked up again because it may disconnect during the delay.
                        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                        mProgressDialog.dismiss();
                        if (pmp2 != null) {
                        isRequestedConnectedDevice = true;
                        Log.d(TAG, "getDevicesList ret: " + pmp2.getDevicesList(1));
                        }
                    }
                }, 3000);
            }
        }
        // Clears a pending row request so a late reply after returning here adds to the associated
        // list instead of opening the configuration screen again.
        isWaitingForAssociatedTableRow = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pmp2_device_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns true at once. Search and info break out and fall through to the superclass
        // call.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_search:
                startInquiry();
                break;
            case R.id.action_info:
                // The animated transition needs API 19 or later. On older systems the info layout
                // appears or disappears at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(
                        (ViewGroup) findViewById(R.id.pmp2_device_list_container));
                }
                isInfoLayoutVisible = !isInfoLayoutVisible;
                infoLayout.setVisibility(isInfoLayoutVisible ? View.VISIBLE : View.GONE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops bus delivery to a destroyed activity. The open dialog is dismissed so its window
        // is not left attached.
        RxBus.get().unregister(this);
        if (mProgressDialog != null) mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void startInquiry(){
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        // Does nothing if no unit is connected or a search is already running.
        if (pmp2 != null && !isInquiring){
            mDiscoveredDeviceAdapter.clear();

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.pmp2_alert_searching_device));
            mProgressDialog.setCancelable(false);
            // Stop calls abortInquiry. The abort event then reaches onInquiryEnd, which leaves
            // mode 1.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.pmp2_alert_stop_searching_device), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    stopInquiry();
                }
            });
            mProgressDialog.show();
            isInquiring = true;

            // The search itself starts in onBluetoothStatus once the unit reports mode 1.
            pmp2.setBluetoothMode(1);
            GblPref.pmp2Mode = 1;
        }
    }

    private void stopInquiry(){
        // The abort is sent only while a search is running and a unit is connected.
        if (isInquiring){
            PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
            if (pmp2 != null) pmp2.abortInquiry();
        }
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_DEVICE_LIST")
    })
    public void onDeviceList(HashMap<Integer, String> listOfDevices){
        if (isRequestedConnectedDevice){
            Log.d(TAG, "onDeviceList Connected. Size: " + listOfDevices.size());
            Iterator myVeryOwnIterator = listOfDevices.entrySet().iterator();
            while (myVeryOwnIterator.hasNext()){
                Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) myVeryOwnIterator.next();
                mConnectedDeviceAdapter.add(
                    new Pmp2DeviceListAdapter.Device(entry.getValue(), entry.getKey()));
            }
            isRequestedConnectedDevice = false;
            isRequestedAssociatedDevice = true;
            // Requests the associated list only after the connected list is stored. The filtering
            // below needs the connected rows.
            Pmp2Controller.getInstance().getConnectedPMP2().getDevicesList(0);
        }
        else if (isRequestedAssociatedDevice){
            Log.d(TAG, "onDeviceList Associated. Size: " + listOfDevices.size());
            Iterator myVeryOwnIterator = listOfDevices.entrySet().iterator();
            while (myVeryOwnIterator.hasNext()){
                Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) myVeryOwnIterator.next();
                mAssociatedDeviceAdapter.add(
                    new Pmp2DeviceListAdapter.Device(entry.getValue(), entry.getKey()));
            }
            // Associated rows that are also connected are dropped. For example, connected rows {2}
            // and associated rows {1, 2, 3} leave {1, 3} in the associated list.
            ArrayList<Pmp2DeviceListAdapter.Device> itemsToBeRemoved = new ArrayList<>();
            for (int i = 0; i < mConnectedDeviceAdapter.getCount(); i++){ //for each connected devices
                for (int j = 0; j < mAssociatedDeviceAdapter.getCount(); j++){
                    if (mConnectedDeviceAdapter.getItem(i).getTableRow() ==
                            mAssociatedDeviceAdapter.getItem(j).getTableRow()){
                        itemsToBeRemoved.add(mAssociatedDeviceAdapter.getItem(j));
                    }
                }
            }
            // Matches are collected first and removed afterwards, because removing during the
            // index loops would shift the items still being compared.
            if (itemsToBeRemoved.size() > 0){
                for (Pmp2DeviceListAdapter.Device d : itemsToBeRemoved){
                    mAssociatedDeviceAdapter.remove(d);
                }
            }
            //Repaint the two listview that we have already created with data
            mConnectedDeviceAdapter.notifyDataSetChanged();
            mAssociatedDeviceAdapter.notifyDataSetChanged();

            isRequestedAssociatedDevice = false;
        }
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_INQUIRY_ENTRY")
    })
    public void onInquiryEntry(InquiryEntry entry){
        // Each search result is appended and shown as it arrives. The list was emptied in
        // startInquiry.
        mDiscoveredDeviceAdapter.add(new Pmp2DeviceListAdapter.Device(entry));
        mDiscoveredDeviceAdapter.notifyDataSetChanged();
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_INQUIRY_END"),
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_ABORT_INQUIRY")
    })
    public void onInquiryEnd(Object empty){
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 != null){
            pmp2.setBluetoothMode(0);
            GblPref.pmp2Mode = 0;
        }
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION")
    })
    public void onReadSoftwareVersion(String version){
        pmp2SoftwareVersionTextview.setText(version);
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_BT_STATUS")
    })
    public void onBluetoothStatus(BluetoothStatus status){
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 == null) return;
        // Mode 1 is the state entered for a search or a rename, and it sends the pending command.
        // A search takes priority over a rename.
        if (status.getMode() == 1){
            GblPref.pmp2Mode = 1;
            if (isInquiring){
                pmp2.inquiry();
            } else if (isChangingName){
                if (newPmp2Name != null) pmp2.setBluetoothName(newPmp2Name);
            }
        } else if (status.getMode() == 0){
            // Mode 0 ends whichever flow is pending: the flag is cleared, the dialog is closed
            // and, for a rename, a confirmation toast is shown.
            GblPref.pmp2Mode = 0;
            if (isInquiring) {
                isInquiring = false;
                if (mProgressDialog != null){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
            if (isChangingName){
                isChangingName = false;
                newPmp2Name = null;
                if (mProgressDialog != null){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Toast.makeText(this, getResources().getString(R.string.pmp2_name_modified),
                    Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_NAME_CHANGED")
    })
    public void onPmp2NameChanged(SetBluetoothNameReply reply){
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 == null) return;

        pmp2.setBluetoothMode(0);
        GblPref.pmp2Mode = 0;
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW")
    })
    public void onReadAssociatedTableRow(ReadAssociatedDeviceTableRowReply reply){
        // A row read the user asked for opens the configuration screen. The flag is cleared first
        // so only one screen opens per click.
        if (isWaitingForAssociatedTableRow){
            isWaitingForAssociatedTableRow = false;
            Pmp2DeviceConfigurationActivity.startWithDevice(this, reply);
        } else {
            // Any other row reply is treated as an associated device, unless its table row is
            // already in the connected list.
            for (int i = 0; i < mConnectedDeviceAdapter.getCount(); i++){
                if (reply.getTableRow() == mConnectedDeviceAdapter.getItem(i).getTableRow()){
                    //At this point, the device is connected: I won't show it again in the list of associated devices
                    return;
                }
            }
            mAssociatedDeviceAdapter.add(new Pmp2DeviceListAdapter.Device(reply.getFriendlyName(), reply.getTableRow()));
            mAssociatedDeviceAdapter.notifyDataSetChanged(); //we also repaint the associated device adapter
        }
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_CONNECTED")
    })
    public void onDeviceConnected(DeviceConnected reply){
        // A newly connected device moves from the associated list to the connected list, matched
        // by table row. Only the first match moves, and a row that is not listed is ignored.
        for (int i = 0; i < mAssociatedDeviceAdapter.getCount(); i++){
            if (reply.getTableRow() == mAssociatedDeviceAdapter.getItem(i).getTableRow()){
                Pmp2DeviceListAdapter.Device d = mAssociatedDeviceAdapter.getItem(i);
                mAssociatedDeviceAdapter.remove(d);
                mConnectedDeviceAdapter.add(d);
                mAssociatedDeviceAdapter.notifyDataSetChanged();
                mConnectedDeviceAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_DISCONNECTED")
    })
    public void onDeviceDisconnected(DeviceDisconnected reply){
        // The reverse of onDeviceConnected: a disconnected device moves back to the associated
        // list, matched by table row. Unknown rows are ignored.
        for (int i = 0; i < mConnectedDeviceAdapter.getCount(); i++){
            if (reply.getTableRow() == mConnectedDeviceAdapter.getItem(i).getTableRow()){
                Pmp2DeviceListAdapter.Device d = mConnectedDeviceAdapter.getItem(i);
                mConnectedDeviceAdapter.remove(d);
                mAssociatedDeviceAdapter.add(d);
                mAssociatedDeviceAdapter.notifyDataSetChanged();
                mConnectedDeviceAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
