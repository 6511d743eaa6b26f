/*
 * Plain holder for one branch record, with a getter and setter for each field and no checks or
 * conversions.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class Branch {

    /**
     * Fields use boxed types, so each stays null until set. Unboxing a null getter result, such as
     * getIsWorkingNow() or getLatitude(), into a primitive throws.
     */
    private Integer CityID;
    private Integer DepartmentID;
    private Double Distance;
    private Integer ID;
    private String Identity;
    private Boolean IsWorkingNow;
    private Double Latitude;
    private Double Longitude;
    private String Name;
    /**
     * Starts as null rather than an empty list, so callers must check before iterating.
     */
    private List<TodayWorkingShift> TodayWorkingShifts = null;

    public Integer getCityID() {
        return CityID;
    }

    public Integer getDepartmentID() {
        return DepartmentID;
    }

    public Double getDistance() {
        return Distance;
    }

    /**
     * getId and setId read and write the field ID.
     */
    public Integer getId() {
        return ID;
    }

    public String getIdentity() {
        return Identity;
    }

    public Boolean getIsWorkingNow() {
        return IsWorkingNow;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public String getName() {
        return Name;
    }

    public List<TodayWorkingShift> getTodayWorkingShifts() {
        return TodayWorkingShifts;
    }

    public void setCityID(Integer CityID) {
        this.CityID = CityID;
    }

    public void setDepartmentID(Integer DepartmentID) {
        this.DepartmentID = DepartmentID;
    }

    public void setDistance(Double Distance) {
        this.Distance = Distance;
    }

    public void setId(Integer Id) {
        ID = Id;
    }

    public void setIdentity(String identity) {
        Identity = identity;
    }

    public void setIsWorkingNow(Boolean isWorkingNow) {
        IsWorkingNow = isWorkingNow;
    }

    public void setLatitude(Double Latitude) {
        this.Latitude = Latitude;
    }

    public void setLongitude(Double Longitude) {
        this.Longitude = Longitude;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setTodayWorkingShifts(List<TodayWorkingShift> todayWorkingShifts) {
        TodayWorkingShifts = todayWorkingShifts;
    }

}
