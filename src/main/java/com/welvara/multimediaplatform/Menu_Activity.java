/*
 * Main menu screen. It sizes the menu buttons on large displays, and in connected mode it shows a
 * loading dialog and polls shared GblPref flags every 50 ms until the connection flag drops or a
 * timeout opens an error screen. Button handlers open the dashboard, navigation, trip, engine
 * status and preference screens, or copy a PDF manual from assets into private storage and open it
 * in an external viewer. onActivityResult chains the error screen to a gas-station screen and
 * passes result 12 back to its caller. Most state lives in static GblPref fields shared with other
 * screens, so the values set elsewhere decide what this screen does.
 */
package com.welvara.multimediaplatform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.welvara.multimediaplatform.Utils.Utils;
import com.welvara.multimediaplatform.v2.guzzi.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Menu_Activity extends Activity {

    private boolean FIRST = true;
    public static Menu_Activity mCtx;
    /**
     * Created only in the connected-mode branch of onCreate. onDestroy cancels it so the 50 ms
     * task stops once the screen is gone.
     */
    private Timer TimerConnected;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Crash reporting starts before super.onCreate, so failures in the rest of the setup can
        // be reported.
        Bugsnag.init(this, "YOUR_BUGSNAG_API_KEY");
        mCtx = this;
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView or the platform throws.
        // Together with the flags below, it gives a full-screen window with no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int btSize;

        if (GblPref.INCHS >= 7.0) {
            setContentView(R.layout.activity_menu);
            // Five buttons share one row, so each side is a fifth of the display width less 5 px;
            // for example, a 1280 px wide display gives 1280/5 - 5 = 251 px. The integer division
            // truncates.
            btSize = (GblPref.DSP_WHITH / 5) - 5;

            ImageButton btDash = (ImageButton)findViewById(R.id.btdash);
            btDash.getLayoutParams().width = btSize;
            btDash.getLayoutParams().height = btSize;

            ImageButton btNav = (ImageButton)findViewById(R.id.btnavi1);
            btNav.getLayoutParams().width = btSize;
            btNav.getLayoutParams().height = btSize;

            ImageButton btTrip = (ImageButton)findViewById(R.id.bttrip1);
            btTrip.getLayoutParams().width = btSize;
            btTrip.getLayoutParams().height = btSize;

            ImageButton btFault = (ImageButton)findViewById(R.id.btcheck1);
            btFault.getLayoutParams().width = btSize;
            btFault.getLayoutParams().height = btSize;

            ImageButton btManu = (ImageButton)findViewById(R.id.btmanu1);
            btManu.getLayoutParams().width = btSize;
            btManu.getLayoutParams().height = btSize;
        } else {
            setContentView(R.layout.activity_menu);
        }

        int[] txValue = new int[] {R.id.txdash1, R.id.txtrip1, R.id.txnavi1, R.id.txmanu1, R.id.txcheck1};

        // Marks this menu as the caller (value 2) for screens that read ACTIVITY_CALLER. The PDF
        // handlers overwrite it with 200 or 70.
        GblPref.ACTIVITY_CALLER = 2;

        Log.i("SHERR", GblPref.CONNECTEDMODE + " && " + GblPref.NOTERR + "&& " + !GblPref.ERRKO);

        // Three outcomes: connected with no error flags starts the polling loop; not connected
        // moves on at once through RunnableCon; connected with an error flag set does neither and
        // leaves the menu showing.
        if(GblPref.CONNECTEDMODE && GblPref.NOTERR && !GblPref.ERRKO){
            GblPref.dlg = Utils.ShowDlg(Utils.Lang(R.string.LOAD, Menu_Activity.this), Menu_Activity.this);

            TimerConnected = new Timer();
            // Fires at once and then every 50 ms on the Timer's own thread, not the UI thread,
            // which is why UI work is handed back through runOnUiThread.
            TimerConnected.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("SHERR", "TIMER" + GblPref.CONNECTEDMODE + " && " + GblPref.NOTERR + "&& " + !GblPref.ERRKO);
                    TimerConMethod();
                }
            }, 0, 50);
        }else if(!GblPref.CONNECTEDMODE){
            if(TimerConnected != null) TimerConnected.cancel();

            runOnUiThread(RunnableCon);
        }
    }

    /**
     * Runs on the UI thread. It dismisses the shared loading dialog if one exists, then opens
     * MainActivity and finishes the menu, unless the dashboard is already flagged active, in which
     * case the menu stays.
     */
    private Runnable RunnableCon = new Runnable() {
        public void run() {

            if (GblPref.dlg != null)
            {
                GblPref.dlg.dismiss();
            }

            if(!GblPref.DashActive)
            {
                Intent intent = new Intent();
                intent.setClass(Menu_Activity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * The timeout uses the shared countext counter. Once it passes 500 (501 ticks from zero, about
     * 25 s at 50 ms) and WORK_NOT_CONNECTED is false, polling stops, ERRKO is set, the counter
     * resets and the error screen opens. Independently, as soon as CONNECTEDMODE reads false the
     * timer stops and RunnableCon runs; otherwise the counter advances. Both branches can fire on
     * the same tick.
     */
    private void TimerConMethod()
    {
        if(GblPref.countext > 500 && !GblPref.WORK_NOT_CONNECTED){
            Log.i("TIMER", "TIMEOUT");
            TimerConnected.cancel();
            GblPref.ERRKO = true;
            GblPref.countext = 0;
            String Msg_Err = "Connection Timeout.\n";
            StartErrorIntent(Msg_Err);
        }
        if(!GblPref.CONNECTEDMODE){
            Log.i("TIMER", "CONNECTED");
            TimerConnected.cancel();
            runOnUiThread(RunnableCon);
        }else{
            GblPref.countext++;
        }
    }

    /**
     * TIPO 1 and request code 21 tie this to onActivityResult, which then opens Gas_Activity if
     * the device is online and the error screen was not closed with CLOSE.
     */
    private void StartErrorIntent(String MSG){

        Intent mSyncIntent = new Intent();
        mSyncIntent.putExtra("ERR", MSG);
        mSyncIntent.putExtra("TIPO", 1);
        mSyncIntent.setClass(this, FinActivity.class);
        startActivityForResult(mSyncIntent, 21);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(FIRST)
        {
           FIRST = false;
        }

        // Runs on every focus change, gained or lost, so STARTATA is set again each time. With
        // _debug on, the test timer is also started each time.
        GblPref.STARTATA = true;

        if(GblPref._debug)
            GblPref.Tmr.Start_TestKDTC();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When GblPref.close has been set elsewhere, this menu finishes as soon as it comes back
        // to the foreground.
        if (GblPref.close)
        {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 50 ms task, which would otherwise keep running against the finished activity.
        if (TimerConnected != null) TimerConnected.cancel();
        if (mCtx == this) mCtx = null;
        unbindDrawables(findViewById(R.id.splash_root));
        System.gc();

    }

    /**
     * Depth-first: it detaches each background callback and recurses into the children before
     * removeAllViews, so the indexes stay valid during the loop.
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

    public void exit(View view) {
        try {
            // Returns result code 12 to whichever activity started the menu for a result. If
            // finish throws, the catch block ends the whole process instead.
            setResult(12);
            finish();
        }
        catch(Exception ex){
            finish();
            System.runFinalization();
            System.exit(0);
        }
    }

    public void Credits(View view) {
        try
        {
            Intent intent = new Intent();
            intent.setClass(this, Legal_note_Act.class);
            // Request code 100 has no branch in onActivityResult, so returning from the legal
            // notes leaves the menu unchanged.
            startActivityForResult(intent, 100);
        }
        catch (Exception ex)
        {
            PLog.i("ERROR",ex.getMessage());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent mIntent) {

        // Request code 12 is the Gas_Activity launch below. Whatever its result code, the menu
        // returns 12 to its own caller, records "EXIT" in errorMessage and finishes. The next
        // check is not an else, but the two request codes cannot both match.
        if(requestCode == 12)
        {
            setResult(12);
            GblPref.errorMessage = "EXIT";
            finish();
        }

        // Request code 21 comes from StartErrorIntent. The gas screen opens only when nothing has
        // set close and the device is online. The coordinates from GetlastPosition are passed as
        // strings, index 0 as LAT and index 1 as LNG, together with WARN set to true.
        if(requestCode == 21 && !GblPref.close && Utils.isOnline(this))
        {
            double coord[] = Utils.GetlastPosition(this);
            Intent mSyncIntent = new Intent();
            mSyncIntent.putExtra("LAT", String.valueOf(coord[0]));
            mSyncIntent.putExtra("LNG", String.valueOf(coord[1]));
            mSyncIntent.putExtra("WARN", true);
            mSyncIntent.setClass(this, Gas_Activity.class);
            startActivityForResult(mSyncIntent, 12);
            finish();
        }
    }

    public void ClickMenuBardx(View view) {
        try {
            // GblPref.ENABLE gates both PDF handlers and the navigation buttons; while it is
            // false, taps do nothing.
            if(GblPref.ENABLE)
            {
                GblPref.ACTIVITY_CALLER = 200;
                // true selects the app's own manual rather than a vehicle manual.
                OpenPDF(true);
            }
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(), this);
        }
    }

    public void ClickMenuBarsx(View view) {
        try {
            Intent intent = new Intent();
            intent.setClass(this, Pref_Activity.class);
            // Request code 10 has no branch in onActivityResult, so nothing happens when the
            // preferences screen returns.
            startActivityForResult(intent, 10);
        }
        catch (Exception ex)
        {
            Utils.SetError(ex.getMessage(), this);
        }
    }

    public void ClickBtNav(View view) {
        try {
            if(GblPref.ENABLE)
            {
                // The button tag holds the route number 1 to 5 as text. A missing or non-numeric
                // tag throws, and the catch below reports it through SetError.
                int TAG = Integer.valueOf(((ImageButton)view).getTag().toString());
                Intent intent = new Intent();

                switch (TAG)
                {

                    case 1:
                        // The dashboard is opened only if it is not already active, but the menu
                        // finishes either way.
                        if(!GblPref.DashActive)
                        {
                            intent.setClass(this, MainActivity.class);
                            startActivity(intent);
                        }

                        finish();
                        break;


                    case 2:
                        // Navigation needs network access. Offline, the user gets the connection
                        // error and the menu stays open.
                        if(Utils.isOnline(this))
                        {
                            intent.setClass(this, Navi_Activity.class);
                            intent.putExtra("CHEK",false);
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            Utils.SetError(Utils.Lang(R.string.lb_err_connection, this), this);
                        }
                        break;


                    case 3:
                        intent.setClass(this, MainActivity.class);
                        intent.putExtra("selected_navigation_drawer_position", 2); // the trip item of its drawer
                        startActivity(intent);
                        finish();
                        break;

                    case 4:
                        intent.setClass(this, StatoEng_Activity.class);
                        startActivity(intent);
                        finish();
                        break;

                    case 5:
                        // Opens the manual for GblPref.vehicleSelected and marks the caller as 70.
                        GblPref.ACTIVITY_CALLER = 70;
                        OpenPDF(false);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Utils.SetError(e.getMessage().toString(),this);
        }
    }

    @SuppressLint("WorldReadableFiles")
    public void OpenPDF(boolean MAIN_MET)
    {
        try{

            AssetManager assetManager = getAssets();
            File fileToReadAssets = null;
            InputStream in = null;
            OutputStream myOutput;
            int bike = 0;
            Uri path = null;

            if(!MAIN_MET)
            {
                bike = GblPref.vehicleSelected;
                // Each vehicle code maps to one asset name, and codes 41 and 42 share a file. Any
                // other code leaves fileToReadAssets and in null, so openFileOutput below throws a
                // NullPointerException, the outer catch takes it, and no viewer opens.
                switch(bike)
                {
                    case 11:
                        fileToReadAssets = new File(getFilesDir(), "x10_125.pdf");
                        in = assetManager.open("x10_125.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/x10_125.pdf");
                        break;

                    case 12:
                        fileToReadAssets = new File(getFilesDir(), "x10_125_ABSASR.pdf");
                        in = assetManager.open("x10_125_ABSASR.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/x10_125_ABSASR.pdf");
                        break;

                    case 31:

                        fileToReadAssets = new File(getFilesDir(), "x10_350.pdf");
                        in = assetManager.open("x10_350.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/x10_350.pdf");
                        break;

                    case 32:

                        fileToReadAssets = new File(getFilesDir(), "x10_350_ABSASR.pdf");
                        in = assetManager.open("x10_350_ABSASR.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/x10_350_ABSASR.pdf");
                        break;

                    case 41:

                        fileToReadAssets = new File(getFilesDir(), "x10_500_ABSASR.pdf");
                        in = assetManager.open("x10_500_ABSASR.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/x10_500_ABSASR.pdf");
                        break;

                    case 42:

                        fileToReadAssets = new File(getFilesDir(), "x10_500_ABSASR.pdf");
                        in = assetManager.open("x10_500_ABSASR.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/x10_500_ABSASR.pdf");
                        break;

                    case 311:

                        fileToReadAssets = new File(getFilesDir(), "mp3_300.pdf");
                        in = assetManager.open("mp3_300.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/mp3_300.pdf");
                        break;

                    case 511:

                        fileToReadAssets = new File(getFilesDir(), "mp3_500.pdf");
                        in = assetManager.open("mp3_500.pdf");
                        path = Uri.parse("file://"+ getFilesDir()+"/mp3_500.pdf");
                        break;
                }
            }
            else
            {
                String MAIN_MENU = ((TextView)findViewById(R.id.main_men)).getText().toString();

                // The language comes from the main menu label text: text containing "Princip"
                // selects the Italian manual, anything else the English one, so the choice follows
                // the translated layout string.
                if(MAIN_MENU.contains("Princip"))
                {
                    fileToReadAssets = new File(getFilesDir(), "app_manual_ita.pdf");
                    in = assetManager.open("app_manual_ita.pdf");
                    path = Uri.parse("file://"+ getFilesDir()+"/app_manual_ita.pdf");
                }
                else
                {
                    fileToReadAssets = new File(getFilesDir(), "app_manual_eng.pdf");
                    in = assetManager.open("app_manual_eng.pdf");
                    path = Uri.parse("file://"+ getFilesDir()+"/app_manual_eng.pdf");
                }
            }

            // The nested finally blocks close the output even if the copy fails, and close the
            // input even if opening the output fails. The null check covers an input that was
            // never opened.
            try {
                myOutput = openFileOutput(fileToReadAssets.getName(),Activity.MODE_PRIVATE);
                try {
                    copyFile(in, myOutput);
                    myOutput.flush();
                } finally {
                    myOutput.close();
                }
            } finally {
                if (in != null) in.close();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The viewer reads the app's private copy through the app's file provider.
            intent.setDataAndType(Utils.sharedFileUri(this, new File(path.getPath())), "application/pdf");
            // setFlags replaces any existing flags, so both the single-top flag and the read grant
            // must be passed together here.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                startActivity(intent);
            }
            catch(ActivityNotFoundException e){
                PLog.d("Error",e.getMessage());
                Utils.SetError(Utils.Lang(R.string.lb_err_app, this), this);
            }
        }
        catch(Exception ex){

            // Any other failure, such as a missing asset or a failed copy, ends here: it is passed
            // to PLog.i, and the user gets no feedback.
            PLog.i("ERROR",ex.getMessage());
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and writes only the bytes actually read.
     * Closing the streams is left to OpenPDF.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Appends the LabelConnect text on its own line to the message. OK opens the navigation screen
     * with CHEK false and finishes the menu; Cancel only closes the dialog.
     */
    private void SetSevereError(String ERR_MSG, Context Ctn)
    {
        ERR_MSG += "\n";
        ERR_MSG += Utils.Lang(R.string.LabelConnect, Ctn);
        ERR_MSG += "\n";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ctn);
        alertDialogBuilder.setTitle(Utils.Lang(R.string.lb_err, Ctn));
        alertDialogBuilder.setMessage(ERR_MSG);
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Navi_Activity.class);
                intent.putExtra("CHEK",false);
                startActivity(intent);
                dialog.cancel();
                finish();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first pops the fragment back stack and finishes the menu only when that stack is
        // empty.
        if (getFragmentManager().getBackStackEntryCount() == 0)
        {
            finish();
        }
        else
        {
            getFragmentManager().popBackStack();
        }
    }
}
