// Stand-in for the Instabug SDK's survey FrequencyRule: the frequency rule of a survey's targeting, kept as its JSON object.
package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyRule implements Serializable {
    private String json = "{}";

    public static FrequencyRule parse(String json) throws JSONException {
        FrequencyRule rule = new FrequencyRule();
        rule.json = new JSONObject(json).toString();
        return rule;
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(json);
    }
}
