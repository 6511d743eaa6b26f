/*
 * Shows the branch, service, date and time picked on earlier screens and, on Confirm, books that
 * appointment with the server. Confirm loads the stored customer's name and mobile number from the
 * local database. If AppUtils then reports the location as ready, sendAppointmentRequest builds a
 * JSON booking body, wraps it with AppUtils.buildRequestJson and posts it through the main client.
 * On success the ticket is stored in the local database, and this screen is replaced by the ticket
 * screen, which gets the same arguments bundle with ticket number, day and time added. If the
 * client is missing, server configuration is started, and onServerConfigLoaded retries the
 * booking.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.AppUtils;
import app.RouteListener;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.MobileTakeAppointmentModel;
import com.evmenix.cvm2app1.model.TakeAppointmentModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.IOException;

public class ConfirmAppointmentFragment extends Fragment implements View.OnClickListener, RouteListener {

    /**
     * The fragment's own arguments, assigned in setupViews. Later steps read ids from it and add
     * ticket data to it before handing it to the ticket screen.
     */
    private Bundle arguments;
    private int serviceId;
    /**
     * userName and customerMobile are filled from the local user table in loadCustomerDetails.
     * ticketNumber comes from the booking response. The other strings come from the arguments.
     */
    private String userName, customerMobile, customerName,
            appointmentDate, appointmentTime, branchName, serviceName, ticketNumber;
    private AppCompatActivity hostActivity;

    /**
     * Persists the booked appointment locally and opens the appointment screen.
     */
    private void saveAppointmentLocally() {
        // Reformats the chosen date with AppUtils.formatDate, between the dd/MM/yyyy and
        // yyyy-MM-dd patterns, before it is stored; the time is stored as received.
        String formatedDate = AppUtils.formatDate("dd/MM/yyyy", appointmentDate, "yyyy-MM-dd");
        // The branch id comes from the bundle, and a missing key gives 0. The ticket screen opens
        // only after this insert call returns.
        CVMMobilityApplication.getInstance().getDatabase().insertAppointment(ticketNumber, branchName, serviceName, formatedDate, appointmentTime, arguments.getInt(getString(R.string.key_branch_id)), serviceId);

        showTicketScreen();
    }

    /**
     * Opens the appointment ticket screen.
     */
    private void showTicketScreen() {
        AppointmentFragment appointmentFragment = new AppointmentFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Tells the ticket screen, through the shared bundle, not to show the menu icon.
        arguments.putBoolean(getString(R.string.key_show_menu_icon), false);
        appointmentFragment.setArguments(arguments);

        transaction.replace(R.id.fragment_container, appointmentFragment, AppointmentFragment.class.getSimpleName());
        // This screen stays on the back stack, hidden, as on the earlier booking screens.
        transaction.addToBackStack(ConfirmAppointmentFragment.class.getSimpleName());
        transaction.hide(this);
        transaction.commit();
    }

    /**
     * Builds the JSON payload for the appointment booking request.
     */
    private JSONObject buildBookingJson(int branchId,
                                        int serviceId,
                                        String date,
                                        String time,
                                        ArrayList<String> additionalInfo,
                                        String mobileNumber,
                                        String customerSurName, String language, ArrayList<String> ticketInfoOut, ArrayList<String> nearestAppointmentTimesOut) {
        // Null values are dropped by JSONObject.put. With the call in sendAppointmentRequest,
        // AdditionalInfo, AppointmentTicketInfoOut and NearestAppointmentTimesOut are left out,
        // and so is the day or time if the bundle lacks it. Example: branch 3, service 7 and
        // language en give BranchIDIn 3, ServiceIDIn 7, LanguageIn "en", the day, the time and a
        // nested CustomerInfoIn object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchIDIn", branchId);
            jsonObject.put("ServiceIDIn", serviceId);
            jsonObject.put("AppointmentDayIn", date);
            jsonObject.put("AppointmentTimeIn", time);
            jsonObject.put("LanguageIn", language);
            jsonObject.put("AppointmentTicketInfoOut", ticketInfoOut);
            jsonObject.put("NearestAppointmentTimesOut", nearestAppointmentTimesOut);

            JSONObject jsonCustomerInfo = new JSONObject();
            jsonCustomerInfo.put("AdditionalInfo", additionalInfo);
            jsonCustomerInfo.put("CustomerID", "");
            jsonCustomerInfo.put("CustomerMobileNo", mobileNumber);
            // The name field gets customerSurName, which the caller fills with userName.
            jsonCustomerInfo.put("CustomerName", customerSurName);

            jsonObject.put("CustomerInfoIn", jsonCustomerInfo);
        } catch (JSONException e) {
            // On a JSONException the object is returned as far as it was filled.
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Shared entry point for the Confirm path and for onServerConfigLoaded.
     */
    private void retryBooking() {
        sendAppointmentRequest();
    }

    /**
     * Sends the appointment booking request.
     */
    private void sendAppointmentRequest() {
        // The callbacks and getString need an attached fragment; a detached one sends nothing.
        if (!isAdded()) {
            return;
        }

        // Without the main client, server configuration is started and this fragment waits for
        // onServerConfigLoaded.
        if (CVMMobilityApplication.getInstance().getMainApi() != null) {
            // Every callback path dismisses this dialog; a missing body reaches it through
            // onFailure.
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.message_loading), true);

            // Ids, day and time are read from the bundle when the request is sent, not from the
            // fields set in setupViews. The language falls back to en when no language code is
            // stored in preferences.
            JSONObject jsonObject = buildBookingJson(arguments.getInt(getString(R.string.key_branch_id)),
                    arguments.getInt(getString(R.string.key_choosen_service_id)),
                    arguments.getString(getString(R.string.key_choosen_appointment_date)),
                    arguments.getString(getString(R.string.key_choosen_appointment_time)),
                    null,
                    customerMobile,
                    userName, CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.key_applied_language_code), "en"), null, null);

            // AppUtils.buildRequestJson wraps the booking object together with a fixed string
            // constant, and its result is the text sent as the request body.
            String postData = AppUtils.buildRequestJson(hostActivity, "VYCARFQDCX", jsonObject);
            RequestBody request = null;
            try {
                request = RequestBody.create(MediaType.parse(getString(R.string.urlencoded)), postData);

                Call<MobileTakeAppointmentModel> call = CVMMobilityApplication.getInstance().getMainApi().mobileTakeAppointment(request);
                call.enqueue(new Callback<MobileTakeAppointmentModel>() {
                    @Override
                    public void onFailure(Call<MobileTakeAppointmentModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(ConfirmAppointmentFragment.this, progressDialog);

                        // hostActivity is never cleared, so isAdded is the check that stops a late
                        // callback from touching resources.
                        if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
                            return;
                        }

                        AppUtils.showMessageDialog(hostActivity, getString(R.string.title_lobbymode), t.getMessage(), getString(R.string.label_ok), true, true);
                    }

                    @Override
                    public void onResponse(Call<MobileTakeAppointmentModel> call, Response<MobileTakeAppointmentModel> response) {
                        MobileTakeAppointmentModel responseModel = response.body();
                        if (responseModel == null) {
                            onFailure(call, new IOException(hostActivity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(ConfirmAppointmentFragment.this, progressDialog);
                        // The status text is lower-cased before the comparison, so any
                        // capitalization of success is accepted.
                        if (responseModel.getStatus().toLowerCase().equals("success")) {
                            // Transport-level success still carries a booking result code, which
                            // handleBookingResult checks.
                            handleBookingResult(responseModel.getResponse());
                        } else {
                            if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
                                return;
                            }

                            // Every non-success status shows the generic unknown-error text.
                            String error = getString(R.string.message_unknown_error);
                            AppUtils.showMessageDialog(hostActivity, getString(R.string.title_lobbymode), error, getString(R.string.label_ok), false, true);

                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.initServerConfig(hostActivity, this);
        }
    }

    /**
     * Reads the stored customer details and sends the booking request.
     */
    private void loadCustomerDetails() {
        // Every row is read and the fields are overwritten each time, so with several stored users
        // the last row wins; with none, userName and customerMobile keep their previous values.
        Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getAllUsers();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int userNameIndex = cursor.getColumnIndex("user_date");
                int userMobileIndex = cursor.getColumnIndex("user_mobile_no");
                int countryCodeIndex = cursor.getColumnIndex("user_country_code");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    userName = cursor.getString(userNameIndex);
                    // Country code and number are joined with no separator: code 33 and number 612
                    // give 33612.
                    customerMobile = (cursor.getString(countryCodeIndex) + cursor.getString(userMobileIndex));
                    cursor.moveToNext();
                }
            }
            // The cursor is closed whether or not it had rows.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        SharedPreferences sharedPreferences = CVMMobilityApplication.getInstance().getPreferences();
        customerName = sharedPreferences.getString(hostActivity.getString(R.string.key_user_name), "");
        // The booking is sent only when AppUtils.isLocationReady returns true; otherwise this call
        // sends nothing.
        if (AppUtils.isLocationReady(hostActivity, true)) {
            retryBooking();
        }
    }

    /**
     * Handles the result of the booking request.
     */
    private void handleBookingResult(TakeAppointmentModel takeAppointmentModel) {
        Integer statusCode = takeAppointmentModel.getTakeAppointmentResult().getCode();

        // Code 0 means the booking went through. The server's ticket number, day and time are then
        // put into the bundle that the ticket screen receives.
        if (statusCode == 0) {
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
                return;
            }

            // Kept in the field as well, because saveAppointmentLocally stores ticketNumber.
            ticketNumber = takeAppointmentModel.getAppointmentTicketInfoOut().getTicketNumber();
            arguments.putString(getString(R.string.key_ticket_number), ticketNumber);
            arguments.putString(getString(R.string.key_appointment_date), takeAppointmentModel.getAppointmentTicketInfoOut().getAppointmentDay());
            arguments.putString(getString(R.string.key_appointment_time), takeAppointmentModel.getAppointmentTicketInfoOut().getAppointmentTime());

            saveAppointmentLocally();
        } else {
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
                return;
            }

            // Other codes are mapped to a message by AppUtils.getErrorMessage.
            String errorMessage = AppUtils.getErrorMessage(hostActivity, statusCode);

            // For codes -45 and -46 the message is a format string. It is filled with a minimum
            // gap from the app-wide appointment settings: the same-service gap for -45, the
            // general gap for -46. Example: a setting of 30 puts 30 in place of the placeholder.
            if (statusCode == -45) {
                errorMessage = String.format(errorMessage, CVMMobilityApplication.getInstance().appointmentSettings.MinTimeBetweenConsecutiveAppointmentsSameService);
            } else if (statusCode == -46) {
                errorMessage = String.format(errorMessage, CVMMobilityApplication.getInstance().appointmentSettings.MinTimeBetweenConsecutiveAppointments);
            }

            AppUtils.showMessageDialog(hostActivity, getString(R.string.title_lobbymode), errorMessage, getString(R.string.label_ok), false, true);
        }
    }

    /**
     * Sets up UI components and listeners.
     */
    private void setupViews(View fragmentView) {

        // Must run before Confirm, because sendAppointmentRequest, saveAppointmentLocally and
        // showTicketScreen all use this bundle.
        arguments = getArguments();

        hostActivity.findViewById(R.id.toolbar_right_icon).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.toolbar_left_icon).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.toolbar_middle_icon).setVisibility(View.GONE);
        ((DrawerLayout) hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ((TextView) hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.title_booking_confirmation));

        TextView txtTicketNo = fragmentView.findViewById(R.id.tv_ticket_no);
        TextView txtServiceName = fragmentView.findViewById(R.id.tv_service_name);
        TextView txtAppointmentDate = fragmentView.findViewById(R.id.tv_date);
        TextView txtAppointmentTime = fragmentView.findViewById(R.id.tv_time);

        Button btnConfirm = fragmentView.findViewById(R.id.bt_confirm);
        Button btnHome = fragmentView.findViewById(R.id.bt_confirm_home);

        // Without arguments the labels stay unset, and serviceId stays 0 for the advertisement
        // fetch below.
        if (arguments != null) {
            branchName = arguments.getString(getString(R.string.key_branch_name));
            serviceName = arguments.getString(getString(R.string.key_choosen_service_name));
            appointmentDate = arguments.getString(getString(R.string.key_choosen_appointment_date));
            appointmentTime = arguments.getString(getString(R.string.key_choosen_appointment_time));
            serviceId = arguments.getInt(getString(R.string.key_choosen_service_id));

            // On this screen the view with the ticket-number id shows the branch name.
            txtTicketNo.setText(branchName);
            txtServiceName.setText(serviceName);
            // Only the labels use the localized formatters; the fields keep the raw strings for
            // the database insert.
            txtAppointmentDate.setText(AppUtils.formatLocalizedDate(appointmentDate, hostActivity));
            txtAppointmentTime.setText(AppUtils.formatLocalizedTime(appointmentTime, hostActivity));
        }

        AppUtils.fetchAdvertisement(hostActivity, serviceId);
        btnConfirm.setOnClickListener(this);
        btnHome.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_confirm_appointment, null);
        setupViews(fragView);

        ((VisitFeedbackPromptActivity) hostActivity).setMenuIcon(true);
        return fragView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            hostActivity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the menu icon is restored here; the title and toolbar are set once, in setupViews.
        if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
            ((VisitFeedbackPromptActivity) hostActivity).setMenuIcon(true);
        }
    }

    @Override
    public void onServerConfigLoaded() {
        // Retries when the check-in client exists. sendAppointmentRequest then checks the main
        // client itself, and either sends or starts configuration again.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            retryBooking();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Confirm starts the chain: customer details, then the location check, then the
                // booking request.
                loadCustomerDetails();
                break;
            case R.id.bt_confirm_home:
                // Home opens the home activity with no transition animation and finishes this one.
                startActivity(new Intent(hostActivity, HomeActivity.class));
                hostActivity.overridePendingTransition(0, 0);
                hostActivity.finish();
                break;
        }
    }
}
