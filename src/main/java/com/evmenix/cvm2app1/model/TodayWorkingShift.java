/*
 * Holds a working shift's From and To as raw strings; nothing parses, orders or validates them.
 */
package com.evmenix.cvm2app1.model;

public class TodayWorkingShift {

    private String From;
    private String To;

    public String getFrom() {
        return From;
    }

    public String getTo() {
        return To;
    }

    public void setFrom(String From) {
        this.From = From;
    }

    public void setTo(String To) {
        this.To = To;
    }
}
