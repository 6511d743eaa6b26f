/*
 * Holds app options as one nested DataEntity of string settings. Accessors are plain except the
 * derived verification type.
 */
package com.evmenix.cvm2app1.model;

public class OptionForMobileAppModel {

    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private String CvmServerUrl;
        private String BypassSmsVerification;
        private String GroupServices;
        private String VerificationType;

        public String getBypassSmsVerification() {
            return BypassSmsVerification;
        }

        public String getCvmServerUrl() {
            return CvmServerUrl;
        }

        public String getGroupServices() {
            return GroupServices;
        }

        public String getVerificationType() {
            // An explicit VerificationType wins. Otherwise the value comes from
            // BypassSmsVerification with "1" and "0" swapped, so bypass "1" gives "0" and bypass
            // "0" gives "1". A null bypass, or any other value such as "true", gives null.
            if (VerificationType != null)
                return VerificationType;
            else if (BypassSmsVerification == null)
                return null;
            else if (BypassSmsVerification.equals("1"))
                return "0";
            else if (BypassSmsVerification.equals("0"))
                return "1";
            else
                return null;
        }

        public void setBypassSmsVerification(String BypassSmsVerification) {
            this.BypassSmsVerification = BypassSmsVerification;
        }

        public void setCvmServerUrl(String CvmServerUrl) {
            this.CvmServerUrl = CvmServerUrl;
        }

        public void setGroupServices(String GroupServices) {
            this.GroupServices = GroupServices;
        }

        public void setVerificationType(String VerificationType) {
            this.VerificationType = VerificationType;
        }
    }
}
