/*
 * Handles taps on the reminder notification's action buttons. Every broadcast first removes
 * notification 8018 from the tray and then dispatches on the action string. A check-in action
 * sends an asynchronous check-in for the selected branch and the logged-in user's stored mobile
 * number, and shows the server's result in a toast. A cancel action clears the reminder through
 * AlarmHelper. Check-in does nothing unless the application's check-in API has already been built
 * by the options response.
 */
package com.evmenix.cvm2app1;

import app.AppUtils;

import app.appointment.BranchMapFragment;

import helpers.AlarmHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.evmenix.cvm2app1.model.CheckInAppointmentModel;
import com.evmenix.cvm2app1.retrofit.RetrofitInterface;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled before dispatch, so it is cleared for every action,
        // including unrecognised ones.
        notificationManager.cancel(8018);//clear notification from tray

        // The get-ticket action is only logged; any other action string only clears the
        // notification.
        if ("GET_TICKET_ACTION".equals(action)) {
            Log.e(AlarmReceiver.class.getSimpleName(), "Pressed get ticket");
        } else if ("CHECK_IN_ACTION".equals(action)) {
            Log.e(AlarmReceiver.class.getSimpleName(), "Pressed check in");
            checkIn(context);
        } else if ("CANCEL_ACTION".equals(action)) {
            Log.e(AlarmReceiver.class.getSimpleName(), "Pressed ignore");
            AlarmHelper.getInstance().cancelReminder(context);
        }
    }

    public static void checkIn(final Context context) {
        RetrofitInterface retrofitInterface = CVMMobilityApplication.getInstance().getCheckInApi();
        // The check-in API is null until the options response has built it, and again after that
        // request fails; in either case no request is sent.
        if (retrofitInterface != null) {
            try {
                String customerId = "";
                // The logged-in user id is read from preferences with -1 as the default when no
                // key is stored, and is then used to look up the mobile number in the local
                // database.
                String phoneNumber = CVMMobilityApplication.getInstance().getDatabase()
                        .getMobileNumber(CVMMobilityApplication.getInstance().getPreferences()
                                .getLong(context.getString(R.string.sharedPrefsApptLoggedInUser),
                                        -1));
                String json = buildCheckInJson(BranchMapFragment.getSelectedBranchId(), customerId, phoneNumber);
                // The request is enqueued asynchronously, and Retrofit on Android delivers the
                // callbacks on the main thread, so showing a Toast inside onResponse works.
                retrofitInterface.checkInAppointment(
                        RequestBody.create(MediaType
                                .parse(context.getString(R.string.jsonMediaType)), json))
                        .enqueue(new Callback<CheckInAppointmentModel>() {
                            @Override
                            public void onResponse(Call<CheckInAppointmentModel> call,
                                          Response<CheckInAppointmentModel> response) {
                                // The body is null for non-2xx responses or an empty body, and
                                // then no toast appears.
                                CheckInAppointmentModel checkInModel = response.body();
                                if (checkInModel != null) {
                                    int errorCode =
                                            checkInModel.getCheckInAppointmentResult().getCode();
                                    String message;
                                    // Code 0 means success; any other code is turned into text by
                                    // AppUtils.getErrorMessage.
                                    if (errorCode == 0) {
                                        message = "Check in succeeded";
                                    } else {
                                        message = AppUtils.getErrorMessage(context,
                                                errorCode);
                                    }
                                    Log.e("CallCheckInAppointment", message);
                                    Toast.makeText(context, message,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<CheckInAppointmentModel> call,
                                          Throwable tr) {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the check-in payload, for example (12, "", "n") gives
     * {"BranchIDIn":12,"CustomerIDIn":"","CustomerMobileNoIn":"n"}. With Android's org.json,
     * putting a null value removes the key, so a null mobile number leaves that field out. A
     * JSONException is only logged, and the keys added so far are still returned.
     */
    public static String buildCheckInJson(int branchID, String customerId,
                                          String customerMobile) {
        JSONObject checkInObject = new JSONObject();
        try {
            checkInObject.put("BranchIDIn", branchID);
            checkInObject.put("CustomerIDIn", customerId);
            checkInObject.put("CustomerMobileNoIn", customerMobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return checkInObject.toString();
    }
}
