/*
 * Lists the free appointment times for the branch, service and day passed in the fragment
 * arguments, and lets the user pick one. onResume checks the connection and calls
 * loadAvailableTimes. That posts a JSON body to the check-in API and fills the list from the
 * response. If the API is not ready yet, the server config is requested and onServerConfigLoaded
 * retries. The response model, the adapter and the picked time are shared between the callback and
 * the click listeners. Confirm adds the time to the argument bundle and pushes
 * ConfirmAppointmentFragment on top while this fragment is hidden.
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

import app.AppUtils;
import app.RouteListener;
import app.adapter.SelectableStringAdapter;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.AppointmentTimeModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.IOException;

public class AppointmentTimeFragment extends Fragment implements RouteListener {

    private AppCompatActivity hostActivity;
    private ListView listView;
    private TextView textViewEmpty;
    /**
     * Stays empty until a row is tapped. The confirm button refuses to move on while it is empty.
     */
    private String actualTime ="";
    /**
     * Holds the last response that returned code 0. The item click reads the time at the tapped
     * position from it. That position matches the adapter, because the adapter was built from a
     * copy of the same list in the same order.
     */
    private AppointmentTimeModel timeModel;
    private SelectableStringAdapter arrayAdapter;
    private Bundle bundle;
    private int serviceId;



    /**
     * Builds the request body for the day's free times. The caller passes null for the time list,
     * and org.json's put with a null value removes the key, so the body carries only the branch,
     * service and day. A JSONException is printed, and whatever was put before it is still
     * returned.
     */
    private String getDayAvailableTimeJsonData(int branchId, int serviceId, String appointmentDate, ArrayList<String> validDayAppointmentTimes){

        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("BranchIDIn",branchId);                         //branch id
            jsonObject.put("ServiceIDIn",serviceId);                       //service id
            jsonObject.put("AppointmentDayIn",appointmentDate);            //appointment date
            jsonObject.put("ValidDayAppointmentTimesOut",validDayAppointmentTimes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void loadAvailableTimes(){
        if (!isAdded()) return;
        // Without a check-in API, the server config is requested with this fragment as
        // RouteListener; onServerConfigLoaded retries the load once the API exists.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            // Shown before the request. Both callbacks dismiss it through
            // AppUtils.dismissFragmentProgressDialog, including the null-body path, which goes
            // through onFailure.
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.message_please_wait), true);
            int branchId = bundle.getInt(getString(R.string.message_bundle_args_branch_id));
            int serviceId = bundle.getInt(getString(R.string.message_bundle_args_service_id));
            String appointmentDay = bundle.getString(getString(R.string.message_bundle_args_appointment_day));
            String getAvailableAppointmentTimeArguments = getDayAvailableTimeJsonData(branchId, serviceId, appointmentDay,null);

            try {
                RequestBody body=RequestBody.create(MediaType.parse(getString(R.string.media_request)),getAvailableAppointmentTimeArguments);
                CVMMobilityApplication.getInstance().getCheckInApi().getDayAvailableTimes(body).enqueue(new Callback<AppointmentTimeModel>() {
                    @Override
                    public void onResponse(Call<AppointmentTimeModel> call, Response<AppointmentTimeModel> response) {
                        // Retrofit gives a null body for an unsuccessful HTTP response or an empty
                        // payload. That case is sent to onFailure with the download_server_failed
                        // text as its message.
                        AppointmentTimeModel model = response.body();
                        if (model == null) {
                            onFailure(call, new IOException(hostActivity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(AppointmentTimeFragment.this,progressDialog);
                        // Only code 0 fills the list. Any other code is turned into a message by
                        // AppUtils.getErrorMessage and shown in an error dialog.
                        if(model.getGetDayAvailableTimesToTakeAppointmentResult().getCode()==0) {
                            if(!isAdded()) return;
                            timeModel = model;
                            ArrayList<String> availableTimes = new ArrayList<String>();
                            availableTimes.addAll(model.getValidDayAppointmentTimesOut());
                            // The old adapter is cleared first, so times from an earlier load do
                            // not stay on screen when the new list is empty.
                            listView.setAdapter(null);
                            if (availableTimes.size() > 0) {
                                textViewEmpty.setVisibility(View.GONE);
                                arrayAdapter = new SelectableStringAdapter(hostActivity, R.layout.item_valid_time, availableTimes);
                                listView.setAdapter(arrayAdapter);
                            } else {
                                textViewEmpty.setVisibility(View.VISIBLE);
                                textViewEmpty.setText(getString(R.string.message_no_available_time));
                                listView.setEmptyView(textViewEmpty);
                            }
                        }
                        else {
                            if(isAdded()) {
                                String errorMessage = AppUtils.getErrorMessage(hostActivity, model.getGetDayAvailableTimesToTakeAppointmentResult().getCode());
                                AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), errorMessage, getString(R.string.message_button_ok), true, true);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AppointmentTimeModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(AppointmentTimeFragment.this,progressDialog);
                        if(isAdded()) {
                            AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), t.getMessage(), getString(R.string.message_button_ok), true, true);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            AppUtils.initServerConfig(hostActivity, this);
        }
    }

    /**
     * Reads the arguments into the bundle field, which loadAvailableTimes later uses, and hides
     * and locks the host's toolbar items and drawer. It then caches the list and empty view and
     * wires the confirm, back and item-click listeners.
     */
    private void bindViews(View rootView){
        bundle  = getArguments();
        // Used here only to pick the advertisement.
        serviceId = bundle.getInt(getString(R.string.message_bundle_args_service_id));

        hostActivity.findViewById(R.id.frame_spinner).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.image_language).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.image_notification).setVisibility(View.GONE);

        ((DrawerLayout)hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        listView = rootView.findViewById(R.id.lv_appointment_time);
        textViewEmpty = rootView.findViewById(R.id.tv_appointment_time_empty);
        Button buttonConfirm = rootView.findViewById(R.id.btn_time_confirm);
        Button buttonBack = rootView.findViewById(R.id.btn_time_back);

        AppUtils.fetchAdvertisement(hostActivity, serviceId);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getArguments returns this fragment's own bundle, so the actual time is written
                // into it and the same object is handed to ConfirmAppointmentFragment. The new
                // fragment is added and this one hidden, not replaced. Popping the back stack
                // therefore shows this fragment again through onHiddenChanged, with its list and
                // selection still in place.
                if (actualTime != "") {
                    Fragment confirmAppointmentFragment = new ConfirmAppointmentFragment();
                    Bundle arguments = getArguments();
                    arguments.putString(getString(R.string.message_bundle_args_actual_time), actualTime);
                    confirmAppointmentFragment.setArguments(arguments);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, confirmAppointmentFragment, ConfirmAppointmentFragment.class.getSimpleName());
                    transaction.addToBackStack(AppointmentTimeFragment.class.getSimpleName());
                    transaction.hide(AppointmentTimeFragment.this);
                    transaction.commit();

                } else {
                    AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), getString(R.string.message_no_available_time_selected), getString(R.string.message_button_ok), false, true);
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to HomeActivity without animation and finishes the host, dropping this
                // screen from the back stack.
                Intent i = new Intent(getActivity(), HomeActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The time is taken from the model rather than the adapter, and selectPosition
                // marks the row so the choice stays visible.
                actualTime = timeModel.getValidDayAppointmentTimesOut().get(position);
                arrayAdapter.selectPosition(position);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The fragment manager places the returned view in the container.
        View v = inflater.inflate(R.layout.fragment_appointment_time, null);
        bindViews(v);
        ((VisitFeedbackPromptActivity)getActivity()).setMenuIcon(true);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        ((VisitFeedbackPromptActivity)getActivity()).setMenuIcon(true);
        // The menu icon is set on every change, and the title only when the fragment is shown
        // again, for example after a back-stack pop from the confirm screen.
        if(!hidden){
            ((TextView)hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.btn_text_appointment_time));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the connection check passes, the times are loaded on every resume. Otherwise the
        // empty view is shown over the list.
        if(AppUtils.showNoConnectionDialog(hostActivity,true,false))
            loadAvailableTimes();
        else{
            textViewEmpty.setVisibility(View.VISIBLE);
            listView.setEmptyView(textViewEmpty);
        }
    }

    @Override
    public void onServerConfigLoaded() {
        if(CVMMobilityApplication.getInstance().getCheckInApi()!=null) {
            loadAvailableTimes();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must also be a VisitFeedbackPromptActivity, since onCreateView and onHiddenChanged cast to
        // it.
        if(context instanceof AppCompatActivity){
            hostActivity = (AppCompatActivity)context;
        }
    }

}
