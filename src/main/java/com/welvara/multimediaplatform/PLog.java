package com.welvara.multimediaplatform;

import android.util.Log;

/**
 * Log wrappers that print only while GblPref._debug is set. A null tag becomes "LOG" and a null
 * message becomes a placeholder.
 */
public class PLog {

    public static void d(String tag, String message )
    {
        if(GblPref._debug)
        {
            //if tag is null
            if(tag == null)
            {
                tag = "LOG";
            }
            //if message is null
            if(message == null)
            {
                message = "NO MESSAGE PASSED";
            }
            //call the android Lib
            Log.d(tag,message);
        }
    }

    /**
     * Empty body: PLog.i prints nothing, even in debug.
     */
    public static void i(String tag, String message )
    {
    }
    public static void w(String tag, String message )
    {
        if(GblPref._debug)
        {
            //if tag is null
            if(tag == null)
            {
                tag = "LOG";
            }
            //if message is null
            if(message == null)
            {
                message = "NO MESSAGE PASSED";
            }
            //call the android Lib
            Log.w(tag,message);
        }
    }
    public static void e(String tag, String message )
    {
        if(GblPref._debug)
        {
            //if tag is null
            if(tag == null)
            {
                tag = "LOG";
            }
            //if message is null
            if(message == null)
            {
                message = "NO MESSAGE PASSED";
            }
            //call the android Lib
            Log.e(tag,message);
        }
    }
}
