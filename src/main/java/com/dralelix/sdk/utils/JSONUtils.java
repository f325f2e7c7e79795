/*
 * Reads one field from a JSONObject and never lets a missing field throw. Instead it returns null,
 * an empty string, or an object wrapped as a one-element array, and each miss is logged through
 * DQLog under the generic category.
 */
package com.dralelix.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    private final static String TAG = "JSONUtils";

    public static JSONArray obtainJSONArrayFromJSONObject(JSONObject sourceObject, String field) {
        // The check compares exact classes, so any JSONObject subclass is refused. A null
        // sourceObject throws NullPointerException here.
        if (sourceObject.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getJSONArrayFromJSONObjectCreateIfNeeded: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        JSONArray returningArray;
        try {
            // check if an array exists
            returningArray = sourceObject.getJSONArray(field);
        } catch (JSONException e) {
            // getJSONArray throws when the field is absent or not an array. The fallback accepts
            // an object value, and any other kind of value reaches the inner catch and gives null.
            try {
                // if no array exists, maybe an object exists
                JSONObject obj = sourceObject.getJSONObject(field);

                // in this case the object is wrapped in a single element array
                DQLog.i(TAG, "obtainJSONArrayFromJSONObject: '" + field + "' is an object, putting it into an array..");
                returningArray = new JSONArray().put(obj);
            } catch (JSONException ee) {
                // if nothing exists, log it and return null
                DQLog.i(TAG, "obtainJSONArrayFromJSONObject: '" + field + "' array does not exist, returning null..");
                return null;
            }
        }

        return returningArray;
    }

    public static String getStringFromJSONNullIfNotPresent(JSONObject sourceObject, String field) {
        if (sourceObject.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getStringFromJSONNullIFNotPresent: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        String result;
        try {
            // check if the string exists
            result = sourceObject.getString(field);
        } catch (JSONException e) {
            // A missing field gives null here, while getStringFromJSONEmptyIfNotPresent gives ""
            // for the same case.
            DQLog.i(TAG, "getStringFromJSONNullIFNotPresent: No '" + field + "' field found in sourceObject ");
            return null;
        }

        return result;
    }

    public static String getStringFromJSONEmptyIfNotPresent(JSONObject sourceObject, String field) {
        if (sourceObject.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getStringFromJSONEmptyIfNotPresent: wrong input parameter received (not a JSONObject), returning null..");
            // Only a wrong input class gives null here; a missing field gives "", so callers still
            // need a null check.
            return null;
        }

        String result;
        try {
            // check if the string exists
            result = sourceObject.getString(field);
        } catch (JSONException e) {
            DQLog.i(TAG, "getStringFromJSONEmptyIfNotPresent: No '" + field + "' field found in sourceObject ");
            return "";
        }

        return result;
    }
}
