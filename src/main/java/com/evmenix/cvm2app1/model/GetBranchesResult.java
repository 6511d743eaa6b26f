/*
 * Status record with a nullable integer Code and a Description, with plain accessors and no
 * checks.
 */
package com.evmenix.cvm2app1.model;

public class GetBranchesResult {

    private Integer Code;
    private String Description;

    public Integer getCode() {
        return Code;
    }

    public String getDescription() {
        return Description;
    }

    public void setCode(Integer Code) {
        this.Code = Code;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

}
