/*
 * Shows the service groups one branch offers, joining its ticketing services and its appointment
 * services into one list, with a map that can draw a driving route to the branch. Each resume
 * resets the lists and runs advanceLoad as a small state machine: the tickets request, then the
 * appointments request, then a merge or an error dialog. Every network callback stores its result,
 * moves loadStep on and calls advanceLoad again. When the check-in API is missing,
 * initServerConfig is asked for it and onServerConfigLoaded resumes at the saved step.
 */
package app.appointment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.ServicesInfoOut;
import com.evmenix.cvm2app1.model.ServicesModel;
import com.evmenix.cvm2app1.model.TicketingServiceModel;
import com.evmenix.cvm2app1.model.TicketingServiceModel.ServiceGroupsOutEntity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import app.AppUtils;
import app.DirectionsLoader;
import app.RouteListener;
import app.adapter.ServiceGroupAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Implements RouteListener so AppUtils.initServerConfig can call back onServerConfigLoaded, and
 * OnMapReadyCallback so getMapAsync can hand over the GoogleMap.
 */
public class ServicesFragment2 extends Fragment implements RouteListener, OnMapReadyCallback {

    /**
     * Set in onAttach only when the host is an AppCompatActivity; elsewhere it is cast to
     * VisitFeedbackPromptActivity for the menu icon.
     */
    private AppCompatActivity activity;
    private SupportMapFragment mapFragment;
    private ListView servicesList;
    private TextView emptyText, titleText;
    /**
     * ticketGroups and appointmentGroups hold the groups of each response; mergedGroups is the
     * list the adapter shows, filled in place by mergeServices.
     */
    private ArrayList<TicketingServiceModel.ServiceGroupsOutEntity> ticketGroups, appointmentGroups, mergedGroups;
    private ServiceGroupAdapter servicesAdapter;
    private Bundle arguments;
    public RelativeLayout placeholderLayout;
    private Button refreshButton;
    private GoogleMap mapController;
    private String branchName;
    /**
     * Status codes of the two responses: 0 means success, both are reset to 0 at Init, and -1 is
     * handled as a connection failure.
     */
    private int appointmentStatusCode, ticketStatusCode;
    /**
     * Set to true only in the successful merge branch of advanceLoad and never cleared here.
     */
    private boolean dataLoaded;

    /**
     * Steps of advanceLoad; a network step is left by its request callback, not by advanceLoad
     * itself, and Done matches no branch, so reaching it ends the chain.
     */
    private enum LoadStep {
        Init,
        GetTicket,
        GetAppointment,
        Merge,
        Done
    }

    ;

    private LoadStep loadStep;

    /**
     * If the context is not an AppCompatActivity, activity stays null and the guards in
     * onHiddenChanged and advanceLoad return early.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Get preferred language:
        String language = CVMMobilityApplication.getInstance().getPreferences().getString(activity.getString(R.string.PREF_LANGUAGE), "en");
        //Set preferred language:
        AppUtils.setAppLocale(activity, language);

        // Inflated after the locale change so the layout's strings come out in the preferred
        // language.
        View parentView = inflater.inflate(R.layout.fragment_preferred_branches, null);

        //Initialize map:
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.FragPrefBranch_map);
        // The map fragment sits inside this layout and is found through the child fragment
        // manager; onCreate, onResume, onPause and onLowMemory are forwarded to it so it follows
        // this fragment's lifecycle.
        mapFragment.onCreate(savedInstanceState);

        //Initialize map, if not initialized:
        initMap();

        //Initialize UI elements:
        bindViews(parentView);

        //Enable menu icon:
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);
        return parentView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Guards against calls that arrive while the host is finishing or after this fragment is
        // detached.
        if (activity == null || activity.isFinishing() || !isAdded())
            return;
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);
        // The refresh button and title belong to the activity layout, so they are set again when
        // this fragment is shown, for example after back from the ServicesFragment added over it.
        if (!hidden) {
            //Show pref branches refresh button:
            refreshButton.setVisibility(View.VISIBLE);
            //Show pref branches fragment title:
            titleText.setText(branchName);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh button is part of the activity, so without this it would stay visible after
        // this view is gone.
        refreshButton.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        mapFragment.onPause();
        super.onPause();
    }


    @Override
    public void onResume() {
        mapFragment.onResume();
        //Show or hide text view containing "no results" message:
        if (AppUtils.showNoConnectionDialog(activity, false, false)) {
            ticketGroups = new ArrayList<ServiceGroupsOutEntity>();
            appointmentGroups = new ArrayList<ServiceGroupsOutEntity>();
            mergedGroups = new ArrayList<ServiceGroupsOutEntity>();
            //Check internet connection:
            if (AppUtils.showNoConnectionDialog(activity, false, false)) {
                mergedGroups = new ArrayList<>();
                // The adapter is rebuilt on the new mergedGroups, which is the same list
                // advanceLoad clears and mergeServices fills, so the loaded groups appear in it.
                servicesAdapter = new ServiceGroupAdapter(activity, R.layout.listview_services_row, mergedGroups);
                servicesList.setAdapter(servicesAdapter);
                //First load available tickets:
                loadStep = LoadStep.Init;
                // Init clears the lists, codes and visible rows, then the same call goes on to
                // request tickets.
                advanceLoad();
            }
            emptyText.setVisibility(View.GONE);
        } else {
            // Without a connection no request is made and the empty view shows the no-connection
            // message.
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.error_message_no_internet_connection));
        }
        super.onResume();
    }

    //Initialize map, if not initialized:
    private void initMap() {
        // Only requests the map while none is stored; onMapReady receives it.
        if (mapController == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.FragPrefBranch_map)).getMapAsync(this);
        }
    }

    //Map is ready:
    @Override
    public void onMapReady(GoogleMap map) {
        // Kept for enableMyLocation and for DirectionsLoader in showRouteMap.
        mapController = map;
        //Check, if app has enough permission to enable user's location or not:
        enableMyLocation();
    }

    //Check, if app has enough permission to enable user's location or not:
    private void enableMyLocation() {
        // The built-in button is hidden; the location layer is turned on only when fine or coarse
        // location is granted, because setMyLocationEnabled throws a SecurityException without
        // either.
        mapController.getUiSettings().setMyLocationButtonEnabled(false);
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mapController.setMyLocationEnabled(true);
        }

        try {
            // A failure here is only logged.
            MapsInitializer.initialize(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Initialize UI elements:
    private void bindViews(View parentView) {
        //Initialize the list view and text view which will hold the result:
        servicesList = parentView.findViewById(R.id.FragPrefBranch_listView);
        emptyText = parentView.findViewById(R.id.FragPrefBranch_emptyText);
        // Title and refresh button are looked up in the activity, not in this fragment's view.
        titleText = activity.findViewById(R.id.titleText);
        refreshButton = activity.findViewById(R.id.Dashboard_refreshButton);
        activity.findViewById(R.id.Dashboard_menuLeftButton).setVisibility(View.GONE);
        activity.findViewById(R.id.Dashboard_backButton).setVisibility(View.GONE);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        // The drawer is locked closed and the activity's menu and back buttons hidden while this
        // screen is set up.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        placeholderLayout = parentView.findViewById(R.id.FragPrefBranch_placeholderLayout);
        if (getArguments() != null) {
            arguments = getArguments();
        }

        //Load advertisement:
        AppUtils.loadAdvertisement(activity);
        //Show loading text:
        servicesList.setEmptyView(emptyText);
        //Get branch name:
        branchName = arguments.getString(getString(R.string.param_branch_name), "");
        //Set title text:
        titleText.setText(branchName);
        //Show refresh button:
        refreshButton.setVisibility(View.VISIBLE);

        //Show location:
        refreshButton.setText(getString(R.string.title_list_show_location));
        // The route is drawn only when AppUtils reports the location ready; otherwise a location
        // dialog appears, and only if the application has location dialogs enabled.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check, if location is ready or not:
                boolean hasLocation = AppUtils.isLocationReady(activity, true);
                //Location is ready, then proceed:
                if (hasLocation) {
                    showRouteMap();
                } else if (CVMMobilityApplication.getInstance().isLocationDialogEnabled()) {
                    //If GPS is turned off, then show appropriate dialog:
                    AppUtils.showLocationPermissionDialog(activity);
                }

            }
        });

        // Open the services of the selected group
        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View item, int position, long rowId) {
                try {
                    // A group with ID 0 gets the generic "other" title; any other group is named
                    // by AppUtils. Any exception is only logged.
                    if (mergedGroups.get(position).getID() == 0) {
                        showServicesFragment(mergedGroups.get(position).getServices(), getString(R.string.title_frag_other));
                    } else {
                        showServicesFragment(mergedGroups.get(position).getServices(), AppUtils.getServiceGroupName(activity, mergedGroups.get(position)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //Show servies fragment:
    private void showServicesFragment(List<ServicesInfoOut> servicesInfoOut, String titleText) {
        //Create fragment:
        Fragment servicesFragment = new ServicesFragment();
        // The child receives this fragment's arguments, so branch data such as the branch id
        // passes on, plus the group's services as Gson JSON under "services" and the title.
        Bundle data = getArguments();
        data.putString("services", new Gson().toJson(servicesInfoOut));
        Log.e("TAG", "" + new Gson().toJson(servicesInfoOut));
        data.putString(getString(R.string.param_title_text), titleText);
        servicesFragment.setArguments(data);

        //Show fragment:
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added with this fragment hidden rather than replaced, so this view and its loaded list
        // stay; back pops to it and onHiddenChanged(false) restores the title and refresh button.
        transaction.add(R.id.fragment_container, servicesFragment, ServicesFragment.class.getSimpleName());
        transaction.addToBackStack(ServicesFragment2.class.getSimpleName());
        transaction.hide(this);
        transaction.commit();

    }

    private void showRouteMap() {
        // Missing user coordinates fall back to the fixed pair given here; missing branch
        // coordinates fall back to 0.0, 0.0.
        double latitude = arguments.getDouble(getString(R.string.param_latitude), 31.9566);
        double longitude = arguments.getDouble(getString(R.string.param_longitude), 35.9457);
        double branchLatitude = arguments.getDouble(getString(R.string.param_branch_latitude), 0.0);
        double branchLongitude = arguments.getDouble(getString(R.string.param_branch_longitude), 0.0);

        //Create source and destination positions:
        LatLng sourceLatLng = new LatLng(latitude, longitude);
        // DirectionsLoader gets the stored map, both points, driving mode and branch name; nothing
        // is kept from it here.
        LatLng destinationLatLng = new LatLng(branchLatitude, branchLongitude);

        //Load directions to the branch:
        new DirectionsLoader(activity, mapController, sourceLatLng, destinationLatLng, getString(R.string.travel_mode_driving), branchName);
    }

    //Run the next loading step (tickets, appointments, merge):
    private void advanceLoad() {
        // Request callbacks may arrive after the screen was left; then the chain stops without
        // touching views.
        if (activity == null || activity.isFinishing() || !isAdded())
            return;
        if (loadStep == LoadStep.Init) {
            appointmentGroups.clear();
            appointmentStatusCode = 0;
            ticketGroups.clear();
            ticketStatusCode = 0;
            mergedGroups.clear();
            servicesAdapter.notifyDataSetChanged();
            loadStep = LoadStep.GetTicket;

        }
        // loadTickets either enqueues the request, leaving loadStep at GetTicket so the branches
        // below skip until the callback sets GetAppointment and calls back in, or waits for
        // onServerConfigLoaded.
        if (loadStep == LoadStep.GetTicket) {
            loadTickets();
        }
        if (loadStep == LoadStep.GetAppointment) {

            loadAppointments();
        }
        // Reached only from the appointments response; Done is set first so a later call runs
        // nothing.
        if (loadStep == LoadStep.Merge) {
            loadStep = LoadStep.Done;

            // The error path runs only when both lists are empty: ticket code 5 with no groups but
            // appointment code 0 with two groups goes to the merge and shows just those two.
            if (ticketGroups.size() == 0 && appointmentGroups.size() == 0) {
                String error;
                // A ticket error takes priority over an appointment error; -1 sets the
                // connection-failed text in the empty view as well as in the dialog.
                if (ticketStatusCode != 0) {
                    if (ticketStatusCode == -1) {
                        Log.e("15Second Completed", "TimeOut");
                        error = getString(R.string.error_message_connection_failed);
                        emptyText.setText(getString(R.string.error_message_connection_failed));
                    } else {
                        error = AppUtils.getTicketErrorMessage(activity, ticketStatusCode);
                    }
                } else {
                    // Both requests succeeded with no groups: no dialog, and the list stays empty
                    // with emptyText as its empty view.
                    if (appointmentStatusCode == 0) {
                        return;
                    }
                    if (appointmentStatusCode == -1) {
                        Log.e("15Second Completed", "TimeOut");
                        error = getString(R.string.error_message_connection_failed);
                        emptyText.setText(getString(R.string.error_message_connection_failed));
                    } else {
                        error = AppUtils.getErrorMessage(activity, appointmentStatusCode);
                    }
                }
                AppUtils.showMessageDialog(activity, getString(R.string.message_title_error), error, getString(R.string.button_ok), false, true);
            } else {
                // mergeServices adds into the mergedGroups field and returns that same list, so
                // the adapter built on it in onResume shows the result.
                mergedGroups = mergeServices(ticketGroups, appointmentGroups);
                Log.e("SIZE", "Size of list==>>" + mergedGroups.size());
                servicesList.setAdapter(servicesAdapter);
                dataLoaded = true;
                servicesAdapter.notifyDataSetChanged();
            }
        }
    }

    //Load available appointment services:
    private void loadAppointments() {
        if (!isAdded())
            return;
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            //Create dialog:
            final ProgressDialog dialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.message_title_progress), true);
            // Same request body as for tickets: the branch id from the arguments, no segment and
            // no groups.
            String jsonData = buildRequestJson(arguments.getInt(getString(R.string.param_branch_id)), "", null);
            try {
                //Prepare data:
                RequestBody data = RequestBody.create(MediaType.parse(getString(R.string.json_media_type)), jsonData);
                //Load data from API:
                CVMMobilityApplication.getInstance().getCheckInApi().getAvailableServicesInfoGroupAppointment(data).enqueue(new Callback<TicketingServiceModel>() {
                    @Override
                    public void onFailure(Call<TicketingServiceModel> call, Throwable t) {
                        //Dismiss dialog:
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment2.this, dialog);
                        // Done then advanceLoad means no further step runs, so the merge is
                        // skipped and the list stays empty; the dialog appears only while still
                        // attached.
                        loadStep = LoadStep.Done;
                        //Show failure message, if the screen is still shown:
                        if (activity != null && !activity.isFinishing() && isAdded()) {
                            AppUtils.showMessageDialog(activity, getString(R.string.message_title_error), t.getMessage(), getString(R.string.button_ok), true, true);
                        }
                        advanceLoad();
                    }

                    @Override
                    public void onResponse(Call<TicketingServiceModel> call, Response<TicketingServiceModel> response) {
                        //Get data:
                        TicketingServiceModel serviceResponse = response.body();
                        if (serviceResponse == null) {
                            // A response without a body is handled like a network failure,
                            // carrying the server-failed message.
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        // Set whatever the status code, so the following advanceLoad runs the
                        // merge step.
                        loadStep = LoadStep.Merge;
                        //Dismiss dialog:
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment2.this, dialog);
                        appointmentStatusCode = serviceResponse.getGetAvailableServicesInfoUnderGroupsResult().getCode();
                        // Groups are taken only on code 0; otherwise appointmentGroups stays as
                        // Init cleared it and the code picks the error message in advanceLoad.
                        if (appointmentStatusCode == 0) {
                            if (serviceResponse.getServiceGroupsOut() != null)
                                appointmentGroups = (ArrayList<ServiceGroupsOutEntity>) serviceResponse.getServiceGroupsOut();
                        }
                        advanceLoad();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The step is kept so that a later advanceLoad retries this request once the check-in
            // API exists, for example through onServerConfigLoaded.
            loadStep = LoadStep.GetAppointment;
            AppUtils.initServerConfig(activity, this);
        }
    }

    //Load available ticket services:
    private void loadTickets() {
        if (!isAdded())
            return;
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            //Create dialog:
            final ProgressDialog dialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.message_title_progress), true);
            String jsonData = buildRequestJson(arguments.getInt(getString(R.string.param_branch_id)), "", null);
            try {
                //Prepare data:
                RequestBody data = RequestBody.create(MediaType.parse(getString(R.string.json_media_type)), jsonData);
                //Load data from API:
                CVMMobilityApplication.getInstance().getCheckInApi().getTicketingAvailableService(data).enqueue(new Callback<TicketingServiceModel>() {
                    @Override
                    public void onFailure(Call<TicketingServiceModel> call, Throwable t) {
                        //Dismiss dialog:
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment2.this, dialog);
                        // Ending at Done here means appointments are never requested after a
                        // failed tickets call.
                        loadStep = LoadStep.Done;
                        //Show failure message, if the screen is still shown:
                        if (activity != null && !activity.isFinishing() && isAdded()) {
                            AppUtils.showMessageDialog(activity, getString(R.string.message_title_error), t.getMessage(), getString(R.string.button_ok), true, true);
                        }
                        advanceLoad();
                    }

                    @Override
                    public void onResponse(Call<TicketingServiceModel> call, Response<TicketingServiceModel> response) {
                        //Get data:
                        TicketingServiceModel serviceResponse = response.body();
                        if (serviceResponse == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        // Set whatever the status code, so a ticket error still lets the
                        // appointments request run.
                        loadStep = LoadStep.GetAppointment;
                        //Dismiss dialog:
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment2.this, dialog);
                        //If status code = 0 (e.g. success), then load all data:
                        ticketStatusCode = serviceResponse.getGetAvailableServicesInfoUnderGroupsResult().getCode();
                        // On success the response list replaces the ticketGroups field; the list
                        // Init cleared is dropped.
                        if (ticketStatusCode == 0) {
                            if (serviceResponse.getServiceGroupsOut() != null)
                                ticketGroups = (ArrayList<ServiceGroupsOutEntity>) serviceResponse.getServiceGroupsOut();
                        }
                        advanceLoad();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The step stays GetTicket so onServerConfigLoaded restarts at the tickets request.
            loadStep = LoadStep.GetTicket;
            AppUtils.initServerConfig(activity, this);
        }
    }

    //Convert incoming data to JSON:
    private String buildRequestJson(int branchId, String segmentIdentification, ArrayList<ServicesModel> servicesOut) {
        // SegmentIdentificationIn is always sent empty; both callers pass null services, and
        // org.json drops a key put with null, so ServiceGroupsOut is then absent. A JSONException
        // is only logged and the object built so far is sent.
        JSONObject requestBody = new JSONObject();
        try {
            //Add params:
            requestBody.put("BranchIDIn", branchId);
            requestBody.put("SegmentIdentificationIn", "");
            requestBody.put("ServiceGroupsOut", servicesOut);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        return requestBody.toString();
    }

    // Ticket and appointment groups merged into service groups
    private ArrayList<ServiceGroupsOutEntity> mergeServices(ArrayList<ServiceGroupsOutEntity> servicesGroupsTicket, ArrayList<ServiceGroupsOutEntity> servicesGroupsAppointment) {

        // Appointment services are not valid for walk-in
        for (int i = 0; i < servicesGroupsAppointment.size(); i++) {
            // Every appointment service is marked as not valid for walk-in.
            List<ServicesInfoOut> servicesInfoOuts = servicesGroupsAppointment.get(i).getServices();
            for (int j = 0; j < servicesInfoOuts.size(); j++) {
                servicesInfoOuts.get(j).setValidForWalkIn(false);
            }
        }

        // Ticket services are valid for walk-in unless the value exceeds the remote branch radius
        boolean shouldAddWalkIn = !(getArguments().getDouble(getString(R.string.branch_distance)) > Double.valueOf(activity.getString(R.string.remote_branch_radius)));
        // shouldAddWalkIn is true when the branch_distance argument is not above
        // remote_branch_radius: distance 0.8 with radius 1 gives true, 1.5 gives false; a missing
        // distance reads as 0.0.
        for (int i = 0; i < servicesGroupsTicket.size(); i++) {
            List<ServicesInfoOut> servicesInfoOuts = servicesGroupsTicket.get(i).getServices();
            for (int j = 0; j < servicesInfoOuts.size(); j++) {
                servicesInfoOuts.get(j).setValidForWalkIn(shouldAddWalkIn);
            }
        }

        // Groups with the same ID get one merged service list, and the ticket group object is
        // stored in both lists, so later the ID check sees it once in mergedGroups.
        for (int i = 0; i < servicesGroupsTicket.size(); i++) {
            for (int j = 0; j < servicesGroupsAppointment.size(); j++) {
                if (servicesGroupsTicket.get(i).getID() == servicesGroupsAppointment.get(j).getID()) {
                    //For validforappointnment use the value of the appointment service
                    List<ServicesInfoOut> services = mergeServiceList(servicesGroupsTicket.get(i).getServices(), servicesGroupsAppointment.get(j).getServices());
                    ServiceGroupsOutEntity serviceGroups = servicesGroupsTicket.get(i);
                    Log.e("LENGHT", "ticket==>" + servicesGroupsTicket.get(i).getServices().size());
                    Log.e("LENGHT", "appointment==>" + servicesGroupsAppointment.get(j).getServices().size());
                    serviceGroups.setServices(services);
                    Log.e("LENGHT", "finalout==>" + servicesGroupsAppointment.get(j).getServices().size());
                    servicesGroupsTicket.set(i, serviceGroups);
                    servicesGroupsAppointment.set(j, serviceGroups);
                }
            }
        }
        // Appointment groups come first in their order, then ticket groups whose ID is not present
        // yet: tickets {1,2} and appointments {2,3} give [2 merged, 3, 1].
        mergedGroups.addAll(servicesGroupsAppointment);
        for (int i = 0; i < servicesGroupsTicket.size(); i++) {
            boolean isGroupExistInExistsingList = false;
            for (int j = 0; j < mergedGroups.size(); j++) {
                if (servicesGroupsTicket.get(i).getID() == mergedGroups.get(j).getID()) {
                    isGroupExistInExistsingList = true;
                    break;
                }
            }
            if (!isGroupExistInExistsingList) {
                mergedGroups.add(servicesGroupsTicket.get(i));
            }
        }

        return mergedGroups;
    }

    // give merged service List
    private List<ServicesInfoOut> mergeServiceList(List<ServicesInfoOut> ticketServices, List<ServicesInfoOut> appointmentServices) {
        for (int i = 0; i < ticketServices.size(); i++) {
            for (int j = 0; j < appointmentServices.size(); j++) {
                // IDs are compared with equals; a matching ticket service takes the appointment's
                // validForAppointment, keeps its own walk-in flag and replaces the entry in both
                // lists.
                if (ticketServices.get(i).getService().getID().equals(appointmentServices.get(j).getService().getID())) {
                    ServicesInfoOut servicesInfoOutsNew = ticketServices.get(i);
                    servicesInfoOutsNew.setValidForAppointment(appointmentServices.get(j).getValidForAppointment());
                    Log.e("TAG", "servicesInfoOutsNew=>" + servicesInfoOutsNew.getValidForAppointment());
                    appointmentServices.set(j, servicesInfoOutsNew);
                    ticketServices.set(i, servicesInfoOutsNew);
                }
            }
        }
        // Appending and then removing repeated IDs keeps the first occurrence: ticket [A,B] and
        // appointment [B',C] become [B,C], then [B,C,A,B], then [B,C,A]. Repeated IDs inside one
        // response are reduced to one as well.
        appointmentServices.addAll(ticketServices);
        // remove duplicate list
        Set<Object> ids = new HashSet<>();
        for (Iterator<ServicesInfoOut> iter = appointmentServices.iterator(); iter.hasNext(); ) {
            ServicesInfoOut element = iter.next();
            if (!ids.add(element.getService().getID()))
                iter.remove();
        }
        // The appointment list is changed in place and returned.
        return appointmentServices;
    }

    public void setContentVisible(boolean visible) {
        if (visible) {
            // Shows the list, title and the activity's bottom layout and hides placeholderLayout;
            // false does the reverse. The empty view is set again when shown.
            activity.findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            servicesList.setVisibility(View.VISIBLE);
            servicesList.setEmptyView(emptyText);
        } else {
            activity.findViewById(R.id.bottomLayout).setVisibility(View.GONE);
            placeholderLayout.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            servicesList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onServerConfigLoaded() {
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            // advanceLoad resumes from the stored step, GetTicket or GetAppointment, whichever
            // request found the API missing.
            advanceLoad();
        }
    }

    public boolean isDataLoaded() {
        // True once a merge has filled the list.
        return dataLoaded;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }
}
