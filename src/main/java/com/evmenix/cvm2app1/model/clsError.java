/*
 * Pairs a boxed error code with its description; both may be null.
 */
package com.evmenix.cvm2app1.model;

public class clsError {

    private Integer Code;
    private String Description;

    public Integer getCode() {
        return Code;
    }

    public String getDescription() {
        return Description;
    }

}
