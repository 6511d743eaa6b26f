/*
 * Shows a choice screen for one service: one button goes on to the available-days booking screen,
 * the other to a ticket screen. The service name and id come from the fragment arguments. Each
 * time the screen is created, resumed or shown again, the host activity captured in onAttach has
 * its toolbar icons hidden, its drawer locked closed and its title set to the service name. A
 * click writes the id and name back into the arguments bundle, hands that same bundle to the next
 * fragment, and pushes this fragment onto the back stack hidden.
 */
package app.appointment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.AppUtils;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

public class AppointmentOptionFragment extends Fragment implements View.OnClickListener {

    Button availableDaysButton;
    Button otherOptionButton;
    /**
     * Set only in onAttach, and only when the context is an AppCompatActivity; setupHeader and
     * bindButtons dereference it without a check.
     */
    AppCompatActivity hostActivity;
    String serviceName;
    /**
     * Stays 0 until onCreateView reads it from the arguments, which happens before bindButtons
     * uses it for the advertisement fetch.
     */
    int serviceId;

    /**
     * Initializes header state.
     */
    private void setupHeader() {
        hostActivity.findViewById(R.id.toolbar_right_icon).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.toolbar_left_icon).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.toolbar_middle_icon).setVisibility(View.GONE);
        // The name is read again here because onResume and onHiddenChanged call this method
        // without going through onCreateView; here there is no null check on the arguments.
        serviceName = getArguments().getString(getString(R.string.key_choosen_service_name));
        ((DrawerLayout) hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ((TextView) hostActivity.findViewById(R.id.titleText)).setText(serviceName);
    }

    /**
     * Binds action buttons for this screen.
     */
    private void bindButtons(View view) {
        availableDaysButton = view.findViewById(R.id.bt_available_days);
        otherOptionButton = view.findViewById(R.id.bt_others);
        availableDaysButton.setOnClickListener(this);
        otherOptionButton.setOnClickListener(this);
        AppUtils.fetchAdvertisement(hostActivity, serviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View appointmentOptionLayout = inflater.inflate(R.layout.fragment_appointment_option, container, false);
        ((VisitFeedbackPromptActivity) getActivity()).setMenuIcon(true);
        if (getArguments() != null) {
            serviceName = getArguments().getString(getString(R.string.key_choosen_service_name));
            serviceId = getArguments().getInt(getString(R.string.key_choosen_service_id));
        }
        // Header first, then buttons: both need hostActivity, and bindButtons also needs the
        // serviceId read just above.
        setupHeader();
        bindButtons(appointmentOptionLayout);

        return appointmentOptionLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            hostActivity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Restores the header only when the fragment becomes visible again, for example after Back
        // returns from the screen pushed in onClick, and only while the host is running and this
        // fragment is attached.
        if (!hidden && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            ((VisitFeedbackPromptActivity) getActivity()).setMenuIcon(true);
            setupHeader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceName = getArguments().getString(getString(R.string.key_choosen_service_name));
        setupHeader();
    }

    @Override
    public void onClick(View v) {
        Fragment targetFragment;
        // Views are matched by id; a click from any other view returns without starting a
        // transaction.
        if (v.getId() == availableDaysButton.getId()) {
            //Jump to take available days screen
            targetFragment = new AvailableDaysFragment();
        } else if (v.getId() == otherOptionButton.getId()) {
            targetFragment = new TicketIssueFragment();
        } else
            return;

        // The fragment's own arguments Bundle object is passed on, so keys written here travel
        // with it to the next screen.
        Bundle arguments = getArguments();
        arguments.putInt(getString(R.string.key_choosen_service_id), serviceId);
        arguments.putString(getString(R.string.key_choosen_service_name), serviceName);

        targetFragment.setArguments(arguments);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The back-stack entry lets Back undo both the replace and the hide, bringing this screen
        // back.
        transaction.replace(R.id.fragment_container, targetFragment, AvailableDaysFragment.class.getSimpleName());
        transaction.addToBackStack(AppointmentOptionFragment.class.getSimpleName());
        transaction.hide(this);
        transaction.commit();
    }
}
