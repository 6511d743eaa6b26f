/*
 * The answer for available services: a status entity with Code and Description, plus the list of
 * service entries. The fields have no setters, so only reflection can fill them.
 */
package com.evmenix.cvm2app1.model;

import java.util.List;

public class ServicesModel {

    private GetAvailableServicesInfoResultEntity GetAvailableServicesInfoResult;
    /**
     * The field and its element type share the name ServicesInfoOut; inside the angle brackets the
     * name still means the type.
     */
    private List<ServicesInfoOut> ServicesInfoOut;

    public GetAvailableServicesInfoResultEntity getGetAvailableServicesInfoResult() {
        return GetAvailableServicesInfoResult;
    }

    public List<ServicesInfoOut> getServicesInfoOut() {
        return ServicesInfoOut;
    }

    public static class GetAvailableServicesInfoResultEntity {

        private Integer Code;
        private String Description;

        public Integer getCode() {
            return Code;
        }

        public String getDescription() {
            return Description;
        }
    }
}
