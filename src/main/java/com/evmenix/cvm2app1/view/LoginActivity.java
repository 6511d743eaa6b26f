/*
 * Collects the phone number and UI language before verification. The language buttons are built
 * from a names array and get ids 1 to n, so a button's id minus one indexes the matching resources
 * array. applyLanguage uses that index to switch the locale and persist the language code and
 * index. Unless told not to, it also relabels the visible texts. Submitting checks that the number
 * is not blank and stores the number and index. Once AppUtils.showConnectionErrorDialog returns
 * true, it passes both to PhoneNumberVerificationActivity and finishes.
 */
package com.evmenix.cvm2app1.view;

import app.AppUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import info.hoang8f.android.segmented.SegmentedGroup;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {
    private EditText phoneEditText = null;
    private SegmentedGroup languageGroup = null;
    private Button submitButton = null;
    private TextView privacyLink;

    private void setupLanguageGroup() {
        languageGroup = findViewById(R.id.segmentedGroup);
        String[] languages = getResources().getStringArray(R.array.array_language_names);

        // Ids follow array order starting at 1. For example, the third name gets id 3, which
        // onCheckedChanged turns back into index 2.
        int index = 1;
        for (String lang : languages) {
            addLanguageOption(languageGroup, lang, index);
            index++;
        }

        // The listener is attached only after this first check, so building the group does not
        // trigger applyLanguage.
        languageGroup.check(1);
        languageGroup.setOnCheckedChangeListener(this);
    }

    private void addLanguageOption(SegmentedGroup segmentedGroup, String name, int id) {
        // Inflating with a null parent drops the layout's own params. The explicit params below
        // give every button a weight of 1.0, so the buttons share the row's width equally.
        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_item, null);
        radioButton.setText(name);
        radioButton.setId(id);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        radioButton.setLayoutParams(layoutParams);

        segmentedGroup.addView(radioButton);
        // The segmented styling is refreshed after each add, so it always reflects the current
        // number of buttons.
        segmentedGroup.updateBackground();
    }

    private void initViews() {
        phoneEditText = findViewById(R.id.phone_number_edit_text);

        submitButton = findViewById(R.id.submit_button);
        privacyLink = findViewById(R.id.privacy_link_text_view);

        submitButton.setOnClickListener(this);
        privacyLink.setOnClickListener(this);

        setupLanguageGroup();

        setupPrivacyLink();
    }

    private void setupPrivacyLink() {
        String underLinedText = "<u>" + getString(R.string.privacy_link_text) + "</u>";
        privacyLink.setText(Html.fromHtml(underLinedText));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_number_verification_mvi);
        initViews();
        // This must follow initViews, because applyLanguage uses languageGroup and submitButton.
        // The saved index defaults to 0. For a saved index of 2, check(3) fires onCheckedChanged,
        // which calls applyLanguage(2) again; that inner check(3) is a no-op because id 3 is
        // already checked, so the chain stops. For index 0, id 1 is already checked and no
        // callback fires.
        applyLanguage(CVMMobilityApplication.getInstance().getPreferences().getInt(getString(R.string.key_selected_language_index), 0), false);
    }

    private void applyLanguage(final int index, final boolean disableUIChange) {
        String[] languageResources = getResources().getStringArray(R.array.array_language_resources);
        // The index must fall within the resources array; a stored or computed index outside it
        // throws ArrayIndexOutOfBoundsException here.
        final String languageResource = languageResources[index];

        AppUtils.setAppLocale(this, languageResource);

        CVMMobilityApplication.getInstance().putString(getString(R.string.key_applied_language_code),
                languageResource);
        CVMMobilityApplication.getInstance().putInt(getString(R.string.key_selected_language_index),
                index);

        // Submit passes true to skip relabelling, because the activity finishes right after.
        if (!disableUIChange) {
            languageGroup.check(index + 1);
            // Each label is read again with getString after the locale change, so the visible
            // texts are refreshed.
            submitButton.setText(getString(R.string.button_submit));
            setupPrivacyLink();
            ((TextView) findViewById(R.id.phone_number_text_view)).setText(getString(R.string.heading_mobile_no));
            ((TextView) findViewById(R.id.language_text_view)).setText(getString(R.string.heading_language));
            ((TextView) findViewById(R.id.enter_mobile_number_text_view)).setText(getString(R.string.mobile_number_entry_detail));
        }
    }

    private void submitPhoneNumber() {

        final String phoneNumber = phoneEditText.getText().toString().trim();

        // The text is trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(phoneEditText.getText().toString().trim())) {
            AppUtils.showMessageDialog(this, getString(R.string.title_error),
                    getString(R.string.error_invalid_data), getString(R.string.button_close),
                    false, true);
            phoneEditText.requestFocus();

        } else {

            // This turns the checked button id back into a resources index, for example id 2 to
            // index 1.
            final int langIndex = languageGroup.getCheckedRadioButtonId() - 1;

            // The number and index are saved before the connection check, so they persist even
            // when that check stops navigation.
            CVMMobilityApplication.getInstance().putString(getString(R.string.key_phone_number), phoneNumber);
            CVMMobilityApplication.getInstance().putInt(getString(R.string.key_verification_language_index), langIndex);

            if (AppUtils.showConnectionErrorDialog(LoginActivity.this, true, false, getString(R.string.message_processing))) {
                applyLanguage(langIndex, true);

                Intent intent = new Intent(this, PhoneNumberVerificationActivity.class);
                intent.putExtra(getString(R.string.key_phone_number), phoneNumber);
                intent.putExtra(getString(R.string.key_verification_language_index), langIndex);

                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The privacy case is last, so it needs no break. It opens the privacy URL with whatever
        // app handles ACTION_VIEW.
        switch (view.getId()) {
            case R.id.submit_button:
                submitPhoneNumber();
                break;
            case R.id.privacy_link_text_view:
                String url = getString(R.string.url_privacy_link);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Unlike onCheckedChanged, the position is used as the index directly, with no offset.
        applyLanguage(i, false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // This subtracts one to map the radio button id back to its array index.
        applyLanguage(i - 1, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.hideKeyboard(this);
    }
}
