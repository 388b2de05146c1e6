package com.instabug.survey.common.models;

import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.util.filters.Filters;
import com.instabug.survey.utils.FilterProvider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object placed in the `targeting` field of an object with the following JSON schema:
 *
 * "targeting": {
 *      "primitive_types": [{SurveyCondition}],
 *      "custom_attributes": [{SurveyCondition}]
 *      "events": [{SurveyCondition}]
 * }
 */
public class SurveyTargeting implements Cacheable, Serializable {
    /**
     * Every list and rule starts non-null, so toJson works on an instance that was never parsed.
     */
    private ArrayList primitiveTypes = new ArrayList<SurveyCondition>();

    private ArrayList customAttributes = new ArrayList<SurveyCondition>();

    /**
     * Unlike the other lists, this one holds EventRule objects and is read and written through
     * EventRule, not SurveyCondition.
     */
    private ArrayList events = new ArrayList<EventRule>();
    private ArrayList userEvents = new ArrayList<SurveyCondition>();

    // conditional operator used to combine the conditions
    private String operator = "and";

    // specify trigger conditions
    private TriggerRule trigger = new TriggerRule();

    private FrequencyRule frequency = new FrequencyRule();

    /**
     * Convert from a SurveyTargeting JSON string to a SurveyTargeting object
     * @param surveyTargetingString A JSON string representing a SurveyTargeting object
     * @return A SurveyTargeting object
     */
    public static SurveyTargeting parse(String surveyTargetingString) throws JSONException {
        SurveyTargeting surveyTargeting = new SurveyTargeting();
        surveyTargeting.fromJson(surveyTargetingString);
        return surveyTargeting;
    }

    /**
     * Convert from SurveyTargeting object to JSONObject
     * @param surveyTargeting A SurveyTargeting object
     * @return JSONObject
     */
    public static JSONObject toJsonObject(SurveyTargeting surveyTargeting) throws JSONException {
        return new JSONObject(surveyTargeting.toJson());
    }

    /**
     * @return {events}
     */
    public ArrayList getEvents() {
        return events;
    }

    /**
     * Set the FREQUENCY object (one aspect of the SURVEY TARGETING object, please refer to the SURVEY TARGETING
     * docstring for more details).
     *
     * @param frequency A FREQUENCY object.
     */
    public void setFrequency(FrequencyRule frequency) {
        this.frequency = frequency;
    }

    /**
     * Set the TRIGGER object (one aspect of the SURVEY TARGETING object, please refer to the SURVEY TARGETING docstring for
     * more details).
     *
     * @param trigger A TRIGGER object.
     */
    public void setTrigger(TriggerRule trigger) {
        this.trigger = trigger;
    }

    /**
     * @param events The {events} that will be set for the Survey's targeting
     */
    public void setEvents(ArrayList events) {
        this.events = events;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * The custom attributes conditions of the Survey targeting.
     *
     * @param customAttributes a list of condition objects
     */
    public void setCustomAttributes(ArrayList customAttributes) {
        this.customAttributes = customAttributes;
    }

    public ArrayList getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Set the condition primitives for the Survey targeting.
     *
     * @param primitiveTypes A list of condition objects
     */
    public void setPrimitiveTypes(ArrayList primitiveTypes) {
        this.primitiveTypes = primitiveTypes;
    }

    /**
     * @return {frequency}
     */
    public FrequencyRule getFrequency() {
        return frequency;
    }
    /**
     * Set the user events conditions of the Survey targeting.
     *
     * @param arrayList A list of condition objects
     */
    public void setUserEvents(ArrayList arrayList) {
        userEvents = arrayList;
    }

    /**
     * @return the primitive types left after filtering
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public ArrayList getFilteredPrimitiveTypes() {
        // The filter result is cast to ArrayList, so this depends on Filters returning that type.
        // The "unchecked" suppression hides the raw element type.
        return (ArrayList) Filters.applyOn(primitiveTypes)
                .apply(FilterProvider.getPrimitiveTypesFilter())
                .thenGet();
    }

    /**
     * @return {trigger}
     */
    public TriggerRule getTrigger() {
        return this.trigger;
    }

    @Override
    public void fromJson(String s) throws JSONException {
        // Every key is optional. A missing key keeps the current value or default, so a partial
        // JSON object only overrides what it contains.
        JSONObject jsonObject = new JSONObject(s);

        if (jsonObject.has("primitive_types")) {
            // A key that is present but not an array makes getJSONArray throw, which stops parsing
            // of the remaining keys.
            setPrimitiveTypes(SurveyCondition.fromJsonArray(jsonObject.getJSONArray("primitive_types")));
        }

        if (jsonObject.has("custom_attributes")) {
            setCustomAttributes(SurveyCondition.fromJsonArray(jsonObject.getJSONArray("custom_attributes")));
        }

        if (jsonObject.has("user_events")) {
            setUserEvents(SurveyCondition.fromJsonArray(jsonObject.getJSONArray("user_events")));
        }

        if (jsonObject.has("events")) {
            setEvents(EventRule.fromJsonArray(jsonObject.getJSONArray("events")));
        }

        if (jsonObject.has("operator")) {
            setOperator(jsonObject.getString("operator"));
        }

        if (jsonObject.has("trigger")) {
            // The nested object is converted back to text because TriggerRule.parse and
            // FrequencyRule.parse take a string.
            setTrigger(TriggerRule.parse(jsonObject.getJSONObject("trigger").toString()));
        }

        if (jsonObject.has("frequency")) {
            setFrequency(FrequencyRule.parse(jsonObject.getJSONObject("frequency").toString()));
        }
    }

    public ArrayList getUserEvents() {
        return userEvents;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The null lists are written as empty arrays. Trigger and frequency must be non-null here,
        // since their toJsonObject is called directly. A null operator removes the "operator" key,
        // so the "and" default applies again when this output is parsed.
        jsonObject.put("primitive_types", SurveyCondition.toJsonArray(primitiveTypes))
                .put("custom_attributes", SurveyCondition.toJsonArray(customAttributes))
                .put("user_events", SurveyCondition.toJsonArray(userEvents))
                .put("events", EventRule.toJsonArray(events))
                .put("trigger", trigger.toJsonObject())
                .put("frequency", frequency.toJsonObject())
                .put("operator", getOperator());
        return jsonObject.toString();
    }
}
