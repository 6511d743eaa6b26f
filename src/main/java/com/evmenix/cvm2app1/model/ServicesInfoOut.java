/*
 * Pairs one service with its statistics and two Boolean validity flags, all through plain
 * accessors.
 */
package com.evmenix.cvm2app1.model;

public class ServicesInfoOut {

    private Service Service;
    private ServiceStatistics ServiceStatistics;
    /**
     * Starts as FALSE, while ValidForWalkIn starts null. The setter can still store null, so
     * unboxing either getter's result may throw.
     */
    private Boolean ValidForAppointment = Boolean.FALSE;
    private Boolean ValidForWalkIn;

    public Service getService() {
        return Service;
    }

    public ServiceStatistics getServiceStatistics() {
        return ServiceStatistics;
    }

    public Boolean getValidForAppointment() {
        return ValidForAppointment;
    }

    public Boolean getValidForWalkIn() {
        return ValidForWalkIn;
    }

    public void setService(Service Service) {
        this.Service = Service;
    }

    public void setServiceStatistics(ServiceStatistics ServiceStatistics) {
        this.ServiceStatistics = ServiceStatistics;
    }

    public void setValidForAppointment(Boolean ValidForAppointment) {
        this.ValidForAppointment = ValidForAppointment;
    }

    public void setValidForWalkIn(Boolean ValidForWalkIn) {
        this.ValidForWalkIn = ValidForWalkIn;
    }

}
