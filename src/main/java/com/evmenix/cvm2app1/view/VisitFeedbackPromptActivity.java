/*
 * Drives a screen that asks the signed-in user for feedback on a visit, with a side drawer, a back
 * stack of appointment and service fragments, and a forced-logout path. Each resume calls
 * checkFeedbackPrompt; depending on a stored flag it either asks the main API for a pending count
 * or goes straight to fetchFeedbackQuestions. The fetched questions are filtered into visitInfo,
 * and showVisitDateDialog opens a Yes/No/Later prompt. Each answer goes to sendNotificationStatus,
 * whose callback opens the feedback screen for YES or saves the visit locally for LATER.
 * Broadcasts registered between onStart and onStop can trigger a fresh fetch or the logout dialog.
 */
package com.evmenix.cvm2app1.view;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.appointment.AppointmentFragment;
import app.appointment.AppointmentListFragment;
import app.appointment.ServicesFragment;
import app.appointment.ServicesFragment2;

import app.AppUtils;
import app.RouteListener;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.NotificationCountModel;
import com.evmenix.cvm2app1.model.ResponseModel;
import com.evmenix.cvm2app1.model.clsError;
import com.evmenix.cvm2app1.model.clsFeedbackQuestion;
import com.evmenix.cvm2app1.model.clsVisitFeedbackInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Shared state lives in visitInfo, visitId and the two dialog fields, which the network callbacks
 * read back through the static accessors near the end of the class.
 */
public class VisitFeedbackPromptActivity extends BaseActivity implements OnClickListener, RouteListener {
    private final static String logTag = "com.evmenix.cvm2app1.view.a";

    private clsVisitFeedbackInfo visitInfo;
    private DrawerLayout drawerLayout;
    private ImageView menuIcon;
    /**
     * Kept as fields so onPause can dismiss whichever dialog is showing and the callbacks can
     * close the prompt once a status request finishes.
     */
    private Dialog logoutDialog, promptDialog;
    /**
     * Set from visitInfo after each successful question fetch and sent with every prompt answer.
     */
    private String visitId;
    /**
     * Tracks the icon shown, not the drawer itself: true means the back arrow is displayed, and
     * onClick then acts as back.
     */
    private boolean drawerOpen = false;

    /**
     * Created once per activity so the same instances can be registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver notifyReceiver = new NotifyReceiver();
    private BroadcastReceiver unregisterReceiver = new UnregisterReceiver();

    /**
     * Saves a visit's feedback to the local database with the questions serialized by Gson as a
     * JSON array, stamped with today's date as day/month/four-digit year. Called when the user
     * picks LATER.
     */
    private void submitVisitFeedback(clsVisitFeedbackInfo visitFeedbackInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String currentDateandTime = sdf.format(new Date());
        Gson jsonHelper = new Gson();

        // Only the branch, visit, time and customer ids plus the question list are stored; answers
        // live inside the serialized questions.
        CVMMobilityApplication.getInstance().getDatabase().insertFeedback(visitFeedbackInfo.getBranchID(), visitFeedbackInfo.getVisitID(), visitFeedbackInfo.getVisitTime(), visitFeedbackInfo.getCustomerID(), jsonHelper.toJson(visitFeedbackInfo.getQuestions()), currentDateandTime);

        // An attached list fragment is refreshed through its reload().
        AppointmentListFragment appointmentListFragment = (AppointmentListFragment) getSupportFragmentManager().findFragmentByTag(AppointmentListFragment.class.getSimpleName());
        if (appointmentListFragment != null) {
            appointmentListFragment.reload();
        }
    }

    /**
     * Opens the drawer if it is closed and closes it otherwise. Before opening, the five menu
     * entries are given their texts again on every open.
     */
    private void toggleDrawer()
    {
        // Assumes the drawer fragment is present in the layout; a null fragment would fail on
        // getView.
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        View drawer = fragmentById.getView();
        // A fragment whose view is not created yet yields null, and the toggle is then skipped.
        if(drawer != null){
            if(drawerLayout.isDrawerOpen(drawer))
                drawerLayout.closeDrawers();
            else{
                TextView tx = drawer.findViewById(R.id.menuAppointments);
                tx.setText(getString(R.string.txt_feedback));
                tx = drawer.findViewById(R.id.menuHome);
                tx.setText(getString(R.string.txt_myprofile));
                tx = drawer.findViewById(R.id.menuPlans);
                tx.setText(getString(R.string.txt_logout));
                tx = drawer.findViewById(R.id.menuDeliveries);
                tx.setText(getString(R.string.txt_faqs));
                tx = drawer.findViewById(R.id.menuOffers);
                tx.setText(getString(R.string.txt_aboutus));

                drawerLayout.openDrawer(drawer);
            }
        }
    }

    /**
     * Removes a posted notification by its id; a no-op if none with that id is showing.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    /**
     * Must run after setContentView, since it looks up the menu icon and drawer layout from
     * activity_home.
     */
    private void initViews() {
        menuIcon = findViewById(R.id.menuIcon);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The shadow is drawn on the start edge, matching the side the drawer opens from.
        drawerLayout.setDrawerShadow(R.drawable.shadow, GravityCompat.START);

        menuIcon.setOnClickListener(this);

        closeDrawerIfOpen();

        // The unregister flag is stored as the string "true"/"false"; a missing value counts as
        // "false".
        if (CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.unregister_msg), "false").equalsIgnoreCase("true")) {
            showLogoutDialog();
            // Reset right away so the session-expired dialog appears only once per flag set.
            CVMMobilityApplication.getInstance().putString(getString(R.string.unregister_msg), "false");
        }
    }

    /**
     * Show Visit Date Prompt.
     *
     * @param visitDate Visit Date string.
     */
    private void showVisitDateDialog(String visitDate) {
        // Today is formatted and parsed back with the same yyyy-MM-dd pattern so both dates sit at
        // midnight and can be compared exactly.
        Date c = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", new Locale("en"));
        // A visit date not in yyyy-MM-dd form makes parse throw, and then no prompt is shown at
        // all.
        try {
            String formattedToday = df.format(c);
            // With no visit date the sentence just ends with a period and carries no day wording.
            String msg = ".";

            if (visitDate != null && !visitDate.isEmpty()) {
                Date vDate = df.parse(visitDate);
                Date today = df.parse(formattedToday);

                Calendar v = Calendar.getInstance();
                v.setTimeZone(TimeZone.getTimeZone("UTC"));
                v.setTime(vDate);
                vDate = v.getTime();

                Calendar t = Calendar.getInstance();
                t.setTimeZone(TimeZone.getTimeZone("UTC"));
                t.setTime(today);
                today = t.getTime();

                Calendar y = Calendar.getInstance();
                y.setTimeZone(TimeZone.getDefault());
                y.setTime(today);
                y.add(Calendar.DAY_OF_YEAR, -1);
                Date yesterday = y.getTime();

                // Both dates come from the same pattern, so any time of day is dropped and
                // equality means the same calendar day. Yesterday is today minus one day on a
                // calendar of the zone the dates were parsed in, so a daylight-saving shift in
                // between still gives yesterday's midnight.
                if (today.compareTo(vDate) == 0) {
                    msg = " " + getString(R.string.lbl_today).toLowerCase() + ".";
                } else if (yesterday.compareTo(vDate) == 0) {
                    msg = " " + getString(R.string.lbl_yesterday) + ".";
                } else {
                    msg = " " + getString(R.string.lbl_date) + ".";
                }
            }

            // The message is HTML: the base text plus the day wording, then two line breaks and a
            // coloured line, rendered by Html.fromHtml in showPromptDialog.
            msg = getString(R.string.msg_visit_feedback) + msg;
            msg += "<br><br>" + "<font color='" + getResources().getColor(R.color.green_1) + "'>" + getString(R.string.msg_will_be_appreciated) + "</font>";
            showPromptDialog(getString(R.string.lbl_cvmapp), msg);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable three-button dialog; the user must pick Yes, No or Later. Each
     * choice reports its status to the server and clears the show_feedback_prompt flag, so the
     * next resume goes through the pending-count check.
     */
    private void showPromptDialog(String title, String msg) {
        promptDialog = new Dialog(this);
        promptDialog.setCancelable(false);
        promptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        promptDialog.setContentView(R.layout.dialog_message);

        TextView lblTitle = promptDialog.findViewById(R.id.lblTitle);
        TextView lblMsg = promptDialog.findViewById(R.id.lblMsg);
        Button btnNo = promptDialog.findViewById(R.id.btnNo);
        Button btnYes = promptDialog.findViewById(R.id.btnYes);
        Button btnLater = promptDialog.findViewById(R.id.btnLater);
        // The shared dialog_message layout is also used by the logout dialog, which hides these
        // two buttons, so they are made visible here.
        btnYes.setVisibility(View.VISIBLE);
        btnLater.setVisibility(View.VISIBLE);

        lblMsg.setText(Html.fromHtml(msg));
        btnNo.setText(getString(R.string.btn_dialog_no));
        btnYes.setText(getString(R.string.btn_dialog_yes));
        btnLater.setText(getString(R.string.btn_later));
        lblTitle.setText(title);

        // No leaves the dialog open here; it is dismissed in the status request's callback.
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotificationStatus(getVisitId(VisitFeedbackPromptActivity.this), "NO");
                CVMMobilityApplication.getInstance().putString(getString(R.string.show_feedback_prompt), "");
            }
        });
        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotificationStatus(getVisitId(VisitFeedbackPromptActivity.this), "YES");
                CVMMobilityApplication.getInstance().putString(getString(R.string.show_feedback_prompt), "");
            }
        });
        btnLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later is the only button that dismisses immediately, before the request is sent.
                getPromptDialog(VisitFeedbackPromptActivity.this).dismiss();
                sendNotificationStatus(getVisitId(VisitFeedbackPromptActivity.this), "LATER");
                CVMMobilityApplication.getInstance().putString(getString(R.string.show_feedback_prompt), "");
            }
        });

        // show() can throw if the activity window is no longer valid, for example when a callback
        // arrives after the activity has gone; the error is only logged.
        try {
            promptDialog.show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the user's answer for a visit to the main API as JSON. Both the success and failure
     * callbacks do the same follow-up: close the prompt, then open FeedBackActivity for YES or
     * save the visit locally for LATER; NO needs nothing more.
     */
    private void sendNotificationStatus(String visitId, String status) {
        // Skipped once the activity is finishing, since the callbacks would start activities and
        // touch dialogs.
        if (isFinishing()) {
            return;
        }

        // The stored mobile number is a long with -1 as default when none is saved; the database
        // turns it into the full phone number.
        String mobileNumber = CVMMobilityApplication.getInstance().getDatabase().getFullPhoneNumber(CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.preference_mobile), -1));
        String deviceToken = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.preference_device_token), "");
        final String deviceType = "android";
        // Language defaults to "EN" and is upper-cased, so a stored "ar" is sent as "AR".
        final String languageID = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.preference_language), "EN").toUpperCase();
        String json = buildStatusJson(visitId, status.toUpperCase(), mobileNumber, deviceToken, deviceType, languageID);

        try {
            RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.mediatype_json)), json);

            // status must stay effectively final because the anonymous callback below reads it.
            CVMMobilityApplication.getInstance().getMainApi().UpdateNotificationStatus(body).enqueue(new Callback<ResponseModel>() {
                @Override
                public void onFailure(Call<ResponseModel> call, Throwable t) {
                    if (getPromptDialog(VisitFeedbackPromptActivity.this).isShowing()) {
                        getPromptDialog(VisitFeedbackPromptActivity.this).dismiss();
                    }

                    if (status.equalsIgnoreCase("YES")) {
                        Intent intent = new Intent(VisitFeedbackPromptActivity.this, FeedBackActivity.class);
                        startActivity(intent);
                    } else if (status.equalsIgnoreCase("LATER")) {
                        submitVisitFeedback(getVisitInfo(VisitFeedbackPromptActivity.this));
                    }
                }

                @Override
                public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                    // The response body is read but the follow-up does not depend on it.
                    ResponseModel responseModel = response.body();

                    if (getPromptDialog(VisitFeedbackPromptActivity.this).isShowing()) {
                        getPromptDialog(VisitFeedbackPromptActivity.this).dismiss();
                    }

                    if (status.equalsIgnoreCase("YES")) {
                        Intent intent = new Intent(VisitFeedbackPromptActivity.this, FeedBackActivity.class);
                        startActivity(intent);
                    }
                    else if (status.equalsIgnoreCase("LATER")) {
                        if (getPromptDialog(VisitFeedbackPromptActivity.this).isShowing()) {
                            getPromptDialog(VisitFeedbackPromptActivity.this).dismiss();
                        }
                        submitVisitFeedback(getVisitInfo(VisitFeedbackPromptActivity.this));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the main API how many feedback items are pending for this phone number and, if the
     * count is above zero, fetches the questions and clears the prompt flag. A spinner covers the
     * request and is dismissed in both callbacks.
     */
    private void checkPendingFeedback() {
        if (isFinishing()) {
            return;
        }

        ProgressDialog progressDialog = AppUtils.showProgressDialog(this, getString(R.string.lbl_loading), true);
        String mobileNumber = CVMMobilityApplication.getInstance().getDatabase().getFullPhoneNumber(CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.preference_mobile), -1));

        try {
            CVMMobilityApplication.getInstance().getMainApi().getFeedbackList(mobileNumber).enqueue(new Callback<NotificationCountModel>() {
                @Override
                public void onFailure(Call<NotificationCountModel> call, Throwable t) {
                    AppUtils.dismissProgressDialog(VisitFeedbackPromptActivity.this, progressDialog);
                }

                @Override
                public void onResponse(Call<NotificationCountModel> call, Response<NotificationCountModel> response) {
                    NotificationCountModel feedbackCountModel = response.body();
                    AppUtils.dismissProgressDialog(VisitFeedbackPromptActivity.this, progressDialog);
                    // A null body, such as an error response, counts as nothing pending.
                    if (feedbackCountModel != null && feedbackCountModel.getResponseCount() > 0) {
                        if (AppUtils.showNoConnectionDialog(VisitFeedbackPromptActivity.this, true, false)) {
                            fetchFeedbackQuestions();
                            CVMMobilityApplication.getInstance().putString(getString(R.string.show_feedback_prompt), "");
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the request body for the status update; status arrives upper-cased from
     * sendNotificationStatus. A JSONException is only logged, and whatever keys were set before it
     * are still returned.
     */
    public String buildStatusJson(String visitId, String status, String mobileNumber, String deviceToken, String deviceType, String languageID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("VisitID", visitId);
            jsonObject.put("Mobilenumber", mobileNumber);
            jsonObject.put("DeviceId", deviceToken);
            jsonObject.put("DeviceType", deviceType);
            jsonObject.put("Status", status);
            jsonObject.put("languageId", languageID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Chooses the route on each resume: an empty show_feedback_prompt value means no prompt is
     * flagged, so the server is asked for a pending count first; any other value fetches the
     * questions at once and clears the flag.
     */
    public void checkFeedbackPrompt(){
        try {
            if (CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.show_feedback_prompt), "").equalsIgnoreCase("")) {
                if (AppUtils.showNoConnectionDialog(this, false, false)) {
                    checkPendingFeedback();
                }
            } else {
                if (AppUtils.showNoConnectionDialog(this, false, false)) {
                    fetchFeedbackQuestions();
                    CVMMobilityApplication.getInstance().putString(getString(R.string.show_feedback_prompt), "");
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable session-expired dialog with a single OK button that wipes local data
     * and returns to login.
     */
    public void showLogoutDialog(){
        logoutDialog = new Dialog(this);
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logoutDialog.setContentView(R.layout.dialog_message);
        logoutDialog.setCancelable(false);
        logoutDialog.setCanceledOnTouchOutside(false);

        TextView lblTitle = logoutDialog.findViewById(R.id.lblTitle);
        TextView lblMsg = logoutDialog.findViewById(R.id.lblMsg);
        // The layout's No button serves as OK here, with Yes and Later hidden.
        Button btnOK = logoutDialog.findViewById(R.id.btnNo);
        Button btnYes = logoutDialog.findViewById(R.id.btnYes);
        Button btnLater = logoutDialog.findViewById(R.id.btnLater);
        btnYes.setVisibility(View.GONE);
        btnLater.setVisibility(View.GONE);
        lblMsg.setText(getString(R.string.msg_session_expired));
        btnOK.setText(getString(R.string.lbl_ok));
        lblTitle.setText(getString(R.string.lbl_cvmapp));

        btnOK.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                getLogoutDialog(VisitFeedbackPromptActivity.this).dismiss();
                // The device token is read before the clear and written back after it, so the push
                // token survives logout; reading it afterwards would give an empty string.
                String deviceToken = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.preference_device_token), "");
                //clear completely data
                SharedPreferences.Editor editor = CVMMobilityApplication.getInstance().getPreferences().edit();
                // commit() writes synchronously, so the preferences are empty before the token is
                // put back below.
                editor.clear().commit();
                CVMMobilityApplication.getInstance().getDatabase().deleteAllUsers();
                CVMMobilityApplication.getInstance().getDatabase().deleteAllAppointments();
                CVMMobilityApplication.getInstance().getDatabase().deleteAllTickets();
                CVMMobilityApplication.getInstance().getDatabase().deleteAllFeedback();

                CVMMobilityApplication.getInstance().putString(getString(R.string.preference_device_token), deviceToken);
                Intent intent = new Intent(VisitFeedbackPromptActivity.this, LoginActivity.class);
                overridePendingTransition(0, 0);
                startActivity(intent);
                // finish removes this activity so back from the login screen does not return to
                // it.
                finish();
            }
        });

        try {
            logoutDialog.show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback from AppUtils.initServerConfig; retries the question fetch only if the check-in API
     * now exists, which stops a loop when configuration gives no API.
     */
    @Override
    public void onServerConfigLoaded() {
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            fetchFeedbackQuestions();
        }
    }

    /**
     * Called from initViews so the screen starts with the drawer closed.
     */
    public void closeDrawerIfOpen() {
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        View drawer = fragmentById.getView();
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Returns the int stored under the pending_count key only in a non-zero default mode with a
     * bundle present; otherwise 0. A missing key also yields 0 from Bundle.getInt.
     */
    public int getDepartmentId(Bundle data) {
        return (CVMMobilityApplication.getInstance().getDefaultMode() != 0 && data != null) ? data.getInt(getString(R.string.pending_count)) : 0;
    }

    /**
     * Loads the visit feedback questions for this customer from the check-in API, keeps those of
     * the listed types in visitInfo, and shows the visit-date prompt when at least one remains.
     */
    public void fetchFeedbackQuestions() {

        // Clears the notification with id 1906 before anything else, even if the activity is
        // finishing.
        cancelNotification(this, 1906);

        if (isFinishing()) {
            return;
        }

        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            try {
                // The full phone number is sent as the value for the "CustomerID" key, with the
                // language upper-cased as in sendNotificationStatus.
                final String customerID = CVMMobilityApplication.getInstance().getDatabase().getFullPhoneNumber(CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.preference_mobile), -1));
                String languageId = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.preference_language), "EN").toUpperCase();
                final ProgressDialog progressDialog = AppUtils.showProgressDialog(this, getString(R.string.lbl_loading), true);

                CVMMobilityApplication.getInstance().getCheckInApi()
                        .getFeedbackQuestions("VisitFeedback", "Mobile", "", "CustomerID", customerID, languageId)
                        .enqueue(new Callback<List<clsFeedbackQuestion>>() {
                            @Override
                            public void onFailure(Call<List<clsFeedbackQuestion>> call, Throwable t) {
                                AppUtils.dismissProgressDialog(VisitFeedbackPromptActivity.this, progressDialog);
                                clsError errorModel;
                                try {
                                    Gson jsonHelper = new Gson();
                                    // The failure message is treated as a JSON error object; if it
                                    // is not JSON, Gson throws and the raw message is shown
                                    // instead.
                                    errorModel = jsonHelper.fromJson(t.getMessage(), clsError.class);
                                    // A null parse result, for example from a null message, shows
                                    // nothing, and code -3 is shown silently as well.
                                    if (errorModel != null && errorModel.getCode() != -3) {
                                        AppUtils.showMessageDialog(VisitFeedbackPromptActivity.this, getString(R.string.lbl_cvmapp), errorModel.getDescription(), getString(R.string.lbl_ok), false, true);
                                    }
                                } catch (Exception ex) {
                                    AppUtils.showMessageDialog(VisitFeedbackPromptActivity.this, getString(R.string.lbl_cvmapp), t.getMessage(), getString(R.string.lbl_ok), false, true);
                                }
                            }

                            @Override
                            public void onResponse(Call<List<clsFeedbackQuestion>> call, Response<List<clsFeedbackQuestion>> response) {
                                List<clsFeedbackQuestion> feedbackQuestionList = response.body();
                                try {
                                    List<clsFeedbackQuestion> activeQuestions = new ArrayList<>();
                                    AppUtils.dismissProgressDialog(VisitFeedbackPromptActivity.this, progressDialog);
                                    // visitInfo is created only once and then reused, so only its
                                    // question list is replaced on later fetches.
                                    if (getVisitInfo(VisitFeedbackPromptActivity.this) == null) {
                                        setVisitInfo(VisitFeedbackPromptActivity.this, new clsVisitFeedbackInfo());
                                    }

                                    getVisitInfo(VisitFeedbackPromptActivity.this).setQuestions(feedbackQuestionList);
                                    if (getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions() != null) {
                                        // Each question's selection is reset to -1 so the form
                                        // starts blank, and it is kept only if its type, or its
                                        // rating type for Rating questions, matches one of the
                                        // cases below.
                                        for (int i = 0; i < getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().size(); i++) {
                                            getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i).setSelectedPosition(-1);
                                            switch (getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i).getQuestionType()) {
                                                case FreeText:
                                                    activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                    break;
                                                case MultiChoice:
                                                    activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                    break;
                                                case MultiChoiceWithMultiSelect:
                                                    // Multi-select questions also reset each answer's
                                                    // selection, since several answers can be marked at
                                                    // once.
                                                    for (clsFeedbackQuestion.clsFeedbackAnswer feedbackAnswer : getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i).getAnswers()) {
                                                        feedbackAnswer.setSelectedPosition(-1);
                                                    }
                                                    activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                    break;
                                                case Rating:
                                                    switch (getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i).getRatingType()) {
                                                        case Slider:
                                                            activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                            break;
                                                        case Radio:
                                                            activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                            break;
                                                        case Stars:
                                                            activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                            break;
                                                        case SmileyFaces:
                                                            activeQuestions.add(getVisitInfo(VisitFeedbackPromptActivity.this).getQuestions().get(i));
                                                            break;
                                                    }
                                                    break;
                                            }

                                        }

                                        // The unfiltered list is replaced by the filtered one, so
                                        // FeedBackActivity and the local save see only the kept
                                        // questions.
                                        getVisitInfo(VisitFeedbackPromptActivity.this).setQuestions(activeQuestions);
                                        setVisitId(VisitFeedbackPromptActivity.this, getVisitInfo(VisitFeedbackPromptActivity.this).getVisitID());

                                        // An earlier prompt is closed first so a repeated fetch,
                                        // for example from a Notify broadcast, does not stack
                                        // dialogs.
                                        if (getPromptDialog(VisitFeedbackPromptActivity.this) != null && getPromptDialog(VisitFeedbackPromptActivity.this).isShowing()) {
                                            getPromptDialog(VisitFeedbackPromptActivity.this).dismiss();
                                        }

                                        // With no kept questions nothing is shown and the flow
                                        // ends quietly.
                                        if (activeQuestions.size() > 0) {
                                            showVisitDatePrompt(VisitFeedbackPromptActivity.this, getVisitInfo(VisitFeedbackPromptActivity.this).getVisitTime());
                                        }
                                    }
                                } catch (Exception e) {
                                    if (getPromptDialog(VisitFeedbackPromptActivity.this) != null && getPromptDialog(VisitFeedbackPromptActivity.this).isShowing()) {
                                        getPromptDialog(VisitFeedbackPromptActivity.this).dismiss();
                                    }
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // initServerConfig is given this activity as its RouteListener, whose onServerConfigLoaded
            // retries the fetch when getCheckInApi() is non-null.
            AppUtils.initServerConfig(this, this);
        }
    }

    /**
     * Keeps drawerOpen and the icon in step: true shows the back arrow, false the menu icon.
     */
    public void setMenuIcon(boolean menuIconState)
    {
        this.drawerOpen = menuIconState;
        menuIcon.setImageResource(drawerOpen ? R.drawable.ic_back : R.drawable.ic_menu);
    }

    public void setTitleText(TextView titleText, Bundle data, String defaultValue)
    {
        // The stored title is used only when getDefaultMode() is non-zero, data is non-null and the title is
        // non-empty; otherwise defaultValue is shown.
        titleText.setText(CVMMobilityApplication.getInstance().getDefaultMode() != 0 && data != null && !data.getString(getString(R.string.action_current_title), "").isEmpty() ? data.getString(getString(R.string.action_current_title), "") : defaultValue);
    }

    /**
     * A non-zero default mode shows the back arrow, and the menu icon then acts as back.
     */
    public void updateMenuIcon() {
        setMenuIcon(CVMMobilityApplication.getInstance().getDefaultMode() != 0);
    }

    public void setMenuVisible(boolean isVisible) {
        menuIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles back by the top back-stack entry: the services screens first close their inner map
     * or placeholder view, the appointment screen returns to the list or unwinds to the services
     * entry, and a single remaining entry closes the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = null;

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The top entry's name is used as a fragment tag, so fragments must be added to the
            // back stack under their tag.
            int lastPosition = getSupportFragmentManager().getBackStackEntryCount() - 1;
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(lastPosition);
            fragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());
        }

        if (fragment != null && fragment instanceof ServicesFragment) {
            ServicesFragment servicesFragment = (ServicesFragment) getSupportFragmentManager().findFragmentByTag(ServicesFragment.class.getSimpleName());
            // Back is handled here only once the services fragment is ready and its data is
            // loaded. setContentVisible(true) is called while the map container is visible, and then
            // the entry is popped.
            if (servicesFragment != null && servicesFragment.isAdded() && servicesFragment.isDataLoaded()) {
                // Content is made visible while the map is showing, and the entry is popped in
                // both cases.
                if (servicesFragment.mapContainer.getVisibility() == View.VISIBLE) {
                    servicesFragment.setContentVisible(true);
                }
                getSupportFragmentManager().popBackStackImmediate();
                return;
            }
        }
        // Looked up by tag whether or not it is on top, so a loaded ServicesFragment2 anywhere
        // takes the back press.
        ServicesFragment2 servicesFragment = (ServicesFragment2) getSupportFragmentManager().findFragmentByTag(ServicesFragment2.class.getSimpleName());
        if (servicesFragment != null && servicesFragment.isAdded() && servicesFragment.isDataLoaded())
        {
            // The first back press hides the placeholder by showing the content, and the next one
            // pops the entry.
            if (servicesFragment.placeholderLayout.getVisibility() == View.VISIBLE)
                servicesFragment.setContentVisible(true);
            else
                getSupportFragmentManager().popBackStackImmediate();
        }
        else if (fragment != null && fragment instanceof AppointmentFragment)
        {
            // Without a ServicesFragment, normal back runs and the list, if attached, reloads to
            // show changes made in the appointment screen.
            if (getSupportFragmentManager().findFragmentByTag(ServicesFragment.class.getSimpleName()) == null)
            {
                super.onBackPressed();
                AppointmentListFragment appointmentListFragment = (AppointmentListFragment) getSupportFragmentManager().findFragmentByTag(AppointmentListFragment.class.getSimpleName());
                if (appointmentListFragment != null) {
                    appointmentListFragment.reload();
                }
            }
            else {
                // Otherwise everything up to and including the ServicesFragment entry is popped.
                getSupportFragmentManager().popBackStack(ServicesFragment.class.getSimpleName(), getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
            }
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.menuIcon:
                // When the icon shows the back arrow it acts like the system back button,
                // otherwise it opens or closes the drawer.
                if (drawerOpen) {
                    onBackPressed();
                } else {
                    toggleDrawer();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The FCM token arrives asynchronously and is stored for later requests; a failure is only
        // logged and the old stored token stays.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                if (!task.isSuccessful()) {
                    Log.w(logTag, "getInstanceId failed", task.getException());
                    return;
                }

                String token = task.getResult();
                CVMMobilityApplication.getInstance().putString(getString(R.string.preference_device_token), token);
            }
        });

        // Runs after setContentView because initViews looks up views from activity_home.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Both dialogs are dismissed when paused; onResume runs checkFeedbackPrompt again, which
        // can rebuild the prompt.
        if(promptDialog != null && promptDialog.isShowing())
            promptDialog.dismiss();

        if(logoutDialog != null && logoutDialog.isShowing())
            logoutDialog.dismiss();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Feedback is checked on every return to the foreground, but only when a connection is
        // available.
        if (AppUtils.showNoConnectionDialog(this, false, false)) {
            checkFeedbackPrompt();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so broadcasts reach the activity only while
        // it is visible. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter intNotify = new IntentFilter("Notify");
        ContextCompat.registerReceiver(this, notifyReceiver, intNotify, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intUnregister = new IntentFilter("unregister");
        ContextCompat.registerReceiver(this, unregisterReceiver, intUnregister, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop(){
        super.onStop();

        // Each receiver is unregistered exactly once per onStart registration; unregistering one
        // that is not registered would throw.
        unregisterReceiver(notifyReceiver);
        unregisterReceiver(unregisterReceiver);
    }

    /**
     * The static accessors below read and write the given activity's fields and are how the
     * anonymous callbacks reach the shared state.
     */
    static clsVisitFeedbackInfo getVisitInfo(VisitFeedbackPromptActivity activity) {
        return activity.visitInfo;
    }

    static Dialog getPromptDialog(VisitFeedbackPromptActivity activity) {
        return activity.promptDialog;
    }

    static Dialog getLogoutDialog(VisitFeedbackPromptActivity activity) {
        return activity.logoutDialog;
    }

    static void setVisitId(VisitFeedbackPromptActivity activity, String visitId) {
        activity.visitId = visitId;
    }

    static void submitFeedbackInfo(VisitFeedbackPromptActivity activity, clsVisitFeedbackInfo visitInfo) {
        activity.submitVisitFeedback(visitInfo);
    }

    static void showVisitDatePrompt(VisitFeedbackPromptActivity activity, String visitDate) {
        activity.showVisitDateDialog(visitDate);
    }

    static String getVisitId(VisitFeedbackPromptActivity activity) {
        return activity.visitId;
    }

    static void updateNotificationStatus(VisitFeedbackPromptActivity activity, String visitId, String status) {
        activity.sendNotificationStatus(visitId, status);
    }

    static String getLogTag() {
        return logTag;
    }

    static void setVisitInfo(VisitFeedbackPromptActivity activity, clsVisitFeedbackInfo visitInfo) {
        activity.visitInfo = visitInfo;
    }

    /**
     * A "Notify" broadcast triggers a fresh question fetch if a connection is available.
     */
    private class NotifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.showNoConnectionDialog(VisitFeedbackPromptActivity.this, true, false)) {
                fetchFeedbackQuestions();
            }
        }
    }

    /**
     * An "unregister" broadcast shows the session-expired dialog while the activity is visible.
     */
    private class UnregisterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLogoutDialog();
        }
    }
}
