/*
 * Static helpers for an Android client app: localized names and messages, connectivity and
 * location checks, dialogs built from a shared confirm layout, date and time formatting, and
 * server setup. initServerConfig loads server options through the application's main API, builds a
 * second Retrofit client from the returned server URL and stores it as the check-in API.
 * fetchAdvertisement does nothing until that client is stored. State is shared through the static
 * currentDialog and through flags and preferences held by the application instance. setAppLocale
 * changes the default Locale, and both localized formatters branch on it.
 */
package app;

import retrofit2.Retrofit;
import retrofit2.Response;

import app.appointment.AppointmentFragment;
import app.appointment.ServicesFragment;

import network.HttpsInterceptor;
import network.RequestInterceptor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.AdvertisementInfo;
import com.evmenix.cvm2app1.model.Branch;
import com.evmenix.cvm2app1.model.OptionForMobileAppModel;
import com.evmenix.cvm2app1.model.Service;
import com.evmenix.cvm2app1.model.TicketingServiceModel;
import com.evmenix.cvm2app1.retrofit.RetrofitInterface;
import com.evmenix.cvm2app1.view.FeedBackActivity;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.LoginActivity;
import com.evmenix.cvm2app1.view.PhoneNumberVerificationActivity;
import com.evmenix.cvm2app1.view.SplashActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

/**
 * Has only static members and keeps one piece of mutable state, currentDialog, which
 * initServerConfig reads and writes from its failure callback.
 */
public class AppUtils {

    /**
     * Holds the last weak-signal dialog shown by initServerConfig, so that a repeated failure does
     * not stack a second copy over a visible one.
     */
    private static Dialog currentDialog;

    @Nullable
    public static String getServiceGroupName(Context context, TicketingServiceModel.ServiceGroupsOutEntity serviceGroup) {
        // The resource string is only the preference key; the language code itself is read from
        // the application's SharedPreferences.
        String lang = context.getString(R.string.lang);
        SharedPreferences preferences = CVMMobilityApplication.getInstance().getPreferences();
        // With no stored language, appLang is "", so only a name whose language is exactly "" can
        // match.
        String appLang = preferences.getString(lang, "");
        // The four slots are tried in order and the first slot whose language equals appLang wins;
        // a missing match in all four gives null, as the annotation says.
        if (serviceGroup.getName1().getLanguage().equals(appLang)) {
            return serviceGroup.getName1().getName();
        } else if (serviceGroup.getName2().getLanguage().equals(appLang)) {
            return serviceGroup.getName2().getName();
        } else if (serviceGroup.getName3().getLanguage().equals(appLang))
            return serviceGroup.getName3().getName();
        else if (serviceGroup.getName4().getLanguage().equals(appLang))
            return serviceGroup.getName4().getName();
        else
            return null;
    }

    public static void hideKeyboard(AppCompatActivity activity) {

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, which is taken from the focused view, so
        // nothing is hidden when no view has focus.
        if (inputMethodManager.isActive() && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /**
     * Scans every locale the runtime offers and returns true only for one whose string form is
     * exactly "ar", with no region suffix; the localized formatters use this to pick between
     * dotted output and their own Arabic lookup.
     */
    public static boolean hasArabicLocale(){
        Locale[] locales = Locale.getAvailableLocales();
        for(int i = 0; i < locales.length; i++){
            if(locales[i].toString().trim().equals("ar"))
                return true;
        }
        return false;
    }


    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter() returns null on a device without Bluetooth, which this method
        // reports as disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return false;
        else
            return true;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() is null when there is no default network, so both "no network"
        // and "network present but not connected" give false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Offers a settings prompt when offline. With isClickEnabled false it only reports the state.
     * With toBack, Cancel leaves the screen: SplashActivity finishes, and any other activity calls
     * getSupportFragmentManager().popBackStack().
     */
    public static boolean showNoConnectionDialog(final AppCompatActivity activity, boolean isClickEnabled, final boolean toBack) {
        // The return value reports connectivity alone: true when connected, false when offline,
        // whether or not a dialog was built.
        if (!AppUtils.isNetworkConnected(activity)) {

            if (isClickEnabled) {
                // One no-connection dialog at a time: the flag is checked, set before
                // building, and both buttons clear it when dismissing.
                if (!CVMMobilityApplication.getInstance().isNoConnectionDialogShown()) {

                    // Set before the dialog exists, so a second call arriving while this one is
                    // building sees the flag and skips.
                    CVMMobilityApplication.getInstance().setNoConnectionDialogShown(!activity.isFinishing());

                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);

                    TextView title = dialog.findViewById(R.id.title);
                    TextView content = dialog.findViewById(R.id.content);
                    Button bNegative = dialog.findViewById(R.id.bNegative);
                    Button bPositive = dialog.findViewById(R.id.bPositive);

                    title.setText(activity.getString(R.string.attention));
                    content.setText(activity.getString(R.string.no_internet_message_body));

                    bPositive.setText(activity.getString(R.string.msg_ok));
                    bNegative.setText(activity.getString(R.string.msg_cancel));
                    bPositive.setVisibility(View.VISIBLE);

                    bPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CVMMobilityApplication.getInstance().setNoConnectionDialogShown(false);
                            // Settings.ACTION_SETTINGS opens the general system settings screen,
                            // not a specific network page.
                            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    });

                    bNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CVMMobilityApplication.getInstance().setNoConnectionDialogShown(false);
                            if (toBack) {
                                if (activity instanceof SplashActivity) {
                                    activity.finish();
                                } else {
                                    activity.getSupportFragmentManager().popBackStack();
                                }

                            }
                        }
                    });

                    // For a finishing activity nothing is shown, so the flag above is left false;
                    // otherwise only the button handlers clear it.
                    if (!activity.isFinishing())
                        dialog.show();
                }

            }
            return false;
        } else
            return true;
    }

    /**
     * Same check and layout as showNoConnectionDialog, but with a caller-supplied message and no
     * one-dialog flag. Every call made while offline builds and shows a new dialog, and errorMessage
     * appears only when there is no connection.
     */
    public static boolean showConnectionErrorDialog(final AppCompatActivity activity, boolean isClickEnabled, final boolean toBack, String errorMessage) {
        // As in showNoConnectionDialog, true means connected; a dialog is only possible on the
        // false path.
        if (!AppUtils.isNetworkConnected(activity)) {

            if (isClickEnabled) {

                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_confirm);
                // setCancelable is not called here, so the Dialog default applies and the back key
                // can close it without running either button handler.
                dialog.setCanceledOnTouchOutside(false);

                TextView title = dialog.findViewById(R.id.title);
                TextView content = dialog.findViewById(R.id.content);
                Button bNegative = dialog.findViewById(R.id.bNegative);
                Button bPositive = dialog.findViewById(R.id.bPositive);

                title.setText(activity.getString(R.string.attention));
                content.setText(errorMessage);

                bPositive.setText(activity.getString(R.string.msg_ok));
                bNegative.setText(activity.getString(R.string.msg_cancel));
                bPositive.setVisibility(View.VISIBLE);

                bPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });

                bNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        if (toBack) {
                            Log.e("FINISH", "inside is finished");
                            // popBackStack() runs only on a non-empty back stack. With toBack false,
                            // Cancel only dismisses.
                            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                activity.getSupportFragmentManager().popBackStack();
                            }

                        } else {
                            Log.e("FINISH", "inside not finished");
                        }
                    }
                });

                if (!activity.isFinishing())
                    dialog.show();
            }
            return false;
        } else
            return true;
    }

    /**
     * Turns a numeric code into a string resource name and looks it up. Example: format "err_%d"
     * with value -12 is negated to 12, formatted as "err_12" and resolved as
     * "<package>:string/err_12". Codes 12 and -12 therefore share a message. Integer.MIN_VALUE
     * stays negative after negation, so its key keeps a minus sign.
     */
    private static String getFormattedString(Context context, String format, int value) {
        // extract number from error code
        if (value < 0) {
            value *= -1;
        }
        // format error key
        String formattedString = String.format(Locale.ENGLISH, format, value);
        // get resource id
        int resId = context.getResources().getIdentifier(context.getPackageName() + ":string/" + formattedString, null, null);
        // check if resId exist or not
        if (resId == 0) {
            return context.getString(R.string.unknown_error);
        } else {
            // return the error message
            return context.getString(resId);
        }
    }

    public static void setAppLocale(final Context context, final String language) {
        // Locale.setDefault affects the whole process, including the Locale.getDefault() checks in
        // formatLocalizedDate and formatLocalizedTime.
        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Only the resources of the given context receive the new configuration.
        context.getResources().updateConfiguration(config, context
                .getResources().getDisplayMetrics());
    }

    /**
     * The dialog is already on screen when returned; the caller owns it and should close it with
     * dismissProgressDialog or dismissFragmentProgressDialog.
     */
    public static ProgressDialog showProgressDialog(AppCompatActivity activity, String message, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        // show() comes before the message and cancel settings, so those are applied to a dialog
        // that is already visible.
        progressDialog.show();
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);

        return progressDialog;
    }

    /**
     * Package-private access to the shared currentDialog.
     */
    static Dialog getCurrentDialog() {
        return currentDialog;
    }

    static void setCurrentDialog(Dialog dialog) {
        currentDialog = dialog;
    }

    /**
     * Package-private wrapper over hasLocationPermission; showLocationPermissionDialog calls it.
     */
    static boolean checkLocationPermission(AppCompatActivity activity) {
        return hasLocationPermission(activity);
    }

    /**
     * Package-private wrapper over isGpsEnabled; showLocationPermissionDialog calls it.
     */
    static boolean checkGpsEnabled(AppCompatActivity activity) {
        return isGpsEnabled(activity);
    }

    /**
     * Retrofit requires a base URL ending in "/", so initServerConfig passes the server URL
     * through here. Example: "x/api" becomes "x/api/", while "x/api/" is returned unchanged. Null
     * and empty input are returned as they are.
     */
    public static String ensureTrailingSlash(String baseUrl) {
        if (baseUrl == null || baseUrl.length() == 0)
            return baseUrl;
        String lastChar = baseUrl.substring(baseUrl.length() - 1);
        if (lastChar.equals("/"))
            return baseUrl;
        else
            return baseUrl + "/";
    }

    /**
     * Location.distanceTo gives the distance in meters as a float, widened here to double; the
     * provider names "a" and "b" only label the two Location objects.
     */
    public static double distanceBetween(double actualLat, double actualLng, double bandLat, double bandLng) {
        Location locationA = new Location("a");
        locationA.setLatitude(actualLat);
        locationA.setLongitude(actualLng);
        Location locationB = new Location("b");
        locationB.setLatitude(bandLat);
        locationB.setLongitude(bandLng);
        return locationA.distanceTo(locationB);
    }

    /**
     * The flow is a request, then a client build, then a callback: the progress dialog is
     * dismissed first in both callbacks, and listener.onServerConfigLoaded runs only after the
     * check-in API and both numeric settings are stored.
     */
    public static void initServerConfig(final AppCompatActivity activity, final RouteListener listener) {
        final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
        try {
            final String mobileNumber = "";
            // The request body is an empty string sent with the media type read from resources.
            RequestBody requestBody = RequestBody.create(MediaType.parse(activity.getString(R.string.media_type)), mobileNumber);

            // Uses the application's main API; the client built in onResponse is a separate one,
            // pointed at the server URL from the response.
            retrofit2.Call<OptionForMobileAppModel> call = CVMMobilityApplication.getInstance().getMainApi().getOptionForMobileApp(requestBody);
            // enqueue runs the call asynchronously; on Android, Retrofit delivers these callbacks
            // on the main thread, which is why they can touch dialogs directly.
            call.enqueue(new retrofit2.Callback<OptionForMobileAppModel>() {
                @Override
                public void onResponse(retrofit2.Call<OptionForMobileAppModel> call, Response<OptionForMobileAppModel> response) {
                    AppUtils.dismissProgressDialog(activity, progressDialog);
                    final OptionForMobileAppModel body = response.body();
                    // When response.body() is null, the progress dialog is still dismissed, but
                    // nothing is configured and the listener is never called.
                    if (body != null) {

                        // Two 15-second timeouts are set on the builder. Every interceptor has to
                        // be added before build() creates the client below.
                        okhttp3.OkHttpClient.Builder client = new okhttp3.OkHttpClient.Builder()
                                .readTimeout(15L, TimeUnit.SECONDS)
                                .connectTimeout(15L, TimeUnit.SECONDS);

                        okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor();
                        // BASIC logs request and response lines without headers or bodies.
                        loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC);

                        client.addInterceptor(loggingInterceptor);

                        // Interceptors run in the order they are added: logging first, then
                        // RequestInterceptor, then HttpsInterceptor when it is present.
                        client.addInterceptor(new RequestInterceptor(activity));

                        String cvmServerUrl = body.getData().getCvmServerUrl();
                        // The pinning interceptor is added only for a URL starting with "https"; a
                        // plain http URL gets a client without it.
                        if (cvmServerUrl.startsWith("https"))
                            client.interceptors().add(new HttpsInterceptor(activity.getString(R.string.cvm_pinning_hostname), activity.getString(R.string.cvm_pinning_pin)));

                        okhttp3.OkHttpClient httpClient = client.build();

                        // Gson converts JSON bodies for every call made through the stored
                        // RetrofitInterface.
                        RetrofitInterface retrofitInterface = new Retrofit.Builder()
                                .client(httpClient)
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                .baseUrl(AppUtils.ensureTrailingSlash(cvmServerUrl))
                                .build()
                                .create(RetrofitInterface.class);

                        // From here on, getCheckInApi() is non-null, which is the condition
                        // fetchAdvertisement checks before requesting anything.
                        CVMMobilityApplication.getInstance().setCheckInApi(retrofitInterface);

                        // Integer.parseInt throws NumberFormatException on a null or non-numeric
                        // value. Then setCheckInApi has already run, but the two setters and
                        // onServerConfigLoaded do not.
                        try {
                            int verificationType = Integer.parseInt(body.getData().getVerificationType());
                            CVMMobilityApplication.getInstance().setVerificationType(verificationType);

                            int groupServices = Integer.parseInt(body.getData().getGroupServices());
                            CVMMobilityApplication.getInstance().setGroupServices(groupServices);
                        } catch (NumberFormatException e) {
                            return;
                        }

                        listener.onServerConfigLoaded();
                    }

                }

                @Override
                public void onFailure(retrofit2.Call<OptionForMobileAppModel> call, Throwable t) {
                    AppUtils.dismissProgressDialog(activity, progressDialog);
                    // A new weak-signal dialog is shown only when none is stored or the stored one
                    // is no longer showing, and the new one replaces the stored reference.
                    if(currentDialog == null || !currentDialog.isShowing()) {
                        // finishState is false, so the Close button only dismisses and the
                        // activity stays where it is.
                        currentDialog = AppUtils.showMessageDialog(activity, activity.getString(R.string.attention), activity.getString(R.string.weak_signal_strength), activity.getString(R.string.close), false, true);
                    }
                }
            });
        } catch (Exception ex) {
            // Errors thrown while building or enqueuing the call are only printed.
            ex.printStackTrace();
        }

    }

    /**
     * Checks ACCESS_FINE_LOCATION only; coarse permission alone counts as not granted.
     */
    private static boolean hasLocationPermission(AppCompatActivity activity) {

        int permissionState =
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when the GPS provider is enabled and fine location is granted; either one missing
     * gives false.
     */
    public static boolean isLocationReady(AppCompatActivity activity, boolean checkForLocation) {
        boolean gpsEnabled = isGpsEnabled(activity);
        boolean hasLocationPermission = hasLocationPermission(activity);
        if (gpsEnabled && hasLocationPermission) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isGpsEnabled(AppCompatActivity activity) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS_PROVIDER is checked, so location from the network provider alone counts as
        // disabled.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            return false;
        }
    }

    public static void dismissProgressDialog(AppCompatActivity activity, ProgressDialog progressDialog) {
        // A finishing activity is skipped, so its progress dialog is left as it is.
        if (!activity.isFinishing()) {
            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
        }
    }

    public static void dismissFragmentProgressDialog(Fragment fragment, ProgressDialog progressDialog) {
        // Dismissal happens only when fragment.isAdded() is true.
        if (fragment.isAdded()) {
            // A null dialog or one already closed is ignored, so calling this twice is harmless.
            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
        }
    }

    /**
     * Shows a one-button dialog and returns it so that the caller can keep a reference, as
     * initServerConfig does with currentDialog. bPositive is never touched here, so its visibility
     * is whatever the layout gives it.
     */
    public static Dialog showMessageDialog(final AppCompatActivity activity, String title, String message, String buttonText, final boolean finishState, boolean showTitle) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled, so the button is the only way to close it and the only
        // place where finishState is acted on.
        dialog.setCancelable(false);

        TextView titleTextView = dialog.findViewById(R.id.title);
        TextView contentTextView = dialog.findViewById(R.id.content);
        Button bNegative = dialog.findViewById(R.id.bNegative);

        contentTextView.setText(message);
        bNegative.setText(buttonText);
        titleTextView.setText(title);

        if (!showTitle)
            titleTextView.setVisibility(View.GONE);

        bNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With finishState, LoginActivity goes back and FeedBackActivity is replaced by
                // HomeActivity. PhoneNumberVerificationActivity finishes, and any other activity
                // calls popBackStack() only when the back stack is not empty.
                if (finishState) {
                    if (activity instanceof LoginActivity) {
                        // For LoginActivity, going back is left to onBackPressed rather than the
                        // fragment back stack.
                        activity.onBackPressed();
                    } else if (activity instanceof FeedBackActivity) {
                        // FeedBackActivity is replaced by starting HomeActivity and then
                        // finishing.
                        Intent intent = new Intent(activity, HomeActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    } else if (activity instanceof PhoneNumberVerificationActivity)
                        activity.finish();
                    else {
                        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            activity.getSupportFragmentManager().popBackStack();
                        }

                    }
                }

            }
        });
        if (!dialog.isShowing())
            dialog.show();

        return dialog;

    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must close it, and both clear the
     * application's location-dialog flag.
     */
    public static Dialog showLocationPermissionDialog(final AppCompatActivity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_confirm);
        TextView title = dialog.findViewById(R.id.title);
        TextView content = dialog.findViewById(R.id.content);
        Button bPositive = dialog.findViewById(R.id.bPositive);
        Button bNegative = dialog.findViewById(R.id.bNegative);

        title.setText(activity.getString(R.string.attention));
        content.setText(activity.getString(R.string.location_permission));

        bPositive.setText(activity.getString(R.string.msg_ok));
        bNegative.setText(activity.getString(R.string.msg_cancel));
        bPositive.setVisibility(View.VISIBLE);

        bPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons call setLocationDialogEnabled(false) before dismissing.
                CVMMobilityApplication.getInstance().setLocationDialogEnabled(false);
                dialog.dismiss();

                // Opens the location source settings only when GPS is off; the permission check
                // below still runs in the same click.
                if (!checkGpsEnabled(activity)) {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

                if (!checkLocationPermission(activity)) {
                    // Activity.requestPermissions asks for fine and coarse location together; the
                    // result goes to the activity's permission-result callback with this request
                    // code.
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            123456);
                }
            }
        });

        bNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CVMMobilityApplication.getInstance().setLocationDialogEnabled(false);
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * buttonText labels bNegative, and negativeMessage labels bPositive. The title view
     * always shows R.string.attention, and bPositive appears only when isNegative is true.
     */
    public static void showConfirmDialog(final Fragment fragment, String message, String buttonText, String negativeMessage, boolean isNegative, final AppCompatActivity activity, final boolean fromFragment, final String fragTag) {
        // Cancel and outside-touch settings are left at Dialog defaults, so the back key can close
        // the dialog without running either button handler.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        TextView titleTextView = dialog.findViewById(R.id.title);
        TextView contentTextView = dialog.findViewById(R.id.content);
        Button bNegative = dialog.findViewById(R.id.bNegative);

        titleTextView.setText(activity.getString(R.string.attention));
        contentTextView.setText(message);
        bNegative.setText(buttonText);

        bNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // AppointmentFragment is handled apart: with fromFragment it pops inclusively up to the
                // ServicesFragment simple name, otherwise hideAddToCalendarButton(). For any other
                // fragment with fromFragment, an empty fragTag pops once and a non-empty one
                // pops inclusively up to that tag.
                if (fragment instanceof AppointmentFragment) {
                    if (fromFragment)
                        activity.getSupportFragmentManager().popBackStack(ServicesFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    else
                        ((AppointmentFragment) fragment).hideAddToCalendarButton();
                } else {
                    if (fromFragment)
                        if (TextUtils.isEmpty(fragTag))
                            activity.getSupportFragmentManager().popBackStack();
                        else
                            activity.getSupportFragmentManager().popBackStack(fragTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

            }
        });

        // Without isNegative, bPositive stays at its layout default and gets no listener from this
        // method.
        if (isNegative) {
            Button bPositive = dialog.findViewById(R.id.bPositive);
            bPositive.setText(negativeMessage);
            bPositive.setVisibility(View.VISIBLE);
            bPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // bPositive ignores the fragment type: it uses only the fromFragment and
                    // fragTag rules, so for an AppointmentFragment it neither pops to
                    // ServicesFragment nor hides the calendar button.
                    if (fromFragment) {
                        if (TextUtils.isEmpty(fragTag))
                            activity.getSupportFragmentManager().popBackStack();
                        else
                            activity.getSupportFragmentManager().popBackStack(fragTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            });
        }

        dialog.show();
    }


    /**
     * Parses date with inputPattern and reuses the same formatter with outputPattern for output;
     * both steps use the device's default locale. A ParseException gives "" rather than null.
     */
    public static String formatDate(String inputPattern, String date, String outputPattern) {

        String str = null;

        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat(inputPattern);
            Date dat = originalFormat.parse(date);

            // applyPattern swaps the pattern on the same instance, so the locale and time zone
            // used for parsing also apply to formatting.
            originalFormat.applyPattern(outputPattern);
            str = originalFormat.format(dat);

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("e", e.toString());
            str = "";
        }

        return str;
    }

    /**
     * Expects input in "dd/MM/yyyy". If the default locale is not exactly "ar", the result is
     * "dd.MM.yyyy". Under "ar" with an Arabic locale available, the result is also dotted; under
     * "ar" without one, the day name, month and day number are looked up in the Arabic resource
     * arrays. A parse failure returns "".
     */
    public static String formatLocalizedDate(String date, Context context) {

        String str = "";

        try {
            // A default locale with a region, such as ar_EG, does not equal "ar" and takes the
            // plain dotted branch.
            if(Locale.getDefault().toString().equals("ar")) {

                String[] arWeekDay = context.getResources().getStringArray(R.array.arWeekDay);
                String[] arMonth = context.getResources().getStringArray(R.array.arMonth);
                String[] enWeekDay = context.getResources().getStringArray(R.array.engWeekDay);
                String[] enMonth = context.getResources().getStringArray(R.array.engMonth);
                String[] arNums = context.getResources().getStringArray(R.array.arNums);
                String[] engNums = context.getResources().getStringArray(R.array.engNums);

                SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date dat = originalFormat.parse(date);

                originalFormat.applyPattern("dd.MM.yyyy");
                // This dotted result is kept only when hasArabicLocale() is true; the other branch
                // overwrites str.
                str = str + originalFormat.format(dat);

                if (hasArabicLocale()) {
                    originalFormat = new SimpleDateFormat("dd/MM/yyyy");
                    dat = originalFormat.parse(date);

                    originalFormat.applyPattern("dd.MM.yyyy");
                    str = "" + originalFormat.format(dat);

                } else {

                    // Day, month and number are cut from fixed character positions of str, written
                    // in English as "EEE, MMM dd", and replaced by the entry at the same index in
                    // the Arabic arrays. Each Arabic array must therefore line up index by index
                    // with its English counterpart. A part with no match stays "".
                    str = new SimpleDateFormat("EEE, MMM dd", Locale.ENGLISH).format(dat);
                    String day = "";
                    String month = "";
                    String num = "";

                    for (int i = 0; i < enWeekDay.length; i++) {
                        // In "EEE, MMM dd", characters 0 to 3 hold the English day abbreviation.
                        if (str.substring(0, 3).equals(enWeekDay[i]))
                            day = arWeekDay[i].toString();
                    }

                    for (int i = 0; i < enMonth.length; i++) {
                        // Characters 5 to 8 hold the English month abbreviation, after the comma
                        // and space.
                        if (str.substring(5, 8).equals(enMonth[i]))
                            month = arMonth[i].toString();
                    }

                    for (int i = 0; i < engNums.length; i++) {
                        // Characters 9 to 11 hold the two-digit day of the month, so engNums must
                        // hold zero-padded forms such as "05" for days below 10 to match.
                        if (str.substring(9, 11).equals(engNums[i]))
                            num = arNums[i].toString();
                    }

                    str = day + ", " + month + " " + num;
                }
            }else{
                SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date dat = originalFormat.parse(date);

                originalFormat.applyPattern("dd.MM.yyyy");
                str = str + originalFormat.format(dat);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Expects input in "HH:mm". If the default locale is not exactly "ar", the result is the same
     * 24-hour text. Under "ar" with an Arabic locale available, the result is also 24-hour; under
     * "ar" without one, a 12-hour form is built with Arabic numerals and marker. A parse failure
     * returns "".
     */
    public static String formatLocalizedTime(String time, Context context) {

        String str = "";

        try {
            if(Locale.getDefault().toString().equals("ar")) {

                String[] arNums = context.getResources().getStringArray(R.array.arNums);
                String[] engNums = context.getResources().getStringArray(R.array.engNums);


                SimpleDateFormat originalFormat = new SimpleDateFormat("HH:mm");
                Date dat = originalFormat.parse(time);

                originalFormat.applyPattern("HH:mm");
                str = str + originalFormat.format(dat);

                if (hasArabicLocale()) {
                    originalFormat = new SimpleDateFormat("HH:mm");
                    dat = originalFormat.parse(time);

                    originalFormat.applyPattern("HH:mm");
                    str = originalFormat.format(dat);

                } else {

                    String hours = "";
                    String minutes = "";
                    String amPm = "";

                    // Hours, minutes and the am/pm marker are read from fixed positions of str,
                    // written in English as "hh:mm aa", and mapped through arNums, arAM and arPM.
                    // arNums must line up index by index with engNums.
                    str = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH).format(dat);
                    for (int i = 0; i < engNums.length; i++) {
                        // Example: an input of 13:05 formats as "01:05 PM", so hours looks up
                        // "01"; 12-hour output means engNums needs the zero-padded forms 01 to 12
                        // for hours.
                        if (str.substring(0, 2).equals(engNums[i]))
                            hours = arNums[i].toString();

                        // Characters 6 to 8 hold the marker, which is compared with the am and pm
                        // string resources; no match leaves amPm as "".
                        if(str.substring(6, 8).equals(context.getResources().getString(R.string.am)))
                            amPm = context.getResources().getString(R.string.arAM);

                        else if(str.substring(6, 8).equals(context.getResources().getString(R.string.pm)))
                            amPm = context.getResources().getString(R.string.arPM);
                    }

                    for (int i = 0; i < engNums.length; i++) {
                        // Characters 3 to 5 hold the minutes, looked up in the same numeral arrays
                        // as the hours.
                        if (str.substring(3, 5).equals(engNums[i]))
                            minutes = arNums[i].toString();
                    }

                    str = hours + ":" + minutes + " " + amPm;
                }
            }else{
                SimpleDateFormat originalFormat = new SimpleDateFormat("HH:mm");
                Date dat = originalFormat.parse(time);

                originalFormat.applyPattern("HH:mm");
                str = str + originalFormat.format(dat);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Builds the query map for the advertisement request. ServiceID, SegmentID, Channel and
     * LanguagePrefix are always set.
     */
    private static Map<String, String> buildRequestParams(int serviceId, int segmentId, String customerIdentificationValue, String customerIdentificationKey, String channel, String languagePrefix) {

        Map<String, String> map = new HashMap<>();
        try {
            map.put("ServiceID", Integer.toString(serviceId));
            map.put("SegmentID", Integer.toString(segmentId));
            // The identification pair is added only when both value and key are non-null and
            // non-empty; fetchAdvertisement passes "" for both, so its requests never carry them.
            if (!(customerIdentificationValue == null || customerIdentificationValue.equals("")) && !(customerIdentificationKey == null || customerIdentificationKey.equals(""))) {
                map.put("CustomerIdentificationValue", customerIdentificationValue);
                map.put("CustomerIdentificationKey", customerIdentificationKey);
            }
            map.put("Channel", channel);
            map.put("LanguagePrefix", languagePrefix);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    public static void loadAdvertisement(final AppCompatActivity activity) {
        // Service id 0 requests the advertisement without a specific service.
        fetchAdvertisement(activity, 0);
    }

    /**
     * Wraps data in an envelope with the registered number, country code, device token and type,
     * and the method name under "Service", and returns it as a JSON string.
     */
    public static String buildRequestJson(AppCompatActivity activity, String method, JSONObject data) {
        JSONObject request = new JSONObject();
        try {
            String devType = "android";
            SharedPreferences pref = CVMMobilityApplication.getInstance().getPreferences();
            // With no stored user id, -1 is passed to the database lookups.
            long userId = pref.getLong(activity.getString(R.string.user_id), -1);
            String regPhoneNumber = CVMMobilityApplication.getInstance().getDatabase().getMobileNumber(userId);
            String countryCode = CVMMobilityApplication.getInstance().getDatabase().getCountryCode(userId);
            String deviceToken = pref.getString(activity.getString(R.string.device_token), "");
            // org.json's put removes the key when the value is null, so a number or country code
            // the database does not return is left out of the envelope.
            request.put("Mobilenumber", regPhoneNumber);
            request.put("DeviceId", deviceToken);
            request.put("DeviceType", devType);
            request.put("CountryCode", countryCode);
            request.put("Data", data);
            request.put("Service", method);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return request.toString();
    }

    /**
     * Requests one advertisement image and fits it into the ads_image view under the drawer
     * layout; the activity must contain both views, and the image view's layout params must be
     * LinearLayout.LayoutParams for the cast below.
     */
    public static void fetchAdvertisement(final AppCompatActivity activity, int serviceId) {
        try {

            final RetrofitInterface retrofitInterface = CVMMobilityApplication.getInstance().getCheckInApi();

            // Nothing is requested without the check-in API. Failures are ignored, which leaves the
            // image view as it was.
            if (retrofitInterface != null) {
                final Map<String, String> map = buildRequestParams(serviceId,
                        0,
                        "",
                        "",
                        "Mobile",
                        "en");
                retrofit2.Call<AdvertisementInfo> call = retrofitInterface.getAdvertisement(map);
                call.enqueue(new retrofit2.Callback<AdvertisementInfo>() {
                    @Override
                    public void onResponse(retrofit2.Call<AdvertisementInfo> call, Response<AdvertisementInfo> response) {
                        AdvertisementInfo advertisementInfo = response.body();

                        if (advertisementInfo != null) {
                            byte[] adImage = advertisementInfo.getAd_Image();

                            if (adImage != null) {
                                // decodeByteArray returns null for bytes it cannot decode, and the
                                // drawable is then built from that null bitmap.
                                Bitmap adBitmap = BitmapFactory.decodeByteArray(adImage, 0, adImage.length);

                                DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
                                ImageView iv = activity.findViewById(R.id.ads_image);

                                // The drawer's size is read when the response arrives, so before
                                // layout both are 0 and the view gets height 0 and width 0.
                                int drawerHeight = drawerLayout.getHeight();
                                int drawerWidth = drawerLayout.getWidth();

                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
                                final double factor = 0.15;
                                // The starting height is 15% of the drawer height, truncated
                                // toward zero by the int cast.
                                int calculatedHeight = (int) (drawerHeight * factor);
                                if (drawerHeight != 0 && drawerWidth != 0) {
                                    final int imgWidth = 320;
                                    final int imgHeight = 50;
                                    // Caps the height so that height:width never exceeds 50:320
                                    // (imgHeight:imgWidth). Example: a 1080x2000 drawer gives 300
                                    // from the 15% factor; 300*320 = 96000 exceeds 1080*50 =
                                    // 54000, so the height becomes 54000/320 = 168 after integer
                                    // division.
                                    if (calculatedHeight * imgWidth > drawerWidth * imgHeight)
                                        calculatedHeight = (drawerWidth * imgHeight / imgWidth);
                                }

                                layoutParams.height = calculatedHeight;
                                // The width always follows the drawer width, so the image spans
                                // the drawer while its height is capped by the ratio check above.
                                layoutParams.width = drawerWidth;
                                iv.setLayoutParams(layoutParams);

                                BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getApplicationContext().getResources(), adBitmap);
                                iv.setImageDrawable(bitmapDrawable);

                            }
                        }

                    }

                    @Override
                    public void onFailure(retrofit2.Call<AdvertisementInfo> call, Throwable t) {
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getErrorMessage(Context context, int errorCode) {
        // Example: errorCode -7 or 7 looks up the string resource "err_7"; a missing resource
        // gives R.string.unknown_error.
        String key = "err_%d";
        return getFormattedString(context, key, errorCode);
    }

    public static String getTicketErrorMessage(Context context, int errorCode) {
        // Same lookup with a different prefix: errorCode 3 looks up "err_ticket_3".
        String key = "err_ticket_%d";
        return getFormattedString(context, key, errorCode);
    }

    @Nullable
    public static String getBranchName(Context context, Branch branch) {
        // Returns the branch's single name with no language matching, unlike getServiceName and
        // getServiceGroupName.
        return branch.getName();
    }

    @Nullable
    public static String getServiceName(Context context, Service service) {
        // Uses the same stored-language lookup and first-match order as getServiceGroupName,
        // returning null when none of the four names matches.
        String lang = context.getString(R.string.lang);
        SharedPreferences preferences = CVMMobilityApplication.getInstance().getPreferences();
        String appLang = preferences.getString(lang, "");
        if (service.getName1().getLanguage().equals(appLang)) {
            return service.getName1().getName();
        } else if (service.getName2().getLanguage().equals(appLang)) {
            return service.getName2().getName();
        } else if (service.getName3().getLanguage().equals(appLang))
            return service.getName3().getName();
        else if (service.getName4().getLanguage().equals(appLang))
            return service.getName4().getName();
        else
            return null;
    }

}
