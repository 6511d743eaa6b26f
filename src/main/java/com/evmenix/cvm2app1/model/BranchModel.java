/*
 * Pairs a branch list with its GetBranchesResult status record. Both start null and have plain
 * accessors.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class BranchModel {

    private List<Branch> Branches = null;
    private GetBranchesResult GetBranchesResult;

    public List<Branch> getBranches() {
        return Branches;
    }

    public com.evmenix.cvm2app1.model.GetBranchesResult getGetBranchesResult() {
        return GetBranchesResult;
    }

    public void setBranches(List<Branch> Branches) {
        this.Branches = Branches;
    }

    public void setGetBranchesResult(com.evmenix.cvm2app1.model.GetBranchesResult GetBranchesResult) {
        this.GetBranchesResult = GetBranchesResult;
    }

}
