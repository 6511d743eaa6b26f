package com.evmenix.cvm2app1.view;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.evmenix.cvm2app1.CVMMobilityApplication;

/**
 * Base of every screen: an AppCompatActivity shown in the language the app has stored.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The application sets localeHelper in its own attachBaseContext, before any activity.
        super.attachBaseContext(CVMMobilityApplication.localeHelper.applyLocale(base));
    }
}
