/*
 * Reads five optional string extras once in onCreate and shows three of them. Each action button
 * is enabled only when the value it needs is non-empty, and a single click handler picks the
 * action by view id.
 */
package com.welvara.multimediaplatform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The service centre picked in Ass_Activity's list, from the String extras NOME, TEL, MSG (the
 * e-mail), LAT and LNG: call it, write to it or navigate to it. A button whose value is missing
 * stays disabled.
 */
public class DlgAss_Activity extends Activity implements View.OnClickListener {

    private String nome, tel, mail, lat, lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, while the window has not been built yet.
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_dlg_ass);

        Bundle b = getIntent().getExtras();
        nome = b.getString("NOME");
        tel = b.getString("TEL");
        mail = b.getString("MSG");
        lat = b.getString("LAT");
        lng = b.getString("LNG");

        ((TextView) findViewById(R.id.maps_dlg_ass_name)).setText(nome);
        ((TextView) findViewById(R.id.maps_dlg_ass_tel)).setText(tel);
        ((TextView) findViewById(R.id.maps_dlg_ass_mail)).setText(mail);

        // Blank counts as missing: a TEL of "  " trims to length 0, so the call button stays
        // disabled.
        setButton(R.id.maps_dlg_ass_b_call, tel != null && tel.trim().length() > 0);
        setButton(R.id.maps_dlg_ass_b_mail, mail != null && mail.trim().length() > 0);
        // Both coordinates are needed and neither is trimmed; either one null or empty disables
        // navigation.
        setButton(R.id.maps_dlg_ass_b_navigate, lat != null && lng != null && lat.length() > 0 && lng.length() > 0);
        setButton(R.id.maps_dlg_ass_b_close, true);
    }

    private void setButton(int id, boolean enabled) {
        Button b = (Button) findViewById(id);
        b.setEnabled(enabled);
        // All four buttons share this listener, and disabled views get no clicks, so onClick only
        // sees buttons whose value was present.
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.maps_dlg_ass_b_call) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
        } else if (id == R.id.maps_dlg_ass_b_mail) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
            try {
                // The chooser lets the user pick a mail app; when none can handle the intent, the
                // exception becomes a short toast.
                startActivity(Intent.createChooser(email, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.maps_dlg_ass_b_navigate) {
            // The coordinates go into the navigation URI exactly as they came in the extras.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng)));
        } else {
            // Only the close button reaches this branch, since the other three ids are handled
            // above.
            finish();
        }
    }
}
