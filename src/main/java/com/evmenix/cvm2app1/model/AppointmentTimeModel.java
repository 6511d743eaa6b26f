/*
 * The answer for the free times of one day: a status entity with Code and Description, plus the
 * list of valid time strings. The fields have no setters, so only reflection can fill them.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class AppointmentTimeModel {

    private GetDayAvailableTimesToTakeAppointmentResultEntity GetDayAvailableTimesToTakeAppointmentResult;
    /**
     * Nothing initialises this field; it stays null when no value is set.
     */
    private List<String> ValidDayAppointmentTimesOut;

    public GetDayAvailableTimesToTakeAppointmentResultEntity getGetDayAvailableTimesToTakeAppointmentResult() {
        return GetDayAvailableTimesToTakeAppointmentResult;
    }

    public List<String> getValidDayAppointmentTimesOut() {
        return ValidDayAppointmentTimesOut;
    }

    /**
     * Code is boxed and may be null, so it is unsafe to unbox without a check.
     */
    public static class GetDayAvailableTimesToTakeAppointmentResultEntity {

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
