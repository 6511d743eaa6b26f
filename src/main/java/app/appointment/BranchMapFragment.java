/*
 * Shows bank-style branches near the device, both as markers on a Google map and as a list,
 * filtered by one of three ranges, and opens a services screen for the branch the user picks.
 * After attach and view creation, the last saved coordinates seed lastLocation, and a fused
 * location client and a provider-change receiver are started. runSetupChecks then walks the
 * network and GPS steps and enables or disables the range radio group. Enabling the group selects
 * a range, which calls loadBranches; its Retrofit response fills the list adapter and branchModel,
 * drops markers and fits the camera. The fields lastLocation, branchModel, selectedRange and
 * setupStep are shared by all of these paths.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.Branch;
import com.evmenix.cvm2app1.model.BranchModel;
import com.evmenix.cvm2app1.model.ResponseModel;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import app.AppUtils;
import app.ReceiverRegistrar;
import app.RouteListener;
import app.adapter.BranchListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Acts as its own listener for marker info-window clicks, the header map/list toggle,
 * server-config completion (RouteListener) and asynchronous map delivery.
 */
public class BranchMapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener,
        CompoundButton.OnCheckedChangeListener, RouteListener, OnMapReadyCallback {


    private final String TAG = BranchMapFragment.class.getSimpleName();
    /**
     * Child map fragment whose lifecycle is forwarded by hand: onCreate from onCreateView,
     * onResume from refreshState, onPause and onLowMemory from the matching callbacks.
     */
    private SupportMapFragment mapFragment;
    private TextView titleView, emptyView;
    /**
     * Found in the host activity's layout, not in this fragment's view, so it outlives the
     * fragment. It is shown in initViews and onHiddenChanged(false), and hidden in onDestroyView
     * and when the fragment is hidden.
     */
    private ToggleButton mapToggle;
    private RelativeLayout mapContainer, emptyContainer, listContainer;
    private ListView branchList;
    private RadioButton radioFive, radioTen, radioAll;
    private RadioGroup distanceGroup, mapTypeGroup;
    private Dialog errorDialog, gpsDialog;

    /**
     * Set only in onAttach. Almost every method dereferences it or casts it to
     * VisitFeedbackPromptActivity.
     */
    private AppCompatActivity hostActivity;
    /**
     * Kept so that onHiddenChanged can restore the same title after a services fragment is popped.
     */
    private String titleText = "";
    /**
     * Holds one of the string resources five_km, ten_km or all. onServerConfigLoaded reloads with
     * it after the API becomes available.
     */
    private String selectedRange = null;

    /**
     * Starts from the coordinates saved in preferences and is replaced by each accepted fix. Its
     * coordinates go into the branches request and the services fragment arguments.
     */
    private Location lastLocation;
    private ProvidersReceiver providersReceiver;
    private ReceiverRegistrar receiverRegistrar;
    /**
     * Loading dialog opened when the GPS step passes. The next loadBranches dismisses it before
     * showing its own.
     */
    private ProgressDialog progressDialog = null;

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Last response whose result code was 0. List row positions and info-window lookups both index
     * into its branch list.
     */
    private BranchModel branchModel;
    /**
     * Read from the host activity in initViews and sent as DepartmentID in every branches request.
     */
    private int departmentId = 0;
    /**
     * Null until onMapReady. setMapType and the marker code in loadBranches do nothing with the
     * map while it is null.
     */
    private GoogleMap googleMap;

    /**
     * This only acts while googleMap is null. Once onMapReady stored the map, repeated calls from
     * setup and onCreateView do nothing.
     */
    private void ensureMap() {
        if (googleMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    /**
     * Builds the fused client and a callback that forwards each fix to onLocationChanged. It
     * prepares a high-accuracy request with a 10000 ms interval and a 5000 ms fastest interval,
     * reads any cached fix, and registers the provider receiver.
     */
    private void initLocation() {
        fusedClient = LocationServices.getFusedLocationProviderClient(hostActivity);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location of each delivered batch is passed on.
                onLocationChanged(locationResult.getLastLocation());
            }
        };
        // initMap later replaces this request with a 2000 ms balanced one. Updates started after
        // the map arrives therefore use that request instead.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Either fine or coarse permission is enough. With neither, no cached fix is read and
        // lastLocation keeps the stored coordinates.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedClient.getLastLocation().addOnSuccessListener(hostActivity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location loc) {
                    // getLastLocation can succeed with a null value when the device has no cached
                    // fix.
                    if (loc != null) {
                        onLocationChanged(loc);
                    }
                }
            });
        }

        // A new registrar and receiver are created on each call, that is, once per view creation.
        // onDestroyView unregisters this receiver.
        receiverRegistrar = new ReceiverRegistrar(hostActivity);
        providersReceiver = new ProvidersReceiver();
        // The guard stops a double registration. onPause unregisters the receiver, onResume registers it
        // again.
        if (!receiverRegistrar.isRegistered(providersReceiver)) {
            receiverRegistrar.register(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
    }

    /**
     * Besides user taps, this also runs directly from disableRadioGroup with rb_all and from
     * enableRadioGroup with rb_five.
     */
    RadioGroup.OnCheckedChangeListener distanceListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // When the connection check passes, the empty text is reset from any earlier offline
            // message to no_data.
            if (AppUtils.showNoConnectionDialog(hostActivity, false, false)) {
                emptyView.setText(getString(R.string.no_data));
            }

            // Ids other than the three range buttons fall through and do nothing.
            switch (checkedId) {
                case R.id.rb_all:
                    selectAllRange();
                    break;
                case R.id.rb_five:
                    selectFiveRange();
                    break;
                case R.id.rb_ten:
                    selectTenRange();
                    break;
            }
        }
    };

    /**
     * Map type buttons map to normal, satellite and hybrid. An unknown id returns without touching
     * the map.
     */
    RadioGroup.OnCheckedChangeListener mapTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int mapType = 0;
            switch (checkedId) {
                case R.id.rb_three:
                    mapTypeGroup.check(checkedId);
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                    break;
                case R.id.rb_count_five:
                    mapTypeGroup.check(checkedId);
                    mapType = GoogleMap.MAP_TYPE_SATELLITE;
                    break;
                case R.id.rb_count_all:
                    mapTypeGroup.check(checkedId);
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                    break;
                default:
                    return;
            }
            setMapType(mapType);
        }
    };

    /**
     * runSetupChecks advances through these in order: Init to CheckNetwork to CheckGps to
     * CheckBluetooth to Done. A step that has passed is not checked again until onCreateView
     * resets to Init.
     */
    private enum SetupStep {
        Init,
        CheckNetwork,
        CheckDeviceValid,
        CheckGps,
        CheckBluetooth,
        Done
    }

    private SetupStep setupStep;

    /**
     * Returns early when the host is gone or the fragment is detached. Otherwise it runs whichever
     * check setupStep currently names and then decides the radio group state. For example, online
     * with GPS ready, one call goes from Init to Done, sets gpsOn and enables the group. Offline,
     * it stops at CheckNetwork, and the group is disabled because connected is false.
     */
    private void runSetupChecks() {
        if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
            return;
        }
        if (setupStep == SetupStep.Init) setupStep = SetupStep.CheckNetwork;

        // stays true unless the network or the GPS check fails
        boolean connected = true;
        // True only when the GPS check passes during this call. On later calls at Done it stays
        // false, so the second half of the condition below decides.
        boolean gpsOn = false;

        if (setupStep == SetupStep.CheckNetwork) {
            // When this fails, setupStep stays at CheckNetwork so the next call retries the
            // network check first.
            connected = AppUtils.showNoConnectionDialog(hostActivity, true, false);
            if (connected) {
                emptyView.setText(getString(R.string.no_data));
                mapToggle.setEnabled(true);
                setupStep = SetupStep.CheckGps;
            } else {
                emptyView.setText(getString(R.string.dev_not_valid));
                mapToggle.setEnabled(false);
            }
            // The map is requested whether or not the network check passed.
            ensureMap();
        }
        if (setupStep == SetupStep.CheckGps) {
            if (AppUtils.isLocationReady(hostActivity, true)) {
                gpsOn = true;
                // This dialog stays open until the next loadBranches dismisses it.
                progressDialog = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.loading), true);
                setupStep = SetupStep.CheckBluetooth;
            } else {
                // The GPS dialog is shown only while the location dialog flag is set, and
                // ProvidersReceiver sets that flag on any provider change. Any earlier dialog is
                // dismissed first so that at most one is showing.
                if (CVMMobilityApplication.getInstance().isLocationDialogEnabled()) {
                    if (gpsDialog != null && gpsDialog.isShowing()) gpsDialog.dismiss();
                    gpsDialog = AppUtils.showLocationPermissionDialog(hostActivity);
                }
                // Clearing connected as well as gpsOn makes a failed GPS step always disable the
                // range group below.
                gpsOn = false;
                connected = false;
            }
        }
        // No check is performed at this step; it only moves to Done.
        if (setupStep == SetupStep.CheckBluetooth) {
            setupStep = SetupStep.Done;
        }

        // At Done, for example when a later fix reruns the checks, the group is enabled only if
        // the network and location are both ready at that moment. Enabling selects the five range
        // and loads branches; disabling selects the all range.
        if (gpsOn || (connected && AppUtils.isNetworkConnected(hostActivity) && AppUtils.isLocationReady(hostActivity, false))) {
            enableRadioGroup();
        } else {
            disableRadioGroup();
        }
    }

    /**
     * This runs from onMapReady when the map arrives. The my-location layer is set only while
     * a location permission is held.
     */
    private void initMap() {
        MapsInitializer.initialize(hostActivity);
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Replaces the request built in initLocation. startLocationUpdates uses whichever request
        // is current when it runs.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(2000L);
    }

    /**
     * Seeds lastLocation from the coordinates onLocationChanged saved as strings, so a request can
     * be built before a new fix arrives. On a first run the "0.0" defaults give latitude and
     * longitude 0. It then starts the location machinery.
     */
    private void initLastLocation() {
        lastLocation = new Location("gps");
        double latitude = Double.parseDouble(CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.latitude), "0.0"));
        double longitude = Double.parseDouble(CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.longitude), "0.0"));
        lastLocation.setLatitude(latitude);
        lastLocation.setLongitude(longitude);
        initLocation();
    }

    private void initViews(View view) {
        // The host must be a VisitFeedbackPromptActivity, because this cast and later ones assume
        // it.
        departmentId = ((VisitFeedbackPromptActivity) hostActivity).getDepartmentId(getArguments());
        ((DrawerLayout) hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        hostActivity.findViewById(R.id.txt_name).setVisibility(View.GONE);
        titleView = hostActivity.findViewById(R.id.titleText);
        mapToggle = hostActivity.findViewById(R.id.view_toggle);
        distanceGroup = view.findViewById(R.id.radio_distance);
        mapTypeGroup = view.findViewById(R.id.radio_count);
        mapContainer = view.findViewById(R.id.layout_map_container);
        emptyContainer = view.findViewById(R.id.layout_empty_container);
        listContainer = view.findViewById(R.id.layout_list_container);
        branchList = view.findViewById(R.id.list_branches);
        emptyView = view.findViewById(R.id.txt_empty_view);
        radioFive = view.findViewById(R.id.rb_five);
        radioTen = view.findViewById(R.id.rb_ten);
        radioAll = view.findViewById(R.id.rb_all);
        AppUtils.loadAdvertisement(hostActivity);
        // The list shows emptyView whenever its adapter is null or empty. Other methods show a
        // message by setting the adapter to null and changing this text.
        branchList.setEmptyView(emptyView);
        mapToggle.setVisibility(View.VISIBLE);
        titleText = getString(R.string.branches_distance_middle);
        ((VisitFeedbackPromptActivity) hostActivity).setTitleText(titleView, getArguments(), titleText);
        // Matches the five range that enableRadioGroup selects first.
        selectedRange = getString(R.string.five_km);
        // Listeners are attached after the defaults are set, so setting those defaults does not
        // trigger a load.
        mapToggle.setOnCheckedChangeListener(this);
        distanceGroup.setOnCheckedChangeListener(distanceListener);
        mapTypeGroup.setOnCheckedChangeListener(mapTypeListener);

        branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions line up with branchModel because the adapter was built from a copy
                // of the same list in the same order. The tapped branch is stored in the
                // application, where getSelectedBranchId reads it.
                CVMMobilityApplication.getInstance().branch = branchModel.getBranches().get(position);
                String branchName = AppUtils.getBranchName(hostActivity, branchModel.getBranches().get(position));
                // A group services value of 0 opens ServicesFragment; any other value opens
                // ServicesFragment2. The branch distance is divided by 1000.0, so a distance of
                // 2500 is passed as 2.5.
                if (CVMMobilityApplication.getInstance().getGroupServices() == 0) {
                    showBranchFragment(new ServicesFragment(), branchModel.getBranches().get(position).getId(), branchName, branchModel.getBranches().get(position).getLatitude(), branchModel.getBranches().get(position).getLongitude(), branchModel.getBranches().get(position).getDistance() / 1000.0, ServicesFragment.class.getSimpleName());
                } else {
                    showBranchFragment(new ServicesFragment2(), branchModel.getBranches().get(position).getId(), branchName, branchModel.getBranches().get(position).getLatitude(), branchModel.getBranches().get(position).getLongitude(), branchModel.getBranches().get(position).getDistance() / 1000.0, ServicesFragment2.class.getSimpleName());
                }
            }
        });
    }

    /**
     * Argument keys come from string resources. Last-location keys are added only when
     * lastLocation is set. Adding and hiding, rather than replacing, keeps this fragment and its
     * view alive. Popping the back stack later calls onHiddenChanged(false).
     */
    private void showBranchFragment(Fragment fragment, int componentSequence, String componentName, double lat, double lng, double distance, String tag) {
        Bundle args = new Bundle();
        args.putInt(getString(R.string.component_seq), componentSequence);
        args.putString(getString(R.string.component_name), componentName);
        args.putDouble(getString(R.string.component_lat), lat);
        args.putDouble(getString(R.string.component_lng), lng);
        args.putDouble(getString(R.string.component_dist), distance);
        if (lastLocation != null) {
            args.putDouble(getString(R.string.last_lat), lastLocation.getLatitude());
            args.putDouble(getString(R.string.last_lng), lastLocation.getLongitude());
        }
        fragment.setArguments(args);
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, tag);
        // The back-stack entry is named after this class.
        transaction.addToBackStack(BranchMapFragment.class.getSimpleName());
        transaction.hide(this);
        transaction.commit();
    }

    /**
     * The feedback prompt is asked for only while the host is alive and this fragment is the one
     * in fragment_container.
     */
    private void closeBranchFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.fragment_container);
        if (hostActivity != null && !hostActivity.isFinishing() && isAdded() && fragment instanceof BranchMapFragment) {
            ((VisitFeedbackPromptActivity) hostActivity).checkFeedbackPrompt();
        }
    }

    /**
     * Sets the title, check state and range for the all range. Highlight colors change only when
     * location is ready. Online, it loads branches; offline, it clears the list and shows the
     * device message.
     */
    private void selectAllRange() {
        titleText = getString(R.string.branches_distance_all);
        ((VisitFeedbackPromptActivity) hostActivity).setTitleText(titleView, getArguments(), titleText);
        radioAll.setChecked(true);
        selectedRange = getString(R.string.all);
        if (isAdded() && hostActivity != null && AppUtils.isLocationReady(hostActivity, false)) {
            radioAll.setTextColor(getResources().getColor(R.color.colorHeaderTheme));
            radioFive.setTextColor(getResources().getColor(R.color.black));
            radioTen.setTextColor(getResources().getColor(R.color.black));
        }
        if (AppUtils.showNoConnectionDialog(hostActivity, false, false)) {
            Log.e("fragment_home_rb_all", "isOnline");
            loadBranches(selectedRange);
        } else {
            branchList.setAdapter(null);
            emptyView.setText(getString(R.string.dev_not_valid));
        }
    }

    /**
     * Same flow as selectAllRange, for the five range.
     */
    private void selectFiveRange() {
        titleText = getString(R.string.branches_distance_middle);
        ((VisitFeedbackPromptActivity) hostActivity).setTitleText(titleView, getArguments(), titleText);
        radioFive.setChecked(true);
        selectedRange = getString(R.string.five_km);

        if (isAdded() && hostActivity != null && AppUtils.isLocationReady(hostActivity, false)) {
            radioFive.setTextColor(getResources().getColor(R.color.colorHeaderTheme));
            radioTen.setTextColor(getResources().getColor(R.color.black));
            radioAll.setTextColor(getResources().getColor(R.color.black));
        }
        if (AppUtils.showNoConnectionDialog(hostActivity, false, false)) {
            Log.e("fragment_home_rb_five", "isOnline");
            loadBranches(selectedRange);
        } else {
            // Disabling the group also switches the selection to the all range through
            // distanceListener.
            disableRadioGroup();
            branchList.setAdapter(null);
            emptyView.setText(getString(R.string.dev_not_valid));
        }
    }

    /**
     * Same flow as selectFiveRange, for the ten range, including the offline switch to the all
     * range.
     */
    private void selectTenRange() {
        titleText = getString(R.string.branches_distance_low);
        ((VisitFeedbackPromptActivity) hostActivity).setTitleText(titleView, getArguments(), titleText);
        radioTen.setChecked(true);
        selectedRange = getString(R.string.ten_km);
        if (isAdded() && hostActivity != null && AppUtils.isLocationReady(hostActivity, false)) {
            radioTen.setTextColor(getResources().getColor(R.color.colorHeaderTheme));
            radioFive.setTextColor(getResources().getColor(R.color.black));
            radioAll.setTextColor(getResources().getColor(R.color.black));
        }
        if (AppUtils.showNoConnectionDialog(hostActivity, false, false)) {
            Log.e("fragment_home_rb_ten", "isOnline");
            loadBranches(selectedRange);
        } else {
            disableRadioGroup();
            branchList.setAdapter(null);
            emptyView.setText(getString(R.string.dev_not_valid));
        }
    }

    /**
     * Builds the device validation body from the stored user id and uuid. When no user id is
     * stored, the lookups use -1. A JSONException leaves the fields put so far, and that partial
     * object is still returned.
     */
    private String buildDeviceJson() {
        JSONObject deviceModel = new JSONObject();
        try {
            long deviceId = CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.user_id), -1L);
            String mobile = CVMMobilityApplication.getInstance().getDatabase().getMobileNumber(deviceId);
            String country = CVMMobilityApplication.getInstance().getDatabase().getCountryCode(deviceId);
            deviceModel.put("Mobilenumber", mobile);
            deviceModel.put("DeviceId", CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.uuid), ""));
            deviceModel.put("DeviceType", "android");
            deviceModel.put("CountryCode", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceModel.toString();
    }

    /**
     * The language prefix defaults to "EN" and is upper-cased. Every caller passes null for the
     * branches, and org.json put with a null value removes the key, so BranchesOut is omitted.
     */
    private String buildBranchesRequest(double latitude, double longitude, int maxBranches, int maxDistance, ArrayList<Branch> branches) {
        JSONObject branchesRequest = new JSONObject();
        String langId = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.lang_id), "EN").toUpperCase();
        try {
            branchesRequest.put("CurrentLatitude", latitude);
            branchesRequest.put("CurrentLongitude", longitude);
            branchesRequest.put("MaxNumberBranchesToReturn", maxBranches);
            branchesRequest.put("MaxDistanceOfBranchesToReturn", maxDistance);
            branchesRequest.put("BranchesOut", branches);
            branchesRequest.put("LanguagePrefix", langId);
            branchesRequest.put("DepartmentID", departmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return branchesRequest.toString();
    }

    public static int getDefaultCode() {
        return 0;
    }

    /** The id of the branch the user selected, which the finder keeps in the application. */
    public static int getSelectedBranchId() {
        // Reads the branch last stored in the application, for example by a list tap or marker
        // click here.
        return CVMMobilityApplication.getInstance().branch.getId();
    }

    /**
     * Returns early when the fragment is not attached. With the check-in API present, it builds
     * the range request and posts it asynchronously. Without the API, it starts server
     * configuration and waits for onServerConfigLoaded.
     */
    private void loadBranches(String range) {
        if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
            return;
        }
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            // The setup progress dialog is closed before this call's own dialog opens, so only one
            // loading dialog shows.
            AppUtils.dismissFragmentProgressDialog(BranchMapFragment.this, progressDialog);
            final ProgressDialog progress = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.loading), true);
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            Log.d("UsedLocation", "Coordinates = " + latitude + " , " + longitude);
            // Both limits stay 0 unless the range sets one. five_km sends at most 5 branches with
            // distance 0, ten_km sends distance 10000 with count 0, and all sends both as 0.
            int maxNumberBranchesToShow = 0;
            int maxDistanceBranchesToShow = 0;
            RequestBody body = null;
            String branchesJsonString = null;
            if (lastLocation != null) {
                if (range.equals(getString(R.string.five_km))) {
                    maxNumberBranchesToShow = 5;
                    branchesJsonString = buildBranchesRequest(latitude, longitude, maxNumberBranchesToShow, maxDistanceBranchesToShow, null);
                } else if (range.equals(getString(R.string.ten_km))) {
                    maxDistanceBranchesToShow = 10000;
                    branchesJsonString = buildBranchesRequest(latitude, longitude, maxNumberBranchesToShow, maxDistanceBranchesToShow, null);
                } else if (range.equals(getString(R.string.all))) {
                    branchesJsonString = buildBranchesRequest(latitude, longitude, maxNumberBranchesToShow, maxDistanceBranchesToShow, null);
                }
            } else {
                branchesJsonString = buildBranchesRequest(latitude, longitude, maxNumberBranchesToShow, maxDistanceBranchesToShow, null);
            }
            try {
            if (isAdded()) {
                if (branchesJsonString != null) {
                    // When the range matches none of the three strings, the JSON is null and the
                    // body passed to the API stays null.
                    body = RequestBody.create(MediaType.parse(hostActivity.getString(R.string.type)), branchesJsonString);
                }
                Call<BranchModel> call = CVMMobilityApplication
                        .getInstance()
                        .getCheckInApi().getBranches(body);
                call.enqueue(new Callback<BranchModel>() {
                    @Override
                    public void onFailure(Call<BranchModel> call, Throwable t) {
                        // Dismissing before the lifecycle guard keeps the dialog from lingering
                        // after the fragment detaches.
                        AppUtils.dismissFragmentProgressDialog(BranchMapFragment.this, progress);
                        if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
                            return;
                        String message = getString(R.string.service_unavailable);
                        String title = getString(R.string.failed);
                        // Any earlier error dialog is dismissed so that at most one shows.
                        if (errorDialog != null && errorDialog.isShowing())
                            errorDialog.dismiss();
                        errorDialog = AppUtils.showMessageDialog(hostActivity, title, message, getString(R.string.ok), false, true);
                    }

                    @Override
                    public void onResponse(Call<BranchModel> call, Response<BranchModel> response) {
                        BranchModel model = response.body();
                        AppUtils.dismissFragmentProgressDialog(BranchMapFragment.this, progress);
                        String message;
                        if (model != null) {
                            // Result code 0 is treated as success; only then are branchModel, the
                            // list and the markers replaced.
                            if (model.getGetBranchesResult().getCode() == 0) {
                                branchModel = model;
                                ArrayList<Branch> branches = new ArrayList<>();
                                // The adapter receives a copy, so the list it shows keeps the same
                                // order as branchModel.
                                branches.addAll(model.getBranches());
                                if (branches.size() > 0) {
                                    if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                                        BranchListAdapter adapter = new BranchListAdapter(hostActivity, R.layout.list_row_branch, branches);
                                        branchList.setAdapter(adapter);
                                    }
                                } else if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                                    branchList.setAdapter(null);
                                    emptyView.setText(hostActivity.getResources().getString(R.string.no_data));
                                }
                                // Markers and camera moves need the map. Before onMapReady only
                                // the list is updated.
                                if (lastLocation != null && googleMap != null && hostActivity != null) {
                                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                    final List<LatLng> coordinates = new ArrayList<>();
                                    final List<Marker> markers = new ArrayList<Marker>();
                                    // Clearing first removes the markers from any previous range.
                                    googleMap.clear();
                                    for (int i = 0; i < model.getBranches().size(); i++) {
                                        Log.e(getTag(), "Branch Lat : " + model.getBranches().get(i).getLatitude() + ", Long : " + model.getBranches().get(i).getLongitude());
                                        String branchName = AppUtils.getBranchName(hostActivity, model.getBranches().get(i));
                                        // The title is prefixed with U+200E, the left-to-right
                                        // mark. onInfoWindowClick passes getTitle() on, so the
                                        // name sent to the services screen carries that prefix.
                                        markers.add(googleMap.addMarker(new MarkerOptions()
                                                .position(
                                                        new LatLng(model.getBranches().get(i).getLatitude(), model.getBranches().get(i).getLongitude()))
                                                .title("\u200E" + branchName)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_blue_small)))
                                        );
                                        coordinates.add(
                                                new LatLng(model.getBranches().get(i).getLatitude(), model.getBranches().get(i).getLongitude()));
                                        // Logs the distance from the first branch to branch i, so
                                        // index 0 always logs distance 0.
                                        Log.e("Distance " + i, "" + AppUtils.distanceBetween(model.getBranches().get(0).getLatitude(), model.getBranches().get(0).getLongitude(), model.getBranches().get(i).getLatitude(), model.getBranches().get(i).getLongitude()));
                                    }
                                    // The bounds path needs at least one included point, so an
                                    // empty result centres on the device location at zoom 10.0F
                                    // instead. Otherwise the 50 padding bounds update is deferred
                                    // into the callback passed to setOnMapLoadedCallback().
                                    if (model.getBranches() == null || model.getBranches().size() <= 0) {
                                        googleMap.animateCamera(
                                                CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 10.0F));
                                    } else {
                                        for (LatLng coordinate : coordinates) {
                                            boundsBuilder.include(coordinate);
                                        }
                                        for (Marker marker : markers) {
                                            boundsBuilder.include(marker.getPosition());
                                        }
                                        // 50 is the padding around the bounds in pixels. A bounds
                                        // update needs the map to have a size, which is why it
                                        // waits for the loaded callback.
                                        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                                        // Setting a new loaded callback replaces any earlier one,
                                        // so only the latest result moves the camera.
                                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                            @Override
                                            public void onMapLoaded() {
                                                googleMap.animateCamera(boundsUpdate);
                                            }
                                        });
                                    }
                                }
                            } else if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                                // For a non-zero code, branchModel, the list and the markers keep
                                // the previous result. The camera centers on the device at zoom
                                // 10, and a message picked by the code is shown.
                                if (lastLocation != null && googleMap != null) {
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 10.0F));
                                }
                                message = AppUtils.getTicketErrorMessage(hostActivity, model.getGetBranchesResult().getCode());
                                String title = hostActivity.getResources().getString(R.string.failed);
                                AppUtils.showMessageDialog(hostActivity, title, message, getString(R.string.ok), true, true);
                            }
                            // This runs for any non-null model, success or error code, so the map
                            // container is shown after every parsed response while the finder is
                            // added: the header toggle outlives it.
                            if (isAdded()) mapToggle.setChecked(true);
                        }
                    }
                });
            }
            } catch (Exception e) {
                // Exceptions from building or queuing the call are only printed; no dialog is
                // shown.
                e.printStackTrace();
            }
        } else {
            // Without the check-in API, server config is started with this fragment as the
            // RouteListener. onServerConfigLoaded then calls loadBranches again once the API exists.
            AppUtils.dismissFragmentProgressDialog(BranchMapFragment.this, progressDialog);
            if (hostActivity != null)
                AppUtils.initServerConfig(hostActivity,this);
        }
    }

    /**
     * Posts the device JSON to the main API. A "valid" status, in any letter case, leads to the
     * feedback prompt check. Any other status shows the logout dialog. A failure or an empty body
     * does nothing.
     */
    private void validateDevice() {
        if (isAdded()) {
            String json = buildDeviceJson();
            try {
                RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.type)), json);
                Call<ResponseModel> call = CVMMobilityApplication
                        .getInstance()
                        .getMainApi()
                        .isValidDevice(body);
                call.enqueue(new Callback<ResponseModel>() {
                    @Override
                    public void onFailure(Call<ResponseModel> call, Throwable t) {
                    }

                    @Override
                    public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                        ResponseModel deviceInformation = response.body();
                        if (deviceInformation == null)
                            return;
                        if (deviceInformation.getStatus().equalsIgnoreCase("valid")) {
                            if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
                                return;
                            closeBranchFragment();
                        } else {
                            if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
                                return;
                            ((VisitFeedbackPromptActivity) hostActivity).showLogoutDialog();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called from onResume and onHiddenChanged(false). It forces the toggle to the map side, which
     * runs onCheckedChanged only when the state changes, clears a visible list until the next
     * load, and reruns the setup checks.
     */
    private void refreshState() {
        mapFragment.onResume();
        if (!mapToggle.isChecked()) mapToggle.setChecked(true);
        if (isVisible()) branchList.setAdapter(null);
        runSetupChecks();
    }


    private void setMapType(int mapType) {
        // Before onMapReady this does nothing, so the chosen type is not applied later.
        if (googleMap != null) googleMap.setMapType(mapType);
    }

    /**
     * The locale is applied before inflating so that strings read through getString use the stored
     * language, defaulting to "en". Views are bound before any location callback can touch
     * emptyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.setAppLocale(hostActivity, CVMMobilityApplication.getInstance().getPreferences().getString(hostActivity.getString(R.string.lang_id), "en"));
        View view = inflater.inflate(R.layout.fragment_home, null);
        ((VisitFeedbackPromptActivity) hostActivity).updateMenuIcon();
        initViews(view);
        initLastLocation();
        // Resetting here makes each new view repeat the network and GPS checks.
        setupStep = SetupStep.Init;
        try {
            // Exceptions, for example a missing map fragment, are printed, and the view is
            // returned without a map request.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.onCreate(savedInstanceState);
            ensureMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Updates arrive on the looper of the calling thread. onResume and ProvidersReceiver both call
     * this from the main thread, and it uses whichever locationRequest is current.
     */
    protected void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                } catch (SecurityException unlikely) {
                    Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapToggle.setVisibility(View.GONE);
        try {
            if (receiverRegistrar.isRegistered(providersReceiver)) {
                receiverRegistrar.unregister(providersReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called after the first accepted fix. onResume and ProvidersReceiver start updates again.
     */
    protected void stopLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {

            ((VisitFeedbackPromptActivity) hostActivity).updateMenuIcon();
            hostActivity.findViewById(R.id.toolbar_button).setVisibility(View.VISIBLE);
            hostActivity.findViewById(R.id.titleText).setVisibility(View.VISIBLE);
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
                return;
            branchList.setVisibility(View.VISIBLE);
            ((DrawerLayout) hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ((VisitFeedbackPromptActivity) hostActivity).setTitleText(titleView, getArguments(), titleText);

            mapToggle.setVisibility(View.VISIBLE);
            hostActivity.findViewById(R.id.titleText).setVisibility(View.VISIBLE);
            hostActivity.findViewById(R.id.txt_name).setVisibility(View.GONE);
            refreshState();
        } else {
            mapToggle.setVisibility(View.GONE);
        }
    }

    /**
     * The GPS dialog is dismissed here so it does not outlive the fragment. Location updates and
     * the receiver stop until onResume starts them again.
     */
    @Override
    public void onPause() {
        // The child map is paused before this fragment.
        mapFragment.onPause();
        super.onPause();
        stopLocationUpdates();
        if (gpsDialog != null && gpsDialog.isShowing())
            gpsDialog.dismiss();
        if (receiverRegistrar.isRegistered(providersReceiver))
            receiverRegistrar.unregister(providersReceiver);
    }

    @Override
    public void onResume() {
        // Updates start before refreshState, so a fix can rerun the checks with a fresh location.
        // Device validation runs only when the network is connected. The receiver that onPause
        // removed is registered again.
        super.onResume();
        startLocationUpdates();
        refreshState();
        if (AppUtils.isNetworkConnected(hostActivity)) {
            validateDevice();
        }
        if (!receiverRegistrar.isRegistered(providersReceiver)) {
            receiverRegistrar.register(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        initMap();
    }

    @Override
    public void onInfoWindowClick(Marker clickedMarker) {
        double distanceInMeters = 0;
        int componentSeq = 0;
        if (AppUtils.showNoConnectionDialog(hostActivity, false, false)) {
            for (int i = 0; i < branchModel.getBranches().size(); i++) {
                LatLng branchPosition = new LatLng(branchModel.getBranches().get(i).getLatitude(), branchModel.getBranches().get(i).getLongitude());
                if (clickedMarker.getPosition().equals(branchPosition)) {
                    componentSeq = branchModel.getBranches().get(i).getId();
                    distanceInMeters = branchModel.getBranches().get(i).getDistance();
                    CVMMobilityApplication.getInstance().branch = branchModel.getBranches().get(i);
                }
            }
            Log.e("TAG", "Distance..." + distanceInMeters);
            if (CVMMobilityApplication.getInstance().getGroupServices() == 0) {
                showBranchFragment(new ServicesFragment(), componentSeq, clickedMarker.getTitle(), clickedMarker.getPosition().latitude, clickedMarker.getPosition().longitude, distanceInMeters / 1000, ServicesFragment.class.getSimpleName());
            } else {
                showBranchFragment(new ServicesFragment2(), componentSeq, clickedMarker.getTitle(), clickedMarker.getPosition().latitude, clickedMarker.getPosition().longitude, distanceInMeters / 1000, ServicesFragment2.class.getSimpleName());
            }
        }
    }

    @Override
    public void onServerConfigLoaded() {
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            loadBranches(selectedRange);
        }
    }

    /**
     * First selects the all range through distanceListener, which loads all branches when online.
     * It then greys the five and ten buttons and disables every child of the group.
     */
    public void disableRadioGroup() {
        distanceListener.onCheckedChanged(distanceGroup, R.id.rb_all);
        if (isAdded()) {
            radioFive.setTextColor(getResources().getColor(R.color.colorLight));
            radioTen.setTextColor(getResources().getColor(R.color.colorLight));
            radioAll.setTextColor(getResources().getColor(R.color.colorHeaderTheme));
            for (int i = 0; i < distanceGroup.getChildCount(); i++) {
                distanceGroup.getChildAt(i).setEnabled(false);
                distanceGroup.getChildAt(i).setClickable(false);
            }
        }
    }

    /**
     * Enables every child. When online, it selects the five range, which loads branches.
     */
    public void enableRadioGroup() {
        for (int i = 0; i < distanceGroup.getChildCount(); i++) {
            distanceGroup.getChildAt(i).setEnabled(true);
            distanceGroup.getChildAt(i).setClickable(true);
        }
        if (AppUtils.showNoConnectionDialog(hostActivity, false, false)) {
            distanceListener.onCheckedChanged(distanceGroup, R.id.rb_five);
        }
    }

    /**
     * Checked shows the map side and unchecked shows the list side, resetting the map type to
     * rb_three, the normal map. Offline, the toggle is locked on the map side and the range
     * group is disabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean isOnline = AppUtils.showNoConnectionDialog(hostActivity, false, false);
        if (isOnline) {
            emptyView.setText(getString(R.string.no_data));
            if (isChecked) {
                mapContainer.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.INVISIBLE);
                branchList.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.INVISIBLE);
            } else {
                mapContainer.setVisibility(View.INVISIBLE);
                emptyContainer.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.VISIBLE);
                branchList.setVisibility(View.INVISIBLE);
                mapTypeGroup.check(R.id.rb_three);
                setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else {
            // Forcing checked re-enters this method only if the state changes. That second pass is
            // offline too, so it ends without further changes.
            mapToggle.setEnabled(false);
            mapToggle.setChecked(true);
            disableRadioGroup();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded because the child map fragment is driven by hand.
        mapFragment.onLowMemory();
    }

    /**
     * hostActivity is set only for an AppCompatActivity, and other methods cast it to
     * VisitFeedbackPromptActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            hostActivity = (AppCompatActivity) context;
        }
    }

    /**
     * A fix with latitude or longitude exactly 0 is ignored, as is any fix while isAdded() is false.
     * The first accepted fix stops updates, is saved for initLastLocation on the next start, and
     * reruns the setup checks.
     */
    public void onLocationChanged(Location location) {
        if (!isAdded() || hostActivity == null || location == null) {
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (latitude != 0 && longitude != 0) {
            stopLocationUpdates();
            lastLocation = location;
            Log.i("NewLocation", "Coordinates = " + latitude + " , " + longitude);
            // Stored as strings and read back with parseDouble in initLastLocation.
            CVMMobilityApplication.getInstance().getPreferences().edit().putString(getString(R.string.latitude), String.valueOf(latitude)).apply();
            CVMMobilityApplication.getInstance().getPreferences().edit().putString(getString(R.string.longitude), String.valueOf(longitude)).apply();
            // With setupStep at CheckGps, this lets the GPS step pass. At Done, the closing
            // condition enables the group, which reloads the five range with this new location.
            runSetupChecks();
        }
    }

    /**
     * Any provider change sets the location dialog flag, so the GPS dialog may show again. When isHidden() is
     * true the flag is still set but nothing else happens.
     */
    public class ProvidersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean locationReady;
            // matches takes a regular expression, but the literal action string still matches
            // itself.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                CVMMobilityApplication.getInstance().setLocationDialogEnabled(true);
                // While a services fragment covers this one, only the flag changes. The radio
                // group is left as it is.
                if (isHidden()) return;
                locationReady = AppUtils.isLocationReady(hostActivity, false);
                if (!locationReady) {
                    disableRadioGroup();
                } else {
                    // Updates were stopped after the first accepted fix, so they restart here
                    // before the group is enabled and the five range reloads.
                    startLocationUpdates();
                    enableRadioGroup();
                }
            }
        }
    }

}
