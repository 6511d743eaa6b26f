package com.evmenix.cvm2app1.model;

/**
 * The minimum gaps are read directly as public fields by the callers.
 */
public class AppointmentSettingsX {

    public int MinTimeBetweenConsecutiveAppointments;
    public int MinTimeBetweenConsecutiveAppointmentsSameService;

}
