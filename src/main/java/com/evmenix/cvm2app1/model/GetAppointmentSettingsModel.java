/*
 * The answer for appointment settings. It holds a status entity with Code and Description, and the
 * settings themselves nested two levels deep.
 */
package com.evmenix.cvm2app1.model;

public class GetAppointmentSettingsModel {

    private GetAppointmentSettingsResultEntity GetAppointmentSettingsResult;
    /**
     * The minimum gaps are reached through getAppointmentSettings().getSettings(), and either step
     * may return null.
     */
    private AppointmentSettingsEntity AppointmentSettings;

    public GetAppointmentSettingsResultEntity getGetAppointmentSettingsResult() {
        return GetAppointmentSettingsResult;
    }

    public AppointmentSettingsEntity getAppointmentSettings() {
        return AppointmentSettings;
    }

    public static class GetAppointmentSettingsResultEntity {

        private Integer Code;
        private String Description;

        public Integer getCode() {
            return Code;
        }

        public String getDescription() {
            return Description;
        }
    }

    public static class AppointmentSettingsEntity {

        /**
         * The AppointmentSettingsX whose public fields hold the minimum gaps.
         */
        private AppointmentSettingsX Settings;

        public AppointmentSettingsX getSettings() {
            return Settings;
        }
    }
}
