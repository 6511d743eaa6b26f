/*
 * Hosts the registration step. On creation it adds a RegistrationFragment to the back stack. It
 * passes the fragment the phone number and language index from the launching intent, plus a fixed
 * marker string. Its other lifecycle callbacks call super and log the event.
 */
package com.evmenix.cvm2app1.view;

import app.appointment.RegistrationFragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmenix.cvm2app1.R;

public class PhoneNumberVerificationActivity extends VisitFeedbackPromptActivity {

    /**
     * The canonical class name is used both as the log tag and as a prefix inside each message.
     */
    private static final String TAG = PhoneNumberVerificationActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^" + "  OnCreate " + " ^^^^^^^^^^^^^^^^^^^^");
        showVerificationFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^" + "  OnStart " + " ^^^^^^^^^^^^^^^^^^^^");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^" + "  OnResume " + " ^^^^^^^^^^^^^^^^^^^^");
    }


    private void showVerificationFragment() {
        Fragment registrationFragment = new RegistrationFragment();
        Bundle bundle = new Bundle();
        // The key here is "From" with a capital F, a different key from the lowercase "from" extra
        // that HomeActivity reads.
        bundle.putString("From", getString(R.string.message_from_phone_number_verification));
        // getStringExtra returns null if the launcher sent no phone number, and that null is
        // passed on in the bundle.
        bundle.putString(getString(R.string.key_phone_number), getIntent().getStringExtra(getString(R.string.key_phone_number)));
        bundle.putInt(getString(R.string.key_verification_language_index),
                getIntent().getExtras().getInt(getString(R.string.key_verification_language_index)));
        registrationFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(R.id.fragment_container, registrationFragment, RegistrationFragment.class.getSimpleName());
        // Because this transaction is on the back stack, the first back press pops the fragment
        // instead of finishing the activity.
        ft.addToBackStack(RegistrationFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^" + "  OnPause " + " ^^^^^^^^^^^^^^^^^^^^");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^" + "  OnStop " + " ^^^^^^^^^^^^^^^^^^^^");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, TAG + " ^^^^^^^^^^^^^^^^^^^^" + "  OnDestroy " + " ^^^^^^^^^^^^^^^^^^^^");
    }

}
