package com.evmenix.cvm2app1.model;

public class ServiceStatistics {

    private int AverageWaitingTimeForWalkIn;
    /**
     * Boxed: callers test it for a negative value and show it with toString().
     */
    private Integer NumberOfWaitingCustomersForWalkIn;

    public int getAverageWaitingTimeForWalkIn() {
        return AverageWaitingTimeForWalkIn;
    }

    public Integer getNumberOfWaitingCustomersForWalkIn() {
        return NumberOfWaitingCustomersForWalkIn;
    }

}
