package com.evmenix.cvm2app1.model;

/**
 * The locally stored user (not JSON).
 */
public class UserModel {

    private long userId;
    private String userName;
    private String phoneNumber;
    private String countryCode;
    private String language;

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The language index as text; "0" (the first language) when none is stored, since callers
     * parse it as an int.
     */
    public String getLanguage() {
        return language != null ? language : "0";
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
