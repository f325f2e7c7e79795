/*
 * Lets the user choose a role for a Bluetooth device on the connected PMP2, either pairing a
 * device found by inquiry or changing or deleting one already in the associated-device table. Each
 * operation follows the same order. The user action sets isDeletingDevice or
 * isClickedActionBarButton, switches the PMP2 to Bluetooth mode 1 and shows a blocking progress
 * dialog. The RxBus status event for mode 1 sends the actual command, and the reply event stores
 * operationResult and switches back to mode 0. The status event for mode 0 then closes the dialog,
 * shows the outcome and finishes the activity; RxBus registration lasts from onCreate to onDestroy
 * so these events arrive.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.dralelix.dquidpmp2.btrouter.commandreply.DeleteAssociatedDeviceReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ModifyAssociatedDeviceReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.v2.guzzi.adapter.Pmp2DeviceConfigurationAdapter;
import com.welvara.multimediaplatform.v2.guzzi.widget.NonScrollListView;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

public class Pmp2DeviceConfigurationActivity extends AppCompatActivity {

    // COSTANTI
    private static final String TAG = "Pmp2DeviceConfiguration";

    /**
     * The extras carry the launch mode, the title name and the table row or inquiry entry number
     * that the commands target; only startWithDevice puts driver and role.
     */
    public static final String EXTRA_DEVICE_TYPE = "com.welvara.multimediaplatform.v2.guzzi.Pmp2DeviceConfigurationActivity.EXTRA_DEVICE_TYPE";
    public static final String EXTRA_DEVICE_NAME = "com.welvara.multimediaplatform.v2.guzzi.Pmp2DeviceConfigurationActivity.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_DRIVER = "com.welvara.multimediaplatform.v2.guzzi.Pmp2DeviceConfigurationActivity.EXTRA_DEVICE_DRIVER";
    public static final String EXTRA_DEVICE_ROLE = "com.welvara.multimediaplatform.v2.guzzi.Pmp2DeviceConfigurationActivity.EXTRA_DEVICE_ROLE";
    public static final String EXTRA_DEVICE_ENTRY_NUMBER = "com.welvara.multimediaplatform.v2.guzzi.Pmp2DeviceConfigurationActivity.EXTRA_DEVICE_ENTRY_NUMBER";

    public static final int DEVICE_INQUIRY = 0; // 0 - Pairing device (new device)
    public static final int DEVICE_ASSOCIATED = 1; // 1 - Modify device (already paired device)

    // VARIABILI DI CLASSE
    NonScrollListView mListView;
    Pmp2DeviceConfigurationAdapter mAdapter;

    /**
     * Set in onCreate from the launch extra, it chooses between modify and associate, the progress
     * message and the result toast.
     */
    private boolean isModifyDevice;
    /**
     * Together with mCurrentDriver, this holds the role of the row last picked in the list, and
     * both are what associateDevice and modifyDevice send.
     */
    private int mCurrentDeviceType;
    private int mCurrentDriver;
    /**
     * The list position of the device's current role, or -1 when pairing so that no position ever
     * equals it; picking this position disables the apply button.
     */
    private int originalRole = -1;

    private Menu mMenu;

    private ProgressDialog mProgressDialog;
    /**
     * Tells onBluetoothStatus which operation a mode change belongs to; deletion is checked before
     * the apply button.
     */
    private boolean isDeletingDevice = false;

    private boolean isClickedActionBarButton = false;
    /**
     * Set by the reply handlers; it stays false when no reply arrived, so the mode-0 handler then
     * shows the error message.
     */
    private boolean operationResult = false;

    /**
     * A new device gets no driver or role extras; onCreate uses role 0 with driver 0 instead,
     * which is the first list entry.
     */
    public static void startWithInquiryEntry(Context ctx, InquiryEntry entry) {
        Intent i = new Intent(ctx, Pmp2DeviceConfigurationActivity.class);
        i.putExtra(EXTRA_DEVICE_TYPE, DEVICE_INQUIRY);
        i.putExtra(EXTRA_DEVICE_NAME, entry.getFriendlyName());
        i.putExtra(EXTRA_DEVICE_ENTRY_NUMBER, entry.getEntryNumber());

        ctx.startActivity(i);
    }

    public static void startWithDevice(Context ctx, ReadAssociatedDeviceTableRowReply device) {
        Intent i = new Intent(ctx, Pmp2DeviceConfigurationActivity.class);
        i.putExtra(EXTRA_DEVICE_TYPE, DEVICE_ASSOCIATED);
        i.putExtra(EXTRA_DEVICE_NAME, device.getFriendlyName());
        i.putExtra(EXTRA_DEVICE_DRIVER, device.getDriver());
        i.putExtra(EXTRA_DEVICE_ROLE, device.getRole());
        // The table row goes into the entry-number extra as well, so the commands read a single
        // key in both modes.
        i.putExtra(EXTRA_DEVICE_ENTRY_NUMBER, device.getTableRow());

        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmp2_device_configuration);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Recupero l'intent con il quale questa activity è stata creata.
        Intent i = getIntent();

        // Mostro il nome del dispositivo nella barra.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(i.getStringExtra(EXTRA_DEVICE_NAME));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Cosa devo fare? Accoppiare un nuovo dispositivo oppure modificare uno esistente?
        int type = i.getIntExtra(EXTRA_DEVICE_TYPE, -1);
        if(type == DEVICE_ASSOCIATED) {
            // Esiste il dispositivo, quindi si passa in modalità modifica
            isModifyDevice = true;

            mCurrentDeviceType = i.getIntExtra(EXTRA_DEVICE_ROLE, -1);
            originalRole = mCurrentDeviceType;
            mCurrentDriver = i.getIntExtra(EXTRA_DEVICE_DRIVER, -1);

            // The list has one more entry than there are roles, because role 1 appears once per
            // driver. Role 0 is position 0, role 1 with driver 0 is position 1, role 1 with driver
            // 1 is position 2, and role 3 is position 4.
            if(mCurrentDeviceType == 1 && mCurrentDriver == 1) {
                // Ruolo 1 con driver 1 corrisponde alla terza voce della lista
                originalRole = 2;
            }
            else {
                if (mCurrentDeviceType > 1) {
                    // Compenso la voce aggiuntiva presente nella lista dei ruoli
                    originalRole++;
                }
            }

            Button deleteDevice = (Button) findViewById(R.id.pmp2_device_configuration_delete_device);
            // Only a device that already has a table row can be deleted, so this listener is set
            // only in modify mode. Without a connected PMP2 the click does nothing; otherwise the
            // delete is only requested here and is sent when the mode-1 status arrives.
            deleteDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
                    if(connectedPMP2 == null) {
                        return;
                    }

                    isDeletingDevice = true;

                    // Passo alla modalità Bluetooth 1: la cancellazione parte alla notifica dello stato.
                    connectedPMP2.setBluetoothMode(1);
                    GblPref.pmp2Mode = 1;

                    mProgressDialog = new ProgressDialog(Pmp2DeviceConfigurationActivity.this);
                    mProgressDialog.setMessage(getResources().getString(R.string.pmp2_deleting_device));
                    mProgressDialog.setCancelable(false);
                    // The dialog cannot be cancelled and stays up until the mode-0 status event
                    // dismisses it.
                    mProgressDialog.show();
                }
            });
        }
        else {
            // These defaults match list position 0.
            isModifyDevice = false;
            mCurrentDriver = 0;
            mCurrentDeviceType = 0;
        }

        mListView = (NonScrollListView) findViewById(R.id.pmp2_device_configuration_role_list);

        mAdapter = new Pmp2DeviceConfigurationAdapter(this, getResources().getStringArray(R.array.pmp2_device_roles), originalRole);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ricavo tipo e driver dalla voce selezionata.
                switch(position) {
                    case 0: mCurrentDeviceType = 0;
                        mCurrentDriver = 0;
                        break;

                    case 1: mCurrentDeviceType = 1;
                        mCurrentDriver = 0;
                        break;

                    case 2: mCurrentDeviceType = 1;
                        mCurrentDriver = 1;
                        break;

                    default: mCurrentDeviceType = position - 1;
                        mCurrentDriver = 0;
                }

                // Devo settare questo come checked.
                CheckedTextView role = (CheckedTextView) view.findViewById(R.id.pmp2_device_configuration_role_name);
                role.setChecked(true);

                // Risistemo tutti gli altri bottoni: fateli non cliccati.
                for(int j = 0; j < parent.getChildCount(); j++) {
                    if(j != position) {
                        CheckedTextView otherRole = (CheckedTextView) parent.getChildAt(j).findViewById(R.id.pmp2_device_configuration_role_name);
                        otherRole.setChecked(false);
                    }
                }

                // Finalmente posso accendere il bottone del menu quando ci sono cambiamenti.
                if(position == originalRole) enableMenuItem(false);
                else enableMenuItem(true);
            }
        });

        RxBus.get().register(this);
    }

    @Override
    protected void onDestroy() {
        RxBus.get().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for enableMenuItem, which reads the menu on every list click.
        mMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pmp2_device_configuration_menu, menu);

        MenuItem actionApplyAll = menu.findItem(R.id.action_pair_modify);
        // Stays disabled until the list selection differs from originalRole.
        actionApplyAll.setEnabled(false);

        Intent i = getIntent();
        //Qui imposto se è un registrazione o un modifica
        if(i.getIntExtra(EXTRA_DEVICE_TYPE, -1) == DEVICE_INQUIRY){
            actionApplyAll.setTitle(getResources().getString(R.string.pmp2_button_item_associate));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // Pulsante di associazione/modifica.
            case R.id.action_pair_modify:
                // Nothing starts without a connected PMP2, so no dialog is shown in that case.
                final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
                if(connectedPMP2 == null) {
                    break;
                }
                // This flag makes the mode-1 status event send the associate or modify command;
                // nothing is sent from here.
                isClickedActionBarButton = true;
                // Passo alla modalità Bluetooth 1: l'operazione parte alla notifica dello stato.
                connectedPMP2.setBluetoothMode(1);
                GblPref.pmp2Mode = 1;

                int messageId = isModifyDevice ? R.string.pmp2_modifying_device : R.string.pmp2_pairing_device;
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(messageId));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                break;

            default:
                break;

        }

        // Every case, including a handled apply click, still returns the base implementation's
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void enableMenuItem(boolean state) {
        // mMenu is set in onCreateOptionsMenu, so the menu must be created before this runs.
        MenuItem item = mMenu.findItem(R.id.action_pair_modify);
        item.setEnabled(state);
    }

    @Subscribe(tags = {
            @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_BT_STATUS")
    })
    public void onBluetoothStatus(BluetoothStatus status){
        // Lo stato Bluetooth non indica quale operazione è in corso: uso i flag impostati dalle azioni.

        final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if(connectedPMP2 == null) {
            return;
        }

        // Mode 1 means the PMP2 is ready for the pending command; if both flags were set, the
        // delete wins.
        if(status.getMode() == 1) {
            // Devo memorizzare il mode
            GblPref.pmp2Mode = 1;

            // Devo fare le varie azioni in base a cosa è stato premuto dall'utente
            if(isDeletingDevice) {
                // Devo cancellare il dispositivo
                int entryNumber = getIntent().getIntExtra(EXTRA_DEVICE_ENTRY_NUMBER, -1);
                // The entry number is -1 when the extra is absent.
                connectedPMP2.deleteAssociatedDeviceWithTableRow(entryNumber);
            }
            else if(isClickedActionBarButton) {
                if(isModifyDevice) {
                    modifyDevice();
                }
                else {
                    associateDevice();
                }
            }
        }
        else if(status.getMode() == 0) {
            // Devo memorizzare il mode.
            GblPref.pmp2Mode = 0;

            // Chiudo l'operazione in base al flag attivo
            if(isDeletingDevice) {
                isDeletingDevice = false;

                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                int id = operationResult ? R.string.pmp2_deleted_device : R.string.pmp2_error_deleting_device;
                Toast.makeText(this, getResources().getString(id), Toast.LENGTH_SHORT).show();

                finish();
            }
            else if(isClickedActionBarButton) {
                isClickedActionBarButton = false;

                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                int id;
                // isModifyDevice chooses between the modify and pair messages, each of which has a
                // success and an error form.
                if(isModifyDevice) {
                    id = operationResult ? R.string.pmp2_modified_device : R.string.pmp2_error_modifying_device;
                }
                else {
                    id = operationResult ? R.string.pmp2_paired_device : R.string.pmp2_error_pairing_device;
                }
                Toast.makeText(this, getResources().getString(id), Toast.LENGTH_SHORT).show();

                finish();
            }
        }

        // Set for every status event received while a PMP2 is connected, whatever its mode and
        // whether or not an operation was pending.
        GblPref.pmp2DeviceConfigurationWithChange = true;
    }

    @Subscribe(tags = {
        @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DELETE_ASSOCIATED_DEVICE")
    })
    public void onDeviceDeleted(DeleteAssociatedDeviceReply reply) {
        final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if(connectedPMP2 == null) {
            return;
        }
        // Torno alla modalità Bluetooth 0.
        operationResult = reply.isResultOk();
        connectedPMP2.setBluetoothMode(0);
        GblPref.pmp2Mode = 0;
    }

    @Subscribe(tags = {
            @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE")
    })
    public void onDeviceModified(ModifyAssociatedDeviceReply reply) {
        final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if(connectedPMP2 == null) {
            return;
        }
        // Torno alla modalità Bluetooth 0.
        connectedPMP2.setBluetoothMode(0);
        GblPref.pmp2Mode = 0;
        operationResult = reply.isResultOk();
    }

    @Subscribe(tags = {
            @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_ASSOCIATION_END")
    })
    public void onDeviceAssociationEnd(DeviceAssociationEnd end) {
        final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if(connectedPMP2 == null) {
            return;
        }
        // Torno alla modalità Bluetooth 0.
        connectedPMP2.setBluetoothMode(0);
        GblPref.pmp2Mode = 0;
        // The success flag of the association-end event becomes the result shown by the mode-0
        // handler.
        operationResult = end.isSuccess();
    }

    private void associateDevice() {
        final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if(connectedPMP2 == null) {
            return;
        }

        int entryNumber = getIntent().getIntExtra(EXTRA_DEVICE_ENTRY_NUMBER, -1);
        // Sends the inquiry entry number with the role and driver picked in the list; modifyDevice
        // also passes 0 as its last argument.
        connectedPMP2.associateWithDevice(entryNumber, mCurrentDeviceType, mCurrentDriver, 0);
    }

    private void modifyDevice() {
        final PMP2 connectedPMP2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if(connectedPMP2 == null) {
            return;
        }

        int entryNumber = getIntent().getIntExtra(EXTRA_DEVICE_ENTRY_NUMBER, -1);
        // The row from the intent fills both of the first two parameters, followed by the chosen
        // role and driver.
        connectedPMP2.modifyAssociatedDeviceWithTableRow(entryNumber, entryNumber, mCurrentDeviceType, mCurrentDriver, 0);
    }
}
