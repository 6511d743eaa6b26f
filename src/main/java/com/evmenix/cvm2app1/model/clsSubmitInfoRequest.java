/*
 * Builds a request that submits answers with the caller's channel, contact number, customer ID and
 * ID type, language prefix and a type string. Every value is stored exactly as given, with no
 * defaults or checks, so any field never set stays null.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class clsSubmitInfoRequest {

    private String Channel;
    private String ContactNumber;
    private String CustomerID;
    private String CustomerIDType;
    private String LanguagePrefix;
    /**
     * Has no private modifier, so code in this package can read or replace the list directly,
     * bypassing setSubmitAnswerInfo.
     */
    List<clsSubmitAnswerInfo> SubmitAnswerInfo;
    private String Type;


    public String getChannel() {
        return Channel;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public String getCustomerIDType() {
        return CustomerIDType;
    }

    public String getLanguagePrefix() {
        return LanguagePrefix;
    }

    public List<clsSubmitAnswerInfo> getSubmitAnswerInfo() {
        return SubmitAnswerInfo;
    }

    public String getType() {
        return Type;
    }

    public void setChannel(String channel) {
        Channel = channel;
    }

    public void setContactNumber(String contactNumber) {
        ContactNumber = contactNumber;
    }

    public void setCustomerID(String customerID) {
        CustomerID = customerID;
    }

    public void setCustomerIDType(String customerIDType) {
        CustomerIDType = customerIDType;
    }

    public void setLanguagePrefix(String languagePrefix) {
        LanguagePrefix = languagePrefix;
    }

    public void setSubmitAnswerInfo(List<clsSubmitAnswerInfo> submitAnswerInfo) {
        SubmitAnswerInfo = submitAnswerInfo;
    }

    public void setType(String type) {
        Type = type;
    }

}
