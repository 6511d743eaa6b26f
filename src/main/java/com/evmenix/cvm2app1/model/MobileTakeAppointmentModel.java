package com.evmenix.cvm2app1.model;

/**
 * Main-server answer: a lowerCamel status ("success" on success) wrapping the service result.
 */
public class MobileTakeAppointmentModel {

    private String status;
    private TakeAppointmentModel response;

    public String getStatus() {
        return status;
    }

    public TakeAppointmentModel getResponse() {
        return response;
    }

}
