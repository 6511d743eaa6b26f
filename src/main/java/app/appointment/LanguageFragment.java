/*
 * Shows the user's stored date and phone number and lets the user change the app language with a
 * row of radio buttons. The buttons are built from a resource array, and each button's ID is its
 * index plus one. A new choice is sent to the main API. Success applies and stores the locale,
 * refills the views and may restart HomeActivity in a fresh task. Failure or offline state checks
 * the previous button again. The flags initialItem, skipChecking, errorShown and offlineAlertShown
 * decide which check events send a request. They matter because every programmatic check also
 * reaches onCheckedChanged.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.AppUtils;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.evmenix.cvm2app1.model.ResponseModel;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.IOException;

public class LanguageFragment extends Fragment implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    private TextView userNameText;
    private TextView phoneText;
    private AppCompatActivity hostActivity;
    private SegmentedGroup languageGroup;
    private Switch bluetoothSwitch;
    /**
     * True until the first language event is handled. The check done by loadUserData during
     * onCreateView raises that first event, and this flag stops it from sending a request.
     */
    private boolean initialItem=true;
    private int userId;
    /**
     * The stored language index, read from the database in loadUserData. It is passed as the
     * previous index, so a failed or offline change checks that button again.
     */
    private int languageIndx;
    private View rootView;
    Dialog dialog;


    /**
     * Removes any existing buttons first, so running this again does not add duplicates. It adds
     * one button per name with IDs counting up from 1, so names[0] gets ID 1. The listener is set
     * only after all buttons are added.
     */
    private void setupLanguageGroup(View rootView) {
        languageGroup = rootView.findViewById(R.id.languagesGroup);
        languageGroup.removeAllViews();

        String[] names = getResources().getStringArray(R.array.array_languages);
        int identifier = 1;
        for (String name : names) {
            createLanguageButton(languageGroup, name, identifier++);
        }

        languageGroup.setOnCheckedChangeListener(this);
    }

    private void createLanguageButton(SegmentedGroup group, String name, int identifier) {
        RadioButton button = (RadioButton) hostActivity.getLayoutInflater().inflate(R.layout.layout_language_control, null);
        button.setText(name);
        button.setId(identifier);

        // Each button gets weight 1, so the buttons share the row's width equally.
        RadioGroup.LayoutParams lpButton = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        button.setLayoutParams(lpButton);

        group.addView(button);
        languageGroup.updateBackground();
    }

    /**
     * Flips on each offline pass through onLanguageChosen, so the connection alert there is shown
     * on every other pass.
     */
    private boolean errorShown = false;
    // set while the previous selection is restored, so that the check events it raises (RadioGroup.check
    // may raise several) are ignored
    private boolean skipChecking = false;
    private boolean offlineAlertShown =false;

    /**
     * Sends the device identifier from preferences (empty when unset) with the chosen code. index
     * and prevIndex are 0-based, and prevIndex + 1 is the button that a failure checks again.
     */
    private void registerLanguage(final String languageCode, final int index, final int prevIndex){
        if(isAdded()) {
            final ProgressDialog dialog = AppUtils.showProgressDialog(hostActivity, hostActivity.getString(R.string.message_please_wait), true);
            String languageArguments = buildChangeLanguageJson(CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.app_pref_imei), ""), languageCode);

            try {

                if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
                    RequestBody body=RequestBody.create(MediaType.parse(getString(R.string.media_request)),languageArguments);
                    CVMMobilityApplication.getInstance().getMainApi().changeLanguage(body).enqueue(new Callback<ResponseModel>() {
                        @Override
                        public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                            ResponseModel model = response.body();
                            if (model == null) {
                                // A null body is treated as a failed request. onFailure dismisses
                                // the dialog, checks the previous button again and shows the
                                // generic request-failed text.
                                onFailure(call, new IOException(hostActivity.getString(R.string.download_server_failed)));
                                return;
                            }
                            AppUtils.dismissFragmentProgressDialog(LanguageFragment.this, dialog);
                            if (model.getStatus().equalsIgnoreCase("success")) {
                                // Evaluated against the locale in effect before setLocale and
                                // setAppLocale change it.
                                boolean restartNeeded=CVMMobilityApplication.localeHelper.requiresRestart(languageCode);

                                CVMMobilityApplication.localeHelper.setLocale(hostActivity, languageCode);
                                AppUtils.setAppLocale(hostActivity, languageCode);
                                languageGroup.check(index + 1);
                                // Stored so that the next loadUserData reads this index into
                                // languageIndx, where it becomes the previous index for the next
                                // change.
                                CVMMobilityApplication.getInstance().getDatabase().updateUserLanguage(userId, index);
                                // Runs setupViews and loadUserData again to reset the title,
                                // labels, user text and selected button. loadUserData checks the
                                // button with the stored index.
                                setupViews(rootView);
                                loadUserData();
                                if (restartNeeded){
                                    CVMMobilityApplication.debuggable = false;
                                    // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK removes
                                    // the current task's activities and starts HomeActivity as the
                                    // new root.
                                    Intent intent = new Intent(hostActivity, HomeActivity.class);
                                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                }
                            } else {
                                if(isAdded()) {
                                    // skipChecking is set while the revert runs, so none of the
                                    // check events it raises sends another request.
                                    skipChecking = true;
                                    languageGroup.check((prevIndex + 1));
                                    skipChecking = false;
                                    AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), model.getMessage(), getString(R.string.message_button_ok), false, true);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseModel> call, Throwable t) {
                            // Runs for transport errors and for the null-body case above. It
                            // checks the previous button again with skipChecking set, so that
                            // check sends no request.
                            AppUtils.dismissFragmentProgressDialog(LanguageFragment.this, dialog);
                            skipChecking = true;
                            languageGroup.check(prevIndex + 1);
                            skipChecking = false;
                            AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), getString(R.string.message_error_request_failed), getString(R.string.message_button_ok), false, true);
                        }
                    });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * The code is lower-cased before sending, so a code written as "EN" goes out as "en".
     */
    private String buildChangeLanguageJson(String deviceIdentifier, String languageCode){

        JSONObject json=new JSONObject();
        try {
            json.put("DeviceId",deviceIdentifier);
            json.put("languageId",languageCode.toLowerCase());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Unlike the appointment screens, this one leaves the drawer unlocked. userNameText is the
     * view under the date caption and is filled from the user_date column.
     */
    private void setupViews(View rootView){

        hostActivity.findViewById(R.id.frame_spinner).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.image_language).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.image_notification).setVisibility(View.GONE);

        ((DrawerLayout)hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ((TextView)hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.title_language));
        TextView userNameTextLabel = rootView.findViewById(R.id.textView2);  //user name
        userNameText = rootView.findViewById(R.id.user_date);          //user name

        TextView phoneTextLabel = rootView.findViewById(R.id.textView3); //phone no.
        phoneText = rootView.findViewById(R.id.user_phone_number);           //phone no.
        TextView languageTextLabel= rootView.findViewById(R.id.textView1);  //language
        bluetoothSwitch= rootView.findViewById(R.id.switch1);
        userNameTextLabel.setText(hostActivity.getString(R.string.caption_date_while_language));
        phoneTextLabel.setText(hostActivity.getString(R.string.caption_phone_while_language));
        languageTextLabel.setText(hostActivity.getString(R.string.btn_text_preference_language));
        bluetoothSwitch.setVisibility(View.GONE);
        // The stored state is set before the listener, so showing it starts nothing.
        bluetoothSwitch.setChecked(CVMMobilityApplication.getInstance().isPreferenceEnabled());
        AppUtils.loadAdvertisement(hostActivity);

        // The switch is hidden, but the listener stays. Turning it on saves the preference. When
        // network and location are ready and Bluetooth is off, it asks to enable Bluetooth with
        // request code 112233. When network or location is not ready, it enables the location dialog and
        // notifications instead.
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference is saved for both on and off. Only turning the switch on leads to
                // the Bluetooth request or to the location and notification settings.
                CVMMobilityApplication.getInstance().putBoolean(getString(R.string.app_pref_bluetooth_enabled),isChecked);
                if(isChecked) {
                    if (AppUtils.isNetworkConnected(hostActivity) && AppUtils.isLocationReady(hostActivity, false)) {
                        if (!AppUtils.isBluetoothEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 112233);
                        }
                    }else {
                        CVMMobilityApplication.getInstance().setLocationDialogEnabled(true);
                        CVMMobilityApplication.getInstance().setNotificationsEnabled(true);
                    }

                }
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupLanguageGroup and setupViews must run before loadUserData, which checks a button
        // and writes to userNameText, phoneText and bluetoothSwitch.
        rootView = inflater.inflate(R.layout.fragment_language,null);
        setupLanguageGroup(rootView);
        setupViews(rootView);
        loadUserData();
        ((VisitFeedbackPromptActivity)hostActivity).setMenuIcon(false);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        ((VisitFeedbackPromptActivity)hostActivity).setMenuIcon(false);
        if(!hidden){
            ((DrawerLayout)hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ((TextView)hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.title_language));
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Button IDs start at 1, so checkedId 1 maps to index 0.
        int selectedIndex = checkedId - 1;
        onLanguageSelected(selectedIndex);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter position is used directly as the language index.
        onLanguageSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void onLanguageSelected(int index) {
        if(skipChecking){
            return;
        }
        // The check runs before anything else, so no language code is looked up while offline.
        boolean isOnline = AppUtils.showNoConnectionDialog(hostActivity,false,false);
        if(isOnline) {
            onLanguageChosen(index, languageIndx);
        }
        else{
            Log.e("TAG","inside on Item selected....");
            // The first pass, from loadUserData, is over even offline: the next choice is sent.
            initialItem = false;
            // Checks the stored language again. While offline, the button the user tapped is not
            // left checked.
            languageGroup.check((languageIndx+1));

            // The check above synchronously raises a nested event for the stored button, and that
            // event arrives at this block first and shows the alert. The outer call then finds the
            // flag set and clears it. So one offline tap shows one alert and leaves the flag false
            // for the next tap.
            if(!offlineAlertShown){
                dialog= AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), getString(R.string.message_error_connection), getString(R.string.message_button_ok), false, true);
                offlineAlertShown=true;
            }
            else{
                offlineAlertShown=false;
            }
        }
    }

    private void onLanguageChosen(int index, int prevIndex) {
        // Codes and names come from parallel arrays. A tap on the button with ID 3 gives index 2
        // and sends codes[2].
        String[] codes = getResources().getStringArray(R.array.array_language_codes);
        String lang = codes[index];
        if (!initialItem){
                boolean isOnline = AppUtils.showNoConnectionDialog(hostActivity,false,false);
                if (isOnline) {
                    registerLanguage(lang, index, prevIndex);
                }else {

                    if(!errorShown){
                        AppUtils.showMessageDialog(hostActivity, getString(R.string.title_dialog_error), getString(R.string.message_error_connection), getString(R.string.message_button_ok), false, true);
                        errorShown = true;
                    }else{
                        errorShown = false;
                    }
                    // The connection dropped between the two checks, so the previous button is
                    // checked again and nothing is sent.
                    languageGroup.check(prevIndex + 1);

                }
        }
        // Cleared after every call, so only the very first event, the one from loadUserData, is
        // skipped.
        initialItem = false;
    }

    /**
     * Every user row overwrites the fields, so the last row's ID, text and language stay on
     * screen. Each row also checks its language button, which raises a check event.
     */
    private void loadUserData(){
        Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getAllUsers();
        if(cursor!=null){
            if(cursor.getCount()>0) {
                int userIdIndex = cursor.getColumnIndex("user_id");
                int userNameIndex = cursor.getColumnIndex("user_date");
                int phoneIndex = cursor.getColumnIndex("user_mobile_no");
                int languageIndex = cursor.getColumnIndex("language");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    userId = cursor.getInt(userIdIndex);
                    userNameText.setText(cursor.getString(userNameIndex).toUpperCase());
                    // The saved country-code index (default 0) selects an array_zip_codes entry,
                    // and the text after "(+" is kept. For an entry "Name (+12)", the split leaves
                    // "12)", and the phone field shows "(+12) " followed by the number.
                    int code = CVMMobilityApplication.getInstance().getPreferences().getInt(getString(R.string.app_pref_country_code), 0);
                    String[] zipCodes = getResources().getStringArray(R.array.array_zip_codes);
                    String zipCode = zipCodes[code];
                    zipCode = zipCode.split("\\(\\+")[1].trim();
                    phoneText.setText("(+"+zipCode + " "+cursor.getString(phoneIndex));
                    languageIndx = cursor.getInt(languageIndex);
                    languageGroup.check(languageIndx + 1);
                    cursor.moveToNext();
                }
            }
            // The cursor is closed once it has been read.
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
        // setupViews already applied this value, so unless the preference changed in between, the
        // switch listener does not run.
        bluetoothSwitch.setChecked(CVMMobilityApplication.getInstance().isPreferenceEnabled());

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must also be a VisitFeedbackPromptActivity, since onCreateView and
        // onHiddenChanged cast hostActivity to it.
        if(context instanceof AppCompatActivity){
            hostActivity = (AppCompatActivity)context;
        }
    }

}
