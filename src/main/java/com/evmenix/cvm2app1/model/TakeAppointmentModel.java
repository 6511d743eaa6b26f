/*
 * The answer to booking an appointment. It holds a status entity with Code and Description and the
 * issued ticket's day, time and number. Every value stays a String or boxed Integer exactly as
 * received; nothing here parses or checks them.
 */
package com.evmenix.cvm2app1.model;

public class TakeAppointmentModel {

    private TakeAppointmentResultEntity TakeAppointmentResult;
    /**
     * May be null when the booking returns no ticket, since nothing initialises it.
     */
    private AppointmentTicketInfoOutEntity AppointmentTicketInfoOut;

    public TakeAppointmentResultEntity getTakeAppointmentResult() {
        return TakeAppointmentResult;
    }

    public AppointmentTicketInfoOutEntity getAppointmentTicketInfoOut() {
        return AppointmentTicketInfoOut;
    }

    public static class TakeAppointmentResultEntity {

        /**
         * Boxed, so a missing code is null, and unboxing it then throws NullPointerException.
         */
        private Integer Code;
        private String Description;

        public Integer getCode() {
            return Code;
        }

        public String getDescription() {
            return Description;
        }
    }

    public static class AppointmentTicketInfoOutEntity {

        private String AppointmentDay;
        private String AppointmentTime;
        /**
         * Kept as text, so any leading zeros or letters in the ticket number stay intact.
         */
        private String TicketNumber;

        public String getAppointmentDay() {
            return AppointmentDay;
        }

        public String getAppointmentTime() {
            return AppointmentTime;
        }

        public String getTicketNumber() {
            return TicketNumber;
        }
    }
}
