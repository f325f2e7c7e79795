package com.welvara.multimediaplatform.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.androidquery.AQuery;
import com.welvara.multimediaplatform.BlueDashMethod;
import com.welvara.multimediaplatform.Functions.CTimers;
import com.welvara.multimediaplatform.GblPref;
import com.welvara.multimediaplatform.Utils.GPSTracker;
import com.welvara.multimediaplatform.Utils.Logger;

/**
 * Base of the plain (no action bar) screens. It sets the layout getContentView names, creates the
 * shared GblPref helpers the first screen needs, and runs the shared timers while in front.
 */
public abstract class BaseActivity extends FragmentActivity {

    public AQuery $;
    public Handler handler;
    public Activity mContextDash;

    protected abstract int getContentView();

    public abstract void onConnectionSuspended(int code);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        $ = new AQuery(this);
        handler = new Handler(getMainLooper());

        // Preferences come first: Bd's filters start from the values ReadPreferences loads.
        if (GblPref.preferences == null)
            GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        GblPref.ReadPreferences();
        if (GblPref.gps == null)
            GblPref.gps = new GPSTracker(this);
        if (GblPref.Bd == null)
            GblPref.Bd = new BlueDashMethod(this);
        if (GblPref.Lg == null)
            GblPref.Lg = new Logger(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One set of timers runs at a time: the running one is replaced.
        if (GblPref.Tmr != null && GblPref.Tmr.running)
            GblPref.Tmr.CancelTimers();
        GblPref.Tmr = new CTimers(this);
        GblPref.Tmr.setDash(null);
        GblPref.Tmr.StarTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (GblPref.Tmr != null && GblPref.Tmr.running)
            GblPref.Tmr.CancelTimers();
    }

    public <V extends View> V byId(int id) {
        return (V) findViewById(id);
    }

    public <V extends View> V byId(View view, int id) {
        return (V) view.findViewById(id);
    }

    protected void goTo(Class<? extends Activity> activityClass) {
        BaseActivityActionBar.goTo(this, activityClass);
    }

    protected void goTo(Intent intent) {
        BaseActivityActionBar.goTo(this, intent);
    }

    public static void goTo(Activity activity, Class<? extends Activity> activityClass) {
        BaseActivityActionBar.goTo(activity, activityClass);
    }
}
