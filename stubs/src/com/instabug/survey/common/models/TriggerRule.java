// Stand-in for the Instabug SDK's survey TriggerRule: the trigger rule of a survey's targeting, kept as its JSON object.
package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerRule implements Serializable {
    private String json = "{}";

    public static TriggerRule parse(String json) throws JSONException {
        TriggerRule rule = new TriggerRule();
        rule.json = new JSONObject(json).toString();
        return rule;
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(json);
    }
}
