/*
 * Builds a device's configuration JSON and stores it in shared preferences. A template read once
 * from the classpath resource res/raw/configuration.json is parsed fresh on every
 * saveConfiguration call, stamped with the node ID, then filled with one objectProperties entry
 * per property from whichever source is loaded: a JSONStructure if present, else a Dbc. loadDbc,
 * loadJson and their unload counterparts set that shared source, so one of them must succeed
 * before saving, and SharedUtils must already hold a context for the final write.
 */
package com.dralelix.dquidpmp2.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralelix.dquidpmp2.datastructures.Dbc;
import com.dralelix.dquidpmp2.datastructures.JSONStructure;
import com.dralelix.dquidpmp2.exception.ConfigurationFileException;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton manager builds the object configuration json from the loaded dbc or json
 * structure and stores it in the shared preferences cache.
 *
 */
public class ConfigurationManager {
    /**
     * Resolved under res/raw/ through the class loader, not through Android resource IDs.
     */
    private static final String JSON_NAME = "configuration.json";
    private static final String TAG = "ConfigurationManager";

    /**
     * Raw template text; it is never modified, so each save starts from the same template and
     * properties do not pile up across calls.
     */
    private String mJson;
    private Dbc mDbc;
    /**
     * When both sources are set, saveConfiguration uses this one and ignores mDbc.
     */
    private JSONStructure mJSONStructure;

    /**
     * Package-private; the single instance comes from the holder class, and the template is read
     * here, once, on the first getInstance call.
     */
    ConfigurationManager() {
        mJson = readJson();
    }

    public static ConfigurationManager getInstance() {
        return ConfigurationManagerHelper.INSTANCE;
    }

    /**
     * Returns null when reading fails; the stream is closed in finally either way.
     */
    private String readJson() {
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("res/raw/" + JSON_NAME);
        byte[] buffer = null;
        try {
            // Read in chunks until the end of the stream.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            // read returns -1 at end of stream; a count below 4096 means a partial chunk, so only
            // that many bytes are copied.
            while ((count = inputStream.read(chunk)) != -1) {
                output.write(chunk, 0, count);
            }
            buffer = output.toByteArray();
        } catch (IOException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DQPMP2Log.error(TAG, e.getMessage());
                }
            }
        }
        // Decoded with the platform default charset.
        return new String(buffer);
    }

    /**
     * Returns false if the template cannot be parsed, no source is loaded, building properties
     * fails or the final fields cannot be set; otherwise it returns the commit result. Example:
     * nodeId "A1" is saved under the key DQObject-A1.
     */
    public synchronized boolean saveConfiguration(String objectName, String nodeId) {
        String json = null;
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(mJson);
            // All four identity fields are dropped first so none of the template's own values
            // survive; objectName and visibility are added back only after the properties are
            // built.
            jsonObject.remove("objectName");
            jsonObject.remove("serialNumber");
            jsonObject.remove("unitType");
            jsonObject.remove("visibility");
            jsonObject.put("serialNumber", nodeId);
            jsonObject.put("unitType", 1);

        } catch (JSONException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return false;
        }

        try {
            if (mJSONStructure != null) {
                // Both builders append to the template's objectProperties array in place and
                // return the same object, or null on failure.
                jsonObject = createConfigurationForJSONStructure(jsonObject, mJSONStructure);
            } else if (mDbc != null) {
                jsonObject = createConfigurationForDbc(jsonObject, mDbc);
            } else {
                throw new ConfigurationFileException("ConfigurationManager mDbc and mJSONStructure object is null");
            }
        } catch (ConfigurationFileException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return false;
        }
        if (jsonObject == null) {
            return false;
        }

        try {
            jsonObject.put("visibility", "private");
            jsonObject.put("objectName", objectName);
        } catch (JSONException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return false;
        }
        json = jsonObject.toString();
        // The key is derived from nodeId, so saving twice for one node overwrites the earlier
        // entry.
        return (json == null) ? null : saveToCache("DQObject-" + nodeId, json);
    }

    /**
     * A null Dbc is rejected and any previously loaded one stays in place.
     */
    public boolean loadDbc(Dbc dbc) {
        if (dbc == null) {
            return false;
        }
        mDbc = dbc;
        return true;
    }

    /**
     * After this, saveConfiguration uses a loaded JSONStructure or returns false if there is none.
     */
    public void unloadDbc() {
        if (mDbc != null) {
            mDbc = null;
        }
    }

    /**
     * A null structure is rejected and the previous one, if any, is kept.
     */
    public boolean loadJson(JSONStructure json) {
        if (json == null) {
            return false;
        }
        mJSONStructure = json;
        return true;
    }

    public void unloadJson() {
        if (mJSONStructure != null) {
            mJSONStructure = null;
        }
    }

    /**
     * Each signal of each frame becomes one property. Example: frames with 3 and 2 signals add 5
     * properties with identifiers 13 to 17.
     */
    private JSONObject createConfigurationForDbc(JSONObject jsonObject, Dbc dbc) {
        if (jsonObject == null || dbc == null) {
            return null;
        }
        try {
            // org.json throws JSONException when the key is missing or not an array; it is caught
            // below and null is returned.
            JSONArray objectProperties = jsonObject.getJSONArray("objectProperties");
            if (objectProperties == null) {
                return null;
            }
            // Counts across all frames, not per frame, so each generated property gets a distinct
            // identifier.
            int identifier = 13;
            for (Dbc.CANFrame canFrame : dbc.getFrameList()) {
                for (Dbc.CANSignal canSignal : canFrame.getSignals()) {
                    JSONObject objectProperty = new JSONObject();
                    objectProperty.put("propertyName", canSignal.getName());
                    objectProperty.put("propertyUm", canSignal.getUnit());

                    // Channel
                    JSONObject channel = new JSONObject();
                    // Channel type and id are fixed at 0 for every DBC signal; only the signal's
                    // bit layout, signedness and message ID vary.
                    channel.put("type", 0);
                    channel.put("id", 0);
                    channel.put("endian", canSignal.isLittleEndian() ? 1 : 0);
                    channel.put("messageId", canFrame.getId());
                    channel.put("startBit", canSignal.getStartBit());
                    channel.put("len", canSignal.getSignalSize());
                    channel.put("isSigned", canSignal.isSigned());
                    objectProperty.put("channel", channel);

                    // Read configuration with conversion formulas
                    JSONObject propertyReadConf = new JSONObject();
                    propertyReadConf.put("propertyVisibility", "public");
                    propertyReadConf.put("identifier", identifier++);
                    propertyReadConf.put("payloadLen", 2);
                    propertyReadConf.put("dataType", 0);
                    JSONObject conversionFormula1 = new JSONObject();
                    // Two chained steps: initialValue with the factor under operator code 2 is
                    // stored as a, then a with the offset under operator code 0 becomes result;
                    // operands of type 0 name keys and operands of type 1 carry numbers.
                    conversionFormula1.put("firstOperand", createOperand(0, "initialValue"));
                    conversionFormula1.put("operator", 2);
                    conversionFormula1.put("secondOperand", createOperand(1, Double.valueOf(canSignal.getFactor())));
                    conversionFormula1.put("resultKey", "a");

                    JSONObject conversionFormula2 = new JSONObject();
                    conversionFormula2.put("firstOperand", createOperand(0, "a"));
                    conversionFormula2.put("operator", 0);
                    conversionFormula2.put("secondOperand", createOperand(1, Double.valueOf(canSignal.getOffset())));
                    conversionFormula2.put("resultKey", "result");
                    JSONArray conversionFormulas = new JSONArray();


                    // Explicit indices keep the factor step before the offset step, since the
                    // second reads the key the first writes.
                    conversionFormulas.put(0, conversionFormula1);
                    conversionFormulas.put(1, conversionFormula2);
                    propertyReadConf.put("conversionFormulas", conversionFormulas);
                    objectProperty.put("propertyReadConf", propertyReadConf);
                    objectProperties.put(objectProperty);
                }
            }
        } catch (JSONException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return null;
        }
        return jsonObject;
    }

    /**
     * Copies each property of the structure field by field, keeping its conversion formulas in
     * source order.
     */
    private JSONObject createConfigurationForJSONStructure(JSONObject jsonObject, JSONStructure
            jsonStructure) {
        if (jsonObject == null || jsonStructure == null) {
            return null;
        }

        try {
            JSONArray objectProperties = jsonObject.getJSONArray("objectProperties");
            if (objectProperties == null) {
                return null;
            }

            for (JSONStructure.ObjectProperty objectProperty : jsonStructure.getObjectProperties()) {
                JSONObject jObject = null;
                JSONObject channel = null;
                jObject = new JSONObject();
                channel = new JSONObject();
                jObject.put("propertyUm", objectProperty.getPropertyUm());
                jObject.put("propertyName", objectProperty.getPropertyName());

                // Create JSONObject PropertyReadConf
                JSONObject jObjectPropertyReadConf = new JSONObject();
                jObjectPropertyReadConf.put("propertyVisibility", objectProperty.getPropertyReadConf().getPropertyVisibility());
                JSONArray jArrayConversionFormulas = new JSONArray();

                // Each formula becomes firstOperand, operator, secondOperand and resultKey, with
                // operand type and value taken as given.
                for (JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula conversionFormulas : objectProperty.getPropertyReadConf().getConversionFormulas()) {
                    JSONObject jObjectConversionFormulas = new JSONObject();
                    JSONObject operrandFirst = new JSONObject();
                    operrandFirst.put("type", conversionFormulas.getFirstOperand().getType());
                    operrandFirst.put("value", conversionFormulas.getFirstOperand().getValue());
                    jObjectConversionFormulas.put("firstOperand", operrandFirst);

                    jObjectConversionFormulas.put("operator", conversionFormulas.getOperator());

                    JSONObject operrandSecond = new JSONObject();
                    operrandSecond.put("type", conversionFormulas.getSecondOperand().getType());
                    operrandSecond.put("value", conversionFormulas.getSecondOperand().getValue());
                    jObjectConversionFormulas.put("secondOperand", operrandSecond);

                    jObjectConversionFormulas.put("resultKey", conversionFormulas.getResultKey());
                    jArrayConversionFormulas.put(jObjectConversionFormulas);
                }

                jObjectPropertyReadConf.put("conversionFormulas", jArrayConversionFormulas);

                jObjectPropertyReadConf.put("payloadLen", objectProperty.getPropertyReadConf().getPayloadLen());
                jObjectPropertyReadConf.put("identifier", objectProperty.getPropertyReadConf().getIdentifier());
                jObjectPropertyReadConf.put("dataType", objectProperty.getPropertyReadConf().getDataType());
                jObject.put("propertyReadConf", jObjectPropertyReadConf);

                // Create JSONObject Channel

                boolean isSigned = (objectProperty.getChannel().getIsSigned() == 1) ? true : false;
                // isSigned is stored as a boolean: only an integer 1 becomes true, any other value
                // false.
                channel.put("endian", objectProperty.getChannel().getEndian());
                channel.put("type", objectProperty.getChannel().getType());
                channel.put("id", objectProperty.getChannel().getId());
                channel.put("len", objectProperty.getChannel().getLen());
                channel.put("isSigned", isSigned);
                channel.put("messageId", objectProperty.getChannel().getMessageId());
                channel.put("startBit", objectProperty.getChannel().getStartBit());

                jObject.put("channel", channel);

                // Appended after any properties already present in the template.
                objectProperties.put(jObject);
            }
        } catch (JSONException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return null;
        }
        return jsonObject;
    }

    /**
     * value is a String for key operands and a Double for numeric ones.
     */
    private JSONObject createOperand(int type, Object value) throws JSONException {
        JSONObject operand = new JSONObject();
        operand.put("type", type);
        operand.put("value", value);
        return operand;
    }

    /**
     * The preferences file is named after the app package plus "-DraleLixSdk", with mode 0 (private).
     * commit() writes synchronously and returns whether the write succeeded.
     */
    private boolean saveToCache(String key, String value) {
        // Needs the context that DQPMP2Manager.init stores in SharedUtils, so init must run before
        // any save.
        Context appctx = SharedUtils.getInstance().getContext();
        SharedPreferences.Editor editor = appctx.getSharedPreferences(appctx.getPackageName() +
                "-DraleLixSdk", 0)
                .edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the manager and its
     * template read are created lazily and only once.
     */
    private static class ConfigurationManagerHelper {
        private static final ConfigurationManager INSTANCE = new ConfigurationManager();
    }
}
