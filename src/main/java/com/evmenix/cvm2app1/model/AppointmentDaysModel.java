/*
 * The answer for available appointment days: a status entity with Code and Description, plus the
 * list of valid day strings. There are no setters or constructors, so only reflection can fill the
 * fields.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class AppointmentDaysModel {

    private GetAvailableDaysToTakeAppointmentResultEntity GetAvailableDaysToTakeAppointmentResult;
    /**
     * Nothing initialises this field, so it stays null when no value is set.
     */
    private List<String> ValidAppointmentDaysOut;

    public GetAvailableDaysToTakeAppointmentResultEntity getGetAvailableDaysToTakeAppointmentResult() {
        return GetAvailableDaysToTakeAppointmentResult;
    }

    public List<String> getValidAppointmentDaysOut() {
        return ValidAppointmentDaysOut;
    }

    /**
     * Code is boxed, so it is null when absent, and unboxing it then throws NullPointerException.
     */
    public static class GetAvailableDaysToTakeAppointmentResultEntity {

        private Integer Code;
        private String Description;

        public Integer getCode() {
            return Code;
        }

        public String getDescription() {
            return Description;
        }
    }
}
