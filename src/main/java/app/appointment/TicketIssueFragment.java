/*
 * Lets the signed-in user confirm issuing a queue ticket for the branch and service named in the
 * fragment arguments, then hands off to AppointmentDetailsFragment. onAttach stores the host
 * activity and onCreateView fills the views from the stored user. The confirm button runs
 * requestIssueTicket and issueTicket, which posts a JSON request through Retrofit. On a success
 * code, onTicketIssued stores the ticket number and waiting count, sendTicketSummary saves a local
 * record, and showTicketFragment opens the details screen over this one. If no API exists yet,
 * server config is loaded and onServerConfigLoaded retries; the arguments bundle, hostActivity and
 * the single error dialog are shared across these steps.
 */
package app.appointment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.MobileIssueTicketModel;
import com.evmenix.cvm2app1.model.TicketModel;
import com.evmenix.cvm2app1.model.UserModel;
import com.evmenix.cvm2app1.view.HomeActivity;

import app.AppUtils;
import app.RouteListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class TicketIssueFragment extends Fragment implements View.OnClickListener, RouteListener {

    /**
     * Filled by onTicketIssued just before sendTicketSummary and showTicketFragment read it, so it
     * is unset until a ticket has been issued.
     */
    private String ticketNumber;
    private int branchId;
    private int serviceId;
    /**
     * Number of customers ahead of the user, taken from the server reply; it is stored in the
     * local record and passed on to the details screen.
     */
    private int waitingCount;
    /**
     * Today's date in "dd.MM.yyyy" form, set by bindViews; it is an empty string if reparsing
     * fails.
     */
    private String currentDate;
    private String language;
    /**
     * Same bundle as getArguments(), kept by bindViews; issueTicket and sendTicketSummary read ids
     * and names from it.
     */
    private Bundle arguments;
    /**
     * Set in onAttach only when the context is an AppCompatActivity; every UI path checks it for
     * null and finishing.
     */
    private AppCompatActivity hostActivity;

    // Views
    private TextView nameView;
    private TextView phoneView;
    private TextView dateView;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * At most one error dialog is tracked; each error path dismisses the one showing before
     * assigning a new one, so dialogs never stack.
     */
    private Dialog dialog;

    /**
     * Persists the issued ticket in the local database and then moves to the details screen.
     */
    private void sendTicketSummary() {
        // Builds a "dd/MM/yyyy HH:mm" end-of-day stamp: today's date plus the hour and minute of a
        // calendar forced to 23:59, giving "dd/MM/yyyy 23:59".
        String endOfDay = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        endOfDay += " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

        String timeStamp = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        String arabicDate = new SimpleDateFormat("dd.MM.yyyy", new Locale("ar")).format(new Date());
        String englishDate = new SimpleDateFormat("yyyy-MM-dd", new Locale("en")).format(new Date());

        // Argument order is englishDate ("yyyy-MM-dd"), arabicDate (Arabic locale "dd.MM.yyyy"),
        // then timeStamp ("dd.MM.yyyy", US). All three format the same day.
        CVMMobilityApplication.getInstance().getDatabase().insertTicket(
                ticketNumber,
                arguments.getString(getString(R.string.branch_name)),
                arguments.getString(getString(R.string.service_name)),
                englishDate,
                arabicDate,
                timeStamp,
                String.valueOf(waitingCount),
                endOfDay);

        showTicketFragment();
    }

    /**
     * Single entry point used by the confirm button and by onServerConfigLoaded.
     */
    private void requestIssueTicket() {
        issueTicket();
    }

    private void issueTicket() {
        // Skips everything once the fragment is detached or the activity is finishing, because
        // getString and the dialogs need a live host.
        if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
            if (CVMMobilityApplication.getInstance().getMainApi() != null) {
                final ProgressDialog progressDialog = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.text_submitting_reservation), true);
                int branchId = arguments.getInt(getString(R.string.extra_branch_id));
                int serviceId = arguments.getInt(getString(R.string.extra_service_id));
                // Loads the user whose id is in preferences; -1 is passed when no id is stored.
                UserModel user = CVMMobilityApplication.getInstance().getDatabase().getUser(CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.pref_key_user_id), -1L));
                JSONObject data = buildIssueRequest(branchId, serviceId, user);
                // Wraps the payload in the app's request envelope under the given operation name
                // before it is sent as the request body.
                String json = AppUtils.buildRequestJson(hostActivity, "ZRQJFJZOXO", data);
                try {
                    RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.api_media_type)), json);
                    // enqueue runs the call asynchronously; the callbacks arrive after this method
                    // returns, so the progress dialog stays up until one of them dismisses it.
                    CVMMobilityApplication.getInstance().getMainApi().mobileIssueTicket(body).enqueue(new Callback<MobileIssueTicketModel>() {
                        @Override
                        public void onResponse(Call<MobileIssueTicketModel> call, Response<MobileIssueTicketModel> response) {
                            MobileIssueTicketModel result = response.body();
                            // An empty body is sent through onFailure, so it gets the same
                            // dismissal and error dialog, with the download-failed text as the
                            // message.
                            if (result == null) {
                                onFailure(call, new IOException(hostActivity.getString(R.string.download_server_failed)));
                                return;
                            }
                            AppUtils.dismissFragmentProgressDialog(TicketIssueFragment.this, progressDialog);
                            // The status is compared after lowercasing, so "Success" and "SUCCESS"
                            // both count as success.
                            if (result.getStatus().toLowerCase().equals("success")) {
                                TicketModel ticket = result.getResponse();
                                onTicketIssued(ticket);
                            } else if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                                String error = getString(R.string.error_generic);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = AppUtils.showMessageDialog(hostActivity, getString(R.string.dialog_title_error), error, getString(R.string.btn_ok), false, true);
                            }
                        }

                        @Override
                        public void onFailure(Call<MobileIssueTicketModel> call, Throwable error) {
                            // Dismissed before the activity check, so the progress dialog is
                            // cleared even when no error dialog can be shown.
                            AppUtils.dismissFragmentProgressDialog(TicketIssueFragment.this, progressDialog);
                            if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = AppUtils.showMessageDialog(hostActivity, getString(R.string.dialog_title_error), error.getMessage(), getString(R.string.btn_ok), false, true);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no API yet, server config is set up with this fragment as the
                // RouteListener; onServerConfigLoaded retries the request.
                AppUtils.initServerConfig(hostActivity, this);
            }
        }
    }

    /**
     * Opens AppointmentDetailsFragment on top of this fragment and hides this one rather than
     * removing it, so pressing back reveals it again.
     */
    private void showTicketFragment() {
        Fragment fragment = new AppointmentDetailsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The bundle this fragment received is modified and reused as the new fragment's
        // arguments, so both fragments share the branch and service entries.
        Bundle args = getArguments();
        args.putBoolean(getString(R.string.extra_show_visit_info), false);
        args.putString(getString(R.string.extra_display_date), currentDate);
        String date = new SimpleDateFormat("yyyy-MM-dd", new Locale("en")).format(new Date());
        args.putString(getString(R.string.extra_raw_date), date);
        args.putInt(getString(R.string.extra_waiting_count), waitingCount);
        args.putString(getString(R.string.extra_ticket_number), ticketNumber);
        fragment.setArguments(args);
        // add plus hide(this) keeps this fragment alive; when it is shown again, onHiddenChanged
        // restores the header state.
        transaction.add(R.id.fragment_container, fragment, TicketIssueFragment.class.getSimpleName());
        transaction.addToBackStack(AppointmentDetailsFragment.class.getSimpleName());
        transaction.hide(this);
        try {
            // A failed commit, such as one attempted after the activity state is saved, is only
            // logged and the screen stays on this fragment.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the issue request JSON; any JSONException is logged and the partly filled payload is
     * still returned.
     */
    private JSONObject buildIssueRequest(int branchId, int serviceId, UserModel user) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("BranchIDIn", branchId);
            payload.put("ServiceIDIn", serviceId);
            payload.put("SegmentIdentificationIn", "");
            String[] languages = getResources().getStringArray(R.array.language_codes);
            // The user's language is stored as a numeric string used as an index into
            // language_codes; "1" selects the second code.
            String lang = languages[Integer.parseInt(user.getLanguage())];
            payload.put("LanguageIn", lang);
            payload.put("TicketInfoOut", "");
            JSONObject customer = new JSONObject();
            customer.put("AdditionalInfo", "");
            customer.put("CustomerID", "");
            // Mobile number is a plain concatenation: country code "44" with phone "7000" gives
            // "447000".
            customer.put("CustomerMobileNo", user.getCountryCode() + user.getPhoneNumber());
            customer.put("CustomerName", user.getUserName());
            payload.put("CustomerInfoIn", customer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    private void onTicketIssued(TicketModel ticket) {
        // A result code of 0 means the ticket was issued; any other code is turned into a message
        // by AppUtils.getTicketErrorMessage.
        if (ticket.getIssueTicketResult().getCode() == 0) {
            if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                waitingCount = ticket.getTicketInfoOut().getNumberOfWaitingCustomers();
                ticketNumber = ticket.getTicketInfoOut().getTicketNumber();
                sendTicketSummary();
            }
        } else if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
            String error = AppUtils.getTicketErrorMessage(hostActivity, ticket.getIssueTicketResult().getCode());
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = AppUtils.showMessageDialog(hostActivity, getString(R.string.dialog_title_error), error, getString(R.string.btn_ok), false, true);
        }
    }

    /**
     * Puts the host activity's header into this screen's state: menu, back and issue-ticket
     * buttons hidden, drawer locked closed, and the visit title shown.
     */
    private void configureHomeViews() {
        if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
            return;
        }

        hostActivity.findViewById(R.id.menu_icon_view).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.back_button).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);

        DrawerLayout drawerLayout = hostActivity.findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        TextView titleView = hostActivity.findViewById(R.id.titleText);
        titleView.setText(getString(R.string.title_visit));
    }

    /**
     * Reads the layout views, wires both buttons to onClick, and fills name, phone and date; it
     * relies on onAttach having set hostActivity first.
     */
    private void bindViews(View view) {
        nameView = view.findViewById(R.id.user_name);
        phoneView = view.findViewById(R.id.user_phone);
        dateView = view.findViewById(R.id.user_apt_data);

        confirmButton = view.findViewById(R.id.confirm_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        language = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.pref_key_language), "en");
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Reformats today from "dd/MM/yyyy" to "dd.MM.yyyy", stored as the display date that
        // showTicketFragment passes on.
        currentDate = formatDate("dd/MM/yyyy", today, "dd.MM.yyyy", hostActivity);

        Bundle extras = getArguments();
        this.arguments = extras;
        // Without arguments, the ids stay 0 and the name and phone views stay empty.
        if (extras != null) {
            serviceId = extras.getInt(getString(R.string.extra_service_id));
            branchId = extras.getInt(getString(R.string.extra_branch_id));
            UserModel user = CVMMobilityApplication.getInstance().getDatabase().getUser(CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.pref_key_user_id), -1L));
            nameView.setText(user.getUserName());
            phoneView.setText(user.getCountryCode() + user.getPhoneNumber());
        }

        // Uses serviceId from the arguments, or 0 when none were given.
        AppUtils.fetchAdvertisement(hostActivity, serviceId);

        dateView.setText(AppUtils.formatLocalizedDate(today, hostActivity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_issue, container, false);
        bindViews(view);
        configureHomeViews();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on the way back from the details fragment, which changed the shared header while
        // this fragment was hidden.
        if (!hidden) {
            configureHomeViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

    /**
     * Parses dateStr with inputFormat, switches the same formatter to outputFormat and reformats;
     * returns an empty string when parsing fails.
     */
    public String formatDate(String inputFormat, String dateStr, String outputFormat, Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat(inputFormat);
        try {
            Date parsedDate = formatter.parse(dateStr);
            formatter.applyPattern(outputFormat);
            return formatter.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onServerConfigLoaded() {
        // Retries the issue request after config loading only when this API is available;
        // otherwise nothing happens until the user confirms again.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            requestIssueTicket();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == confirmButton.getId()) {
            // The request is sent only when AppUtils.showNoConnectionDialog returns true.
            if (AppUtils.showNoConnectionDialog(hostActivity, true, true)) {
                requestIssueTicket();
            }
        } else if (view.getId() == cancelButton.getId()) {
            // Cancel leaves the flow by starting HomeActivity with no transition animation and
            // finishing the current host activity.
            Intent mainIntent = new Intent(hostActivity, HomeActivity.class);
            startActivity(mainIntent);
            hostActivity.overridePendingTransition(0, 0);
            hostActivity.finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            hostActivity = (AppCompatActivity) context;
        }
    }

}
