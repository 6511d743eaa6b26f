package com.evmenix.cvm2app1.view;

import app.appointment.VisitFeedbackFragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmenix.cvm2app1.R;

/**
 * Hosts VisitFeedbackFragment. Opened from the list with "from" = "database", it hands the stored
 * feedback's "feedback_id" on to the fragment; otherwise the fragment gets no arguments and loads
 * the questions from the server.
 */
public class FeedBackActivity extends VisitFeedbackPromptActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFeedbackFragment();
    }

    private void showFeedbackFragment() {
        Fragment feedbackFragment = new VisitFeedbackFragment();
        if ("database".equals(getIntent().getStringExtra("from"))) {
            Bundle bundle = new Bundle();
            bundle.putInt("feedback_id", getIntent().getIntExtra("feedback_id", 0));
            feedbackFragment.setArguments(bundle);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, feedbackFragment, VisitFeedbackFragment.class.getSimpleName());
        ft.commit();
    }
}
