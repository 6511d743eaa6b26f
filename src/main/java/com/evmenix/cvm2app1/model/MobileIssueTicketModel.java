package com.evmenix.cvm2app1.model;

/**
 * Main-server answer: a lowerCamel status ("success" on success) wrapping the service result.
 */
public class MobileIssueTicketModel {

    private String status;
    private TicketModel response;

    public String getStatus() {
        return status;
    }

    public TicketModel getResponse() {
        return response;
    }

}
