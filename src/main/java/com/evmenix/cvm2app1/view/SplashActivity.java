/*
 * Shows a splash screen that refuses to run on a rooted device; on other devices it starts the
 * location service, optionally fetches server options and then opens the next screen. onResume
 * either requests the options through the main API or starts the two-second PreloadTask directly.
 * A successful response builds a second Retrofit client from the returned server URL and stores it
 * with two parsed settings on the application singleton; every response or failure then starts
 * PreloadTask. PreloadTask prunes old local records and chooses the next screen from whether any
 * users are stored. The rooted flag set in onCreate decides whether onResume does any of this.
 */
package com.evmenix.cvm2app1.view;

import app.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.gcm.LocationService;
import com.evmenix.cvm2app1.model.OptionForMobileAppModel;
import com.evmenix.cvm2app1.retrofit.RetrofitInterface;

import security.RootChecker;
import okhttp3.logging.HttpLoggingInterceptor;
import network.HttpsInterceptor;
import network.RequestInterceptor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getName();
    private BroadcastReceiver receiver;
    /**
     * Set once in onCreate from RootChecker; onResume reads it to show the blocking dialog instead
     * of loading anything.
     */
    boolean rooted = false;

    /**
     * Waits two seconds off the main thread, then onPostExecute runs on the main thread to prune
     * old records and navigate; a new instance is started on each path out of onResume.
     */
    private class PreloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If the sleep is interrupted, the trace is printed and onPostExecute still runs,
                // just earlier.
                Thread.sleep(2000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The user cursor is read before the deletes, only its row count is used, and it is
            // closed after navigation starts.
            Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getAllUsers();
            // Appointments up to two days ago and tickets before yesterday go, by their yyyy-MM-dd dates.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar past = Calendar.getInstance();
            past.add(Calendar.DAY_OF_MONTH, -1);
            String yesterday = day.format(past.getTime());
            // The second step moves the calendar to two days back; yesterday was already formatted
            // from the first step, so on day D appointments use D-2 and tickets use D-1.
            past.add(Calendar.DAY_OF_MONTH, -1);
            CVMMobilityApplication.getInstance().getDatabase().deleteAppointmentsBefore(day.format(past.getTime()));
            CVMMobilityApplication.getInstance().getDatabase().deleteTicketsBefore(yesterday);
            // Feedback uses a dd/MM/yyyy string of today, unlike the yyyy-MM-dd cutoffs above, so
            // deleteFeedbackBefore receives a different date format.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // get today's date and time
            Date c = new Date();
            // formatted with a pattern
            String todaysDate = df.format(c);
            CVMMobilityApplication.getInstance().getDatabase().deleteFeedbackBefore(todaysDate);
            // Any stored user row sends 1 and leads to HomeActivity; a null or empty cursor sends
            // 0 and leads to login or phone verification.
            if (cursor != null && cursor.getCount() > 0) {
                openNextScreen(SplashActivity.this, 1);
            } else {
                openNextScreen(SplashActivity.this, 0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }


    /**
     * Static bridge so the task can reach the private instance method through the given activity.
     */
    static void openNextScreen(SplashActivity splashActivity, int storedUsers) {
        splashActivity.goToNextScreen(storedUsers);
    }

    /**
     * Posts an empty body with the content type from resources and applies the returned settings
     * asynchronously; an exception while building or enqueueing the call is only printed.
     */
    private void loadServerOptions() {

        try {
            RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.content_type)), "");
            Call<OptionForMobileAppModel> call = CVMMobilityApplication.getInstance().getMainApi().getOptionForMobileApp(body);

            // Both callbacks end by starting PreloadTask, so the splash moves on whether the
            // options arrive or not.
            call.enqueue(new Callback<OptionForMobileAppModel>() {
                @Override
                public void onFailure(Call<OptionForMobileAppModel> call, Throwable t) {
                    PreloadTask task = new PreloadTask();
                    task.execute();
                }

                @Override
                public void onResponse(Call<OptionForMobileAppModel> call, Response<OptionForMobileAppModel> response) {
                    OptionForMobileAppModel model = response.body();
                    int vType, gServices;
                    try {
                        // Both settings arrive as strings and are parsed to int; a null body or
                        // null data raises the NullPointerException caught below.
                        vType = Integer.parseInt(model.getData().getVerificationType());
                        gServices = Integer.parseInt(model.getData().getGroupServices());
                    } catch (NullPointerException | NumberFormatException e) {
                        // No body, or no numbers in it: the app goes on as when the request fails.
                        onFailure(call, e);
                        return;
                    }
                    // A fresh client with 15-second read and connect timeouts, basic request
                    // logging and the request interceptor built from the application context.
                    final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.readTimeout(15L, TimeUnit.SECONDS);
                    builder.connectTimeout(15L, TimeUnit.SECONDS);
                    final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                    builder.addInterceptor(loggingInterceptor);
                    builder.addInterceptor(new RequestInterceptor(getApplicationContext()));
                    String endPoint = model.getData().getCvmServerUrl();
                    // Only an https server URL gets the HttpsInterceptor with the username and
                    // password from string resources; it is appended after the two interceptors
                    // added above.
                    if (endPoint.startsWith("https")) {
                        builder.interceptors().add(new HttpsInterceptor(getString(R.string.server_userName),
                                getString(R.string.server_password)));
                    }
                    final OkHttpClient client = builder.build();

                    // Retrofit requires a base URL ending in a slash, hence ensureTrailingSlash on
                    // the server URL.
                    Retrofit retrofit = new Retrofit.Builder()
                            .client(client)
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(AppUtils.ensureTrailingSlash(endPoint))
                            .build();

                    // The check-in API and both settings are stored before PreloadTask starts, so
                    // they are in place when the next screen opens.
                    CVMMobilityApplication.getInstance().setCheckInApi(retrofit.create(RetrofitInterface.class));
                    CVMMobilityApplication.getInstance().setVerificationType(vType);
                    CVMMobilityApplication.getInstance().setGroupServices(gServices);

                    PreloadTask task = new PreloadTask();
                    task.execute();
                }


            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Chooses the next screen: stored users lead to HomeActivity; with none, a saved mobile number
     * leads to phone verification and its absence to login; finish then removes the splash from
     * the back stack.
     */
    private void goToNextScreen(int storedUsers) {
        // A splash resumed again during the delay opens the next screen only once.
        if (isFinishing()) {
            return;
        }
        Intent intent;
        if (storedUsers == 0) {
            // A missing mobile preference reads as the empty default and counts as no number.
            if (CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.key_pref_mobile), "").equalsIgnoreCase("")) {
                intent = new Intent(SplashActivity.this, LoginActivity.class);
            } else {
                intent = new Intent(SplashActivity.this, PhoneNumberVerificationActivity.class);
                intent.putExtra(getString(R.string.key_pref_mobile), CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.key_pref_mobile), ""));
                // The SIM subscription id is passed along with the number and defaults to 0 when
                // none was saved.
                intent.putExtra(getString(R.string.key_pref_sim_subs_id), CVMMobilityApplication.getInstance().getPreferences().getInt(getString(R.string.key_pref_sim_subs_id), 0));
            }
        } else {
            intent = new Intent(SplashActivity.this, HomeActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnCreate  ^^^^^^^^^^^^^^^^^^^^");
        // The root check runs once per creation, before any layout or service starts.
        RootChecker checker = new RootChecker(this);
        rooted = checker.isRooted();

        // On a rooted device no layout is set and no service starts; onResume then shows only the
        // exit dialog.
        if (!rooted) {
            setContentView(R.layout.activity_splash);
            startService(new Intent(this, LocationService.class));
            // When the launch extras contain a "message" key, a value is stored under the
            // new-notification preference key.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                Boolean hasMessage = false;
                for (String key : keys) {
                    if (key.equals("message")) {
                        hasMessage = true;
                    }
                }
                if (hasMessage) {
                    Intent notification = new Intent("Notify");
                    CVMMobilityApplication.getInstance().putString(getString(R.string.key_pref_new_notification), "Notification");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnDestroy  ^^^^^^^^^^^^^^^^^^^^");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnPause  ^^^^^^^^^^^^^^^^^^^^");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnRestart  ^^^^^^^^^^^^^^^^^^^^");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnResume  ^^^^^^^^^^^^^^^^^^^^");

        // A rooted device gets a dialog whose OK button ends the process with status 1; the return
        // skips networking, navigation and receiver registration.
        if (rooted) {
            new AlertDialog.Builder(this).setTitle("Can't Open")
                    .setMessage("Application won't run in rooted device!").setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(1);
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            return;

        }
        // When this check returns true, server options load before the delay; otherwise
        // PreloadTask starts at once and no check-in API or settings are set on this path.
        if (AppUtils.showNoConnectionDialog(this, false, false)) {
            loadServerOptions();
        } else {
            PreloadTask task = new PreloadTask();
            task.execute();
        }
        LocalBroadcastManager.getInstance(this).
                registerReceiver((receiver),
                        new IntentFilter("registrationComplete")
                );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnStart  ^^^^^^^^^^^^^^^^^^^^");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^  OnStop  ^^^^^^^^^^^^^^^^^^^^");
    }
}
