/*
 * Lists the days on which an appointment can be booked for the branch and service in the
 * arguments, lets the user pick one, and passes that day on to the time screen. onCreateView wires
 * the views and listeners through setupViews. Every onResume calls loadAvailableDays, which posts
 * the two ids through the check-in client and fills the list from the response. If that client
 * does not exist yet, server configuration is started with this fragment as RouteListener, and
 * onServerConfigLoaded retries the load. The picked day is held in selectedDay, and the arguments
 * bundle carries branch, service and day forward.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.RouteListener;
import app.AppUtils;
import adapter.DaysAdapter;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.AppointmentDaysModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.IOException;

public class AvailableDaysFragment extends Fragment implements RouteListener {

    private ListView daysList;
    private TextView emptyView;
    /**
     * Holds the last successful response. Item clicks index into its day list, which has the same
     * order as the adapter's copy.
     */
    private AppointmentDaysModel daysModel;
    private DaysAdapter daysAdapter;
    /**
     * Still empty means no day has been picked, and the Next button refuses to move on. A reload
     * of the list does not clear it.
     */
    private String selectedDay = "";
    private int serviceId;
    private AppCompatActivity hostActivity;
    /**
     * The fragment's own arguments, set in setupViews; the Next button adds the chosen date to it
     * before passing it on.
     */
    private Bundle argumentsBundle;

    /**
     * Builds the JSON payload for the GetAvailableDays request.
     */
    private String buildRequestJson(int branchId, int serviceId, ArrayList<String> validAppointmentDaysOut) {
        // Keys must match the server's field names. JSONObject.put with a null value removes the
        // key, so the null list passed by loadAvailableDays is left out. Example: branch 3 and
        // service 7 give {"BranchIDIn":3,"ServiceIDIn":7}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchIDIn", branchId);
            jsonObject.put("ServiceIDIn", serviceId);
            jsonObject.put("ValidAppointmentDaysOut", validAppointmentDaysOut);
        } catch (JSONException e) {
            // A JSONException is only logged; any keys added before it are still in the returned
            // string.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Fetches the available appointment days for the selected service.
     */
    private void loadAvailableDays() {

        // This can run from onResume or onServerConfigLoaded. getString needs an attached fragment, so a
        // detached fragment stops here.
        if (!isAdded()) {
            return;
        }

        // With no check-in client yet, initServerConfig is given this fragment as listener, and
        // onServerConfigLoaded calls back in here.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            // The dialog is shown before the call is made. Each callback path dismisses it,
            // including the null-body path, which goes through onFailure.
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.message_loading), true);

            // Both ids are read from the bundle rather than from the serviceId field; a missing
            // key makes getInt return 0.
            String postData = buildRequestJson(argumentsBundle.getInt(getString(R.string.key_branch_id)), argumentsBundle.getInt(getString(R.string.key_choosen_service_id)), null);
            RequestBody request = null;
            try {
                request = RequestBody.create(MediaType.parse(getString(R.string.urlencoded)), postData);

                Call<AppointmentDaysModel> call = CVMMobilityApplication.getInstance().getCheckInApi().getAvailableDays(request);
                // Retrofit's enqueue delivers the callbacks later, when the fragment may already
                // be detached; hence the isAdded checks before any views or resources are touched.
                call.enqueue(new Callback<AppointmentDaysModel>() {
                    @Override
                    public void onFailure(Call<AppointmentDaysModel> call, Throwable t) {
                        // Dismissed before the lifecycle check, so the dialog closes even when no
                        // message can be shown.
                        AppUtils.dismissFragmentProgressDialog(AvailableDaysFragment.this, progressDialog);

                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                            return;
                        }

                        AppUtils.showMessageDialog(hostActivity, getString(R.string.title_lobbymode), t.getMessage(), getString(R.string.label_ok), true, true);
                    }

                    @Override
                    public void onResponse(Call<AppointmentDaysModel> call, Response<AppointmentDaysModel> response) {
                        AppointmentDaysModel responseModel = response.body();
                        if (responseModel == null) {
                            // A missing body is treated as a failure: onFailure dismisses the
                            // dialog and shows the download-failed text.
                            onFailure(call, new IOException(hostActivity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(AvailableDaysFragment.this, progressDialog);
                        // Result code 0 means the days were returned. Any other code is turned
                        // into a message by AppUtils.getErrorMessage.
                        if (responseModel.getGetAvailableDaysToTakeAppointmentResult().getCode() == 0) {

                            if (getActivity() == null || getActivity().isFinishing()
                                    || !isAdded()) {
                                return;
                            }
                            daysModel = responseModel;

                            // The days are copied into a new list for the adapter in the model's
                            // order, so a clicked position also indexes daysModel.
                            ArrayList<String> freeDays = new ArrayList<>();
                            freeDays.addAll(responseModel.getValidAppointmentDaysOut());

                            // The adapter is cleared first, so a reload never keeps the previous
                            // response's rows next to the new list or the empty view.
                            daysList.setAdapter(null);
                            if (freeDays.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                                Locale.getAvailableLocales();
                                daysAdapter = new DaysAdapter(hostActivity, R.layout.availabel_days_spinner, freeDays);
                                daysList.setAdapter(daysAdapter);

                            } else {
                                // With no days, the no-days text is shown; setEmptyView makes the
                                // ListView toggle that view itself while it has no items.
                                emptyView.setVisibility(View.VISIBLE);
                                emptyView.setText(getString(R.string.message_no_days_available));
                                daysList.setEmptyView(emptyView);
                            }
                        } else {
                            if (getActivity() == null || getActivity().isFinishing()
                                    || !isAdded()) {
                                return;
                            }

                            String errorMessage = AppUtils.getErrorMessage(hostActivity, responseModel.getGetAvailableDaysToTakeAppointmentResult().getCode());
                            AppUtils.showMessageDialog(hostActivity, getString(R.string.title_lobbymode), errorMessage, getString(R.string.label_ok), true, true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (getActivity() == null) {
                return;
            }
            // initServerConfig is given this fragment as the RouteListener; its
            // onServerConfigLoaded re-enters loadAvailableDays.
            AppUtils.initServerConfig((AppCompatActivity) getActivity(), this);
        }
    }

    /**
     * Sets up UI components and listeners.
     */
    private void setupViews(View fragmentView) {
        // Must run before any click or load, because the Next handler and loadAvailableDays both
        // read argumentsBundle.
        argumentsBundle = getArguments();
        serviceId = argumentsBundle.getInt(getString(R.string.key_choosen_service_id));
        hostActivity.findViewById(R.id.toolbar_right_icon).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.toolbar_left_icon).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.toolbar_middle_icon).setVisibility(View.GONE);

        ((DrawerLayout) hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ((TextView) hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.title_book_appointment));
        daysList = fragmentView.findViewById(R.id.lv_days_list);
        emptyView = fragmentView.findViewById(R.id.txt_empty_view);

        Button nextButton = fragmentView.findViewById(R.id.bt_next);
        Button homeButton = fragmentView.findViewById(R.id.bt_home);
        // Uses the serviceId read from the arguments a few lines above.
        AppUtils.fetchAdvertisement(hostActivity, serviceId);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with no row tapped, selectedDay is still empty and a dialog asks for a
                // day; after row 2 is tapped it holds the third entry of the model's list and
                // navigation goes ahead.
                if (!selectedDay.equals("")) {
                    Fragment targetFragment = new AppointmentTimeFragment();
                    // The date is written into the same bundle, so the time screen receives
                    // branch, service, name and date together.
                    argumentsBundle.putString(getString(R.string.key_choosen_appointment_date), selectedDay);
                    targetFragment.setArguments(argumentsBundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, targetFragment, AppointmentTimeFragment.class.getSimpleName());
                    transaction.addToBackStack(AvailableDaysFragment.class.getSimpleName());
                    transaction.hide(AvailableDaysFragment.this);
                    transaction.commit();
                } else {
                    AppUtils.showMessageDialog(hostActivity, getString(R.string.title_lobbymode), getString(R.string.message_select_day), getString(R.string.label_ok), false, true);
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                    // overridePendingTransition(0, 0) removes the switch animation, and finish()
                    // closes this activity after the home activity starts.
                    getActivity().overridePendingTransition(0, 0);
                    getActivity().finish();
                }
            }
        });

        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The day is read from daysModel; before the first successful load the list has no
                // rows, so no tap can reach this with daysModel null.
                selectedDay = daysModel.getValidAppointmentDaysOut().get(position);
                // Tells the adapter which row to mark as chosen.
                daysAdapter.setSelectedPosition(position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_take_appointment, null);
        // setupViews relies on hostActivity, which onAttach sets before onCreateView runs.
        setupViews(view);
        ((VisitFeedbackPromptActivity) getActivity()).setMenuIcon(true);
        return view;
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
        ((VisitFeedbackPromptActivity) getActivity()).setMenuIcon(true);
        // The menu icon is reset on every hide or show, but the title is set only when the screen
        // becomes visible again, for example on return from the time screen.
        if (!hidden && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            ((TextView) hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.title_book_appointment));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Days are fetched on every resume; the request needs no location.
        loadAvailableDays();
    }

    @Override
    public void onServerConfigLoaded() {
        // Retries only if configuration produced a check-in client; otherwise nothing more happens
        // until the next resume.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            loadAvailableDays();
        }
    }
}
