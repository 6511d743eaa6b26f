/*
 * A mutable holder for one list row, filled field by field through setters and read back unchanged
 * through getters. The int fields start at 0 and the String fields at null until they are set. No
 * method checks or converts any value.
 */
package com.evmenix.cvm2app1.model;

/**
 * One row of the local appointments / tickets / feedback list (not JSON).
 */
public class MyAppointmentModel {

    private int id;
    private String no;
    /**
     * Written by setBranchName but read by getBranch_name, so the two names do not pair up as the
     * other accessors do.
     */
    private String branch_name;
    private String service;
    /**
     * Kept apart from englishDate; each is set and read on its own, and neither is derived from
     * the other.
     */
    private String date;
    private String time;
    private String englishDate;
    /**
     * Stored as free text; the class never checks its value.
     */
    private String type;
    private int branchId;
    private int serviceId;
    /**
     * A String rather than a number, so it is shown as given and must be parsed by whoever needs a
     * count.
     */
    private String noOfWaitingCustomer;

    public int getId() {
        return id;
    }

    public String getNo() {
        return no;
    }

    public String getBranch_name() {
        return branch_name;
    }

    public String getService() {
        return service;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getEnglishDate() {
        return englishDate;
    }

    public String getType() {
        return type;
    }

    public int getBranchId() {
        return branchId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getNoOfWaitingCustomer() {
        return noOfWaitingCustomer;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setBranchName(String branch_name) {
        this.branch_name = branch_name;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEnglishDate(String englishDate) {
        this.englishDate = englishDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setNoOfWaitingCustomer(String noOfWaitingCustomer) {
        this.noOfWaitingCustomer = noOfWaitingCustomer;
    }

}
