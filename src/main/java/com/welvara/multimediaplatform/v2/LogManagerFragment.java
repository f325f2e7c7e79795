/*
 * Lists the files in the GuzziMultimediaPlatform_log folder on external storage, newest first, and
 * lets the user delete one, share it through a send intent, or open it in TelemetryFragment.
 * onCreateView fills four parallel lists (names, dates, sizes, files) that share one index: the
 * first three back the adapter, while files holds each row's file URI string. Tapping a row stores
 * its position in selected, and each button handler reads that index, asks for confirmation in a
 * dialog, then acts. Deleting removes the entry at that index from all four lists and resets
 * selected to -1, and the static mCtx points at the live instance until onDestroy.
 */
package com.welvara.multimediaplatform.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.guzzi.NavigationDrawerFragment;
import com.welvara.multimediaplatform.v2.guzzi.TelemetryFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LogManagerFragment extends Fragment {

	private ArrayList<String> names = new ArrayList<>();
	private ArrayList<String> dates = new ArrayList<>();
	private ArrayList<String> sizes = new ArrayList<>();
	private LogManagerAdapter listAdapter;
	ArrayList<String> files;
	private int selected = -1;
	String tag = "";
	Button btnDelete;
	String nameFile;
	Button btnMail;
	Button btnTelemetry;
	public static LogManagerFragment mCtx;
	/**
	 * Picks the largest unit that fits by taking the integer part of log base unit of bytes: with
	 * si true, 1500 gives exp 1, prefix "k" and "1.5 kB"; with si false, 2048 gives exp 1, prefix
	 * "Ki" and "2.0 KiB". Values below one unit come back as plain bytes such as "999 B", and the
	 * number is formatted in the default locale.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GblPref.nameFragment = "LogManagerFragment";
		mCtx = this;
		if(mCtx != null){

			tag = getTag();
		}
	}

	FragmentManager fragmentManager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentManager = mCtx.getFragmentManager();
		// Lock navigation drawer in this fragment
		NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// The drawer lock above is undone in onDestroy, or earlier by the telemetry handler when
		// it leaves this screen.
		View rootView = inflater.inflate(R.layout.fragment_trip_log, container, false);

		btnDelete = (Button) rootView.findViewById(R.id.btn_delete);
		btnMail = (Button) rootView.findViewById(R.id.btn_mail);
		btnTelemetry = (Button) rootView.findViewById(R.id.btn_telemetry);

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDelete(v);
				}
		});

		btnMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMail(v);
			}
		});

		btnTelemetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onClickTelemetry(v);
			}
		});

		// The URI list is rebuilt each time the view is created, so positions always refer to the
		// rows added below.
		this.files = new ArrayList<>();

		File file = null;
		File root = Environment.getExternalStorageDirectory();
		file = new File(root, "GuzziMultimediaPlatform_log");

		final ListView listView = (ListView) rootView.findViewById(R.id.listView);
		// The adapter is handed the same names, dates and sizes list objects, so later edits to
		// them show after notifyDataSetChanged.
		listAdapter = new LogManagerAdapter(getActivity(), R.layout.list_title_detail, names, dates, sizes);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.d("TAG", "POS " + files.get(position));
					// A position of -1 means nothing is chosen, and every button handler checks
					// for that first.
					selected = position;
				}
			});

		// Directory is valid.
		if (file != null && file.listFiles() != null){
			File[] children = file.listFiles();

			// Sorts oldest first by modification time, and the reversal below then puts the newest
			// first: times 100, 300, 200 sort to 100, 200, 300 and end up as 300, 200, 100.
			Arrays.sort(children, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2)
				{
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});

			for (int i = 0; i < children.length; i++){
				File f = children[i];
				// Subfolders get no row, and all four lists get an entry together, so their
				// indices stay aligned.
				if(f.isFile()){
					Date date = new Date(f.lastModified());
					Log.d("LogMan", "file: " + f.toString());
					// Appended in the sorted order, so the lists follow that order before
					// the reversal.
					sizes.add(humanReadableByteCount(f.length(), true));
					names.add(f.getName());
					dates.add(date.toGMTString());
					// The URI string is later matched against the folder contents in deleteRow,
					// parsed back as the share attachment, and cut to build nameFile.
					files.add(f.toURI().toString());
					listAdapter.notifyDataSetChanged();
					Log.d("LogManagerFragment", "children AFTER:" + files.get(files.size() - 1).toString());
				}
			}

			// Newest files first
			Collections.reverse(sizes);
			Collections.reverse(names);
			Collections.reverse(dates);
			Collections.reverse(files);
		}

		return rootView;
	}

	/**
	 * Walks folders recursively, depth first, and collects only files ending in ".txt" from every
	 * level.
	 */
	private List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				inFiles.addAll(getListFiles(file));
			} else {
				if(file.getName().endsWith(".txt")){
					inFiles.add(file);
				}
			}
		}
		return inFiles;
	}

	/**
	 * Returns true if any network entry of type WIFI or MOBILE reports connected; other network
	 * types are not counted.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every menu selection without acting on it.
		return true;
	}

	/**
	 * Deletes from disk the file whose URI equals files.get(selected), so selected must be a valid
	 * row index; it leaves the lists alone, and the caller removes the row afterwards. Without an
	 * SD card it shows a toast and deletes nothing.
	 */
	public void deleteRow() {
		boolean isSdPresent = Utils.isSdPresent();
		File rootg = null;
		if (isSdPresent == true) {
			File root = Environment.getExternalStorageDirectory();
			rootg = new File(root, "GuzziMultimediaPlatform_log");

		} else {
			Toast.makeText(getContext(), getResources().getString(R.string.file_manager_no_sd_card), Toast.LENGTH_SHORT).show();
		}
			if (rootg != null && rootg.listFiles() != null){
				// The file on disk whose URI is the selected row's is deleted; a directory is
				// left alone.
				for( int i = 0; i < rootg.listFiles().length; i++){
					if (rootg.listFiles()[i].toURI().toString().equals(files.get(selected))){
						File file = rootg.listFiles()[i];
						if(file.isFile()){
							file.delete();
						}
					}
				}
			}
		}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only clears the static reference if it still points at this instance, so a newer
		// instance's reference is kept.
		if (mCtx == this) mCtx = null;
		GblPref.nameFragment = "";
		NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	//ON CLICK METHODS

	public void onClickDelete(View view){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx.getActivity());
		if (selected < 0){
			Toast.makeText(getContext(), getResources().getString(R.string.file_manager_no_file_selected), Toast.LENGTH_SHORT).show();
		}
		else{
			// The dialog shows the last 27 characters of the URI string as the file name; for an
			// 80-character URI that is the substring from index 53.
			nameFile = files.get(selected).substring(files.get(selected).toString().length() - 27);
			alertDialog.setMessage(getResources().getString(R.string.file_manager_want_to_delete) + nameFile + "?");
			alertDialog.setPositiveButton(getResources().getString(R.string.file_manager_delete2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Runs before the list entries are removed, because deleteRow needs
					// files.get(selected) to find the file.
					deleteRow();

					boolean isSdPresent = Utils.isSdPresent();
					File rootg = null;
					if (isSdPresent == true) {
						File root = Environment.getExternalStorageDirectory();
						rootg = new File(root, "GuzziMultimediaPlatform_log");

					} else {
						Toast.makeText(getContext(), getResources().getString(R.string.file_manager_no_sd_card), Toast.LENGTH_SHORT).show();
					}

					// Directory is valid.
					if (rootg != null && rootg.isDirectory()) {
						String[] children = rootg.list();
						for (int i = 0; i < children.length; i++) {
							Log.d("LogManagerFragment", "children AFTER:" + children[i].toString());
						}
					}
					// Removes the same index from all four lists to keep them aligned, and the
					// reset to -1 makes the user pick a row again.
					names.remove(selected);
					dates.remove(selected);
					sizes.remove(selected);
					files.remove(selected);
					selected = -1;
					listAdapter.notifyDataSetChanged();
					// Once the last row is gone, the back stack is popped to leave this screen.
					if (listAdapter.getCount() == 0){
						LogManagerFragment.this.getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			});
			alertDialog.setNegativeButton(getResources().getString(R.string.file_manager_dismiss), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.create().show();
		}
	}

	public void onClickMail(View view){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx.getActivity());
		if (selected < 0){
			Toast.makeText(getContext(), getResources().getString(R.string.file_manager_no_file_selected), Toast.LENGTH_SHORT).show();
		}
		else {
			nameFile = files.get(selected).substring(files.get(selected).toString().length() - 27);
			alertDialog.setMessage(this.getResources().getString(R.string.file_manager_want_to_send) + nameFile + "?");
			alertDialog.setPositiveButton(this.getResources().getString(R.string.file_manager_send), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					// Offers the share chooser only with a Wi-Fi or mobile connection; otherwise a
					// warning dialog can open the system Wi-Fi settings.
					if(haveNetworkConnection()){
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/log");
						i.putExtra(Intent.EXTRA_SUBJECT, "Moto Guzzi Trip Log");
						i.putExtra(Intent.EXTRA_TEXT, "go on read the emails");
						// The stored file URI string is parsed back into a Uri and attached as the
						// stream.
						Uri uri = Uri.parse(files.get(selected));
						i.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(i, "Send mail..."));
					}
					else{
						android.app.AlertDialog.Builder errorBuilder;
						errorBuilder = new android.app.AlertDialog.Builder(mCtx.getActivity());
						errorBuilder.setTitle(Utils.Lang(R.string.lb_warn, mCtx.getActivity()));
						errorBuilder.setMessage("There is no internet connection");

						errorBuilder.setPositiveButton("Connect",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int arg1) {

										Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
										startActivity(intent);

										dialog.dismiss();
									}
								});

						errorBuilder.setNegativeButton("Dismiss",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {

										dialog.dismiss();

									}
								});

						errorBuilder.create().show();
					}
				}
			});
			alertDialog.setNegativeButton(this.getResources().getString(R.string.file_manager_dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.create().show();
		}
	}

	public void onClickTelemetry(View view){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx.getActivity());
		if (selected < 0){
			Toast.makeText(getContext(), getResources().getString(R.string.file_manager_no_file_selected), Toast.LENGTH_SHORT).show();
		}
		else {
			nameFile = files.get(selected).substring(files.get(selected).toString().length() - 27);
			alertDialog.setMessage(getResources().getString(R.string.file_manager_want_to_open) + nameFile + "?");
			alertDialog.setPositiveButton(getResources().getString(R.string.file_manager_open), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Pops this fragment first, then puts TelemetryFragment in the container with
					// nameFile as its "nameFile" argument, on the back stack.
					LogManagerFragment.this.getActivity().getSupportFragmentManager().popBackStack();
					FragmentManager fragmentManager = mCtx.getActivity().getSupportFragmentManager();
					Bundle args = new Bundle();
					args.putString("nameFile", nameFile);
					TelemetryFragment telemetry = new TelemetryFragment();
					telemetry.setArguments(args);
					fragmentManager.beginTransaction()
							.replace(R.id.container, telemetry).addToBackStack(null).commit();
					// Resets the shared fragment name and unlocks the drawer right away, as
					// onDestroy would.
					GblPref.nameFragment = "";
					NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
			});
			alertDialog.setNegativeButton(getResources().getString(R.string.file_manager_dismiss), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.create().show();
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The adapter is cleared again in onDetach, which the fragment lifecycle calls after
		// onDestroy, so GblPref.nameFragment ends as "TripFragment" rather than the empty string
		// set in onDestroy.
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		Log.d("LogManagerFragment", "onDestroyView");
		Log.d("LogManagerFragment", "listAdapter empty? " + listAdapter.isEmpty());
	}
	@Override
	public void onDetach(){
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		GblPref.nameFragment = "TripFragment";
		Log.d("LogManagerFragment", "onDetach");
		Log.d("LogManagerFragment", "listAdapter empty? " + listAdapter.isEmpty());
		super.onDetach();
	}
}
