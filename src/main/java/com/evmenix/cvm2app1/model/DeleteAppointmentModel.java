/*
 * The answer to an appointment deletion: one status entity with a boxed Code, which may be null,
 * and a Description.
 */
package com.evmenix.cvm2app1.model;

public class DeleteAppointmentModel {

    private DeleteAppointmentResultEntity DeleteAppointmentResult;

    public DeleteAppointmentResultEntity getDeleteAppointmentResult() {
        return DeleteAppointmentResult;
    }

    public static class DeleteAppointmentResultEntity {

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
