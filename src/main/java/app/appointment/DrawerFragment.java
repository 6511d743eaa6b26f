package app.appointment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

/**
 * The side menu the host layout declares as R.id.drawer_fragment. The host labels the five items
 * each time it opens the drawer. My appointments opens the list, My profile the language screen and
 * Logout the host's logout dialog; FAQs and About us have no screen.
 */
public class DrawerFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer_menu, container, false);
        rootView.findViewById(R.id.menuAppointments).setOnClickListener(this);
        rootView.findViewById(R.id.menuHome).setOnClickListener(this);
        rootView.findViewById(R.id.menuPlans).setOnClickListener(this);
        return rootView;
    }

    private void showFragment(Fragment fragment) {
        // Tag and back-stack name are the class's simple name, as the host's back handling expects.
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    @Override
    public void onClick(View view) {
        DrawerLayout drawerLayout = requireActivity().findViewById(R.id.drawerLayout);
        drawerLayout.closeDrawers();

        switch (view.getId()) {
            case R.id.menuAppointments:
                showFragment(new AppointmentListFragment());
                break;
            case R.id.menuHome:
                showFragment(new LanguageFragment());
                break;
            case R.id.menuPlans:
                ((VisitFeedbackPromptActivity) requireActivity()).showLogoutDialog();
                break;
        }
    }
}
