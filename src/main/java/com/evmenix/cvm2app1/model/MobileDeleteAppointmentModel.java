package com.evmenix.cvm2app1.model;

/**
 * Main-server answer: a lowerCamel status ("success" on success) wrapping the service result.
 */
public class MobileDeleteAppointmentModel {

    private String status;
    private DeleteAppointmentModel response;

    public String getStatus() {
        return status;
    }

    public DeleteAppointmentModel getResponse() {
        return response;
    }

}
