/*
 * Collects a patient's names, current and new email, current and new phone, and a parent id, set
 * one field at a time. Every text field starts as an empty string, so a field that is never set is
 * empty rather than null. parentId starts at 0.
 */
package com.renrovel.anytimetelemedicine.repository.model;

public class PatientInformationUpdate {
    private String firstname = "";
    private String lastname = "";
    private String email = "";
    private String newemail = "";
    private String phone = "";
    private String newPhone = "";
    private int parentId;

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNewemail(String newemail) {
        this.newemail = newemail;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNewPhone(String newPhone) {
        this.newPhone = newPhone;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
