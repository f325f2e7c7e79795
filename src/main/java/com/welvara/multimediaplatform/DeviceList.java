/*
 * Fills one list from either the paired Bluetooth devices or the PMP2 units announced on the
 * RxBus. labels and addresses stay parallel index for index, and a tap hands back the address at
 * that index. The pmp2 flag, decided once in onCreate from the vehicle code, also decides whether
 * onDestroy unregisters from the bus and stops the search.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

import java.util.ArrayList;

/**
 * Device picker, started for a result. It returns RESULT_OK with the extra "address": the
 * Bluetooth address of a paired BlueDash dongle for vehicle codes below 1300, or the serial of a
 * PMP2 found by a PMP2 search from 1300 up. Result 1 means going on offline.
 */
public class DeviceList extends Activity {

    private static final int RESULT_OFFLINE = 1;

    public static Activity mCtx;

    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private boolean pmp2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        setContentView(R.layout.core_device_list);
        // Default result, so leaving with Back returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        ListView list = (ListView) findViewById(R.id.core_device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes addresses because add always appends to both lists together.
                String address = addresses.get(position);
                if (pmp2) {
                    Pmp2Controller.getInstance().stopSearchPmp2();
                    // Pmp2BackgroundService reconnects to the stored serial.
                    Pmp2Controller.getInstance().saveMyPmp2Serial(address);
                }
                setResult(RESULT_OK, new Intent().putExtra("address", address));
                finish();
            }
        });
        findViewById(R.id.core_device_offline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pmp2)
                    Pmp2Controller.getInstance().stopSearchPmp2();
                setResult(RESULT_OFFLINE);
                finish();
            }
        });

        // Read after the click listeners are set; they only run after onCreate returns, when pmp2
        // is already known. Code 1299 lists paired devices, while 1300 starts a PMP2 search.
        pmp2 = GblPref.vehicleSelected >= 1300;
        if (pmp2) {
            // Registered before the search starts, so the first announcements already have a
            // subscriber.
            RxBus.get().register(this);
            Pmp2Controller.getInstance().searchPmp2();
        } else {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            try {
                // With no Bluetooth adapter the list stays empty and only the offline button
                // remains.
                if (bt != null)
                    for (BluetoothDevice d : bt.getBondedDevices())
                        add(d.getName() + "\n" + d.getAddress(), d.getAddress());
            } catch (SecurityException e) {
                // no Bluetooth permission: only going on offline is offered
            }
        }
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_DISCOVERED)}, thread = EventThread.MAIN_THREAD)
    public void onPmp2Discovered(PMP2 found) {
        // A unit announced more than once is added once, matched by serial.
        if (!addresses.contains(found.getSerial()))
            add(found.getName() + "\n" + found.getSerial(), found.getSerial());
    }

    private void add(String label, String address) {
        labels.add(label);
        addresses.add(address);
        // Reached only on the main thread: from onCreate and from the MAIN_THREAD subscriber.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when onCreate registered, since both follow the same pmp2 flag.
        if (pmp2) {
            RxBus.get().unregister(this);
            Pmp2Controller.getInstance().stopSearchPmp2();
        }
        // Cleared only if it still points at this instance, so a newer picker's reference is kept.
        if (mCtx == this)
            mCtx = null;
    }
}
