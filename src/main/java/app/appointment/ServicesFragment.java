/*
 * Lists the services a branch offers and sends the user to an appointment or walk-in flow for the
 * one they tap; a map child fragment can also draw a route to the branch. onAttach stores the
 * activity, onCreateView inflates the layout and asks for the map, onActivityCreated runs
 * setupViews (which reads the arguments), and onResume loads the services. Services come either
 * from a "services" JSON argument or from two chained API calls: the appointment services are
 * fetched first, then the ticketing services, and mergeServices combines them into services.
 * useTicketing records which of the two calls to resume once the server config has loaded.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.AppUtils;
import app.DirectionsLoader;
import app.RouteListener;
import app.adapter.ServicesInfoAdapter;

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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.ServicesInfoOut;
import com.evmenix.cvm2app1.model.ServicesModel;
import com.evmenix.cvm2app1.model.TicketingServiceModel;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;

public class ServicesFragment extends Fragment implements RouteListener, OnMapReadyCallback {

    private View rootView;
    private AppCompatActivity activity;

    private TextView emptyText, titleText;
    private ListView servicesList;
    private Button actionButton;
    /**
     * Shown and hidden by setContentVisible, opposite to the service list.
     */
    public RelativeLayout mapContainer;
    /**
     * Null until onMapReady delivers the map; initMap only requests it while it is null.
     */
    private GoogleMap googleMap;//map
    /**
     * Holds this fragment's own arguments Bundle, set in setupViews; onResume, showMap and the
     * loaders read it, so setupViews must run before them.
     */
    private Bundle args;
    /**
     * Backs the list adapter; item click positions index into it.
     */
    ArrayList<ServicesInfoOut> services = null;
    private String title = "";
    /**
     * True when the ticketing call, rather than the appointment call, was waiting for server
     * config.
     */
    private boolean useTicketing = false;
    /**
     * Filled by the appointment call and read by the ticketing callback, which runs only after it.
     */
    private ArrayList<ServicesInfoOut> appointmentServices = null;
    /**
     * Result codes of the two calls: 0 means success, and -1 is reported as a server error when no
     * services are shown.
     */
    private int ticketingCode;
    private int servicesCode;
    SupportMapFragment mapFragment;
    /**
     * Becomes true once a non-empty list has been set on the adapter; nothing in this class sets
     * it back to false.
     */
    private boolean dataLoaded;

    private void showMap() {
        // Missing coordinates fall back to the defaults given here; a missing branch position
        // becomes 0,0.
        double myLat = args.getDouble(getString(R.string.latitude), 31.9566), myLong = args.getDouble(getString(R.string.longitude), 35.9457), branchLat = args.getDouble(getString(R.string.branch_latitude), 0.0d), branchLong = args.getDouble(getString(R.string.branch_longitude), 0.0d);
        LatLng sourceLatLang = new LatLng(myLat, myLong), destLatLang = new LatLng(branchLat, branchLong);
        // The loader object is not kept; it receives the map, both points, an address label and
        // the branch title.
        new DirectionsLoader(activity, googleMap, sourceLatLang, destLatLang,
                getString(R.string.map_address), title);
    }

    /**
     * Called with null groups, which JSONObject.put drops, so for branch 12 the body is
     * {"BranchIDIn":12}.
     */
    private String buildServicesRequest(final int branchId, final ArrayList<ServicesModel> serviceGroups) {
        JSONObject json = new JSONObject();
        try {
            json.put("BranchIDIn", branchId);
            json.put("ServicesInfoOut", serviceGroups);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void loadServicesFromApi() {
        if (!isAdded()) {
            return;
        }
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            // A missing branch id argument makes getInt return 0.
            final String requestString = buildServicesRequest(args.getInt(getString(R.string.branch_id)), null);
            try {
                final RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.json_format)), requestString);
                CVMMobilityApplication.getInstance().getCheckInApi().getAvailableServicesInfo(body).enqueue(new Callback<ServicesModel>() {
                    @Override
                    public void onResponse(Call<ServicesModel> call, Response<ServicesModel> response) {
                        final ServicesModel servicesModel = response.body();
                        if (servicesModel == null) {
                            // A missing body goes through onFailure so the dialog is closed and
                            // the error text is shown.
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        // appointmentServices is reset to an empty list even when the code is
                        // nonzero, so the merge step always gets a list.
                        servicesCode = servicesModel.getGetAvailableServicesInfoResult().getCode();
                        appointmentServices = new ArrayList<>();
                        if (servicesCode == 0) {
                            {

                                Log.e("getCode = ", "0");
                                if (servicesModel.getServicesInfoOut() != null) {
                                    appointmentServices.addAll(servicesModel.getServicesInfoOut());
                                }
                            }
                        }
                        // The list is cleared before the second call; the ticketing response sets
                        // the final adapter.
                        servicesList.setAdapter(null);
                        // The ticketing request starts only after the appointment response has
                        // been stored, which is what lets the merge use both.
                        loadTicketingServices();
                    }

                    @Override
                    public void onFailure(Call<ServicesModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        // On failure the ticketing call is never made, so the list stays empty and
                        // the empty view shows the server error.
                        AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.server_error), getString(R.string.ok), true, true);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getString(R.string.server_error));
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Records which load onServerConfigLoaded should resume once the server config has been set
            // up.
            useTicketing = false;
            // Nothing is loaded here; loading resumes in onServerConfigLoaded.
            AppUtils.initServerConfig(activity, this);
        }
    }

    /**
     * Parses a JSON array passed in the arguments, converting each element to a ServicesInfoOut
     * with Gson. An empty array sets no adapter, so the empty view stays. A parse error stops the
     * loop and is printed without setting an adapter.
     */
    private void loadServicesFromJson(String result) {
        try {
            final JSONArray servicesArray = new JSONArray(result);
            services = new ArrayList<>();
            for (int i = 0; i < servicesArray.length(); i++) {
                final ServicesInfoOut service = new Gson().fromJson(servicesArray.getJSONObject(i).toString(), ServicesInfoOut.class);
                services.add(service);
            }
            if (services.size() > 0) {
                servicesList.setAdapter(new ServicesInfoAdapter(activity, R.layout.item_service, services));
                dataLoaded = true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The code parameter is not written to the body. Null groups are dropped by put, so branch 12
     * gives {"BranchIDIn":12,"SegmentIdentificationIn":""}.
     */
    private String buildTicketingRequest(final int branchId, final String code, final ArrayList<ServicesModel> serviceGroups) {
        JSONObject json = new JSONObject();
        try {
            json.put("BranchIDIn", branchId);
            json.put("SegmentIdentificationIn", "");
            json.put("ServiceGroupsOut", serviceGroups);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void loadTicketingServices() {
        // Unlike the appointment loader, this also checks the activity, because it is called from
        // a network callback.
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            final String requestString = buildTicketingRequest(args.getInt(getString(R.string.branch_id)), "", null);
            try {
                final RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.json_format)), requestString);
                CVMMobilityApplication.getInstance().getCheckInApi().getTicketingAvailableService(body).enqueue(new Callback<TicketingServiceModel>() {
                    @Override
                    public void onResponse(Call<TicketingServiceModel> call, Response<TicketingServiceModel> response) {
                        final TicketingServiceModel model = response.body();
                        if (model == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        ticketingCode = model.getGetAvailableServicesInfoUnderGroupsResult().getCode();
                        ArrayList<ServicesInfoOut> ticketingServices = new ArrayList<>();

                        if (ticketingCode == 0) {
                            // On success, the services of every group are flattened into one list.
                            for (int i = 0; i < model.getServiceGroupsOut().size(); i++) {
                                ticketingServices.addAll(model.getServiceGroupsOut().get(i).getServices());
                            }
                        }
                        // Replaces services with the merged list, which is appointmentServices
                        // after it has been modified in place.
                        services = mergeServices(ticketingServices, appointmentServices);
                        if (services.size() > 0) {
                            servicesList.setAdapter(new ServicesInfoAdapter(activity, R.layout.item_service, services));
                            dataLoaded = true;
                        } else {
                            // When nothing is shown, the appointment code is checked first. For
                            // example, servicesCode 0 with ticketingCode 5 gives
                            // getTicketErrorMessage(5), while servicesCode -1 gives the
                            // server-error text whatever ticketingCode is. If both codes are 0 the
                            // method returns, leaving the empty view with no dialog.
                            String message = "";
                            if (servicesCode != 0) {
                                if (servicesCode == -1) {
                                    Log.e("15Second Completed", "TimeOut");
                                    message = getString(R.string.server_error);
                                    emptyText.setText(getString(R.string.server_error));
                                } else {
                                    message = AppUtils.getErrorMessage(activity, servicesCode);
                                }
                            } else if (ticketingCode != 0) {

                                if (ticketingCode == -1) {
                                    message = getString(R.string.server_error);
                                    emptyText.setText(getString(R.string.server_error));
                                } else {
                                    message = AppUtils.getTicketErrorMessage(activity, ticketingCode);
                                }
                            } else {
                                return;
                            }
                            AppUtils.showMessageDialog(activity, getString(R.string.error), message, getString(R.string.ok), false, true);
                        }
                    }

                    @Override
                    public void onFailure(Call<TicketingServiceModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(ServicesFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        AppUtils.showMessageDialog(activity, getString(R.string.error), t.getMessage(), getString(R.string.ok), true, true);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Keeps appointmentServices so the ticketing step can merge with it once the config
            // has loaded.
            useTicketing = true;
            AppUtils.initServerConfig(activity, this);
        }
    }

    private void setupViews(final View rootView) {
        // The drawer is locked closed while this screen is set up, and the shared step and
        // advertisement layouts are hidden.
        args = getArguments();
        activity.findViewById(R.id.stepLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.advertisementLayout).setVisibility(View.GONE);
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mapContainer = rootView.findViewById(R.id.mapContainer);

        titleText = activity.findViewById(R.id.titleText);
        servicesList = rootView.findViewById(R.id.servicesList);
        actionButton = activity.findViewById(R.id.actionButton);
        emptyText = rootView.findViewById(R.id.servicesEmptyText);
        AppUtils.loadAdvertisement(activity);

        servicesList.setEmptyView(emptyText);
        // Prefers the branch name key when present, even if its value is empty, and falls back to
        // the department name otherwise.
        title = args.containsKey(getString(R.string.branch_name)) ? args.getString(getString(R.string.branch_name), "") : args.getString(getString(R.string.department_name), "");
        titleText.setText(title);
        actionButton.setVisibility(View.VISIBLE);
       // Starts with the list visible and the map hidden.
       setContentVisible(true);
        actionButton.setText(getString(R.string.direction));
        // The action button belongs to the activity and is shared with other screens, so its text
        // and listener are set again here.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route is drawn only when location is ready. Otherwise the permission prompt
                // appears only while the location dialog is enabled.
                if (AppUtils.isLocationReady(activity, true)) {
                    showMap();
                } else if (CVMMobilityApplication.getInstance().isLocationDialogEnabled()) {
                    AppUtils.showLocationPermissionDialog(activity);
                }
            }
        });

        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (services != null) {

                    try {
                        Fragment nextFragment = null;
                        // Picks the next screen from the service's flags: both set opens
                        // AppointmentOptionFragment, appointment only opens AvailableDaysFragment,
                        // and walk-in only opens TicketIssueFragment. If neither flag is set,
                        // nextFragment stays null.
                        if (services.get(position).getValidForAppointment() && services.get(position).getValidForWalkIn()) {
                            nextFragment = new AppointmentOptionFragment();
                        } else if (services.get(position).getValidForAppointment()) {
                            nextFragment = new AvailableDaysFragment();
                        } else if (services.get(position).getValidForWalkIn()) {
                            nextFragment = new TicketIssueFragment();
                        }

                        String serviceName = AppUtils.getServiceName(activity, services.get(position).getService());
                        int serviceId = services.get(position).getService().getID();
                        // This is the same Bundle as args, so the next screen receives the branch
                        // data plus the selected service. This fragment's own arguments also gain
                        // these two keys.
                        Bundle serviceArgs = getArguments();
                        serviceArgs.putInt(getString(R.string.selected_service_id), serviceId);
                        serviceArgs.putString(getString(R.string.selected_service_name), serviceName);
                        if (nextFragment != null) {
                            nextFragment.setArguments(serviceArgs);
                        }
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.fragment_container, nextFragment, AvailableDaysFragment.class.getSimpleName());
                        transaction.addToBackStack(ServicesFragment.class.getSimpleName());
                        transaction.setPrimaryNavigationFragment(ServicesFragment.this);
                        transaction.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Works on both lists in place and returns appointmentServices. Example: appointment [A1,B1]
     * and ticketing [B2,C2]. A1 and B1 get walk-in false. B2 and C2 get walk-in true when the
     * distance is within range. B2 takes B1's appointment flag and replaces B1, giving [A1,B2].
     * Appending gives [A1,B2,B2,C2], and the duplicate pass leaves [A1,B2,C2].
     */
    private ArrayList<ServicesInfoOut> mergeServices(ArrayList<ServicesInfoOut> ticketingServices, ArrayList<ServicesInfoOut> appointmentServices) {
        for (int i = 0; i < appointmentServices.size(); i++) {
            appointmentServices.get(i).setValidForWalkIn(false);
        }

        // A missing distance reads as 0.0, which keeps walk-in allowed.
        double branchDistance = getArguments().getDouble(getString(R.string.branch_distance));

        // Walk-in is only offered when the branch is within the maximum distance
        boolean walkInAllowed = true;
        // The limit is a string resource parsed as a double, so it must hold a numeric text.
        if (branchDistance > Double.valueOf(activity.getString(R.string.maximum_distance))) {
            walkInAllowed = false;
        }

        for (int i = 0; i < ticketingServices.size(); i++) {
            ticketingServices.get(i).setValidForWalkIn(walkInAllowed);
        }
        for (int i = 0; i < ticketingServices.size(); i++) {
            for (int j = 0; j < appointmentServices.size(); j++) {
                // IDs are compared with equals, so matching is by value. The matched ticketing
                // object then sits in both lists.
                if (ticketingServices.get(i).getService().getID().equals(appointmentServices.get(j).getService().getID())) {
                    ServicesInfoOut service = ticketingServices.get(i);
                    service.setValidForAppointment(appointmentServices.get(j).getValidForAppointment());
                    appointmentServices.set(j, service);
                    ticketingServices.set(i, service);
                }
            }
        }
        appointmentServices.addAll(ticketingServices);
        // Set.add returns false for an ID already seen, so the first occurrence is kept and later
        // copies are removed through the iterator.
        Set<Integer> ids = new HashSet<>();
        Iterator<ServicesInfoOut> it = appointmentServices.iterator();
        while (it.hasNext()) {
            ServicesInfoOut service = it.next();
            if (!ids.add(service.getService().getID())) {
                it.remove();
            }
        }
        return appointmentServices;
    }

    private void initLocation() { //map
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The my-location layer is enabled only when either location permission has been granted;
        // the platform's own location button stays off.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        try {
            MapsInitializer.initialize(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMap() { //map
        if (googleMap == null) {
            // onMapReady receives the result and stores it in googleMap.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupViews is not called here; it runs in onActivityCreated once the host activity's
        // views exist.
        rootView = inflater.inflate(R.layout.fragment_services, null);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        // Lifecycle calls are forwarded to the map fragment by hand: here, and in onPause,
        // onResume and onLowMemory.
        mapFragment.onCreate(savedInstanceState);
       initMap();//map
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The action button belongs to the activity and outlives this view, so it is hidden when
        // this screen's view goes away.
        actionButton.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e("**onHiddenChanged", "onHiddenChanged");
        super.onHiddenChanged(hidden);
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);
        // When shown again, restores the shared action button and title that another fragment may
        // have changed.
        if (!hidden && activity != null && !activity.isFinishing() && isAdded()) {

            actionButton.setVisibility(View.VISIBLE);
            titleText.setText(title);

        }
    }

    @Override
    public void onPause() {
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapFragment.onResume();
        // Every resume reloads. The "services" argument, when present, is used instead of the API
        // calls.
        if (AppUtils.showNoConnectionDialog(activity, true, false)) {

            if (args.getString("services") != null) {
                loadServicesFromJson(args.get("services").toString());
            } else {
                loadServicesFromApi();
            }
            emptyText.setVisibility(View.GONE);
        } else {
            Log.e("isOnline", "false");
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.no_connection));
        }
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap mMap) {//map
        googleMap = mMap; //map
        initLocation();
    }

    @Override
    public void onServerConfigLoaded() {
        // Only retries once the API client exists. The flag picks the step that was waiting, so a
        // pending ticketing step keeps the earlier appointment results.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            if (useTicketing) {
                loadTicketingServices();
            } else {
                loadServicesFromApi();
            }
        }
    }

    /**
     * Switches between the list view and the map view. true shows the list, title and the
     * activity's bottom layout; false shows only the map.
     */
    public void setContentVisible(boolean visible) {
        if(visible) {
            Log.e("mapViewHide", "visible");

            activity.findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);

            servicesList.setVisibility(View.VISIBLE);
            servicesList.setEmptyView(emptyText);
        }
        else {
            Log.e("mapViewHide", "in visible");

            activity.findViewById(R.id.bottomLayout).setVisibility(View.GONE);
            mapContainer.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            servicesList.setVisibility(View.GONE);

        }

    }

    /**
     * Lets the host tell whether a non-empty list has been shown.
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public void onLowMemory() {  //map
        super.onLowMemory();
        mapFragment.onLowMemory();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews(rootView);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Any other context leaves activity null, which the guards in the callbacks check for.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

}
