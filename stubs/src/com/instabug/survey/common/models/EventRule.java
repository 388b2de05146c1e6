// Stand-in for the Instabug SDK's survey EventRule: one event rule of a survey's targeting, kept as its JSON object.
package com.instabug.survey.common.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRule implements Serializable {
    private final String json;

    private EventRule(String json) {
        this.json = json;
    }

    public static ArrayList fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<EventRule> rules = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            rules.add(new EventRule(jsonArray.getJSONObject(i).toString()));
        }
        return rules;
    }

    public static JSONArray toJsonArray(ArrayList rules) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (rules != null) {
            for (Object rule : rules) {
                jsonArray.put(new JSONObject(((EventRule) rule).json));
            }
        }
        return jsonArray;
    }
}
