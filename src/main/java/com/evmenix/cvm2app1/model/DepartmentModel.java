/*
 * Pairs a department list with its GetDepartmentsResult status record, through plain accessors.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class DepartmentModel {

    /**
     * Has no explicit initialiser but, like every reference field, is still null until set.
     */
    private List<Department> Departments;
    private GetDepartmentsResult GetDepartmentsResult;

    public List<Department> getDepartments() {
        return Departments;
    }

    public com.evmenix.cvm2app1.model.GetDepartmentsResult getGetDepartmentsResult() {
        return GetDepartmentsResult;
    }

    public void setDepartments(List<Department> Departments) {
        this.Departments = Departments;
    }

    public void setGetDepartmentsResult(com.evmenix.cvm2app1.model.GetDepartmentsResult getDepartmentsResult) {
        this.GetDepartmentsResult = getDepartmentsResult;
    }

}
