/*
 * Runs the last step of phone sign-up or login: the user types a code, verifyPhoneNumber posts it
 * with the full number and device id, and on success stores the user locally and replaces the host
 * activity with HomeActivity. The mode, read from the application's verification type in
 * onCreateView, picks between two screens. Mode 1 shows the timer and notice text views. Mode 2
 * shows a base64 image, which saveUser replaces after each successful resend. bindViews makes
 * contentLayout visible when a Timer first fires, and the resend button reaches saveUser either
 * directly in mode 2 or through showConfirmDialog.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.AppUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.ResponseModel;
import com.evmenix.cvm2app1.model.UserModel;
import com.evmenix.cvm2app1.model.UserRegistrationResponseModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Handles its own submit and resend clicks through onClick. Every dialog, resource lookup and
 * navigation goes through the activity field, which onAttach sets only when the host is an
 * AppCompatActivity.
 */
public class PhoneVerificationFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private Button submitButton;
    private Button resendButton;
    private EditText codeInput;

    /**
     * Index into R.array.arr_sign_up_usermode for the mode string, and also the fourth argument to
     * insertUser, which the sign-up path reads back through getLanguage.
     */
    private int position;
    private String username;
    private String countryCode;
    private String phoneNumber;
    private String language;

    /**
     * Defaults to 60000 ms for both values; bindViews overwrites them only for mode 1 or 2, so any
     * other mode keeps the 60 s delay.
     */
    private int timerDelay = 60000;
    private int timerPeriod = 60000;
    private TextView timerText;
    private TextView noticeText;
    private LinearLayout contentLayout;
    private Timer countdownTimer;
    private ImageView captchaImage;
    /**
     * Set first from the fragment arguments and replaced by each successful mode-2 saveUser
     * response before the image is redrawn.
     */
    private String captchaBase64;
    /**
     * Copied from CVMMobilityApplication.getVerificationType() in onCreateView; 1 and 2 are the
     * only values the code branches on.
     */
    private int mode;
    /**
     * Argument "From"; compared with the sign-up and login source strings to choose the language
     * and whether local data is wiped.
     */
    private String source;
    private AppCompatActivity activity;

    /**
     * Posts the entered code to verifyPhoneNumber, showing a progress dialog until the response or
     * failure. The request is sent only while the fragment is added and the activity is not
     * finishing.
     */
    private void verifyPhoneNumber(final String smsCode, final String mobilenumber, final String deviceId) {
        if (isAdded()) {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.appointment_progress_dialog_verifying), true);
            final String json = buildVerifyJson(smsCode, mobilenumber, deviceId);
            try {
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.app_mediatype)), json);
                    Call<ResponseModel> responseModelCall = CVMMobilityApplication.getInstance().getMainApi().verifyPhoneNumber(body);

                    responseModelCall.enqueue(new Callback<ResponseModel>() {
                        @Override
                        public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                            ResponseModel model = response.body();
                            // A null body is routed into onFailure so that one path dismisses the
                            // progress dialog and shows the error, which is why the dismiss below
                            // comes after this check.
                            if (model == null) {
                                onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                                return;
                            }

                            AppUtils.dismissFragmentProgressDialog(PhoneVerificationFragment.this, progressDialog);
                            if (model.getStatus().equalsIgnoreCase("success")) {

                                // Every success stores the user first; on the sign-up path that
                                // row is read back and re-inserted after the wipe, so the id saved
                                // below is always the newest row.
                                long userId = CVMMobilityApplication.getInstance().getDatabase().insertUser(username, phoneNumber, countryCode, position);

                                // Only a sign-up clears users, tickets, appointments and feedback,
                                // leaving one user row.
                                if (source.equalsIgnoreCase(getString(R.string.app_sign_up_fragment))) {
                                    // This must be read before deleteAllUsers, which deletes the row
                                    // it comes from.
                                    UserModel savedUser = CVMMobilityApplication.getInstance().getDatabase().getUser(userId);
                                    CVMMobilityApplication.getInstance().getDatabase().deleteAllUsers();
                                    CVMMobilityApplication.getInstance().getDatabase().deleteAllTickets();
                                    CVMMobilityApplication.getInstance().getDatabase().deleteAllAppointments();
                                    CVMMobilityApplication.getInstance().getDatabase().deleteAllFeedback();
                                    // The stored language value is parsed back to an int, so it
                                    // must hold digits, as the position written by insertUser
                                    // does.
                                    userId = CVMMobilityApplication.getInstance().getDatabase().insertUser(savedUser.getUserName(), savedUser.getPhoneNumber(),
                                            savedUser.getCountryCode(), Integer.parseInt(savedUser.getLanguage()));
                                }
                                // The stored id and number are what later screens read;
                                // HomeActivity is started and this activity finished only after
                                // both are written.
                                CVMMobilityApplication.getInstance().putLong(getString(R.string.app_pref), userId);
                                CVMMobilityApplication.getInstance().putString(getString(R.string.sign_up_phone_number), mobilenumber);

                                Intent intent = new Intent(activity, HomeActivity.class);
                                startActivity(intent);
                                activity.finish();

                            } else {
                                String errorMessage;
                                // The error text depends on the mode: mode 1 gets the
                                // verification-code message and any other mode the image-code
                                // message.
                                if (mode == 1)
                                    errorMessage = getString(R.string.app_invalid_vertification_code_message);
                                else
                                    errorMessage = getString(R.string.app_invalid_captcha_message);
                                AppUtils.showMessageDialog(activity, getString(R.string.app_dialog_title_error),
                                        errorMessage,
                                        getString(R.string.app_dialog_ok_button), false, true);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseModel> call, Throwable t) {
                            AppUtils.dismissFragmentProgressDialog(PhoneVerificationFragment.this, progressDialog);
                            AppUtils.showMessageDialog(activity, getString(R.string.app_dialog_title_error),
                                    t.getMessage(), getString(R.string.app_dialog_ok_button), false, true);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Requests a fresh code or image from saveUser, using the same progress-dialog and guard
     * pattern as verifyPhoneNumber. Only a mode-2 success updates the screen by redrawing the
     * image; a non-success status is shown as the dialog text.
     */
    private void saveUser(final String username, final String countryCode, final String phoneNumber, final String mode, final String language, final String deviceID) {
        if (isAdded()) {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.appointment_progress_dialog_verifying), true);
            // Built before the try block, so a failure here, such as a null language, is not
            // caught by it.
            final String json = buildSaveUserJson(username, countryCode, phoneNumber, language, deviceID, mode, CVMMobilityApplication.getInstance().getVerificationType());
            try {
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.app_mediatype)), json);
                    Call<UserRegistrationResponseModel> responseModelCall = CVMMobilityApplication.getInstance().getMainApi().saveUser(body);

                    responseModelCall.enqueue(new Callback<UserRegistrationResponseModel>() {
                        @Override
                        public void onResponse(Call<UserRegistrationResponseModel> call, Response<UserRegistrationResponseModel> response) {
                            UserRegistrationResponseModel model = response.body();
                            if (model == null) {
                                onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                                return;
                            }

                            AppUtils.dismissFragmentProgressDialog(PhoneVerificationFragment.this, progressDialog);
                            if (model.getStatus().equalsIgnoreCase("success")) {
                                // The outer class's mode is named explicitly because this method
                                // has a String parameter called mode that would otherwise shadow
                                // it.
                                if (PhoneVerificationFragment.this.mode == 2) {
                                    captchaBase64 = model.getCaptcha();
                                    showCaptchaImage();
                                }
                            } else {
                                AppUtils.showMessageDialog(activity, getString(R.string.app_dialog_title_error),
                                        model.getStatus(),
                                        getString(R.string.app_dialog_ok_button), false, false);
                            }
                        }

                        @Override
                        public void onFailure(Call<UserRegistrationResponseModel> call, Throwable t) {
                            AppUtils.dismissFragmentProgressDialog(PhoneVerificationFragment.this, progressDialog);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the verification body, sending the typed code under "SMSDetailid"; a JSONException is
     * printed and whatever was put so far is still returned.
     */
    private String buildVerifyJson(String smsCode, String mobilenumber, String deviceId) {
        JSONObject signUpJsonObject = new JSONObject();
        try {
            signUpJsonObject.put("SMSDetailid", smsCode);
            signUpJsonObject.put("Mobilenumber", mobilenumber);
            signUpJsonObject.put("DeviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signUpJsonObject.toString();
    }
    /**
     * Builds the registration body with fixed "DeviceType" and "BypassSmsVerification" values. The
     * language is lower-cased, so it must be non-null.
     */
    private String buildSaveUserJson(String userName, String countryCode, String phoneNumber, String language, String deviceId, String mode, int verificationType) {
        JSONObject signUpJsonObject = new JSONObject();
        try {
            signUpJsonObject.put("Username", userName);
            signUpJsonObject.put("CountryCode", countryCode);
            signUpJsonObject.put("Mobilenumber", phoneNumber);
            signUpJsonObject.put("languageId", language.toLowerCase());
            signUpJsonObject.put("DeviceId", deviceId);
            signUpJsonObject.put("Mode", mode);
            signUpJsonObject.put("DeviceType", "android");
            signUpJsonObject.put("BypassSmsVerification", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signUpJsonObject.toString();
    }
    /**
     * Requires the host to be a VisitFeedbackPromptActivity with drawerLayout and titleText views;
     * it unlocks the drawer and sets the title, and runs again whenever the fragment is shown.
     */
    private void configureToolbar() {
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ((TextView) activity.findViewById(R.id.titleText)).setText(getString(R.string.phone_verification_label));
    }
    /**
     * Must run after mode is set in onCreateView, because the mode picks which views are visible,
     * the timer delays and, for mode 2, draws the image at once.
     */
    private void bindViews() {
        contentLayout = rootView.findViewById(R.id.content_layout);
        submitButton = rootView.findViewById(R.id.submit_button);
        resendButton = rootView.findViewById(R.id.resend_button);
        codeInput = rootView.findViewById(R.id.code_edittext);

        resendButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        captchaImage = rootView.findViewById(R.id.captcha_image_view);
        timerText = rootView.findViewById(R.id.countdown_timer_textview);
        noticeText = rootView.findViewById(R.id.textView_1);

        if (mode == 1) {
            captchaImage.setVisibility(View.GONE);
            timerText.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.VISIBLE);
            timerDelay = 60000;
            timerPeriod = 60000;
        } else if (mode == 2) {
            timerText.setVisibility(View.GONE);
            noticeText.setVisibility(View.GONE);
            captchaImage.setVisibility(View.VISIBLE);
            showCaptchaImage();
            // For example, mode 2 schedules the first run at 3000 ms, so the content appears about
            // 3 s after the view is built, against 60 s in mode 1.
            timerDelay = 3000;
            timerPeriod = 3000;
            resendButton.setText(getString(R.string.app_enable_resend_after_3_seconds));
        }
        // Shows the content layout once after the delay, then stops the timer
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view change is posted to the UI
                // thread; the cancel inside it makes the fixed period never matter.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentLayout.setVisibility(View.VISIBLE);
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer.purge();
                        }
                    }
                });
            }
        }, timerDelay, timerPeriod);
    }

    /**
     * Decodes captchaBase64 and shows it; if the bytes are not a readable image,
     * BitmapFactory.decodeByteArray returns null and the drawable holds no bitmap.
     */
    private void showCaptchaImage() {
        byte[] decodedBytes = Base64.decode(captchaBase64, Base64.DEFAULT);
        Bitmap captchaBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        captchaImage.setImageDrawable(new BitmapDrawable(activity.getApplicationContext().getResources(), captchaBitmap));
    }
    /**
     * Rejects empty or whitespace-only input, so "  " trims to "" and shows the error dialog;
     * otherwise the untrimmed text is sent.
     */
    private void onSubmit(int id) {
        String code = codeInput.getText().toString().trim();
        if (!TextUtils.isEmpty(codeInput.getText()) && !code.equals("")) {
            if (id == submitButton.getId()) {
                String deviceId = CVMMobilityApplication.getInstance()
                        .getPreferences()
                        .getString(getString(R.string.app_pref_no_device_id), "");
                // The request goes out only when AppUtils.showNoConnectionDialog returns true.
                if (AppUtils.showNoConnectionDialog(activity, true, false)) {
                    // The number sent is the country code followed directly by the phone number,
                    // e.g. "44" + "7000" gives "447000".
                    verifyPhoneNumber(codeInput.getText().toString(),
                            countryCode + phoneNumber, deviceId);
                }
            }
        } else {
            AppUtils.showMessageDialog(activity, getString(R.string.app_dialog_title_error), getString(R.string.app_invalid_verification_code),
                    getString(R.string.app_dialog_ok_button), false, true);
            codeInput.requestFocus();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_verification, container, false);
        // The mode must be read before bindViews, which branches on it.
        mode = CVMMobilityApplication.getInstance().getVerificationType();
        // Without arguments, every field read here stays null and position stays 0. With
        // arguments, source must be present, since equalsIgnoreCase is called on it.
        if (getArguments() != null) {
            source = getArguments().getString("From");
            username = getArguments().getString(getString(R.string.sign_up_username));
            position = getArguments().getInt(getString(R.string.sign_up_usermode_position));
            phoneNumber = getArguments().getString(getString(R.string.sign_up_phone_number));
            countryCode = getArguments().getString(getString(R.string.sign_up_country_code));
            captchaBase64 = getArguments().getString(getString(R.string.sign_up_captcha_image));
            // Uses the French language resource when the source matches the login source string,
            // and the English one otherwise.
            language = getString(source.equalsIgnoreCase(getString(R.string.welcom_login)) ? R.string.sign_up_language_fr : R.string.sign_up_language_en);
        }

        bindViews();
        configureToolbar();

        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled here and in onDestroyView, so a pending task cannot touch views
        // after they are gone; a second cancel does nothing.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
        AppUtils.hideKeyboard(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the title and drawer state each time the fragment becomes visible again.
        if (!hidden) {
            configureToolbar();
        }
    }
    /**
     * Shows the resend confirmation in the image-picker popup layout. The left button closes the
     * dialog and pops the back stack; the right button resends the code through saveUser.
     */
    public void showConfirmDialog(final AppCompatActivity activity, String title, String message,
                                  String leftButtonText, String rightButtonText,
                                  boolean setCancelable, boolean showDialogTitle) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_image_picker_option_popup);
        TextView titleTextView, messageTextView;
        Button leftButton, rightButton;
        titleTextView = dialog.findViewById(R.id.title_textview);
        messageTextView = dialog.findViewById(R.id.message_textview);
        leftButton = dialog.findViewById(R.id.cancel_button);
        rightButton = dialog.findViewById(R.id.confirm_button);
        rightButton.setVisibility(View.VISIBLE);

        //Set Dialog message and buttons text
        messageTextView.setText(Html.fromHtml(message));
        titleTextView.setGravity(4);
        leftButton.setText(leftButtonText);
        rightButton.setText(rightButtonText);
        titleTextView.setText(title);
        if (!showDialogTitle) {
            titleTextView.setVisibility(View.GONE);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                PhoneVerificationFragment.this.getParentFragmentManager().popBackStack();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // The position must be a valid index into R.array.arr_sign_up_usermode, or this
                // lookup throws.
                String modeString = getResources().getStringArray(R.array.arr_sign_up_usermode)[position];
                String deviceId = CVMMobilityApplication.getInstance()
                        .getPreferences()
                        .getString(getString(R.string.app_pref_no_device_id), "");
                saveUser(username, countryCode, phoneNumber, modeString, language, deviceId);
            }
        });

        dialog.show();
    }
    /**
     * Submit goes to onSubmit. Resend in mode 2 calls saveUser straight away for a new image, and
     * every other mode first asks for confirmation with the number shown as (+code) number.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == submitButton.getId()) {
            onSubmit(submitButton.getId());
        } else if (view.getId() == resendButton.getId()){

            if (mode == 2) {
                String modeString = getResources().getStringArray(R.array.arr_sign_up_usermode)[position];
                String deviceId = CVMMobilityApplication.getInstance()
                        .getPreferences()
                        .getString(getString(R.string.app_pref_no_device_id), "");
                saveUser(username, countryCode, phoneNumber, modeString, language, deviceId);
            } else {
                showConfirmDialog(activity,
                        getString(R.string.app_dialog_title_error),
                        getString(R.string.app_confirm_resend_sms_message) + "<br><br>" +
                                "<font color='" + getResources().getColor(R.color.colorAppPrimary) + "'>" +
                                "(+" + countryCode + ") " + phoneNumber + "</font>" +
                                "<br><br>" + getString(R.string.app_are_you_sure_message),
                        getString(R.string.app_no_button), getString(R.string.app_dialog_ok_button),
                        false, true);
            }
        }
    }

    /**
     * Keeps the host only when it is an AppCompatActivity; otherwise activity stays null and later
     * uses of it fail.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof AppCompatActivity)
            activity = (AppCompatActivity) context;
    }
}
