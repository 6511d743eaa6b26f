/*
 * Holds a department's numeric id and name. getId and setId map to the field ID, and both values
 * may be null.
 */
package com.evmenix.cvm2app1.model;

public class Department {

    private Integer ID;
    private String Name;

    public Integer getId() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public void setId(Integer Id) {
        ID = Id;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

}
