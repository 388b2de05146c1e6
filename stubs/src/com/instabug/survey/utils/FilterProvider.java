// Stand-in for the Instabug SDK's survey FilterProvider: the filter over a survey's primitive-type conditions.
package com.instabug.survey.utils;

import com.instabug.library.util.filters.Filter;
import com.instabug.survey.common.models.SurveyCondition;

import java.util.ArrayList;

public class FilterProvider {
    /**
     * Keeps the conditions that have a key, an operator and a value.
     */
    public static Filter<ArrayList> getPrimitiveTypesFilter() {
        return conditions -> {
            ArrayList<SurveyCondition> result = new ArrayList<>();
            for (Object item : conditions) {
                SurveyCondition condition = (SurveyCondition) item;
                if (condition.getKey() != null && condition.getOperator() != null && condition.getValue() != null) {
                    result.add(condition);
                }
            }
            return result;
        };
    }
}
