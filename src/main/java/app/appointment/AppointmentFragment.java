/*
 * Shows one appointment (branch, service, ticket number, day and time) and lets the user add it to
 * the device calendar, delete it, or move it to another slot. Its state comes from the fragment
 * arguments, which restoreState copies into fields, and onAppointmentTaken writes a new ticket,
 * day and time back into the same Bundle. Rescheduling is a chain of calls: fetch available days,
 * pick a day, fetch that day's times, pick a time, confirm, delete the current booking, and only
 * after a successful delete book the picked slot. Each of the four network methods first checks
 * that its API client exists; if it doesn't, the method records a PendingAction and asks for
 * server setup, and onServerConfigLoaded replays that step. rescheduleMode decides whether a
 * successful delete books again or just goes back.
 */
package app.appointment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.AppUtils;
import app.RouteListener;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.AppointmentDaysModel;
import com.evmenix.cvm2app1.model.AppointmentTimeModel;
import com.evmenix.cvm2app1.model.MobileDeleteAppointmentModel;
import com.evmenix.cvm2app1.model.MobileTakeAppointmentModel;
import com.evmenix.cvm2app1.model.TakeAppointmentModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.IOException;

/**
 * Implements RouteListener because it passes itself to AppUtils.initServerConfig, and the
 * overridden onServerConfigLoaded is then called to resume the deferred request.
 */
public class AppointmentFragment extends Fragment implements RouteListener {
    /**
     * Read from and written back to the arguments under the booked key. When true, updateViews
     * hides the ticket layout, and updateActivityState shows the host menu. onAppointmentTaken
     * sets it to false after a new booking.
     */
    private boolean booked;
    /**
     * Records which request was waiting for server setup, so onServerConfigLoaded can replay it once
     * setup finishes.
     */
    PendingAction pendingAction;
    /**
     * Filled by restoreState from the arguments; getInt gives 0 when a key is missing. Both ids go
     * into every request body and into the local appointment row.
     */
    private int branchId;
    private int serviceId;
    private String customerName;
    private String userName;
    /**
     * Set by loadUserInfo as the country code joined to the local number. Only the
     * take-appointment body uses it; buildDeleteBody looks up its own number from the database by
     * user id.
     */
    private String mobileNumber;
    /**
     * The day is in dd/MM/yyyy form. addToCalendar parses the time with HH:mm. Together the two
     * name the current booking for the delete request and the calendar event, and a successful
     * booking replaces both with the new slot.
     */
    private String appointmentDay;
    private String appointmentTime;
    private String ticketNumber;

    /**
     * The slot picked in the day and time dialogs during a reschedule. It is kept apart from
     * appointmentDay and appointmentTime so the delete request still names the old slot while
     * takeAppointment books the new one.
     */
    private String selectedDay;
    private String selectedTime;

    private String branchName;
    private String serviceName;

    /**
     * Set in bindViews. restoreState and updateViews write into them, so they depend on bindViews
     * having run first, which onCreateView ensures.
     */
    private TextView branchNameView = null;
    private TextView serviceNameView = null;
    private TextView ticketNumberView = null;
    private TextView dateView = null;
    private TextView timeView = null;
    private LinearLayout ticketLayout = null;
    private LinearLayout actionLayout = null;

    /**
     * Assigned in onAttach only when the host is an AppCompatActivity. The network callbacks test
     * it for null or finishing before they touch the UI.
     */
    private AppCompatActivity activity;
    private Button addToCalendarButton;

    /**
     * Each constant names a method that can be deferred until server setup is done;
     * onServerConfigLoaded maps each one back to that method.
     */
    private enum PendingAction {
        funcDeleteAppointment,
        funcGetAvailableDays,
        funcGetAvailableTimes,
        funcTakeAppointment
    }

    /**
     * Reads the stored user row into userName and mobileNumber. If the cursor has several rows,
     * the loop leaves the last row's values. The number sent is the country code followed directly
     * by the local number, with no separator.
     */
    private void loadUserInfo() {
        Cursor c = CVMMobilityApplication.getInstance().getDatabase().getAllUsers();
        // An empty cursor leaves userName and mobileNumber as they were, so the request then
        // carries earlier values or null.
        if (c != null) {
            if (c.getCount() > 0) {
                int nameIndex = c.getColumnIndex("user_date");
                int mobileIndex = c.getColumnIndex("user_mobile_no");
                int countryCodeIndex = c.getColumnIndex("user_country_code");
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    userName = c.getString(nameIndex);
                    mobileNumber = c.getString(countryCodeIndex) + c.getString(mobileIndex);
                    c.moveToNext();
                }
            }
            // The cursor is closed on every path once it is non-null, including when it has no
            // rows.
            if (!c.isClosed())
                c.close();
        }
        customerName = CVMMobilityApplication.getInstance().getPreferences().getString(activity.getString(R.string.visitorName), "");
    }


    /**
     * Code 0 stores the new ticket in the arguments and the local database and then refreshes the
     * screen. Any other code shows an error text that AppUtils maps from that code.
     */
    private void onAppointmentTaken(TakeAppointmentModel takeAppointmentModel) {
        Integer code = takeAppointmentModel.getTakeAppointmentResult().getCode();
        if (code == 0) {
            // These checks come before the getString calls below, which need the fragment attached
            // to an activity.
            if (activity == null || activity.isFinishing()) return;
            if (!isAdded()) return;

            ticketNumber = takeAppointmentModel.getAppointmentTicketInfoOut().getTicketNumber();
            // Writing into the arguments Bundle keeps the new ticket if the view is rebuilt,
            // because restoreState reads its values back from this same Bundle.
            arguments.putString(getString(R.string.ticket_number), ticketNumber);
            appointmentDay = takeAppointmentModel.getAppointmentTicketInfoOut().getAppointmentDay();
            arguments.putString(getString(R.string.appointment_day), appointmentDay);
            appointmentTime = takeAppointmentModel.getAppointmentTicketInfoOut().getAppointmentTime();
            arguments.putString(getString(R.string.appointment_time), appointmentTime);
            // The local row stores the day rearranged from dd/MM/yyyy to yyyy-MM-dd, together with
            // the names and ids the screen was opened with.
            CVMMobilityApplication.getInstance().getDatabase().insertAppointment(ticketNumber, branchName, serviceName, AppUtils.formatDate("dd/MM/yyyy", appointmentDay, "yyyy-MM-dd"), appointmentTime, branchId, serviceId);
            // false makes updateViews show the ticket layout and hide the action buttons, since
            // the slot has just been booked.
            booked = false;
            arguments.putBoolean(getString(R.string.booked), booked);
            updateViews();
        } else {
            if (activity == null || activity.isFinishing()) return;
            if (!isAdded()) return;

            String errorMessage = AppUtils.getErrorMessage(activity, code);
            // For codes -45 and -46 the mapped message is passed to String.format with the minimum
            // gap setting: the gap for the same service for -45, and the gap between any
            // appointments for -46.
            if (code == -45) {
                errorMessage = String.format(errorMessage, CVMMobilityApplication.getInstance().appointmentSettings.MinTimeBetweenConsecutiveAppointmentsSameService);
            } else if (code == -46) {
                errorMessage = String.format(errorMessage, CVMMobilityApplication.getInstance().appointmentSettings.MinTimeBetweenConsecutiveAppointments);
            }
            AppUtils.showMessageDialog(activity, getString(R.string.sorry), errorMessage, getString(R.string.ok), false, true);
        }
    }

    private void bindViews(View view) {
        // Must run before restoreState, which reads the fields from this Bundle.
        arguments = getArguments();
        // Hides the host's mailbox, toolbar and menu and locks the drawer closed while this screen
        // shows. onResume repeats the same steps.
        activity.findViewById(R.id.mailboxContainer).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbarContainer).setVisibility(View.GONE);
        activity.findViewById(R.id.menuContainer).setVisibility(View.GONE);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        TextView title = activity.findViewById(R.id.titleText);
        title.setText(getString(R.string.Mobility));

        branchNameView = view.findViewById(R.id.txtBranchName);
        ticketNumberView = view.findViewById(R.id.txtTicketNumber);
        serviceNameView = view.findViewById(R.id.txtService);
        dateView = view.findViewById(R.id.txtDate);
        timeView = view.findViewById(R.id.txtTime);

        ticketLayout = view.findViewById(R.id.ticketLayout);
        actionLayout = view.findViewById(R.id.actionLayout);
        Button done = view.findViewById(R.id.btnDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In reschedule mode, Done only goes back. Otherwise it starts HomeActivity with
                // no transition animation and finishes the current activity.
                if (rescheduleMode) {
                    activity.onBackPressed();
                } else {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
            }
        });

        // hideAddToCalendarButton hides this button.
        addToCalendarButton = view.findViewById(R.id.btnAddToCalendar);
        addToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCalendar();
            }
        });

        Button reschedule = view.findViewById(R.id.btnReschedule);
        reschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag before the chain starts makes a later successful delete book
                // the newly picked slot instead of going back.
                rescheduleMode = true;
                loadAvailableDays();
            }
        });

        Button delete = view.findViewById(R.id.btnDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes a successful delete go back instead of booking again.
                rescheduleMode = false;
                onDeleteConfirmed();
            }
        });

        AppUtils.loadAdvertisement(activity);
    }

    /**
     * Shows friendly labels but stores the raw server string from days in selectedDay. This works
     * because the adapter is filled in the same order as the list, so a row position is also an
     * index into days.
     */
    private void showDayPicker(final ArrayList<String> days) {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(activity);
        dialogbuilder.setIcon(R.drawable.ic_question);
        dialogbuilder.setTitle(getString(R.string.select_day_title));
        dialogbuilder.setNegativeButton(getString(R.string.cancel_operation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_selectable_list_item);
        // formatDayLabel turns each raw day into Today, Tomorrow or a localized date for display
        // only.
        for (String day : days) {
            arrayAdapter.add(formatDayLabel(day));
        }

        dialogbuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Uses the raw entry, not the label, because the times request and the confirm
                // dialog need the server's own day format.
                selectedDay = days.get(id);
                dialog.dismiss();
                // Chains straight into fetching that day's times; cancelling the dialog ends the
                // reschedule here.
                loadAvailableTimes();
            }
        });

        Dialog dialog = dialogbuilder.create();
        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Same pattern as showDayPicker: localized labels are shown, and the raw time at the same
     * index becomes selectedTime.
     */
    private void showTimePicker(final ArrayList<String> times) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setIcon(R.drawable.ic_question);
        dialogBuilder.setTitle(getString(R.string.select_time_title));
        dialogBuilder.setNegativeButton(getString(R.string.cancel_operation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_selectable_list_item);
        for (String time : times) {
            arrayAdapter.add(AppUtils.formatLocalizedTime(time, activity));
        }

        dialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The raw time is kept for the booking request; picking a row moves on to the
                // confirm dialog rather than booking at once.
                selectedTime = times.get(id);
                dialog.dismiss();
                showRescheduleConfirmDialog();
            }
        });

        Dialog dialog = dialogBuilder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activity null, which the null checks in the callbacks then catch.
        if (context instanceof AppCompatActivity) {
            this.activity = (AppCompatActivity) context;
        }
    }

    /**
     * Without arguments it does nothing, so the fields keep their defaults and the views stay
     * empty. With arguments it copies every field and then calls updateViews.
     */
    private void restoreState() {
        if (arguments != null) {
            branchName = arguments.getString(getString(R.string.branchName), "");
            serviceName = arguments.getString(getString(R.string.service_name), "");
            branchNameView.setText(branchName);
            serviceNameView.setText(serviceName);
            // These three can be null when the keys are absent, because no default is given.
            ticketNumber = arguments.getString(getString(R.string.ticket_number));
            appointmentDay = arguments.getString(getString(R.string.appointment_day));
            appointmentTime = arguments.getString(getString(R.string.appointment_time));
            booked = arguments.getBoolean(getString(R.string.booked));
            branchId = arguments.getInt(getString(R.string.key_branch_id));
            serviceId = arguments.getInt(getString(R.string.key_choosen_service_id));
            updateViews();
        }
    }

    private Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews must run before restoreState, since restoreState writes into the views that
        // bindViews finds.
        View v = inflater.inflate(R.layout.activity_appointment, null);
        bindViews(v);
        restoreState();
        return v;
    }

    /**
     * Reloads the user name and phone from the database just before the request, so they reflect
     * the current stored user.
     */
    private void takeAppointment() {
        loadUserInfo();
        requestTakeAppointment();
    }

    private void requestTakeAppointment() {
        if (!isAdded()) return;
        // When the main client is not ready, the request is recorded and setup is started;
        // onServerConfigLoaded later calls takeAppointment, which reloads the user info before
        // calling this again.
        if (CVMMobilityApplication.getInstance().getMainApi() == null) {
            pendingAction = PendingAction.funcTakeAppointment;
            AppUtils.initServerConfig(activity, this);
        } else {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            // Arguments map by position: userName fills CustomerName, and the app language
            // preference fills LanguageIn.
            JSONObject requestData = buildTakeAppointmentBody(branchId, serviceId, selectedDay, selectedTime, mobileNumber, userName, CVMMobilityApplication.getInstance().getPreferences().getString(activity.getString(R.string.key_applied_language_code), "en"));
            String requestJson = AppUtils.buildRequestJson(activity, "VYCARFQDCX", requestData);
            try {
                RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.request_media_type)), requestJson);
                Call<MobileTakeAppointmentModel> call = CVMMobilityApplication.getInstance().getMainApi().mobileTakeAppointment(body);
                call.enqueue(new Callback<MobileTakeAppointmentModel>() {
                    @Override
                    public void onFailure(Call<MobileTakeAppointmentModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing()) return;
                        if (!isAdded()) return;
                        AppUtils.showMessageDialog(activity, getString(R.string.sorry), t.getMessage(), getString(R.string.ok), true, true);
                    }

                    @Override
                    public void onResponse(Call<MobileTakeAppointmentModel> call, Response<MobileTakeAppointmentModel> response) {
                        MobileTakeAppointmentModel mobileTakeAppointmentModel = response.body();
                        // A missing body is routed through onFailure, so the progress dialog is
                        // dismissed and an error is shown in one place.
                        if (mobileTakeAppointmentModel == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        // The status is lowercased before the compare, so any casing of success
                        // passes. onAppointmentTaken then checks the inner result code.
                        if (mobileTakeAppointmentModel.getStatus().toLowerCase().equals("success")) {
                            onAppointmentTaken(mobileTakeAppointmentModel.getResponse());
                        }
                        else {
                            if (activity == null || activity.isFinishing()) return;
                            if (!isAdded()) return;
                            String errorMessage = getString(R.string.download_server_failed);
                            AppUtils.showMessageDialog(activity, getString(R.string.sorry), errorMessage, getString(R.string.ok), false, true);
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while building or sending the request is only logged; the progress
                // dialog shown above stays up.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when WRITE_CALENDAR is already granted. Otherwise it asks for both
     * calendar permissions with code 1001 and returns false, and onRequestPermissionsResult
     * retries addToCalendar if the first result is granted.
     */
    private boolean checkCalendarPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                    1001);
            return false;
        }
        return true;
    }

    private void updateViews() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so this is safe to call from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ticketNumberView.setText(ticketNumber);
                timeView.setText(AppUtils.formatLocalizedTime(appointmentTime, activity));
                dateView.setText(AppUtils.formatDate("dd/MM/yyyy", appointmentDay, "MMM dd, yyyy"));
                // A booked appointment hides the ticket layout; otherwise the ticket shows and the
                // reschedule and delete actions are hidden.
                if (booked) {
                    ticketLayout.setVisibility(View.GONE);
                } else {
                    ticketLayout.setVisibility(View.VISIBLE);
                    actionLayout.setVisibility(View.GONE);
                }
                updateActivityState();
            }
        });
    }

    /**
     * Builds a 30-minute event at the appointment time in the first calendar the provider returns,
     * then adds an alert reminder. Any exception, including a parse failure, is caught and only
     * logged.
     */
    private void addToCalendar() {
        try {
            if (!checkCalendarPermission()) return;
            // -1 means the device has no calendar, and the user is told so.
            long calendarId = getCalendarId();
            String msg;
            String btn_txt;
            if (calendarId == -1) {
                msg = getString(R.string.no_calendar_account_msg);
                btn_txt = getString(android.R.string.ok);
                AppUtils.showConfirmDialog(this, msg, btn_txt, "", false, activity, false, "");
            } else {
                // The stored day is in dd/MM/yyyy, so it is rearranged to yyyy-MM-dd to match the
                // pattern parsed below.
                String calendarDay = AppUtils.formatDate("dd/MM/yyyy", appointmentDay, "yyyy-MM-dd");
                Log.e("DATE", "appoday+apptime" + calendarDay + "+" + appointmentTime);
                // This parses in the default time zone. For example, a time of 14:30 gives hour 14
                // and minute 30 in the fields read next.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date date = formatter.parse(calendarDay + " " + appointmentTime);
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                int day = c.get(Calendar.DAY_OF_MONTH);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                Log.e("TAG", "hour..." + hour);
                Calendar beginTime = Calendar.getInstance();
                beginTime.set(year, month, day, hour, minute, 0);
                long startMillis = beginTime.getTimeInMillis();
                Calendar endTime = Calendar.getInstance();
                // Calendar is lenient by default, so minutes above 59 roll over. For example, a
                // start of 10:45 gives minute 75, which becomes 11:15.
                endTime.set(year, month, day, hour, minute + 30, 0);
                long endMillis = endTime.getTimeInMillis();

                ContentResolver cr = activity.getContentResolver();

                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startMillis);
                values.put(CalendarContract.Events.DTEND, endMillis);
                // The event title is the branch name read again from the arguments, with an empty
                // string if the key is missing.
                values.put(CalendarContract.Events.TITLE, arguments.getString(getString(R.string.branchName), ""));
                values.put(CalendarContract.Events.DESCRIPTION, "Service: " + serviceName + " \nAppointment Number: " + ticketNumber);
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                // The provider requires a time zone for timed events; the device default matches
                // the zone used to parse the start.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                // get the event ID that is the last element in the Uri
                Long eventId = Long.parseLong(uri.getLastPathSegment());

                // Add a reminder

                values.clear();

                // The reminder is tied to the event through the id taken from the URI the insert
                // returned.
                values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                // Zero minutes makes the alert fire at the event start time.
                values.put(CalendarContract.Reminders.MINUTES, 0);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                msg = getString(R.string.event_added_success_msg);
                btn_txt = getString(android.R.string.ok);
                AppUtils.showConfirmDialog(this, msg, btn_txt, "", false, activity, false, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the delete button and the reschedule confirm dialog come here, and onServerConfigLoaded
     * replays it after setup.
     */
    private void onDeleteConfirmed() {
        deleteAppointment();
    }

    /**
     * Sends the current appointmentDay and appointmentTime, not the picked slot, so during a
     * reschedule the old booking is removed first.
     */
    private void deleteAppointment() {
        if (activity == null || activity.isFinishing()) return;
        if (!isAdded()) return;
        if (CVMMobilityApplication.getInstance().getMainApi() == null) {
            pendingAction = PendingAction.funcDeleteAppointment;
            AppUtils.initServerConfig(activity, this);
        } else {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            JSONObject requestData = buildDeleteBody(branchId, serviceId, appointmentDay, appointmentTime);
            String requestJson = AppUtils.buildRequestJson(activity, "CRUHWMACQB", requestData);
            try {
                RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.request_media_type)), requestJson);
                Call<MobileDeleteAppointmentModel> call = CVMMobilityApplication.getInstance().getMainApi().mobileDeleteAppointment(body);
                call.enqueue(new Callback<MobileDeleteAppointmentModel>() {
                    @Override
                    public void onFailure(Call<MobileDeleteAppointmentModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing()) return;
                        if (!isAdded()) return;
                        // The shared dialog field keeps at most one error dialog from this flow on
                        // screen; the old one is dismissed before the new one is stored.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = AppUtils.showMessageDialog(activity, getString(R.string.sorry), t.getMessage(), getString(R.string.ok), false, true);
                    }

                    @Override
                    public void onResponse(Call<MobileDeleteAppointmentModel> call, Response<MobileDeleteAppointmentModel> response) {
                        MobileDeleteAppointmentModel mobileDeleteAppointmentModel = response.body();
                        if (mobileDeleteAppointmentModel == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        // Success needs both a success status and an inner result code of 0;
                        // anything else shows the generic download error.
                        if (mobileDeleteAppointmentModel.getStatus().toLowerCase().equals("success") && mobileDeleteAppointmentModel.getResponse().getDeleteAppointmentResult().getCode() == 0) {
                            // The local row is removed by ticket number and branch id, which
                            // matches how onAppointmentTaken stored it.
                            CVMMobilityApplication.getInstance().getDatabase().deleteAppointment(ticketNumber, branchId);
                            // The new slot is booked only after the delete succeeds, so a failed
                            // delete leaves the old appointment in place.
                            if (rescheduleMode) {
                                takeAppointment();
                            } else {
                                // A plain delete leaves this screen once the booking is gone.
                                activity.onBackPressed();
                            }
                        } else {
                            if (activity == null || activity.isFinishing()) return;
                            if (!isAdded()) return;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            String errorMessage = getString(R.string.download_server_failed);
                            dialog = AppUtils.showMessageDialog(activity, getString(R.string.sorry), errorMessage, getString(R.string.ok), false, true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the phone number and country code by the stored user id, with -1 as the default
     * when none is saved, and sends them joined with no separator.
     */
    private JSONObject buildDeleteBody(int branchId, int serviceId, String appointmentDay, String appointmentTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            long uid = CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.user_id), -1);
            String mobileNumber = CVMMobilityApplication.getInstance().getDatabase().getMobileNumber(uid);
            String countryCode = CVMMobilityApplication.getInstance().getDatabase().getCountryCode(uid);
            jsonObject.put("BranchIDIn", branchId);
            // CustomerIDIn is sent as an empty string; the branch, service and slot identify the
            // booking.
            jsonObject.put("CustomerIDIn", "");
            jsonObject.put("CustomerMobileNoIn", countryCode + mobileNumber);
            jsonObject.put("ServiceIDIn", serviceId);
            jsonObject.put("AppointmentDayIn", appointmentDay);
            jsonObject.put("AppointmentTimeIn", appointmentTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Unlike the delete and take bodies, the days and times bodies are returned as plain strings
     * and sent to the check-in client without buildRequestJson.
     */
    private String buildAvailableDaysBody(int branchIdIn, int serviceIdIn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchIDIn", branchIdIn);
            jsonObject.put("ServiceIDIn", serviceIdIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String buildAvailableTimesBody(int branchIdIn, int serviceIdIn, String appointmentDayIn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchIDIn", branchIdIn);
            jsonObject.put("ServiceIDIn", serviceIdIn);
            jsonObject.put("AppointmentDayIn", appointmentDayIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Top-level fields name the slot and language, and the customer fields are nested under
     * CustomerInfoIn.
     */
    private JSONObject buildTakeAppointmentBody(int branchId, int serviceId, String appointmentDayIn, String appointmentTime, String customerMobileNo, String customerName, String language) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchIDIn", branchId);
            jsonObject.put("ServiceIDIn", serviceId);
            jsonObject.put("AppointmentDayIn", appointmentDayIn);
            jsonObject.put("AppointmentTimeIn", appointmentTime);
            jsonObject.put("LanguageIn", language);
            JSONObject userInfo = new JSONObject();
            // put with a null value removes the key in org.json, so AdditionalInfo does not appear
            // in the output.
            userInfo.put("AdditionalInfo", null);
            userInfo.put("CustomerID", "");
            userInfo.put("CustomerMobileNo", customerMobileNo);
            userInfo.put("CustomerName", customerName);
            jsonObject.put("CustomerInfoIn", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void loadAvailableDays() {
        if (!isAdded()) return;
        // This step uses the check-in client, not the main client that booking and deleting use.
        if (CVMMobilityApplication.getInstance().getCheckInApi() == null) {
            // Without an activity, setup cannot start, so the request is dropped.
            if (activity == null) return;
            pendingAction = PendingAction.funcGetAvailableDays;
            AppUtils.initServerConfig(activity, this);
        } else {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            String data = buildAvailableDaysBody(branchId, serviceId);

            try {
                RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.request_media_type)), data);
                Call<AppointmentDaysModel> call = CVMMobilityApplication.getInstance().getCheckInApi().getAvailableDays(body);
                call.enqueue(new Callback<AppointmentDaysModel>() {
                    @Override
                    public void onFailure(Call<AppointmentDaysModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing()) return;
                        if (!isAdded()) return;
                        AppUtils.showMessageDialog(activity, getString(R.string.sorry), t.getMessage(), getString(R.string.ok), true, true);
                    }

                    @Override
                    public void onResponse(Call<AppointmentDaysModel> call, Response<AppointmentDaysModel> response) {
                        AppointmentDaysModel model = response.body();
                        if (model == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        // A result code of 0 opens the day picker. Any other code shows the error
                        // text mapped from that code.
                        if (model.getGetAvailableDaysToTakeAppointmentResult().getCode() == 0) {
                            if (activity == null || activity.isFinishing()) return;
                            if (!isAdded()) return;
                            ArrayList<String> days = new ArrayList<>();
                            // Copied into an ArrayList because showDayPicker takes that type and
                            // indexes into it when a row is picked.
                            days.addAll(model.getValidAppointmentDaysOut());
                            showDayPicker(days);
                        } else {
                            if (activity == null || activity.isFinishing()) return;
                            if (!isAdded()) return;
                            String errorMessage = AppUtils.getErrorMessage(activity, model.getGetAvailableDaysToTakeAppointmentResult().getCode());
                            AppUtils.showMessageDialog(activity, getString(R.string.sorry), errorMessage, getString(R.string.ok), true, true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Requests the times for selectedDay, which showDayPicker set just before calling this.
     */
    private void loadAvailableTimes() {
        if (!isAdded()) return;
        if (CVMMobilityApplication.getInstance().getCheckInApi() == null) {
            pendingAction = PendingAction.funcGetAvailableTimes;
            AppUtils.initServerConfig(activity, this);
        } else {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            String data = buildAvailableTimesBody(branchId, serviceId, selectedDay);

            try {
                RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.request_media_type)), data);
                Call<AppointmentTimeModel> call = CVMMobilityApplication.getInstance().getCheckInApi().getDayAvailableTimes(body);
                call.enqueue(new Callback<AppointmentTimeModel>() {
                    @Override
                    public void onFailure(Call<AppointmentTimeModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        if (!isAdded()) return;
                        AppUtils.showMessageDialog(activity, getString(R.string.sorry), t.getMessage(), getString(R.string.ok), true, true);
                    }

                    @Override
                    public void onResponse(Call<AppointmentTimeModel> call, Response<AppointmentTimeModel> response) {
                        AppointmentTimeModel model = response.body();
                        if (model == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(AppointmentFragment.this, progressDialog);
                        // A result code of 0 opens the time picker. Any other code shows the error
                        // text mapped from that code.
                        if (model.getGetDayAvailableTimesToTakeAppointmentResult().getCode() == 0) {
                            ArrayList<String> times = new ArrayList<>();
                            times.addAll(model.getValidDayAppointmentTimesOut());
                            showTimePicker(times);
                        } else {
                            if (!isAdded()) return;
                            String errorMessage = AppUtils.getErrorMessage(activity, model.getGetDayAvailableTimesToTakeAppointmentResult().getCode());
                            AppUtils.showMessageDialog(activity, getString(R.string.sorry), errorMessage, getString(R.string.ok), true, true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first calendar id the provider gives, with no sort order or filter, or -1 when
     * there are no calendars.
     */
    private long getCalendarId() {
        String[] projection =
                new String[]{
                        CalendarContract.Calendars._ID};

        Cursor calendarCursor =
                activity.getContentResolver().
                        query(CalendarContract.Calendars.CONTENT_URI,
                                projection, null, null, null);
        // moveToFirst is false for an empty result, which leads to the -1 return below.
        if (calendarCursor.moveToFirst()) {
            long calID = calendarCursor.getLong(0);
            calendarCursor.close();
            return calID;
        }
        calendarCursor.close();
        return -1;
    }

    /**
     * Compares the raw day with today and tomorrow formatted as dd/MM/yyyy in an English locale,
     * so only that exact string form gets the Today or Tomorrow label.
     */
    private String formatDayLabel(String day) {
        String todayStr = new SimpleDateFormat("dd/MM/yyyy", new Locale("en")).format(new Date());
        // Tomorrow is now plus 86,400,000 ms (24*3600*1000); the product still fits in an int.
        java.util.Date tomorrow = new Date(new Date().getTime() + 24 * 3600 * 1000);
        String tmStr = new SimpleDateFormat("dd/MM/yyyy", new Locale("en")).format(tomorrow);

        if (day.equals(todayStr)) {
            return activity.getString(R.string.today);
        } else if (day.equals(tmStr)) {
            return activity.getString(R.string.tomorrow);
        } else {
            return AppUtils.formatLocalizedDate(day, activity);
        }
    }

    /**
     * Public so callers outside the fragment can hide the button. It needs bindViews to have run,
     * otherwise the field is null.
     */
    public void hideAddToCalendarButton() {
        addToCalendarButton.setVisibility(View.GONE);
    }

    /**
     * The host must be a VisitFeedbackPromptActivity for the casts to work. The menu is shown only
     * while the appointment is booked.
     */
    public void updateActivityState() {
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);
        ((VisitFeedbackPromptActivity) activity).setMenuVisible(booked);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001:
                // Only the first result is checked, and it belongs to WRITE_CALENDAR, the first
                // permission requested in checkCalendarPermission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addToCalendar();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the same host changes as bindViews again each time the fragment resumes.
        activity.findViewById(R.id.mailboxContainer).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbarContainer).setVisibility(View.GONE);
        activity.findViewById(R.id.menuContainer).setVisibility(View.GONE);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        TextView title = activity.findViewById(R.id.titleText);
        title.setText(getString(R.string.Mobility));
    }

    /**
     * The latest error dialog from the delete flow, kept so the next error can dismiss it before
     * showing another.
     */
    private Dialog dialog;

    @Override
    public void onServerConfigLoaded() {
        // Returns without replaying if the check-in client is still missing after setup.
        if (CVMMobilityApplication.getInstance().getCheckInApi() == null) return;
        switch (pendingAction) {
            case funcDeleteAppointment:
                onDeleteConfirmed();
                break;
            case funcGetAvailableDays:
                loadAvailableDays();
                break;
            case funcGetAvailableTimes:
                loadAvailableTimes();
                break;
            case funcTakeAppointment:
                takeAppointment();
                break;
        }
    }

    /**
     * Shows the picked slot rather than the current one. The confirm button reads delete because
     * confirming first deletes the current appointment; with rescheduleMode true, a successful
     * delete then books the picked slot.
     */
    public void showRescheduleConfirmDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the two buttons close it and the user must choose.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_confirm_appointment);

        ((TextView) dialog.findViewById(R.id.dialogBranchName)).setText(branchName);
        ((TextView) dialog.findViewById(R.id.dialogService)).setText(serviceName);
        ((TextView) dialog.findViewById(R.id.dialogDate)).setText(AppUtils.formatDate("dd/MM/yyyy", selectedDay, "MMM dd, yyyy"));
        ((TextView) dialog.findViewById(R.id.dialogTime)).setText(AppUtils.formatLocalizedTime(selectedTime, activity));

        Button btnDelete = dialog.findViewById(R.id.dialogBtnDelete);
        btnDelete.setText(getString(R.string.delete));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request starts before the dialog closes; its result arrives later in
                // the delete callback.
                onDeleteConfirmed();
                dialog.dismiss();
            }
        });
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Package-private and false by default. The reschedule button sets it, and the delete button
     * clears it.
     */
    boolean rescheduleMode = false;
}
