/*
 * Carries a single count, which is 0 until set because the field is a primitive int.
 */
package com.evmenix.cvm2app1.model;

public class NotificationCountModel {

    private int responseCount;

    public int getResponseCount() {
        return responseCount;
    }

}
