/*
 * Opens a services screen for the branch the application object currently holds. On creation it
 * cancels one posted notification. It then adds a services fragment to the container, choosing
 * between two fragment classes by the application's group-services setting. It passes that
 * fragment the branch id, display name and coordinates. If no branch is held, it adds nothing.
 */
package com.evmenix.cvm2app1.view;

import app.AppUtils;

import app.appointment.ServicesFragment;
import app.appointment.ServicesFragment2;
import app.appointment.VisitFeedbackFragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.Branch;

public class GetTicketActivity extends VisitFeedbackPromptActivity {

    /**
     * This finishes directly without calling super, so a back press closes the activity at once
     * and skips any fragment back-stack handling.
     */
    public void onBackPressed(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBranchFragment();
    }

    private void addBranchFragment() {
        Bundle bundle = new Bundle();
        Log.e("CEM Mobile", "initializeComponents");
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8018);
        Branch branch = CVMMobilityApplication.getInstance().branch;
        // With a null branch, no fragment is added and the container stays empty.
        if (branch != null) {
            Log.e("CEM Mobile", "branch != null");
            Fragment ticketingFragment;
            // A group-services value of 0 selects ServicesFragment, and any other value selects
            // ServicesFragment2.
            if (CVMMobilityApplication.getInstance().getGroupServices() == 0) {
                ticketingFragment = new ServicesFragment();
            } else {
                ticketingFragment = new ServicesFragment2();
            }
            bundle.putInt(this.getString(R.string.extra_branch_id), branch.getId());
            bundle.putString(this.getString(R.string.extra_branch_name), AppUtils.getBranchName(getApplicationContext(), branch));
            // The start and end coordinates are both the branch's own, and the distance is 0.0.
            // For example, a branch at latitude 25.2 and longitude 55.3 gives the fragment a trip
            // from 25.2/55.3 to 25.2/55.3.
            bundle.putDouble(this.getString(R.string.extra_start_longitude), branch.getLongitude());
            bundle.putDouble(this.getString(R.string.extra_start_latitude), branch.getLatitude());
            bundle.putDouble(this.getString(R.string.extra_distance), 0.0d);
            bundle.putDouble(this.getString(R.string.extra_end_latitude), branch.getLatitude());
            bundle.putDouble(this.getString(R.string.extra_end_longitude), branch.getLongitude());
            ticketingFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment is tagged with VisitFeedbackFragment's simple name, so a lookup by that
            // tag returns this services fragment. It is not put on the back stack.
            ft.add(R.id.fragment_container, ticketingFragment, VisitFeedbackFragment.class.getSimpleName());
            ft.commit();
        }
    }

}
