/*
 * Shows the diagnostic codes held in GblPref.Bd.KDTCmessage as a list, with an OK indicator when
 * the only entry is "NONE". When the Bluetooth manager is present and its status is not -1,
 * onCreate resets the message buffers, sends a settings request and polls every 700 ms until the
 * codes are complete or the polls run out. Otherwise it renders whatever codes are already stored.
 * Rendering is done by the TimerKDTC_UI runnable on the UI thread. It maps each code to a string
 * resource of the same name and keeps the codes in messaggi and their texts in adapter at matching
 * indexes. Tapping a row opens a detail screen for that code; onStop cancels polling and sends a
 * settings request with a different argument.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.multimediaplatform.Utils.Adapter_Check;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.BaseActivity;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatoEng_Activity extends BaseActivity {

	/**
	 * Static handle on the live instance, which lets another screen finish it; onDestroy clears it
	 * only while it still points at this instance.
	 */
	public static StatoEng_Activity mCtx;
	private Context ctx;
	/**
	 * Starts at 1 and is incremented before the check, so the tenth poll makes it 11 and ends
	 * polling. With the first poll at 0 ms, that is about 6.3 s.
	 */
	private int count = 1;
	private boolean test = false;
	private Timer TimerKDTC;
	/**
	 * Display texts; messaggi holds the matching raw codes, so a list position indexes both.
	 */
	private List<String> adapter;
	private ListView lv;
	Adapter_Check listAdapter;
	boolean FIRST = true;
	private List<String> messaggi;
	boolean offline = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request code 10 is only logged.
		if (requestCode == 10) {
			try {
				PLog.i("", "HERE");
			}

			catch (Exception e) {
				PLog.i("ERROR", e.getMessage());

			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		setContentView(R.layout.ly_check);
		test = false;
		ctx = this;

		GblPref.ACTIVITY_CALLER = 4;
		lv = (ListView) this.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
									int position, long id) {

				// Taps are ignored unless GblPref.ENABLE is set.
				if (GblPref.ENABLE) {
					String s = messaggi.get(position).toString();
					if (s != "NONE") {
						// getChildAt counts only rows on screen, so the visible offset is
						// subtracted: position 12 with the first visible row at 10 selects child
						// 2.
						TextView view = (TextView) parent.getChildAt(
								position - lv.getFirstVisiblePosition())
								.findViewById(R.id.textView1);
						view.setTextColor(Color.parseColor("#0086ea"));
						Intent n = new Intent();
						n.setClass(ctx, Check_det_Activity.class);
						// The detail screen receives the raw code, not its display text.
						n.putExtra("CODICE", s);
						((Activity) ctx).startActivity(n);
					}
				}
			}

		});

		adapter = new ArrayList<String>();
		messaggi = new ArrayList<String>();

		if (!test) {
			adapter = new ArrayList<String>();
			messaggi = new ArrayList<String>();

			if (GblPref.Bd.btManager_ != null) {
				if (GblPref.Bd.btManager_.getSTATUS() == -1) {
					offline = true;
					// With nothing received yet, a single "NONE" code is seeded so the list shows
					// that entry.
					if (GblPref.Bd.KDTCmessage == null) {
						GblPref.Bd.KDTCmessage = new String[1];
						GblPref.Bd.KDTCmessage[0] = "NONE";
					}
					// Called on the UI thread, where runOnUiThread runs the runnable at once, so
					// the lists are already filled before the indicator check below.
					TimerKDTCMethod();

				} else {
					// Clears old buffers before the settings request, so that polling sees only
					// fresh replies.
					GblPref.Bd.resetCanMessagesStuff();
					GblPref.Bd.resetKlineMessagesStuff();

					offline = false;
					GblPref.Bd.settingRequested = true;
					GblPref.Bd.SendSettings(2);
					adapter = new ArrayList<String>();
					messaggi = new ArrayList<String>();

					GblPref.Bd.entered = false;
					TimerKDTC = new Timer();
					// Polls on a background thread, first at 0 ms and then every 700 ms.
					TimerKDTC.schedule(new TimerTask() {

						@Override
						public void run() {
							TimerKDTCMethod();

						}

					}, 0, 700);

				}

			} else {
				offline = true;

				if (GblPref.Bd.KDTCmessage == null) {
					GblPref.Bd.KDTCmessage = new String[1];
					GblPref.Bd.KDTCmessage[0] = "NONE";
				}
				TimerKDTCMethod();
			}
		}
		// On the polling path the lists are still empty here, so the indicator stays hidden until
		// the runnable fills them.
		if (messaggi.size() == 1 && adapter.size() == 1 && "NONE".equals(messaggi.get(0)))
			((ImageView) this.findViewById(R.id.iv_ok_indicator))
					.setVisibility(View.VISIBLE);
		else
			((ImageView) this.findViewById(R.id.iv_ok_indicator))
					.setVisibility(View.GONE);

	}

	public void TimerKDTCMethod() {
		// Without a connection there is nothing to wait for, so each call just renders the stored
		// codes.
		if (!offline) {
			// Reports whether the received code set is complete.
			boolean KDTCIsComplete = GblPref.Bd.printReceivedKdtc();
			count++;

			if (KDTCIsComplete) {
				TimerKDTC.cancel();
				((Activity) ctx).runOnUiThread(TimerKDTC_UI);

			} else if (count > 10) {

				// After ten polls without a complete set, whatever has arrived is rendered, or
				// "NONE" if nothing has.
				if (GblPref.Bd.KDTCmessage == null) {
					GblPref.Bd.KDTCmessage = new String[1];
					GblPref.Bd.KDTCmessage[0] = "NONE";
				}
				TimerKDTC.cancel();

				((Activity) ctx).runOnUiThread(TimerKDTC_UI);

			}

		} else
			((Activity) ctx).runOnUiThread(TimerKDTC_UI);

	}

	private Runnable TimerKDTC_UI = new Runnable() {

		@Override
		public void run() {
			try {
				// Rebuilds both lists from scratch on each run, so repeated runs do not pile up
				// entries.
				if (messaggi != null)
					messaggi.clear();
				if (GblPref.Bd.KDTCmessage != null) {

					for (int i = 0; i < GblPref.Bd.KDTCmessage.length; i++) {
						String s = GblPref.Bd.KDTCmessage[i];
						PLog.d("TAG", "MSG " + s);
						String h = getStringResourceByName(s);
						// A code is kept only if a string resource of that name exists, and only
						// once, so duplicates and unknown codes drop out.
						if (h != "" && h != null)
							if (!messaggi.contains(s))
								messaggi.add(s);
					}
				}

				// Uses the same lookup as the filter above, so each kept code adds exactly one
				// text and the two lists stay aligned.
				adapter.clear();

				int l = messaggi.size();
				for (int i = 0; i < l; i++) {

					String h = getStringResourceByName(messaggi.get(i)
							.toString());
					if (h != "" && h != null)
						adapter.add(h);
				}

                    // With no known code left, show the single "NONE" entry
                    if (adapter.size() == 0 || (adapter.size() == 1 && adapter.contains(""))) {
                        // Drops the lone entry before "NONE" is added, so the lists end with
                        // exactly one aligned pair.
                        if (adapter.size() != 0 && adapter != null && messaggi.size() != 0) {
                            adapter.remove(0);
                            messaggi.remove(0);
                        }
                        adapter.add(getStringResourceByName("NONE").toString());
                        messaggi.add("NONE");
                    }
                    // A new adapter is built for every refresh, passing both lists.
                    listAdapter = new Adapter_Check(ctx, R.layout.list_simple, adapter,messaggi);
                    lv.setAdapter(listAdapter);
                    ((ImageView) findViewById(R.id.iv_ok_indicator)).setVisibility(
                            messaggi.size() == 1 && "NONE".equals(messaggi.get(0)) ? View.VISIBLE : View.GONE);
            }

            catch (Exception e){
            // Any failure while rendering is only logged, which leaves the list as it was.
            PLog.i("ERROR",e.getMessage());

        }

        }

    };

    private String getStringResourceByName(String aString) {
        // Looks up a string resource by name in a fixed package; a resource id of 0 means none
        // exists, and the method returns "" so callers can drop that code.
        int resId = ctx.getResources().getIdentifier(aString, "string", "pak.AndPiaggio");
        if (resId == 0) {
            return "";
        } else {
            return ctx.getString(resId);
        }
    }


	protected void onDestroy() {
		super.onDestroy();
		if (mCtx == this) mCtx = null;
	}

	/**
	 * Opens the menu screen and closes this one, only when GblPref.ENABLE is set.
	 */
	public void ClickMain(View v) {
		try {
			if (GblPref.ENABLE) {
				Intent myIntent = new Intent();
				myIntent.setClass(StatoEng_Activity.this, Menu_Activity.class);
				startActivity(myIntent);
				finish();
			}
		} catch (Exception e) {
			Utils.SetError(e.getMessage(), StatoEng_Activity.this);
		}
	}

	public void ClickMenuBarsx(View v) {
		try {
			if (GblPref.ENABLE) {
				Intent myIntent = new Intent();

				myIntent.setClass(StatoEng_Activity.this, MainActivity.class);
				myIntent.putExtra("selected_navigation_drawer_position", 2); // the trip item of its drawer
				startActivity(myIntent);
				finish();
			}
		} catch (Exception e) {
			Utils.SetError(e.getMessage(), StatoEng_Activity.this);
		}
	}

	/**
	 * Opens the manual PDF for the selected vehicle, only when GblPref.ENABLE is set.
	 */
	public void ClickMenuBardx(View v) {
		try {
			if (GblPref.ENABLE) {
				OpenPDF();

			}
		} catch (Exception e) {
			Utils.SetError(e.getMessage(), StatoEng_Activity.this);
		}

	}

	/**
	 * Copies the bundled PDF for the selected vehicle from assets into app-private storage, then
	 * asks a viewer app to open that copy.
	 */
	public void OpenPDF() {
		InputStream in = null;
		OutputStream out = null;
		File file = null;

		try {

			AssetManager assetManager = getAssets();
			Uri path = null;

			// Each listed code names one asset file, and codes 41 and 42 share the same file. For
			// any other value file and in stay null, so the call on file throws and the outer
			// catch only logs it.
			switch (GblPref.vehicleSelected) {
				case 11:
					file = new File(getFilesDir(), "x10_125.pdf");
					in = assetManager.open("x10_125.pdf");
					path = Uri.parse("file://" + getFilesDir() + "/x10_125.pdf");
					break;
				case 12:
					file = new File(getFilesDir(), "x10_125_ABSASR.pdf");
					in = assetManager.open("x10_125_ABSASR.pdf");
					path = Uri.parse("file://" + getFilesDir() + "/x10_125_ABSASR.pdf");
					break;
				case 31:
					file = new File(getFilesDir(), "x10_350.pdf");
					in = assetManager.open("x10_350.pdf");
					path = Uri.parse("file://" + getFilesDir() + "/x10_350.pdf");
					break;
				case 32:
					file = new File(getFilesDir(), "x10_350_ABSASR.pdf");
					in = assetManager.open("x10_350_ABSASR.pdf");
					path = Uri.parse("file://"
							+ getFilesDir() + "/x10_350_ABSASR.pdf");
					break;

				case 41:
					file = new File(getFilesDir(),
							"x10_500_ABSASR.pdf");
					in = assetManager.open("x10_500_ABSASR.pdf");
					path = Uri.parse("file://"
							+ getFilesDir()
							+ "/x10_500_ABSASR.pdf");
					break;

				case 42:
					file = new File(getFilesDir(),
							"x10_500_ABSASR.pdf");
					in = assetManager.open("x10_500_ABSASR.pdf");
					path = Uri.parse("file://"
							+ getFilesDir()
							+ "/x10_500_ABSASR.pdf");
					break;

				case 311:
					file = new File(getFilesDir(), "mp3_300.pdf");
					in = assetManager.open("mp3_300.pdf");
					path = Uri.parse("file://"
							+ getFilesDir() + "/mp3_300.pdf");
					break;
				case 511:
					file = new File(getFilesDir(), "mp3_500.pdf");
					in = assetManager.open("mp3_500.pdf");
					path = Uri.parse("file://"
							+ getFilesDir() + "/mp3_500.pdf");
					break;
			}

			// openFileOutput writes into getFilesDir(), the same folder that path points at, so
			// the viewer gets the file just copied.
			out = openFileOutput(file.getName(), Context.MODE_PRIVATE);

			copyFile(in, out);
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			Intent intent = new Intent(Intent.ACTION_VIEW);

			// The viewer reads the app's private copy through the app's file provider.
			intent.setDataAndType(Utils.sharedFileUri(this, new File(path.getPath())), "application/pdf");
			// The read grant lets the viewer open the shared URI of the private copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				// With no app able to show a PDF, the user gets an error message instead.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {

				PLog.d("Error", e.getMessage());
				Utils.SetError(Utils.Lang(R.string.lb_err_app, StatoEng_Activity.this), StatoEng_Activity.this);
			}
		} catch (Exception e) {
			PLog.i("ERROR", e.getMessage());
		} finally {
			// Closes only the streams that an exception left open; after a normal copy both are
			// already null.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				PLog.i("ERROR", e.getMessage());
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				PLog.i("ERROR", e.getMessage());
			}
		}
	}

	/**
	 * TimerKDTC is set only on the connected path, so an offline visit skips all of this. Polling
	 * is stopped, and if the manager is still connected the buffers are reset and settings are
	 * requested with 1, where entry used 2.
	 */
	protected void onStop() {
		super.onStop();
		try {
			if (TimerKDTC != null) {
				TimerKDTC.cancel();
				if (GblPref.Bd.btManager_ != null) {
					if (GblPref.Bd.btManager_.getSTATUS() == -1) {
					} else {
						GblPref.Bd.resetCanMessagesStuff();
						GblPref.Bd.resetKlineMessagesStuff();

						GblPref.Bd.settingRequested = true;
						GblPref.Bd.SendSettings(1);
					}
				}
			}
		} catch (Exception e) {
			PLog.i("ERROR", e.getMessage());
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.ly_check;
	}

	@Override
	public void onConnectionSuspended(int i) {

	}
}
