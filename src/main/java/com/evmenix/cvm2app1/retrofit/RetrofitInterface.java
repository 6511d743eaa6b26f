/*
 * Declares the HTTP endpoints the app calls, as a Retrofit service interface whose implementation
 * Retrofit generates at runtime. Each method maps one relative path and HTTP verb to a response
 * model that the configured converter fills in. Most endpoints are POSTs taking a caller-built
 * okhttp RequestBody, so the caller controls both the body content and its media type. The few
 * GETs take their inputs as query parameters instead. Calling a method sends nothing: it returns a
 * Call that the caller must execute or enqueue, and each Call can run only once.
 */
package com.evmenix.cvm2app1.retrofit;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import com.evmenix.cvm2app1.model.AdvertisementInfo;
import com.evmenix.cvm2app1.model.AppointmentDaysModel;
import com.evmenix.cvm2app1.model.AppointmentTimeModel;
import com.evmenix.cvm2app1.model.BranchModel;
import com.evmenix.cvm2app1.model.CheckInAppointmentModel;
import com.evmenix.cvm2app1.model.DeleteAppointmentModel;
import com.evmenix.cvm2app1.model.DepartmentModel;
import com.evmenix.cvm2app1.model.GetAllCustomerAppointmentsModel;
import com.evmenix.cvm2app1.model.GetAppointmentSettingsModel;
import com.evmenix.cvm2app1.model.MobileDeleteAppointmentModel;
import com.evmenix.cvm2app1.model.MobileIssueTicketModel;
import com.evmenix.cvm2app1.model.MobileTakeAppointmentModel;
import com.evmenix.cvm2app1.model.NotificationCountModel;
import com.evmenix.cvm2app1.model.OptionForMobileAppModel;
import com.evmenix.cvm2app1.model.ResponseModel;
import com.evmenix.cvm2app1.model.ServiceStatisticsModel;
import com.evmenix.cvm2app1.model.ServicesModel;
import com.evmenix.cvm2app1.model.TakeAppointmentModel;
import com.evmenix.cvm2app1.model.TicketModel;
import com.evmenix.cvm2app1.model.TicketingServiceModel;
import com.evmenix.cvm2app1.model.UserRegistrationResponseModel;
import com.evmenix.cvm2app1.model.clsFeedbackQuestion;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL of the Retrofit
 * instance that creates this interface, including any path segment that base URL ends with.
 */
public interface RetrofitInterface {

    /* CVM */
    @POST("CVMService/CallService") Call<MobileTakeAppointmentModel> mobileTakeAppointment(@Body RequestBody bodyparams);
    /**
     * This shares the exact POST path of mobileTakeAppointment and mobileDeleteAppointment, so
     * these requests differ only in their body content; the declared return type only picks which
     * model the reply is parsed into.
     */
    @POST("CVMService/CallService") Call<MobileIssueTicketModel> mobileIssueTicket(@Body RequestBody bodyparams);

    /* Options for Mobile App */
    @POST("CVMService/GetOptionsForMobileApp") Call<OptionForMobileAppModel> getOptionForMobileApp(@Body RequestBody bodyparams);

    @POST("CVMService/CallService") Call<MobileDeleteAppointmentModel> mobileDeleteAppointment(@Body RequestBody bodyparams);

    /* Verify Mobile Number */
    @POST("SMS/OTPVerification") Call<ResponseModel> verifyPhoneNumber(@Body RequestBody bodyparams);

    /* Token */
    @POST("User/UpdateDeviceId") Call<ResponseModel> updateDevideId(@Body RequestBody bodyparams);

    /* Notification Count */
    @GET("CVMService/GetFeedbackList") Call<NotificationCountModel> getFeedbackList(@Query("mobileNumber") String mobileNumber);

    /* Feedback */
    @GET("CustomerFeedbackAPI.svc/GetFeedbackQuestions") Call<List<clsFeedbackQuestion>> getFeedbackQuestions(@Query("Type") String Type, @Query("Channel") String Channel, @Query("CustomerID") String CustomerID, @Query("CustomerIDType") String CustomerIDType, @Query("ContactNumber") String ContactNumber, @Query("LanguagePrefix") String LanguagePrefix);
    /**
     * The Void type means the converter ignores the response body, so the caller can tell success
     * only from the HTTP status.
     */
    @POST("CustomerFeedbackAPI.svc/SubmitFeedback") Call<Void> submitFeedBack(@Body RequestBody bodyparams);

    /* User */
    @POST("User/SaveUser") Call<UserRegistrationResponseModel> saveUser(@Body RequestBody bodyparams);
    @POST("User/UpdateLanguage") Call<ResponseModel> changeLanguage(@Body RequestBody bodyparams);
    /**
     * This is grouped with the user calls but posts to the CVMService path, not the User path used
     * by saveUser and changeLanguage.
     */
    @POST("CVMService/ValidDevice") Call<ResponseModel> isValidDevice(@Body RequestBody bodyparams);

    /* Advertisement */
    @GET("MarketingService.svc/GetAdvertisementIncludingImage") Call<AdvertisementInfo> getAdvertisement(@QueryMap Map<String, String> params);
    /**
     * Every map entry becomes one query parameter, so the caller decides which keys are sent;
     * Retrofit rejects a null key or value here when it builds the request.
     */
    @GET("MarketingService.svc/GetAdvertisementWithIdentificationIncludingImage") Call<AdvertisementInfo> getAdvertisementWithIdentification(@QueryMap Map<String, String> params);

    /* Appointment */
    @POST("CustomerAppointmentService.svc/JSON/GetAllCustomerAppointments") Call<GetAllCustomerAppointmentsModel> getAllCustomerAppointments(@Body RequestBody bodyparams);
    @POST("CustomerAppointmentService.svc/JSON/TakeAppointment") Call<TakeAppointmentModel> takeAppointment(@Body RequestBody bodyparams);

    /**
     * This returns the same TicketingServiceModel as getTicketingAvailableService, but from the
     * appointment service path rather than the ticketing one, so one parsing model serves both
     * replies.
     */
    @POST("CustomerAppointmentService.svc/JSON/GetAvailableServicesInfoUnderGroups") Call<TicketingServiceModel> getAvailableServicesInfoGroupAppointment(@Body RequestBody bodyparams);
    @POST("CustomerAppointmentService.svc/JSON/GetAvailableServicesInfo") Call<ServicesModel> getAvailableServicesInfo(@Body RequestBody bodyparams);
    @POST("CustomerAppointmentService.svc/JSON/GetServiceStatistics") Call<ServiceStatisticsModel> getServiceStatistics(@Body RequestBody bodyparams);

    @POST("CustomerAppointmentService.svc/JSON/GetAvailableDaysToTakeAppointment") Call<AppointmentDaysModel> getAvailableDays(@Body RequestBody bodyparams);
    @POST("CustomerAppointmentService.svc/JSON/GetDayAvailableTimesToTakeAppointment") Call<AppointmentTimeModel> getDayAvailableTimes(@Body RequestBody bodyparams);

    @POST("CustomerAppointmentService.svc/JSON/DeleteAppointment") Call<DeleteAppointmentModel> deleteAppointment(@Body RequestBody bodyparams);
    @POST("CustomerAppointmentService.svc/JSON/CheckInAppointment") Call<CheckInAppointmentModel> checkInAppointment(@Body RequestBody bodyparams);

    @POST("CVMService/UpdateNotificationStatus") Call<ResponseModel> UpdateNotificationStatus(@Body RequestBody bodyparams);

    /* Branch */
    @POST("CustomerVisitService.svc/JSON/GetBranches") Call<BranchModel> getBranches(@Body RequestBody bodyparams);

    /* Department */
    @POST("CustomerVisitService.svc/JSON/GetDepartments") Call<DepartmentModel> getDepartments(@Body RequestBody bodyparams);

    /**
     * Appointment settings come from the CustomerVisitService path, not the
     * CustomerAppointmentService path used by the other appointment calls.
     */
    @POST("CustomerVisitService.svc/JSON/GetAppointmentSettings") Call<GetAppointmentSettingsModel> getAppointmentSettings(@Body RequestBody bodyparams);

    /* Ticket */
    @POST("CustomerTicketingService.svc/JSON/GetAvailableServicesInfoUnderGroups") Call<TicketingServiceModel> getTicketingAvailableService(@Body RequestBody bodyparams);
    /**
     * The result is parsed as a TicketModel, unlike mobileIssueTicket, which goes through the
     * shared CallService path and yields a MobileIssueTicketModel.
     */
    @POST("CustomerTicketingService.svc/JSON/IssueTicket") Call<TicketModel> issueTicket(@Body RequestBody bodyparams);

}
