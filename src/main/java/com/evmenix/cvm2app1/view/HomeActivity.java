/*
 * Acts as the home screen. On creation it first pops existing back-stack entries and records the
 * launching intent. It then adds either a branch map or a departments fragment, chosen by the
 * application's default mode. When the intent carries a "from" extra, it passes that value to the
 * fragment and stores it as the visit source. In that case it also fetches feedback questions once
 * AppUtils.showNoConnectionDialog returns true. A local-broadcast receiver for
 * "registrationComplete" is registered only between onResume and onPause.
 */
package com.evmenix.cvm2app1.view;

import app.AppUtils;

import app.appointment.BranchMapFragment;
import app.appointment.DepartmentsFragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class HomeActivity extends VisitFeedbackPromptActivity {
    /**
     * This holds the intent that showHomeFragment reads. onNewIntent replaces it, but the home
     * fragment is built only once, during onCreate.
     */
    private Intent launchIntent;
    private BroadcastReceiver registrationReceiver;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        popBackStackEntries();

        launchIntent = getIntent();
        // Routing the launch intent through onNewIntent keeps a single place that sets
        // launchIntent. It must run before setupHomeFragment, which calls hasExtra on this field.
        onNewIntent(launchIntent);

        setupHomeFragment();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        super.onResume();

        // This registration is paired with the unregister call in onPause, so the receiver hears
        // broadcasts only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
    }

    protected void onNewIntent(Intent intent) {
        launchIntent = intent;
    }

    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    private void popBackStackEntries() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The loop runs once per entry counted at the start, and each pass looks at the
            // current top entry. It pops only if a fragment tagged with that entry's name exists;
            // popBackStackImmediate is synchronous, so the next pass sees the new top. For
            // example, with 3 entries whose fragments are all found, three pops empty the stack.
            // If a tag is not found, later passes recheck that same top entry and pop nothing
            // more.
            for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(backEntry.getName());
                if (fragment != null) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    private void setupHomeFragment() {
        showHomeFragment();
    }

    private void showHomeFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment homeFragment;
        Bundle bundle = new Bundle();

        Class<?> firstFragmentClass;

        // A default mode of 0 shows the branch map, and any other value shows the departments
        // list.
        if (CVMMobilityApplication.getInstance().getDefaultMode() == 0) {
            firstFragmentClass = BranchMapFragment.class;
            homeFragment = new BranchMapFragment();
        } else {
            firstFragmentClass = DepartmentsFragment.class;
            homeFragment = new DepartmentsFragment();
        }

        String firstFragmentTag = firstFragmentClass.getSimpleName();

        if (launchIntent.hasExtra("from")) {
            bundle.putString("from", launchIntent.getStringExtra("from"));

            if (AppUtils.showNoConnectionDialog(this, true, false)) {
                fetchFeedbackQuestions();
            }

            // The visit source is saved in the application's storage as well as passed in the
            // fragment arguments, so code outside this fragment can read it.
            CVMMobilityApplication.getInstance().putString(getString(R.string.key_visit_source), launchIntent.getStringExtra("from"));
            homeFragment.setArguments(bundle);
        }

        ft.add(R.id.fragment_container, homeFragment, firstFragmentTag);
        // The back-stack entry name is the same as the fragment tag, which is what lets
        // popBackStackEntries find the fragment by the entry's name.
        ft.addToBackStack(firstFragmentTag);
        ft.commit();
    }

}
