/*
 * Holds whether insurance is needed; it reads false until the field is filled.
 */
package com.renrovel.anytimetelemedicine.repository.model;

public class GetPracticeByPromoCodeResponse {
    private Boolean isInsuranceNeeded = false;

    public Boolean getIsInsuranceNeeded() {
        return isInsuranceNeeded;
    }
}
