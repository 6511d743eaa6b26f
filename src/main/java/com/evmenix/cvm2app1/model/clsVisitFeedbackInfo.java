/*
 * Holds one visit's feedback: customer, branch, visit identifiers, the raw visit time and the
 * question list. Most strings start as "", while CustomerMobileNumber and Questions start null.
 * Only getVisitTime transforms its value; the other getters return their fields as stored.
 */
package com.evmenix.cvm2app1.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class clsVisitFeedbackInfo {
    /**
     * The "" start applies only to a new object; a setter call with null puts null back.
     */
    private String CustomerID = "";
    private String CustomerMobileNumber;
    private String VisitID = "";
    private String BranchID = "";
    private String BranchName = "";
    private String VisitTime = "";
    private List<clsFeedbackQuestion> Questions;

    public String getBranchID() {
        return BranchID;
    }

    public String getBranchName() {
        return BranchName;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public String getCustomerMobileNumber() {
        return CustomerMobileNumber;
    }

    public List<clsFeedbackQuestion> getQuestions() {
        return Questions;
    }

    public String getVisitID() {
        return VisitID;
    }

    // VisitTime holds a value whose characters 6..19 are epoch milliseconds
    public String getVisitTime() {
        String s = "";
        // The value needs at least 20 characters; a null, empty or shorter value skips the parse,
        // and the method returns "".
        if (VisitTime != null && !VisitTime.isEmpty() && VisitTime.length() > 19) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String number = VisitTime.substring(6, 19);
            // Formats with the default locale and time zone, so the same stored value can print
            // differently on different devices. A non-digit in that span makes parseLong throw
            // NumberFormatException, which is not caught here.
            s = simpleDateFormat.format(new Date(Long.parseLong(number)));
        }

        return s;
    }

    public void setBranchID(String branchID) {
        BranchID = branchID;
    }

    public void setBranchName(String branchName) {
        BranchName = branchName;
    }

    public void setCustomerID(String customerID) {
        CustomerID = customerID;
    }

    public void setCustomerMobileNumber(String customerMobileNumber) {
        CustomerMobileNumber = customerMobileNumber;
    }

    public void setQuestions(List<clsFeedbackQuestion> questions) {
        Questions = questions;
    }

    public void setVisitID(String visitID) {
        VisitID = visitID;
    }

    /**
     * Stores the raw value, so get and set are not symmetric: passing getVisitTime's 16-character
     * result back in makes the next getVisitTime return "".
     */
    public void setVisitTime(String visitTime) {
        VisitTime = visitTime;
    }
}
