package com.instabug.survey.common.models;

import com.instabug.library.internal.storage.cache.Cacheable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object with the following JSON schema:
 *
 * {
 *     "key": "1,
 *     "value" "69",
 *     "operator" "equals"
 * }
 *
 */

public class SurveyCondition implements Cacheable, Serializable {

    private String key;
    private String operator;
    private String value;

    /**
     * Convert a JSONArray of SurveyConditions to an ArrayList of SurveyCondition objects
     * @param jsonArray A JSONArray of SurveyCondition JSON objects.
     * @return An ArrayList of SurveyCondition objects
     */
    public static ArrayList fromJsonArray(JSONArray jsonArray) throws JSONException {
        final ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            SurveyCondition surveyCondition = new SurveyCondition();
            // Each array element must be a JSON object, or getJSONObject throws. Each element is
            // converted to text and parsed again through fromJson.
            surveyCondition.fromJson(jsonArray.getJSONObject(i).toString());
            arrayList.add(surveyCondition);
        }
        return arrayList;
    }

    /**
     * Convert an ArrayList of SurveyCondition objects to a JSONArray
     * @param surveyConditions An ArrayList of SurveyCondition objects
     * @return A JSONArray of SurveyCondition JSON objects
     */
    public static JSONArray toJsonArray(ArrayList surveyConditions) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // A null list gives an empty array rather than an exception.
        if (surveyConditions == null) {
            return jsonArray;
        }

        for (int i = 0; i < surveyConditions.size(); i++) {
            // Every element must be a SurveyCondition, or the cast throws ClassCastException.
            final JSONObject jsonObject = new JSONObject(((SurveyCondition) surveyConditions.get(i)).toJson());
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    public SurveyCondition setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public SurveyCondition setOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public String getOperator() {
        return operator;
    }

    public SurveyCondition setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void fromJson(String s) throws JSONException {
        JSONObject jsonObject = new JSONObject(s);
        // Each field is optional. An absent key leaves that field as it was, so a reused instance
        // can keep older values.
        if (jsonObject.has("key")) {
            setKey(jsonObject.getString("key"));
        }
        if (jsonObject.has("value")) {
            setValue(jsonObject.getString("value"));
        }
        if (jsonObject.has("operator")) {
            setOperator(jsonObject.getString("operator"));
        }
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // org.json's put with a null value removes the key, so unset fields are left out rather
        // than written as null.
        jsonObject.put("key", getKey())
                .put("value", value)
                .put("operator", operator);

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // For key "1", operator "equals" and value "69", this gives "(key: 1) equals (value: 69)".
        return "(key: " + key + ") " + operator + " (value: " + value + ")";
    }
}
