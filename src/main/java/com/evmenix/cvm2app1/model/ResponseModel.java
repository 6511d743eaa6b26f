/*
 * Holds a status and a message as strings, both null until set.
 */
package com.evmenix.cvm2app1.model;

public class ResponseModel {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
