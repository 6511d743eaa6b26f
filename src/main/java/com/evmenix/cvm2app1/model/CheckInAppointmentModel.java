/*
 * The answer to a check-in: one status entity with a boxed Code, which may be null, and a
 * Description.
 */
package com.evmenix.cvm2app1.model;

public class CheckInAppointmentModel {

    private CheckInAppointmentResultEntity CheckInAppointmentResult;

    public CheckInAppointmentResultEntity getCheckInAppointmentResult() {
        return CheckInAppointmentResult;
    }

    public static class CheckInAppointmentResultEntity {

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
