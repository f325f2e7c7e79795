/*
 * Resets the GblPref static fields listed here to their fresh-start values, so that one test's
 * state does not reach the next. FinActivityTest and GblPrefTest call reset before each test.
 */
package com.welvara.multimediaplatform;

/** Puts GblPref's static state back to a fresh start: it outlives the app between tests. */
public final class CoreState {

    private CoreState() {
    }

    public static void reset() {
        // An existing timer object has its timers cancelled and its log timer stopped before the
        // reference is dropped.
        if (GblPref.Tmr != null) {
            GblPref.Tmr.CancelTimers();
            GblPref.Tmr.StopTimer_log();
        }
        GblPref.Tmr = null;
        GblPref.Bd = null;
        GblPref.Lg = null;
        GblPref.gps = null;
        GblPref.preferences = null;
        GblPref.Global = false;
        GblPref.vehicleSelected = 0;
        GblPref.selectedDbc = "";
        GblPref.datiUtenteCorrenti = null;
        GblPref.ENABLE = true;
        GblPref.ENTOUCH = false;
        GblPref.UNITMEASURE = false;
        GblPref.FINDMYBIKE = false;
        // SPEED 180, GRAVI 40 and a negative GEAR_LIGHT are also what GblPrefTest expects after a
        // first ReadPreferences.
        GblPref.SPEED = 180;
        GblPref.GRAVI = 40;
        GblPref.GEAR_LIGHT = -1;
        GblPref.DATALOGGER = false;
        GblPref.STARTLOG = false;
        GblPref.fileWriter = null;
        GblPref.ACTIVITY_CALLER = 0;
        GblPref.CONNECTEDMODE = false;
        GblPref.NOTERR = true;
        GblPref.close = false;
        GblPref.closeVBatt = false;
        GblPref.closeOk = true;
        GblPref.errorMessage = "";
        GblPref.nameFragment = "";
        GblPref.DashActive = false;
    }
}
