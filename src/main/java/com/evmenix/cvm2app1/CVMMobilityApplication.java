/*
 * Application singleton that owns the app's shared state: the database helper, the default shared
 * preferences and two Retrofit APIs. onCreate sets the static instance and returns early on a
 * rooted device, leaving the database, preferences and APIs null. Otherwise it opens the database,
 * builds the main API against the default server URL from resources, and calls loadAppSettings.
 * That method fetches mobile options, stores the verification type and group services, and builds
 * the check-in API against the server URL the options return. It then uses the check-in API to
 * fetch appointment settings. Other classes reach this state through getInstance, so any value may
 * still be null or at its default until those asynchronous calls finish.
 */
package com.evmenix.cvm2app1;

import helpers.LocaleHelper;

import app.AppUtils;
import app.ConnectivityReceiver;
import app.JsonConfig;

import app.db.CvmDatabaseHelper;

import security.RootChecker;

import retrofit2.Retrofit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

import network.HttpsInterceptor;
import network.RequestInterceptor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.evmenix.cvm2app1.model.AppointmentSettingsX;
import com.evmenix.cvm2app1.model.Branch;
import com.evmenix.cvm2app1.model.GetAppointmentSettingsModel;
import com.evmenix.cvm2app1.model.OptionForMobileAppModel;
import com.evmenix.cvm2app1.retrofit.RetrofitInterface;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import startup.Initializer;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class CVMMobilityApplication extends Application {

    /**
     * Assigned in onCreate and null before that.
     */
    private static CVMMobilityApplication instance;
    public static boolean debuggable;
    public static LocaleHelper localeHelper;
    private CvmDatabaseHelper database;
    private boolean noConnectionDialogShown = false;
    private boolean locationDialogEnabled = true;
    private boolean notificationsEnabled = true;
    private RetrofitInterface mainApi;
    /**
     * Built only by a successful options response, replaced on each one, and reset to null when
     * the options request fails.
     */
    private RetrofitInterface checkInApi = null;
    private SharedPreferences preferences;
    public Branch branch;
    /**
     * Stays -1 until an options response parses successfully.
     */
    private int verificationType = -1;
    /**
     * Stays null until a settings response returns code 0.
     */
    public AppointmentSettingsX appointmentSettings;

    /**
     * Value is set from GroupServices in the OptionForMobileApp response
     */
    private int groupServices = -1;

    /**
     * Nothing here assigns it after initialisation, so getDefaultMode returns 1, which is the
     * departments-list case.
     */
    private int mode = 1;


    public CVMMobilityApplication() {
    }

    public static synchronized CVMMobilityApplication getInstance() {
        return instance;
    }

    public void setVerificationType(int verificationType) {
        this.verificationType = verificationType;
    }


    public void setCheckInApi(RetrofitInterface checkInApi) {
        this.checkInApi = checkInApi;
    }

    /**
     * Requires mainApi to be built; if it is null, the resulting NullPointerException is caught by
     * the outer catch and only logged.
     */
    public void loadAppSettings() {
        try {
            // The options request is posted with an empty body under the JSON media type.
            RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.jsonMediaType)),
                    "");
            mainApi.getOptionForMobileApp(body).enqueue(new Callback<OptionForMobileAppModel>() {
                @Override
                public void onResponse(Call<OptionForMobileAppModel> call,
                              Response<OptionForMobileAppModel> response) {
                    OptionForMobileAppModel optionsModel = response.body();
                    // HTTP error responses reach onResponse with a null body, so the method
                    // returns here and leaves checkInApi unchanged.
                    if (optionsModel == null) {
                        return;
                    }
                    // Both values are parsed in order. If the verification type parses but the
                    // group services value does not (for example "2" then ""), the verification
                    // type stays set, group services stays at its previous value, and no check-in
                    // API is built.
                    try {
                        CVMMobilityApplication.this.setVerificationType(Integer.parseInt(optionsModel.getData().getVerificationType()));
                        CVMMobilityApplication.this.setGroupServices(
                                Integer.parseInt(optionsModel.getData().getGroupServices()));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Same client setup as in onCreate: 15-second read and connect timeouts, basic
                    // logging and the request interceptor. The HTTPS interceptor is added only
                    // when the returned URL starts with the lowercase prefix "https".
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.readTimeout(15, TimeUnit.SECONDS);
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                    builder.addInterceptor(loggingInterceptor);
                    builder.addInterceptor(new RequestInterceptor(getApplicationContext()));
                    String serverUrl = optionsModel.getData().getCvmServerUrl();
                    if (serverUrl.startsWith("https")) {
                        builder.interceptors().add(new HttpsInterceptor(getString(R.string.ignoreCertificatePattern),
                                getString(R.string.ignoreCertificateUrl)));
                    }
                    OkHttpClient httpClient = builder.build();
                    // This client uses JsonConfig.gson for conversion, while the main API uses a
                    // default Gson. The base URL gets a trailing slash because Retrofit rejects
                    // base URLs that lack one.
                    Retrofit retrofit = new Retrofit.Builder().client(httpClient)
                            .addConverterFactory(GsonConverterFactory.create(JsonConfig.gson))
                            .baseUrl(AppUtils.ensureTrailingSlash(serverUrl))
                            .build();
                    setCheckInApi(retrofit.create(RetrofitInterface.class));

                    try {
                        // With a null settings argument the key is dropped, so the body becomes
                        // {"BranchID":0}.
                        String json = buildSettingsJsonFor(0L, null);

                        RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.jsonMediaType))
                                , json);

                        // This call is chained inside the options callback because it needs the
                        // check-in API that was just set.
                        CVMMobilityApplication.this.getCheckInApi().getAppointmentSettings(body).enqueue(new Callback<GetAppointmentSettingsModel>() {
                            @Override
                            public void onResponse(Call<GetAppointmentSettingsModel> call,
                                          Response<GetAppointmentSettingsModel> response) {
                                GetAppointmentSettingsModel settingsModel = response.body();

                                // Only result code 0 stores the settings; otherwise the field
                                // keeps its previous value.
                                if (settingsModel != null && settingsModel.getGetAppointmentSettingsResult().getCode().intValue() == 0) {
                                    appointmentSettings = settingsModel.getAppointmentSettings().getSettings();
                                }
                            }

                            @Override
                            public void onFailure(Call<GetAppointmentSettingsModel> call
                                    , Throwable t) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<OptionForMobileAppModel> call, Throwable t) {
                    // Clearing the API here makes AlarmReceiver.checkIn skip its request until a
                    // later options load succeeds.
                    CVMMobilityApplication.this.setCheckInApi(null);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildSettingsJsonFor(long branchId, GetAppointmentSettingsModel appointmentSettings) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchID", branchId);
            jsonObject.put("AppointmentSettings", appointmentSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    public CvmDatabaseHelper getDatabase() {
        return database;
    }

    public int getGroupServices() {
        return groupServices;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Returns mode: 0 opens the branch map first, any other value the departments list.
     */
    public int getDefaultMode() {
        return mode;
    }

    public int getVerificationType() {
        return verificationType;
    }

    public RetrofitInterface getCheckInApi() {
        return checkInApi;
    }


    public RetrofitInterface getMainApi() {
        return mainApi;
    }


    /**
     * Returns true when the key has never been stored.
     */
    public boolean isPreferenceEnabled() {
        return getPreferences().getBoolean(getString(R.string.prefKeyAlarmNotifications),
                true);
    }


    public boolean isNoConnectionDialogShown() {
        return noConnectionDialogShown;
    }

    public boolean isLocationDialogEnabled() {
        return locationDialogEnabled;
    }


    /**
     * Stores an int value in the shared preferences
     *
     * @param key   Add string key
     * @param value Integer value
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // commit writes to disk synchronously on the calling thread and its boolean result is
        // ignored; the other put methods below behave the same way.
        editor.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Stores a String value in the shared preferences
     *
     * @param key   Add string key
     * @param value String value
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Stores a Boolean value in the shared preferences
     *
     * @param key   Add string key
     * @param value Boolean value
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public void setNotificationsEnabled(boolean value) {
        notificationsEnabled = value;
    }

    public void setLocationDialogEnabled(boolean locationDialogEnabled) {
        this.locationDialogEnabled = locationDialogEnabled;
    }

    public void setGroupServices(int groupServices) {
        this.groupServices = groupServices;
    }

    public void setNoConnectionDialogShown(boolean noConnectionDialogShown) {
        this.noConnectionDialogShown = noConnectionDialogShown;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so localeHelper exists before any other code here uses it; the
        // base context is replaced by the locale-adjusted one.
        localeHelper = new LocaleHelper(base);
        super.attachBaseContext(localeHelper.applyLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the helper's locale after a configuration change, such as a change of the
        // system locale.
        localeHelper.applyLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before instance is assigned, so getInstance still returns null during this call.
        Initializer.init(this);
        instance = this;

        RootChecker checker = new RootChecker(this);
        // On a rooted device the method returns here: the database, preferences and both APIs stay
        // null, loadAppSettings is not called, and the connectivity receiver is not registered.
        if (checker.isRooted()) {
            return;
        }

        database = new CvmDatabaseHelper(this);
        // A failure to create tables is only logged; openDatabase still runs.
        try {
            database.createTablesIfNotExist();
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.openDatabase();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(loggingInterceptor);
        builder.addInterceptor(new RequestInterceptor(getApplicationContext()));
        String serverUrl = getString(R.string.sharedPrefsServerDefaultValue);
        if (serverUrl.startsWith("https")) {
            builder.interceptors().add(new HttpsInterceptor(getString(R.string.ignoreCertificatePattern),
                    getString(R.string.ignoreCertificateUrl)));
        }
        OkHttpClient httpClient = builder.build();
        // Uses the default Gson converter, unlike the check-in client built from the options
        // response.
        Retrofit retrofit = new Retrofit.Builder().client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(AppUtils.ensureTrailingSlash(serverUrl))
                .build();
        mainApi = retrofit.create(RetrofitInterface.class);

        // Must follow the assignment of mainApi above, since loadAppSettings enqueues its first
        // request on it.
        loadAppSettings();
        // Connectivity broadcasts reach only receivers registered at run time.
        ContextCompat.registerReceiver(this, new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // database is null here when onCreate returned early on a rooted device. Android calls
        // onTerminate only in emulated process environments, not on production devices.
        if (database != null) {
            database.close();
        }
    }


    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            }
        }
    };
}
