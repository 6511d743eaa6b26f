/*
 * Declares no fields or methods; an instance carries no data.
 */
package com.evmenix.cvm2app1.model;

public class GetAllCustomerAppointmentsModel {

}
