/*
 * Carries a user id, an email and a practice id for an email change. The strings start empty and
 * practiceId starts at 0.
 */
package com.renrovel.anytimetelemedicine.repository.model;

public class UpdateEmail {
    private String userId = "";
    private String email = "";
    private int practiceId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPracticeId(int practiceId) {
        this.practiceId = practiceId;
    }
}
