package com.dralelix.sdk.core;

import android.util.Log;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration JSON v1 parsing utilities
 *
 * This class contains static methods that only purpose is to parse the configuration JSON
 * and return higher level objects to apps and libraries.
 *
 */
class ConfigurationJSONV1ParsingUtilities {
    /**
     * Debugging TAG
     */
    private final static String TAG = "ConfigJSONParsingU";
    /**
     * Error JSON keys
     */
    private final static String errKey = "error";
    private final static String errDescriptionKey = "message";
    private final static String errStatusCodeKey = "statusCode";

    /**
     * Configurations JSON keys
     */
    private final static String unitSerialKey = "serialNumber";
    private final static String propRCkey = "propertyReadConf";
    private final static String propWCkey = "propertyWriteConf";
    private final static String confIDkey = "identifier";
    private final static String confPLkey = "payloadLen";
    private final static String confDTkey = "dataType";
    private final static String propUMkey = "propertyUm";
    private final static String propNAMEkey = "propertyName";
    private final static String propVISIBkey = "propertyVisibility";
    private final static String propConvFormKey = "conversionFormulas";
    private final static String objPropKey = "objectProperties";
    private final static String objCreatedByKey = "createdBy";
    private final static String objVisibilityKey = "visibility";
    private final static String objNameKey = "objectName";
    private final static String objLocationKey = "location";
    private final static String objLocationCoordinatesKey = "coordinates";
    private final static String objPictureKey = "picture";
    private final static String objPictureIDKey = "pictureId";
    private final static String objPictureDominantColorKey = "backgroundColor";
    private final static String objPictureWKey = "w";
    private final static String objPictureHKey = "h";

    /**
     * These keys must NOT change.
     * They are used in order to obtain the Formula string from json
     */
    private final static String convFormSOkey = "secondOperand";
    private final static String convFormFOkey = "firstOperand";
    private final static String convFormRKkey="resultKey";
    private final static String convFormOPkey="operator";
    private final static String operTYPEkey="type";
    private final static String operVALUEkey="value";

    private final static String channelKey = "channel";

    /**
     * Get {{FormulaV1Operand}} from a JSON Object
     * @param JSONFormula JSON Object that must contain EITHER firstOperand or secondOperand
     * @param operand firstOperand or secondOperand
     * @return FormulaV1Operand or null
     */
    static FormulaV1Operand getFormulaV1OperandFromFormulaV1JSON(JSONObject JSONFormula, String operand) {
        // Callers must not pass null, because getClass() on null throws instead of reaching this
        // check. The exact-class test also rejects any JSONObject subclass.
        if (JSONFormula.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getFormulaV1OperandFromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        int operandType;
        String operandValue;
        try {
            // A missing or non-object operand key throws here and lands in the outer catch, so
            // that operand is skipped.
            JSONObject JSONFormulaOperand = JSONFormula.getJSONObject(operand); // extract the operand object
            try { // If this fails, it is an exception
                operandType = JSONFormulaOperand.getInt(operTYPEkey);
            } catch (org.json.JSONException e) {
                DQLog.i(TAG, "Error analizing JSON: No 'type' field found inside '" + operand + "' of conversion formula, skipping operand.. ");
                return null;
            }

            // The operand needs both a type and a non-empty value. If either is missing, null is
            // returned and no partial operand is built.
            operandValue = JSONUtils.getStringFromJSONNullIfNotPresent(JSONFormulaOperand, operVALUEkey);
            if (operandValue == null || operandValue.equals("")) {
                DQLog.i(TAG, "Error analizing JSON: No (or empty) 'value' field found inside '" + operand + "' of conversion formula, skipping operand.. ");
                return null;
            }

        } catch (org.json.JSONException e) {
            DQLog.i(TAG, "Error analizing JSON: No '" + operand + "' field found inside conversion formula, skipping operand.. ");
            return null;
        }

        FormulaV1Operand ret;
        ret = new FormulaV1Operand(operandType, operandValue);

        return ret;
    }

    /**
     * Get {{FormulaV1}} from a JSON Object
     * @param formulaJSON JSON Object that must contain EITHER firstOperand or secondOperand
     * @return FormulaV1 or null
     */
    static FormulaV1 getFormulaV1FromFormulaV1JSON(JSONObject formulaJSON) {
        // Exact-class test as above, so a null argument throws rather than returning null.
        if (formulaJSON.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getFormulaV1FromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        int operator = -1;
        String resultKey = "";
        FormulaV1Operand firstOperand, secondOperand;

        try { // If this fails, it is an exception
            // Operator and resultKey are the only mandatory fields. A missing operator discards
            // the whole formula.
            operator = formulaJSON.getInt(convFormOPkey);
        } catch (org.json.JSONException e) {
            DQLog.i(TAG, "Error analizing JSON: No 'operator' field found inside conversion formula, skipping conversion formula ");
            return null;
        }
        // An empty resultKey is treated the same as a missing one.
        resultKey = JSONUtils.getStringFromJSONNullIfNotPresent(formulaJSON, convFormRKkey);
        if (resultKey == null ||resultKey.equals("")) {
            DQLog.i(TAG, "Error analizing JSON: No (or empty) 'resultKey' field found inside conversion formula, skipping conversion formula ");
            return null;
        }

        // Either operand may come back null. The formula is still built, so a missing operand does
        // not discard the formula.
        firstOperand = getFormulaV1OperandFromFormulaV1JSON(formulaJSON, convFormFOkey);
        secondOperand = getFormulaV1OperandFromFormulaV1JSON(formulaJSON, convFormSOkey);

        return new FormulaV1(firstOperand, secondOperand, operator, resultKey);
    }

    /**
     * Get List<FormulaV1> from a JSON Array
     * @param formulasJSON JSON Array of FormulaV1 objects
     * @return List<FormulaV1> or null
     */
    static List<FormulaV1> getFormulasV1ArrayFromFormulaV1JSONArray(JSONArray formulasJSON) {
        if (formulasJSON.getClass() != JSONArray.class) {
            DQLog.e(TAG, "getFormulasV1ArrayFromConversionFormulasJSON: wrong input parameter received (not a JSONArray), returning null..");
            return null;
        }

        // Formulas that fail to parse are left out, and the others keep their array order.
        ArrayList<FormulaV1> list = new ArrayList<FormulaV1>();

        try {
            JSONObject formula;
            for (int i = 0; i < formulasJSON.length(); i++) {
                // A JSONException here ends the loop early. The formulas collected so far are
                // still returned.
                formula = formulasJSON.getJSONObject(i);
                FormulaV1 formulaV1 = getFormulaV1FromFormulaV1JSON(formula);
                if (formulaV1 != null)
                    list.add(formulaV1);
            }
        } catch (JSONException ex) {}  // It safe to catch this exception THIS WAY, so after catching from here we will still return a list

        return list;
    }

    /**
     * Get Formula string from a JSON Array of FormulaV1 objects
     * @param formulasJSON JSON Array of FormulaV1 objects
     * @return Formula string or null
     */
    static String getFormulaFromFormulaV1JSONArray(JSONArray formulasJSON) {
        // Null means the input was rejected, and an empty string means no formula in the array was
        // valid. Callers rely on that difference.
        List<FormulaV1> formulas = getFormulasV1ArrayFromFormulaV1JSONArray(formulasJSON);
        if (formulas == null) {
            return null; // ERROR OCCURRED
        } else if (formulas.size() <= 0) {
            return ""; // NO FORMULAS FOUND
        }
        // Only a non-empty list reaches FormulaV1Utils.
        FormulaV1Utils formulaV1Utils = new FormulaV1Utils(formulas);

        return formulaV1Utils.getDraleLixFormula();
    }

    /**
     * Get {{DraleLixPropertyConfiguration}} from a JSON Object
     * @param configJSON JSON Object that must contain a {{DraleLixPropertyConfiguration}}
     * @return {{DraleLixPropertyConfiguration}} or null
     */
    static DraleLixPropertyConfiguration getConfigurationFromPropertyJSON(JSONObject configJSON, String configurationKey) {
        if (configJSON.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getConfigurationFromPropertyJSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }
        try {
            // An absent configurationKey falls through to the outer catch and is only logged at
            // info level. A property can therefore carry only a read or only a write
            // configuration.
            JSONObject confJSON = configJSON.getJSONObject(configurationKey);

            // Mandatory values (Required creation of Property, otherwise return null)
            int identifier = -1, payloadLen = -1, dataType = -1;
            // identifier, payloadLen and dataType are all required. Any one missing discards this
            // configuration but not the property.
            try { // If this fails, it is an exception
                identifier = confJSON.getInt(confIDkey);
            } catch (org.json.JSONException e) {
                DQLog.e(TAG, "Error analizing JSON: No 'identifier' field found inside property, discarding '" + configurationKey + "'.. ");
                return null;
            }
            try { // If this fails, it is an exception
                payloadLen = confJSON.getInt(confPLkey);
            } catch (org.json.JSONException e) {
                DQLog.e(TAG, "Error analizing JSON: No 'paylodLen' field found inside property, discarding '" + configurationKey + "'.. ");
                return null;
            }
            try { // If this fails, it is an exception
                dataType = confJSON.getInt(confDTkey);
            } catch (org.json.JSONException e) {
                DQLog.e(TAG, "Error analizing JSON: No 'dataType' field found inside property, discarding '" + configurationKey + "'.. ");
                return null;
            }
            String visibility = JSONUtils.getStringFromJSONEmptyIfNotPresent(confJSON, ConfigurationJSONV1ParsingUtilities.propVISIBkey);

            DraleLixPropertyConfiguration configuration = new DraleLixPropertyConfiguration(identifier, payloadLen, dataType);
            configuration.setVisibility(visibility);

            // Conversion formulas are optional. The conversion formula is set only when the array
            // yields a non-empty string, so an empty or fully invalid array leaves it untouched.
            JSONArray convFormulasJSON = JSONUtils.obtainJSONArrayFromJSONObject(confJSON, ConfigurationJSONV1ParsingUtilities.propConvFormKey);
            if (convFormulasJSON != null) {
                String formula = ConfigurationJSONV1ParsingUtilities.getFormulaFromFormulaV1JSONArray(convFormulasJSON);
                if (formula != null && !formula.equalsIgnoreCase(""))
                    configuration.setConversionFormula(formula);
            }
            return configuration;
        } catch (org.json.JSONException e) {
            DQLog.i(TAG, "No '" + configurationKey + "' element, skipping it..");
            return null;
        }
    }

    /**
     * Get {{DraleLixProperty}} from a JSON Object
     * @param propertyJSON JSON Object
     * @return {{DraleLixProperty}} or null
     */
    static DraleLixProperty getDraleLixPropertyFromPropertyJSON(JSONObject propertyJSON, DQUnit u) {
        if (propertyJSON.getClass() != JSONObject.class) {
            DQLog.e(TAG, "getDraleLixPropertyFromJSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        // Mandatory values (Required creation of Property, otherwise return null)
        String name;

        // The name is the only field whose absence discards the whole property.
        name = JSONUtils.getStringFromJSONNullIfNotPresent(propertyJSON, ConfigurationJSONV1ParsingUtilities.propNAMEkey);
        if (name == null || name.equals("")) {
            DQLog.e(TAG, "http://youtu.be/zSAJ0l4OBHM");
            DQLog.e(TAG, "Analizing JSON: Property with no name (or == null) found into json, discarding it..");
            return null;
        }

        DraleLixProperty property = new DraleLixProperty(u, name);
        property.um = JSONUtils.getStringFromJSONEmptyIfNotPresent(propertyJSON, ConfigurationJSONV1ParsingUtilities.propUMkey);

        // Both configurations are optional and parsed independently. A property is returned even
        // when neither is present.
        DraleLixPropertyConfiguration readPropertyConfiguration = getConfigurationFromPropertyJSON(propertyJSON, ConfigurationJSONV1ParsingUtilities.propRCkey);
        DraleLixPropertyConfiguration writePropertyConfiguration = getConfigurationFromPropertyJSON(propertyJSON, ConfigurationJSONV1ParsingUtilities.propWCkey);

        if (readPropertyConfiguration != null)
            property.setReadPropConf(readPropertyConfiguration);
        if (writePropertyConfiguration != null)
            property.setWritePropConf(writePropertyConfiguration);

        // Channel
        JSONObject channel = null;
        // The channel is optional. A missing channel is logged, but the property is still kept
        // without one.
        try {
            channel = propertyJSON.getJSONObject(ConfigurationJSONV1ParsingUtilities.channelKey);
        } catch (JSONException ex) {
            DQLog.e(TAG, ex.getMessage());
        }

        if (channel != null) {
            DQV2PropertyChannel propertyChannel = DQV2PropertyChannel.createPropertyChannel(channel);
            property.setChannelProperty(propertyChannel);
        }

        return property;
    }

    /**
     * Returns -1 if the string is not JSON, 200 if there is no statusCode, -2 if statusCode is not
     * an integer, and otherwise the parsed code. For example, statusCode "404" with error "Not
     * Found" logs "404 - Not Found (<no detailed info>)" at debug level and returns 404.
     */
    static int getStatusCode(String JSONResult) {
        final JSONObject json;
        final String errorString;
        try {
            json = new JSONObject(JSONResult);
        } catch (JSONException ex) {
            DQLog.e(TAG, "Error Creating JSON erro object from configuration.");
            return -1;
        }
        errorString = JSONUtils.getStringFromJSONNullIfNotPresent(json, ConfigurationJSONV1ParsingUtilities.errStatusCodeKey);
        // A normal payload carries no statusCode, so its absence counts as success.
        if (errorString == null)
            return 200;

        // At this point we know we have an error to parse, so if the status code is not an integer, it must be invalid.
        int retCode;
        try {
            // An empty statusCode also fails here, so charAt(0) below always has a character.
            retCode = Integer.parseInt(errorString);
        } catch (NumberFormatException ex) {
            Log.wtf(TAG, "Server returned a non-integer statusCode!");
            return -2;
        }

        // Now parse error message and print it on the log according to some heuristics
        final String errorStr = JSONUtils.getStringFromJSONNullIfNotPresent(json, ConfigurationJSONV1ParsingUtilities.errKey);
        final String detailedErrorStr = JSONUtils.getStringFromJSONNullIfNotPresent(json, ConfigurationJSONV1ParsingUtilities.errDescriptionKey);
        // Codes starting with 2 and 404 are logged at debug level, and all others at error level.
        // Only the return value tells callers the outcome.
        final String completeErrorStr = errorString + " - " +
                                        (errorStr == null ? "<no info>" : errorStr) + " (" +
                                        (detailedErrorStr == null ? "<no detailed info>" : detailedErrorStr) +
                                        ")";
        // codes starting with 2 are normal responses, 404 are normally when an object is not found.
        if (errorString.charAt(0) == '2' || retCode == 404)
            Log.d(TAG, completeErrorStr);
        else
            Log.e(TAG, completeErrorStr);

        return retCode;
    }

    /**
     * Get List<DraleLixProperty> from a JSON String
     * @param u DQUnit the configuration was requested for
     * @param LightConfJSONV1 JSON String
     * @return List<DraleLixProperty> or null
     */
    static List<DraleLixProperty> getDraleLixPropertyListFromJSON(DQUnit u, String LightConfJSONV1) {
        JSONObject LightConfJSON;
        try {
            // This parse failure returns null before getStatusCode parses the same string again.
            // The -1 case therefore cannot reach the check below.
            LightConfJSON = new JSONObject(LightConfJSONV1);
        } catch (JSONException ex) {
            DQLog.e(TAG, "Error Creating JSON object from configuration.");
            return null;
        }

        // Any code other than 200 rejects the configuration, including other 2xx codes.
        if(getStatusCode(LightConfJSONV1) != 200)
            return null;

        // GET SERIAL
        String serialNumber;

        serialNumber = JSONUtils.getStringFromJSONNullIfNotPresent(LightConfJSON, ConfigurationJSONV1ParsingUtilities.unitSerialKey);

        // The serial must be present, non-empty and exactly equal to u.serial. This rejects a
        // configuration meant for another unit.
        if (serialNumber == null) {
            DQLog.e(TAG, "Serial number is null, cannot create a configuration object.");
            return null;
        } else if(serialNumber.equals("")) {
            DQLog.e(TAG, "Serial number is empty, cannot create a configuration object.");
            return null;
        } else if(!serialNumber.equals(u.serial)) {
            DQLog.wtf(TAG, "Wait Wait Wait: The unit for which this configuration was requested (" + u.serial + ") has a different serial number than the one specified in the configuration itself (" + serialNumber + ")!");
            return null;
        }

        // GET ARRAY OF PROPERTIES
        List<DraleLixProperty> list = new ArrayList<DraleLixProperty>();
        JSONArray JSONArrayToExamine;
        JSONObject propertyJSON;
        DraleLixProperty property;

        // A missing objectProperties array returns null, while an empty array returns an empty
        // list.
        JSONArrayToExamine = JSONUtils.obtainJSONArrayFromJSONObject(LightConfJSON, objPropKey);
        if (JSONArrayToExamine == null) {
            DQLog.e(TAG, "Configuration without properties received for serial '" + serialNumber + "'");
            return null;
        }

        for (int i = 0; i < JSONArrayToExamine.length(); i++) { // cycle elements inside
            try {
                // Elements that cannot be read are skipped without ending the loop.
                propertyJSON = JSONArrayToExamine.getJSONObject(i);
            } catch (JSONException ex) {
                continue;
            }
            if (propertyJSON.getClass() == JSONObject.class) { // this should ALWAYS be true since the lookup already succeeded but, if case, we want to be sure
                property = ConfigurationJSONV1ParsingUtilities.getDraleLixPropertyFromPropertyJSON(propertyJSON, u);
                if (property != null) { // null property are property that do not have a name (searched key) inside JSON, so they are skipped
                    list.add(property);
                }
            }
        }

        return list;
    }

    /**
     * Returns false, leaving dqobj unchanged, when the JSON is unreadable, the status is not 200,
     * or the serial is missing, empty or different from the object id. Once those checks pass it
     * returns true, even if location or picture fail to parse.
     */
    static boolean updateDQObjectInfoFromJSON(DQObject dqobj, String objectInfoJSONString) {
        JSONObject infoJSON;
        try {
            infoJSON = new JSONObject(objectInfoJSONString);
        } catch (JSONException ex) {
            DQLog.e(TAG, "Error Creating JSON object from configuration.");
            return false;
        }
        if(getStatusCode(objectInfoJSONString) != 200)
            return false;

        // GET SERIAL
        String serialNumber = JSONUtils.getStringFromJSONNullIfNotPresent(infoJSON, ConfigurationJSONV1ParsingUtilities.unitSerialKey);
        if (serialNumber == null) {
            DQLog.e(TAG, "Serial number is null, cannot create a configuration object.");
            return false;
        } else if(serialNumber.equals("")) {
            DQLog.e(TAG, "Serial number is empty, cannot create a configuration object.");
            return false;
        } else if (!serialNumber.equals(dqobj.getObjectId())) {
            DQLog.wtf(TAG, "Wait Wait Wait: The object for which the info was requested (" + serialNumber + ") has a different serial number than the one specified in the configuration itself (" + dqobj.getObjectId() + ")!");
            return false;
        }

        // GET OTHER INFORMATION
        dqobj.setName(JSONUtils.getStringFromJSONNullIfNotPresent(infoJSON, ConfigurationJSONV1ParsingUtilities.objNameKey));
        dqobj.setVisibility(JSONUtils.getStringFromJSONNullIfNotPresent(infoJSON, ConfigurationJSONV1ParsingUtilities.objVisibilityKey));

        try {
            JSONObject location = infoJSON.getJSONObject(ConfigurationJSONV1ParsingUtilities.objLocationKey);
            JSONArray coords = JSONUtils.obtainJSONArrayFromJSONObject(location, ConfigurationJSONV1ParsingUtilities.objLocationCoordinatesKey);
            // Coordinates are only used when there are exactly two entries, read as longitude
            // first, then latitude. For example, ["9.19","45.46"] sets lon 9.19 and lat 45.46.
            if (coords != null && coords.length() == 2) {
                dqobj.setLon(Double.parseDouble(coords.getString(0)));
                // Longitude is already set when this parse runs, so a bad latitude leaves the new
                // longitude with the old latitude.
                dqobj.setLat(Double.parseDouble(coords.getString(1)));
            }
        } catch (JSONException ex) {
            DQLog.e(TAG, "Error getting location JSON object from configuration.");
        } catch (NumberFormatException ex) {
            DQLog.e(TAG, "Error getting latitude or longitude to a double value");
        }

        try {
            JSONObject picture = infoJSON.getJSONObject(ConfigurationJSONV1ParsingUtilities.objPictureKey);
            String pictureId = JSONUtils.getStringFromJSONNullIfNotPresent(picture, ConfigurationJSONV1ParsingUtilities.objPictureIDKey);
            String pictureDominantColor = JSONUtils.getStringFromJSONNullIfNotPresent(picture, ConfigurationJSONV1ParsingUtilities.objPictureDominantColorKey);
            String W = JSONUtils.getStringFromJSONNullIfNotPresent(picture, ConfigurationJSONV1ParsingUtilities.objPictureWKey);
            String H = JSONUtils.getStringFromJSONNullIfNotPresent(picture, ConfigurationJSONV1ParsingUtilities.objPictureHKey);
            // Width and height default to -1 when absent. A non-numeric value throws, and the
            // broad catch below then skips setting the picture at all.
            int w = W != null ? Integer.parseInt(W) : -1;
            int h = H != null ? Integer.parseInt(H) : -1;
            dqobj.setPicture(new DQObjectPicture(pictureId, pictureDominantColor, w, h));
        } catch (Exception ex) {
            DQLog.e(TAG, "Error getting picture JSON object from configuration: " + ex.getMessage());
        }

        // createdBy is set after location and picture, whether or not those succeeded.
        dqobj.setCreatedBy(JSONUtils.getStringFromJSONNullIfNotPresent(infoJSON, ConfigurationJSONV1ParsingUtilities.objCreatedByKey));

        return true;
    }

}
