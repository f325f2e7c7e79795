/*
 * Lists manuals and opens the chosen one in an external PDF viewer. onCreate fills two parallel
 * lists, models (file base names) and names (display labels), and then copies each file from the
 * "manuals" asset folder into app-private storage before binding the adapter. Tapping a row shows
 * a loading dialog and sends an ACTION_VIEW intent for <model>.pdf with read permission granted.
 * onResume counts resumes, and the second one moves on to MainActivity.
 */
package com.welvara.multimediaplatform.v2;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.PLog;
import com.welvara.multimediaplatform.R;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PdfActivity extends BaseActivity {

    /**
     * Static pointer to the live instance, cleared in onDestroy.
     */
    public static PdfActivity mCtx;
    private PdfActivity mContext;

    private ArrayList<String> models = new ArrayList<String>();
    private ArrayList<String> names = new ArrayList<String>();

    private PdfAdapter listAdapter;

    @Override
    protected int getContentView() {
        return R.layout.ly_manu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        setContentView(R.layout.ly_manu);

        // Index i of models names the file <models[i]>.pdf, and index i of names is its label, so
        // the two lists must stay in the same order.
        models.add("X10_125");
        models.add("X10_125_ABSASR");
        models.add("X10_350");
        models.add("X10_350_ABSASR");
        models.add("X10_500_ABSASR");
        models.add("MP3_300");
        models.add("MP3_500");
        models.add("MP3_500_ABSASR");
        models.add("VESPA_GTS_125_ABSASR");
        models.add("VESPA_GTS_300_ABSASR");
        models.add("VESPA_946");

        names.add("X10 125");
        names.add("X10 125 ABS/ASR");
        names.add("X10 350");
        names.add("X10 350 ABS/ASR");
        names.add("X10 500 ABS/ASR");
        names.add("MP3 300");
        names.add("MP3 500");
        names.add("MP3 500 ABS/ASR");
        names.add("Vespa GTS 125 ABS/ASR");
        names.add("Vespa GTS 300 ABS/ASR");
        names.add("Vespa 946");

        // Also appends each asset file name to names after the eleven fixed labels, so names can
        // end up longer than models.
        listAssetFiles("manuals");

        ListView list = (ListView) findViewById(R.id.listView);

        listAdapter = new PdfAdapter(this, R.layout.list_simple, models, names);
        list.setAdapter(listAdapter);
        // Set before any click can happen; the click handler uses it to show the loading dialog.
        mContext = this;

        //Apre un pdf
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GblPref.dlg = Utils.ShowDlg(getResources().getString(R.string.LOAD), mContext);

                Intent target = new Intent(Intent.ACTION_VIEW);
                // The row position picks the file, so position 5 opens MP3_300.pdf from the
                // private files directory.
                target.setDataAndType(Utils.sharedFileUri(PdfActivity.this, new File(getFilesDir(), models.get(position) + ".pdf")), "application/pdf");
                // The viewer reads the app's private copy through the app's file provider.
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Log.d("TAG", "file://" + getFilesDir() + "/" + models.get(position) + ".pdf");

                startActivity(target);
            }
        });
    }

    /**
     * Returns false on the first listing error and true otherwise. An entry with no children lists
     * as empty, which ends the recursion for that entry.
     */
    private boolean listAssetFiles(String path) {

        String[] list;
        try {
            list = getAssets().list(path);
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    names.add(file);
                    CopyReadAssets(file);
                    PLog.d("TAG", "traferisco file " + file);
                    if (!listAssetFiles(path + "/" + file))
                        return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private int count = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Counts every resume, including the first one after onCreate.
        count++;
        if (count == 2) {
            goTo(MainActivity.class);
        }
    }

    private void CopyReadAssets(String file) {

        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;

        // Only outFile's bare name is used below, so the copy lands directly in the private files
        // directory, the same place the click handler reads from.
        File outFile = new File(PdfActivity.this.getFilesDir(), "manuals/" + file);

        try {
            in = assetManager.open("manuals/" + file);
            // MODE_PRIVATE replaces any existing copy with the same name.
            out = openFileOutput(outFile.getName(), Context.MODE_PRIVATE);
            copyFile(in, out);

            // The streams are nulled after closing so the finally block closes only what a failure
            // left open.
            in.close();
            in = null;

            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            PLog.e("tag", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static pointer only when it still refers to this instance, so a newer
        // instance keeps its own reference.
        if (mCtx == this) mCtx = null;
    }
}
