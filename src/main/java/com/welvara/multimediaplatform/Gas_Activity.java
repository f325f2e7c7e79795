/*
 * Lists gas stations near the LAT and LNG extras and lets the user send a navigation intent to one
 * of them. onCreate shows a loading dialog and starts a background task that calls the Places XML
 * search with a 1000 m radius. The task widens the radius by 1000 m per request until
 * GblPref.COUNTGAS results come back or twenty requests have been made. Rows from the last
 * response go into the static name table and GblPref.GasValori. ControlErrori, on the UI thread,
 * then either binds the rows to the list or shows the error. The bar buttons finish with distinct
 * result codes, but only while GblPref.ENABLE is set.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welvara.multimediaplatform.Utils.Adapter_class;
import com.welvara.multimediaplatform.Utils.DistanceCalculator;
import com.welvara.multimediaplatform.Utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ConcurrentModificationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gas_Activity extends Activity {

    /**
     * Set at the end of onCreate and used as the context for the row-tap confirmation dialog.
     */
    Context ctx;
    Button b_back, b_map;
    private String lat, lng;
    private Dialog dlg = null;
    private DistanceCalculator geocal;
    private boolean Back = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        // LAT and LNG are required extras. toString accepts a number or a string, and the text is
        // pasted into the request URL and later read back with Float.valueOf, so it must be a
        // plain decimal such as 45.4642.
        lat   = b.get("LAT").toString();
        lng  = b.get("LNG").toString();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ly_list_gas);

        b_back = (Button) findViewById (R.id.b_back);
        b_map  = (Button) findViewById (R.id.b_map);

        // Marks this screen as the current caller. The value 40 is outside the 0 to 5 values
        // FinActivity tests, so its severe error dialog gives this caller PopGbErr2 and only a
        // Cancel that starts nothing.
        GblPref.ACTIVITY_CALLER = 40;

        // The loading dialog stays up until ControlErrori dismisses it, on success and on error
        // alike.
        dlg = Utils.ShowDlg("Loading Data..", this);

        sendPostRequestAJAXAPI("", this);

        geocal = new DistanceCalculator(6371000);

        ctx = this;
    }

    /**
     * Replaced on every request with a table sized to that response. Each row has five string
     * columns: name, vicinity, lat, lng and km. Static, so it is shared by every instance of this
     * screen.
     */
    static String[][] name =  null;

    /**
     * The Places search (XML) that this screen and Navi_Activity_v2 query.
     */
    public static String PLACES_URL = "https://maps.googleapis.com/maps/api/place/search/xml";


    /**
     * Runs the search on an AsyncTask. Network access and parsing happen in doInBackground, which
     * returns "" on success or a message otherwise; the UI work happens in onPostExecute.
     */
    private void sendPostRequestAJAXAPI(final String message, final Context ctx) {
        class SendPostReqAJAXAPIAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params0) {
                String risultato = "";
                XMLParser parser=null;
                NodeList nl = null;

                boolean LOOP = true;
                // nloop sets the radius as nloop * 1000 metres: 1000 on the first request, 2000 on
                // the second, up to 20000 on the twentieth.
                int nloop = 1;
                try {

                    while (LOOP) {

                        if (Back) break;

                        String strURL = PLACES_URL + "?location=" + lat + "," + lng + "&radius=" + String.valueOf(nloop * 1000) + "&types=gas_station&sensor=false&key="+GblPref.APIKeyBrowser;

                        // The API key is left out of the log
                        Log.i("URL", strURL.substring(0, strURL.indexOf("&key=")));
                        URL url = new URL(strURL);

                        URLConnection conn = url.openConnection();
                        conn.addRequestProperty("Referer", "");
                        StringBuilder strBuff = new StringBuilder();
                        // The reader is closed in finally, so it is released even when reading
                        // fails. An IOException from opening or reading ends the whole search and
                        // returns its message.
                        BufferedReader bD = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        try {
                            String line;
                            while ((line = bD.readLine()) != null)
                                strBuff.append(line);
                        } finally {
                            bD.close();
                        }

                        String x = strBuff.toString();

                        PLog.i("URL_2", "x: " + x);

                        String xml = strBuff.toString();

                        parser = new XMLParser();

                        // The results are taken from the first PlaceSearchResponse element. A
                        // response without one leaves e2 null, and the exception that follows is
                        // neither of the two caught below.
                        Element e2 = (Element) parser.getDomElement(xml).getElementsByTagName("PlaceSearchResponse").item(0);

                        nl = e2.getElementsByTagName("result");

                        // Each pass discards the previous table, so only the rows of the final,
                        // widest search survive.
                        name = new String[nl.getLength()][5];

                        int n = nl.getLength();

                        PLog.i("NACI",String.valueOf(n));

                        // Widening continues while the count is below GblPref.COUNTGAS. Example:
                        // if COUNTGAS were 5 and the 1000 m search returned 3 results, a 2000 m
                        // search follows; 6 results there would end the loop.
                        LOOP = ( n < GblPref.COUNTGAS ) && !Back;

                        nloop++;

                        // nloop is incremented before this test, so the twentieth request makes it
                        // 21 and ends the loop even if fewer than COUNTGAS results were found.
                        if (nloop > 20) LOOP = false;

                        if (isCancelled()) break;

                    }

                    // Only the node list from the last request is read. Each result supplies name
                    // and vicinity directly, and its coordinates from geometry/location.
                    for (int i = 0; i < nl.getLength(); i++) {
                        PLog.i("", String.valueOf(i));
                        Element e = (Element) nl.item(i);
                        name[i][0] = parser.getValue(e, "name");
                        name[i][1] = parser.getValue(e, "vicinity");
                        Element e2 = (Element) e.getElementsByTagName("geometry").item(0);
                        Element e3 = (Element) e2.getElementsByTagName("location").item(0);

                        String lt = parser.getValue(e3, "lat");
                        String lg = parser.getValue(e3, "lng");
                        // Both points are parsed as float. The value from CalculationByDistance is
                        // divided by 1000 and stored as text, so a return of 2350.0 is kept as
                        // "2.35".
                        String km = String.valueOf(geocal.CalculationByDistance(Float.valueOf(lat), Float.valueOf(lng), Float.valueOf(lt), Float.valueOf(lg)) / 1000.0);
                        name[i][2] = lt;
                        name[i][3] = lg;
                        name[i][4] = km;
                        // GblPref.GasValori ends up referring to this same table, not a copy; when
                        // there are no results it is not updated.
                        GblPref.GasValori = name;
                    }
                    // An empty final response becomes the localized lb_end message, which
                    // ControlErrori treats like any other error.
                    if ( nl.getLength() == 0 ) {
                        risultato = Utils.Lang(R.string.lb_end,  Gas_Activity.this);
                    }
                } catch (IOException ex) {
                    risultato = ex.getMessage();
                } catch (ConcurrentModificationException ex) {
                    risultato = ex.getMessage();
                }
                return risultato;
            }


            @Override
            protected void onProgressUpdate(Void... v) {
                super.onProgressUpdate(new Void[0]);
                if ( Back ) cancel(true);
            }

            @Override
            protected void onPostExecute(String risultato) {
                super.onPostExecute(risultato);
                // Runs on the UI thread, where ControlErrori can reach the list view and the
                // dialogs.
                ControlErrori(risultato, ctx, name);
                cancel(true);
            }
        }
        SendPostReqAJAXAPIAsyncTask sendPostReqAsyncTask = new SendPostReqAJAXAPIAsyncTask();
        sendPostReqAsyncTask.execute(message);
    }

    // Great-circle distance in metres between two points given in degrees
    private double gps2m( float lat_a, float lng_a, float lat_b, float lng_b ) {
        float pk = (float) (180/3.14169);

        float a1 = lat_a / pk;
        float a2 = lng_a / pk;
        float b1 = lat_b / pk;
        float b2 = lng_b / pk;

        float t1 = (float) (Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2));
        float t2 = (float) (Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2));
        float t3 = (float) (Math.sin(a1)*Math.sin(b1));
        double tt = Math.acos(t1 + t2 + t3);

        return (float) tt * 6366000F;
    }
    /**
     * Success is the case where risultato is still the "" literal assigned at the start of
     * doInBackground. Any message, whether from an exception or from lb_end, throws into the
     * catch, which dismisses the loading dialog and shows the text through Utils.SetError.
     */
    private void ControlErrori(String risultato, final Context ctx, final String[][] name) {
        try {
            if (risultato != "") {
                throw (new Exception(risultato));
            } else {
                if ( dlg != null ) dlg.dismiss();
                ListView lv = (ListView) findViewById(R.id.list1);
                Adapter_class adp = new Adapter_class(ctx, name, 1);
                lv.setAdapter(adp);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // i is the row position passed by the list and is used directly as the index
                    // into name, so the adapter must show the rows in table order.
                    public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                        final String latti = name[i][2];
                        final String longi = name[i][3];
                        String Mess2 = getResources().getString(R.string.lb_MessNav)+": "+name[i][0];

                        AlertDialog.Builder builder = new AlertDialog.Builder(Gas_Activity.this.ctx);
                        builder.setTitle(getResources().getString(R.string.lb_title1));
                        builder.setMessage(Mess2);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {


                                        // Example: a row with lat 45.4642 and lng 9.19 gives the
                                        // URI google.navigation:q=45.4642,9.19. It is sent as an
                                        // ACTION_VIEW intent without finishing this screen.
                                        String geo = "google.navigation:q=" + latti + "," + longi;
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, Uri
                                                .parse(geo));
                                        startActivity(intent);
                                    }
                                }
                        ).setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        } catch (Exception ex) {
            if ( dlg != null ) dlg.dismiss();
            if ( ex != null ) Utils.SetError(ex.getMessage(), ctx);
        }
    }

    /**
     * Like the other bar handlers, does nothing while GblPref.ENABLE is false; otherwise it
     * returns result code 12 and closes.
     */
    public void ClickMain(View v) {
        try {

            if (GblPref.ENABLE) {
                setResult(12, new Intent());
                finish();
            }

        } catch (Exception e){
            Utils.SetError( e.getMessage(), this);
        }
    }

    public void ClickMenuBardx(View v) {
    }

    // Menu Bar
    public void ClickMenuBarsx(View v) {
        // Opens StatoEng_Activity and finishes this screen without setting a result.
        try {

            if (GblPref.ENABLE) {
                Intent i = new Intent();
                i.setClass(this, StatoEng_Activity.class);
                startActivity(i);
                finish();
            }
        } catch (Exception e){
            Utils.SetError( e.getMessage(), this);
        }
    }

    /**
     * Returns result code 1001 with an empty intent; BackClick differs only in returning 1002.
     */
    public void MapClick(View v) {
        try {

            if (GblPref.ENABLE) {
                setResult(1001, new Intent());
                finish();
            }

        } catch (Exception e){
            Utils.SetError( e.getMessage(), this);
        }
    }

    public void BackClick(View v) {
        try {

            if (GblPref.ENABLE) {
                setResult(1002, new Intent());
                finish();
            }

        } catch (Exception e){
            Utils.SetError( e.getMessage(), this);
        }
    }

}
