/*
 * Diagnostic screen that loads vehicle data definitions, attaches to a shared Bluetooth manager
 * and lets menu items drive the device link: connect, open a session, authenticate, send a data
 * selection, close and disconnect. The manager reports events through a Handler; on a new-data
 * event the activity drains the incoming OBD and CAN queues into one text view. The data manager
 * and Bluetooth manager are set in onCreate, and the menu actions rely on both.
 */
package belvanor.bluedash.diag;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.welvara.multimediaplatform.R;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import belvanor.bluedash.SDK.BluetoothManager;
import belvanor.bluedash.SDK.CANEntities;
import belvanor.bluedash.SDK.DataManager;
import belvanor.bluedash.SDK.HexUtilities;
import belvanor.bluedash.SDK.IncomingMessages;
import belvanor.bluedash.SDK.OBDEntities;

public class MainActivity extends Activity {
	private BluetoothManager btManager;
	private DataManager data;
	private TextView main_text;
	private String macToConnect = "00:07:80:44:1C:87";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diag_main);
		main_text = (TextView) findViewById(R.id.main_text);

		try {
			// The reflected fields of R.raw are passed in, so the data manager sees every raw
			// resource bundled with the app.
			data = DataManager.getInstance(this, R.raw.class.getFields());
		} catch (Exception e) {
			// Without its data the screen can't work: it says why and closes.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Clearing the shared incoming queues before the handler is registered keeps values left
		// from an earlier screen off this one.
		IncomingMessages.clearData();
		btManager = BluetoothManager.getInstance();
		btManager.setEventHandler(eventHander);

		// The same box is written on each pass, so it ends showing only the last name returned.
		for (String s : data.getDbcNames()) {
			TextView main_dbcBox = (TextView) findViewById(R.id.main_dbcBox);
			main_dbcBox.setText(s);
		}
	}

	/**
	 * The text is rebuilt from scratch, holding only what is read in this call; if neither queue
	 * reports data, the view is emptied.
	 */
	private void newUpdateUi() {
		String text = "";
		while (IncomingMessages.isObdDataPresent()) {
			OBDEntities.OBDData oBDData = IncomingMessages.getObdData();
			text = text + "PID: " + oBDData.getPid();
			text = text + " mode: " + oBDData.getMode();
			text = text + " ecu: " + oBDData.getEcu();
			text = text + " value: " + HexUtilities.asHex(oBDData.getValue());
			text = text + "\n";
		}

		while (IncomingMessages.isCanDataPresent()) {
			CANEntities.CANData data = IncomingMessages.getCanData();
			text = text + "Signal: " + data.getName();
			text = text + " value: " + data.getValue();
			text = text + "\n";
		}

		main_text.setText(text);
	}

	/**
	 * Created during construction on the main thread, this Handler delivers its messages there, so
	 * newUpdateUi may update the view directly.
	 */
	private final Handler eventHander = new Handler() {

		private String errorMessage = null;

		@Override
		public void handleMessage(Message msg) {

			// Event codes sent by the BluetoothManager
			switch (msg.what) {
			case 3: // new data
				newUpdateUi();
				break;
			case 1: // connected
				Toast.makeText(getApplicationContext(), "Connected",
						Toast.LENGTH_SHORT).show();
				break;
			case 4: // connecting
				Toast.makeText(getApplicationContext(), "Connecting",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // disconnected
				Toast.makeText(getApplicationContext(), "Disconnected",
						Toast.LENGTH_SHORT).show();
				break;
			case 400: // error
				errorMessage = "Error:\n";

				errorMessage = errorMessage
						+ msg.getData().getString("error");

				Toast.makeText(getApplicationContext(), errorMessage,
						Toast.LENGTH_SHORT).show();

				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.diag_main,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.diag_open_session:
			btManager.openBelvanorSession();
			return true;
		case R.id.diag_data_setting:
			// The old selection is reset first, so the setting sent below holds only the DBC,
			// signals and PIDs chosen here.
			data.resetSelection();
			data.selectDbc("citroen_c4_picasso_06");
			data.selectCANMessage("speed");
			data.selectCANMessage("rpm");
			data.selectOBDPid(1, "0x0c", 25);
			data.selectOBDPid(1, "0x0d", 25);
			data.selectOBDPid(1, "0x04", 25);
			data.selectOBDPid(1, "0x2f", 25);
			data.selectOBDPid(1, "0x31", 25);
			// Must follow the select calls, since it sends the selection just built.
			btManager.sendDataSetting();
			return true;
		case R.id.diag_auth:
			btManager.sendAuth(null);
			return true;
		case R.id.diag_disconnect:
			btManager.disconnect();
			return true;
		case R.id.diag_close_session:
			btManager.closeBelvanorSession();
			return true;
		case R.id.diag_connect:
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(macToConnect);
			btManager.connect(device);
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Not calling super means the back key leaves the screen open.
	 */
	@Override
	public void onBackPressed() {
	}
}
