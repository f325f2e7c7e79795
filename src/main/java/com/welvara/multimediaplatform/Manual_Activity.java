/*
 * Shows a layout and, on creation, copies a bundled PDF manual from the app assets into the app's
 * private files directory, then hands that copy to an external PDF viewer. The copy runs on every
 * onCreate and replaces any earlier copy. Two click handlers open other screens and finish this
 * one. onDestroy detaches drawable callbacks and empties the view tree before it requests garbage
 * collection.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Manual_Activity extends BaseActivity {

    /**
     * Static handle to the live instance. onCreate sets it, and onDestroy clears it only if it
     * still points here, so destroying an older instance does not wipe a newer one.
     */
    public static Manual_Activity mCtx;

    @Override
    protected int getContentView() {
        return R.layout.ly_manu;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCtx == this) mCtx = null;
        unbindDrawables(findViewById(R.id.Root));
        System.gc();
    }

    /**
     * Walks the view tree depth-first: it detaches each background's callback and recurses into
     * the children, and only then calls removeAllViews, so the child indexes stay valid while the
     * loop runs.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mCtx = this;

        setContentView(R.layout.ly_manu);

        CopyReadAssets();

    }

    private void CopyReadAssets()
    {
        AssetManager assetManager = getAssets();
        File fileToReadAssets = null;
        // To output file
        OutputStream myOutput = null;
        InputStream in = null;

        // This path includes the "manuals" folder and is used only for the existence log below;
        // the copy itself is written elsewhere.
        fileToReadAssets = new File(getFilesDir(), "manuals/MP3_300.pdf");
        if (fileToReadAssets.exists()) {
            PLog.d("TAG", "IL FILE ESISTE!");
        }
        else
        {
            PLog.d("TAG", "IL FILE NON ESISTE!");
        }

        try {
            in = assetManager.open("manuals/MP3_300.pdf");
            // openFileOutput takes only a bare name, so the asset's folder is dropped and the copy
            // lands at files/MP3_300.pdf, which is also the file the viewer intent points to.
            // MODE_PRIVATE without append overwrites an existing copy.
            myOutput = openFileOutput(fileToReadAssets.getName(),Activity.MODE_PRIVATE);
            copyFile(in, myOutput);
            in.close();
            myOutput.flush();
            myOutput.close();
        } catch (Exception e) {
            // A failed open or copy is logged and the viewer is not launched.
            PLog.e("tag", e.getMessage());
            return;
        } finally {
            // The finally block runs on every path, so the streams are also closed when opening or
            // copying threw before the explicit closes above ran.
            Utils.closeQuietly(in);
            Utils.closeQuietly(myOutput);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The viewer reads the app's private copy through the app's file provider.
        intent.setDataAndType(Utils.sharedFileUri(this, new File(getFilesDir(), "MP3_300.pdf")), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the count actually read, so a
     * short last chunk adds no stale bytes. Neither stream is closed here; the caller owns them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Opens the menu screen and finishes this one. Any exception is reported through
     * Utils.SetError instead of crashing the activity.
     */
    public void ClickMain(View view)
    {
        try {
            Intent intent = new Intent();
            intent.setClass(this, Menu_Activity.class);
            startActivity(intent);
            finish();
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(), this);
        }
    }

    public void ClickMenuBarsx(View view) {
        try {
            Intent intent = new Intent();
            intent.setClass(this, StatoEng_Activity.class);
            startActivity(intent);
            finish();
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(), this);
        }
    }

    public void ClickMenuBardx(View view) {
    }
}
