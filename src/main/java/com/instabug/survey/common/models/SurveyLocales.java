/*
 * Holds a survey's localization state (a localized flag, the list of locale strings and the
 * current locale) and converts it to and from JSON. parseFromJson fills the fields from the keys
 * "localized", "current_locale" and "locales", and writeToJson writes them back into an object the
 * caller supplies, leaving out any locale field that is null.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object containing the localization information
 */
public class SurveyLocales implements Serializable {
    private boolean localized = false;
    private List locales;
    private String currentLocale;

    public String getCurrentLocale() {
        return currentLocale;
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }

    public void setLocales(List locales) {
        this.locales = locales;
    }

    public void setLocalesFromJson(JSONArray jsonArray) throws JSONException {
        List locales = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            locales.add(jsonArray.getString(i));
        }
        this.setLocales(locales);
    }

    public void parseFromJson(JSONObject jsonObject) throws JSONException {
        setLocalized(jsonObject.optBoolean("localized", false));
        // optString never yields null, so after parsing, writeToJson always emits current_locale.
        setCurrentLocale(jsonObject.optString("current_locale"));
        // If "locales" is absent, any list set earlier is kept rather than cleared.
        if (jsonObject.has("locales")) {
            setLocalesFromJson(jsonObject.getJSONArray("locales"));
        }
    }

    public void setLocalized(boolean localized) {
        this.localized = localized;
    }

    public List getLocales() {
        // Returns an immutable empty list instead of null, so callers can iterate without a null
        // check.
        return this.locales == null ? Collections.emptyList() : this.locales;
    }

    public void writeToJson(JSONObject jsonObject) throws JSONException {
        // A null target is ignored instead of throwing.
        if (jsonObject == null) {
            return;
        }

        jsonObject.put("localized", localized);

        if (locales != null) {
            jsonObject.put("locales", new JSONArray(locales));
        }
        if (currentLocale != null) {
            jsonObject.put("current_locale", currentLocale);
        }

    }

    public boolean isLocalized() {
        return localized;
    }

}
