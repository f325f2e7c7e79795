/*
 * Loads a raw Android resource holding a JSON description of object properties and turns it into a
 * JSONStructure. importFromResources opens the resource and hands a buffered reader to parseJSON,
 * closing the reader afterwards whatever parseJSON does. parseJSON reads the whole text, then
 * walks the objectProperties array. For each entry it builds conversion formulas, a read
 * configuration and a channel using builder objects that are created once and reused. A missing
 * resource yields null, while read or JSON errors are logged and whatever was built so far is
 * returned.
 */
package com.dralelix.dquidpmp2.utils;

import android.content.res.Resources;

import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.datastructures.ChannelBuilder;
import com.dralelix.dquidpmp2.datastructures.ConversionFormulaBuilder;
import com.dralelix.dquidpmp2.datastructures.FirstOperandBuilder;
import com.dralelix.dquidpmp2.datastructures.JSONStructure;
import com.dralelix.dquidpmp2.datastructures.ObjectPropertyBuilder;
import com.dralelix.dquidpmp2.datastructures.PropertyReadConfBuilder;
import com.dralelix.dquidpmp2.datastructures.SecondOperandBuilder;
import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONReader {

    /**
     * Key names below must match the JSON fields exactly; each getX call on a missing key throws
     * JSONException.
     */
    private static final String TAG = "JSONReader";
    private static final String CHANNEL = "channel";
    private static final String OBJECT_PROPERTIES = "objectProperties";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String PROPERTY_UM = "propertyUm";
    private static final String PROPERTY_READ_CONF = "propertyReadConf";
    private static final String PROPERTY_VISIBILITY = "propertyVisibility";
    private static final String CONVERSION_FORMULAS = "conversionFormulas";
    private static final String OPERATOR = "operator";
    private static final String FIRST_OPERAND = "firstOperand";
    private static final String SECOND_OPERANT = "secondOperand";
    private static final String RESULT_KEY = "resultKey";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String PAY_LOAD_LEN = "payloadLen";
    private static final String IDENTIFIER = "identifier";
    private static final String DATA_TYPE = "dataType";
    private static final String ENDIAN = "endian";
    private static final String ID = "id";
    private static final String LEN = "len";
    private static final String IS_SIGNED = "isSigned";
    private static final String MESSAGE_ID = "messageId";
    private static final String START_BIT = "startBit";

    /**
     * Returns null if the resource id does not exist; otherwise returns what parseJSON produces.
     */
    public static JSONStructure importFromResources(int id) throws JsonFileisNotValidException {
        InputStream inputStream;
        try {
            inputStream = SharedUtils.getInstance().getContext().getResources().openRawResource(id);
        } catch (Resources.NotFoundException e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return null;
        }
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputreader);
        // The finally block closes the reader after parseJSON's result is computed, and also when
        // parseJSON throws.
        try {
            return parseJSON(br);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                DQPMP2Log.error(TAG, e.getMessage());
            }
        }
    }

    private static JSONStructure parseJSON(BufferedReader reader) throws JsonFileisNotValidException {
        // Lines are appended without separators, so a string value split across lines loses its
        // line break; whitespace between JSON tokens does not matter.
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error the text read so far is still parsed below.
            e.printStackTrace();
        }
        JSONStructure jsonStructure = new JSONStructure();
        // Builders are made once and reused; every setter called on them below is called again on
        // each loop pass before the matching create method.
        ObjectPropertyBuilder objectPropertyBuilder = new ObjectPropertyBuilder();
        PropertyReadConfBuilder propertyReadConfBuilder = new PropertyReadConfBuilder();
        ChannelBuilder channelBuilder = new ChannelBuilder();
        ConversionFormulaBuilder conversionFormulaBuilder = new ConversionFormulaBuilder();
        FirstOperandBuilder firstOperandBuilder = new FirstOperandBuilder();
        SecondOperandBuilder secondOperandBuilder = new SecondOperandBuilder();
        try {
            // Expected shape, e.g.
            // {"objectProperties":[{"propertyName":"speed","propertyUm":"km/h","propertyReadConf":{...},"channel":{...}}]};
            // a missing objectProperties key throws JSONException here and an empty structure is
            // returned.
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonObject.getJSONArray(OBJECT_PROPERTIES);
            List<JSONStructure.ObjectProperty.PropertyReadConf.ConversionFormula> conversionFormulaList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // The one list instance is emptied at the start of each property and refilled with
                // that property's formulas.
                conversionFormulaList.clear();
                JSONObject objectProperty = jsonArray.getJSONObject(i);
                JSONObject propertyReadConf = objectProperty.getJSONObject(PROPERTY_READ_CONF);
                JSONArray conversionFormulas = propertyReadConf.getJSONArray(CONVERSION_FORMULAS);
                for (int k = 0; k < conversionFormulas.length(); k++) {
                    JSONObject parameter = conversionFormulas.getJSONObject(k);
                    JSONObject firstOperand = parameter.getJSONObject(FIRST_OPERAND);
                    firstOperandBuilder.setType(firstOperand.getInt(TYPE)).setValue(firstOperand.getString(VALUE));
                    // Unlike the other reads this uses get plus a cast, so a non-object
                    // secondOperand raises ClassCastException, which the JSONException handler
                    // below does not catch.
                    JSONObject secondOperand = (JSONObject) parameter.get(SECOND_OPERANT);
                    // The second operand's value is read as an int, whereas the first operand's
                    // value is read as a string.
                    secondOperandBuilder.setType(secondOperand.getInt(TYPE)).setValue(secondOperand.getInt(VALUE));
                    conversionFormulaList.add(conversionFormulaBuilder.setOperator(parameter.getInt(OPERATOR)).setResultKey(parameter.getString(RESULT_KEY))
                            .setFirstOperand(firstOperandBuilder.createFirstOperand()).setSecondOperand(secondOperandBuilder.createSecondOperand()).createConversionFormula());
                }
                propertyReadConfBuilder.setPropertyVisibility(propertyReadConf.getString(PROPERTY_VISIBILITY)).setConversionFormulas(conversionFormulaList)
                        .setPayloadLen(propertyReadConf.getInt(PAY_LOAD_LEN)).setIdentifier(propertyReadConf.getInt(IDENTIFIER))
                        .setDataType(propertyReadConf.getInt(DATA_TYPE));
                JSONObject channel = objectProperty.getJSONObject(CHANNEL);
                // All channel fields, including isSigned, are read as ints; a missing or
                // non-numeric one throws JSONException.
                channelBuilder.setEndian(channel.getInt(ENDIAN)).setType(channel.getInt(TYPE)).setId(channel.getInt(ID))
                        .setLen(channel.getInt(LEN)).setIsSigned(channel.getInt(IS_SIGNED)).setMessageId(channel.getInt(MESSAGE_ID))
                        .setStartBit(channel.getInt(START_BIT));
                jsonStructure.addObjectProperty(objectPropertyBuilder.setPropertyUm(objectProperty.getString(PROPERTY_UM))
                        .setPropertyName(objectProperty.getString(PROPERTY_NAME)).setPropertyReadConf(propertyReadConfBuilder.createPropertyReadConf())
                        .setChannel(channelBuilder.createChannel()).createObjectProperty());
            }
        } catch (JSONException e) {
            // Any JSON error ends the loop at that entry; properties already added stay in the
            // returned structure.
            e.printStackTrace();
        }
        return jsonStructure;
    }
}
