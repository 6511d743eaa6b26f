/*
 * Collects a mobile number and country, registers them with the server, then either finishes
 * locally or moves on to phone verification. The country spinner's label supplies the dialing
 * code, while the user name, language index and caller source come from the arguments read in
 * configureScreen. submitForm validates the number and branches on the application's verification
 * type: types 0 and 2 register at once, and type 1 first shows a confirmation dialog whose OK
 * button registers. On success with type 0, a new user row is stored locally before the home
 * screen opens; local tables are cleared first if an earlier user row existed. Any other type
 * opens the verification fragment with the server's captcha.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.AppUtils;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.UserRegistrationResponseModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 */

public class RegistrationFragment extends Fragment implements View.OnClickListener {

    /**
     * Host captured in onAttach. It is used for dialogs, for finding host views and for finishing
     * after registration.
     */
    private AppCompatActivity activity;

    private View rootView;

    private EditText phoneField;

    private Spinner countrySpinner;

    private Button submitButton;

    /**
     * countryCode and phoneDisplay are derived in submitForm and read later by registerUser calls
     * and by the confirmation dialog.
     */
    private String countryCode;
    private String phoneDisplay;
    private String registrationType;

    /**
     * Read from the arguments. It indexes the language_ids array, is stored as the user's language
     * on the local user row, and is passed to the verification screen.
     */
    private int languageIndex;
    /**
     * Caller marker from the "From" argument. It selects the registration type and menu visibility
     * and is passed on to the verification screen.
     */
    private String source;
    private String userName;

    /**
     * Starts the home activity and finishes the host, so back navigation does not return to
     * registration.
     */
    private void navigateHome(String countryCode) {
        Intent intent = new Intent(activity, HomeActivity.class);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Posts the registration JSON and handles the reply asynchronously. The progress dialog
     * created here is dismissed on both the failure and response paths. Nothing happens when the
     * fragment is not added.
     */
    private void registerUser(String userName, String countryCode, String mobileNumber, String language, String registrationType, String deviceId) {

        if (isAdded()) {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.loading_list), true);

            String registrationJSON = buildRegistrationJson(userName, countryCode, mobileNumber, language,
                    deviceId, registrationType, CVMMobilityApplication.getInstance().getVerificationType());

            try {

                if (activity != null && !activity.isFinishing()) {
                    if (isAdded()) {

                        // The media type string comes from resources; the body is the JSON text
                        // built above.
                        RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.media_type_json)), registrationJSON);

                        Call<UserRegistrationResponseModel> callRegister = CVMMobilityApplication.getInstance().getMainApi().saveUser(body);
                        callRegister.enqueue(new Callback<UserRegistrationResponseModel>() {
                            @Override
                            public void onFailure(Call<UserRegistrationResponseModel> call, Throwable t) {
                                AppUtils.dismissFragmentProgressDialog(RegistrationFragment.this, progressDialog);
                                AppUtils.showMessageDialog(activity, getString(R.string.app_name), getString(R.string.error_internal_error), getString(R.string.ok), false, true);
                            }

                            @Override
                            public void onResponse(Call<UserRegistrationResponseModel> call, Response<UserRegistrationResponseModel> response) {
                                UserRegistrationResponseModel registrationResponse = response.body();
                                // A missing body, as Retrofit gives for a non-2xx reply, is routed
                                // through onFailure. That dismisses the dialog and shows the
                                // internal-error message.
                                if (registrationResponse == null) {
                                    onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                                    return;
                                }

                                AppUtils.dismissFragmentProgressDialog(RegistrationFragment.this, progressDialog);

                                // Only a status of "success", in any case, counts. Any other
                                // status shows the invalid-number message.
                                if (registrationResponse.getStatus().equalsIgnoreCase("success")) {
                                    // Remembers the chosen spinner position, so bindViews
                                    // preselects it next time.
                                    CVMMobilityApplication.getInstance().putInt(getString(R.string.pref_country), countrySpinner.getSelectedItemPosition());

                                    if (CVMMobilityApplication.getInstance().getVerificationType() == 0) {

                                        // A stored row id of -1 means no earlier user. Any earlier
                                        // one causes users, appointments, feedback and tickets to
                                        // be wiped before the new user is inserted, so the new
                                        // user starts with empty local tables.
                                        long prev = CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.pref_row_id), -1l);
                                        if (prev > -1) {
                                            CVMMobilityApplication.getInstance().getDatabase().deleteAllUsers();
                                            CVMMobilityApplication.getInstance().getDatabase().deleteAllAppointments();
                                            CVMMobilityApplication.getInstance().getDatabase().deleteAllFeedback();
                                            CVMMobilityApplication.getInstance().getDatabase().deleteAllTickets();
                                            CVMMobilityApplication.getInstance().getDatabase().deleteAllTickets();
                                        }

                                        long rowId = CVMMobilityApplication.getInstance().getDatabase().insertUser(userName, mobileNumber, countryCode, languageIndex);
                                        // The new row id becomes the marker checked on the next
                                        // registration.
                                        CVMMobilityApplication.getInstance().putLong(getString(R.string.pref_row_id), rowId);

                                        CVMMobilityApplication.getInstance().putString(getString(R.string.pref_mobile_number), mobileNumber);
                                        CVMMobilityApplication.getInstance().putString(getString(R.string.pref_country_code), countryCode);

                                        navigateHome(countryCode);
                                    } else {
                                        showOtpScreen(registrationResponse);
                                    }

                                } else {
                                    // Guards the dialog, since the reply can arrive after the
                                    // fragment has been removed.
                                    if (isAdded()) {
                                        AppUtils.showMessageDialog(activity, getString(R.string.app_name), getString(R.string.error_invalid_mobile_number), getString(R.string.ok), false, true);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the verification fragment over this one, hiding rather than replacing it. It passes the
     * user name, language index, typed number, country code and the captcha from the response. The
     * typed number goes under the pref_mobile_number key name and is taken untrimmed from the
     * field.
     */
    private void showOtpScreen(UserRegistrationResponseModel registrationResponse) {
        Fragment fragment = new PhoneVerificationFragment();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString("From", source);
        args.putString(getString(R.string.arg_user_name), userName);
        args.putInt(getString(R.string.arg_country_index), languageIndex);
        args.putString(getString(R.string.pref_mobile_number), phoneField.getText().toString());
        args.putString(getString(R.string.arg_country_code), countryCode);
        args.putString(getString(R.string.arg_captcha), registrationResponse.getCaptcha());
        CVMMobilityApplication.getInstance().putInt(getString(R.string.pref_country), countrySpinner.getSelectedItemPosition());
        fragment.setArguments(args);
        transaction.add(R.id.fragment_container, fragment, PhoneVerificationFragment.class.getSimpleName());
        transaction.addToBackStack(PhoneVerificationFragment.class.getSimpleName());
        transaction.hide(this);
        transaction.commit();
    }

    /**
     * Serializes the request body. The language id is lower-cased, DeviceType is always "android"
     * and BypassSmsVerification is always "0". A JSONException is only printed, and any keys put
     * before it are still returned.
     */
    private String buildRegistrationJson(String userName, String countryCode, String mobileNumber, String languageId, String deviceId, String registrationType, int verificationType) {
        JSONObject json = new JSONObject();
        try {
            json.put("Username", userName);
            json.put("CountryCode", countryCode);
            json.put("Mobilenumber", mobileNumber);
            // languageId must be non-null, because it is lower-cased before insertion.
            json.put("languageId", languageId.toLowerCase());
            json.put("DeviceId", deviceId);
            json.put("DeviceType", "android");
            json.put("BypassSmsVerification", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Applies the host toolbar state and reads the arguments. It runs at creation and each time
     * the fragment is shown again.
     */
    private void configureScreen() {
        activity.findViewById(R.id.search).setVisibility(View.GONE);
        activity.findViewById(R.id.change_lang).setVisibility(View.GONE);
        activity.findViewById(R.id.map_btn).setVisibility(View.GONE);
        if (getArguments() != null) {
            source = getArguments().getString("From");
            userName = getArguments().getString(getString(R.string.arg_user_name));
            languageIndex = getArguments().getInt(getString(R.string.arg_country_index));
        }

        // source comes from the arguments, so they must carry a "From" value. A ticket source
        // selects the ticket registration type and hides the host menu; any other source selects
        // the simple type and shows the menu.
        if (source.equalsIgnoreCase(getString(R.string.ticket_fragment))) {
            registrationType = getString(R.string.registration_type_ticket);
            ((VisitFeedbackPromptActivity) activity).setMenuIcon(false);
            ((VisitFeedbackPromptActivity) activity).setMenuVisible(false);


        } else {
            registrationType = getString(R.string.registration_type_simple);
            ((VisitFeedbackPromptActivity) activity).setMenuIcon(false);
            ((VisitFeedbackPromptActivity) activity).setMenuVisible(true);

        }

        final DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        TextView title = activity.findViewById(R.id.titleText);
        title.setText(getString(R.string.title_activity_Registration));
    }

    /**
     * Restores the spinner to the last saved country position, defaulting to the first entry.
     */
    private void bindViews() {
        submitButton = rootView.findViewById(R.id.submit_button);
        phoneField = rootView.findViewById(R.id.mobile_number_field);
        countrySpinner = rootView.findViewById(R.id.country_spinner);
        countrySpinner.setSelection(CVMMobilityApplication.getInstance().getPreferences().getInt(getString(R.string.pref_country), 0));

        submitButton.setOnClickListener(this);
    }

    /**
     * Validate the form fields and submit the forms.
     */
    private void submitForm() {

        // Splits a label of the form "Country (+971)" at "(+". The second part is "971)", so
        // phoneDisplay reads "(+971) 12345678" and countryCode becomes "971" once its last
        // character is dropped. Every spinner entry must contain "(+" for index 1 to exist.
        String country = countrySpinner.getSelectedItem().toString();
        String[] countryArray = country.split("\\(\\+");
        countryCode = countryArray[1].trim();
        phoneDisplay = "(+" + countryArray[1].trim() + " " + phoneField.getText().toString().trim();
        countryCode = countryCode.substring(0, countryCode.length() - 1);

        // A blank field stops here with a message and puts focus back on the field.
        if (TextUtils.isEmpty(phoneField.getText()) || phoneDisplay.equals("")) {
            AppUtils.showMessageDialog(activity, getString(R.string.app_name), getString(R.string.blank_mobile_number), getString(R.string.ok), false, true);
            phoneField.requestFocus();
            return;
        }

        // Fewer than 8 characters after trimming is rejected. There is no upper bound or digit
        // check here.
        if (phoneField.getText().toString().trim().length() < 8) {
            AppUtils.showMessageDialog(activity, getString(R.string.app_name), getString(R.string.invalid_mobile_number), getString(R.string.ok), false, true);
            phoneField.requestFocus();
            return;
        }

        // Verification type 0 or 2 registers directly after the connection check. Type 1 asks the
        // user to confirm the number first. Any other value only shows the internal-error message,
        // and only when connected.
        switch (CVMMobilityApplication.getInstance().getVerificationType()) {

            case 0:
            case 2:
                // languageIndex comes from the fragment arguments, not from the spinner.
                // language_ids must have an entry at that index.
                String language = getResources().getStringArray(R.array.language_ids)[languageIndex];
                // Device id from preferences, empty when none was stored.
                String deviceId = (CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.pref_device_id), ""));

                // registerUser runs only when showNoConnectionDialog returns true.
                if (AppUtils.showNoConnectionDialog(activity, true, false))
                    registerUser(userName, countryCode, phoneField.getText().toString(), language, registrationType, deviceId);

                break;

            case 1:
                // The confirmation message embeds phoneDisplay in a colored font tag. The color is
                // the resource's int value, concatenated in decimal.
                showDialog(activity, getString(R.string.app_name),
                        getString(R.string.message_verification_menual) + "<br><br><font color='"
                                + getResources().getColor(R.color.colorbutton2) + "'>" + phoneDisplay
                                + "</font><br><br>" + getString(R.string.plese_verify_mobile), getString(R.string.lbl_no), getString(R.string.ok), false, true);
                break;

            default:
                if (AppUtils.showNoConnectionDialog(activity, true, false))
                    AppUtils.showMessageDialog(activity, getString(R.string.app_name), getString(R.string.error_internal_error), getString(R.string.ok), false, true);
                break;
        }
    }

    /**
     * Applies the saved app language, "en" by default, before inflating. It then binds the form
     * and configures the host screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String locale = CVMMobilityApplication.getInstance().getPreferences()
                .getString(activity.getString(R.string.local_selected_lng), "en");
        AppUtils.setAppLocale(activity, locale);

        rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        bindViews();
        configureScreen();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard when the form's view is torn down.
        AppUtils.hideKeyboard(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Re-reads the arguments and restores the host toolbar whenever the fragment is shown
            // again.
            configureScreen();
        }
    }

    /**
     * Shows a custom dialog with two buttons. The negative button only dismisses it. The positive
     * one dismisses it and then makes the same registration call as the direct path in submitForm,
     * using the fields submitForm already set.
     */
    public void showDialog(final AppCompatActivity activity, String title, String msg, String negative, String positive, boolean topDrawable, boolean showTitle) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);

        TextView headerTV = dialog.findViewById(R.id.headerTV);
        TextView contentTV = dialog.findViewById(R.id.contentTV);
        Button noBtn = dialog.findViewById(R.id.noBtn);
        Button yesBtn = dialog.findViewById(R.id.yesBtn);
        yesBtn.setVisibility(View.VISIBLE);

        contentTV.setText(Html.fromHtml(msg));
        headerTV.setGravity(4);

        noBtn.setText(negative);
        yesBtn.setText(positive);
        headerTV.setText(title);

        // The header shows only when showTitle is true. The message is parsed as HTML either way.
        if (!showTitle) {
            headerTV.setVisibility(View.GONE);
        }

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();


                // Same language lookup as in submitForm, so languageIndex must be in range for
                // language_ids.
                String language = getResources().getStringArray(R.array.language_ids)[languageIndex];
                Log.e("TAG", ("==>" + language));
                String deviceId = (CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.pref_device_id), ""));

                if (AppUtils.showNoConnectionDialog(RegistrationFragment.this.activity, true, false))
                    registerUser(userName, countryCode, phoneField.getText().toString(), language, registrationType, deviceId);


            }
        });

        dialog.show();

    }

    /**
     * Events Listeners
     */
    @Override
    public void onClick(View view) {

        // Only the submit button is routed here; bindViews registers this fragment as its
        // listener.
        if (view.getId() == submitButton.getId()) {
            submitForm();
        }
    }

    /**
     * Keeps the host when it is an AppCompatActivity. onCreateView and configureScreen rely on it
     * being set.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }
}
