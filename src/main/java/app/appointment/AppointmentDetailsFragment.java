/*
 * Shows one appointment's details, taken from the fragment's argument bundle. onAttach keeps the
 * host activity, and onCreateView uses it to bind the views, set the host's menu icon, lock the
 * drawer and keep the arguments. Each onResume then fills the text views in one of two ways,
 * chosen by the caller-check-in flag in the arguments. The back button leaves for HomeActivity and
 * finishes the host.
 */
package app.appointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.AppUtils;

import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.Locale;

public class AppointmentDetailsFragment extends Fragment{

    /**
     * Set in onAttach, which runs before onCreateView, so bindViews and lockDrawer can use it. It
     * stays null when the context is not an AppCompatActivity.
     */
    private AppCompatActivity hostActivity;
    private View rootView;
    private TextView textTitle = null;
    private TextView textBranchName = null;
    private TextView textAppointment = null;
    private TextView textDate = null;
    private TextView textServiceName = null;
    private LinearLayout linearLayout_branch = null;
    private ImageView image = null;
    /**
     * Stored in onCreateView after the views are bound and read on each onResume. When it is null,
     * populateDetails leaves every view unchanged.
     */
    private Bundle argBundle;

    /**
     * Hides the host's spinner, language and notification items, locks the drawer closed and sets
     * the appointment title. It returns early when the host is gone, finishing, or this fragment
     * is not added. It runs at creation and again each time the fragment is shown after being
     * hidden.
     */
    private void lockDrawer() {

        if((getActivity() )== null) return;
        if (getActivity().isFinishing() || !isAdded()) return;

        hostActivity.findViewById(R.id.frame_spinner).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.image_language).setVisibility(View.GONE);
        hostActivity.findViewById(R.id.image_notification).setVisibility(View.GONE);

        ((DrawerLayout)hostActivity.findViewById(R.id.drawerLayout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ((TextView)hostActivity.findViewById(R.id.titleText)).setText(getString(R.string.btn_text_nav_appointment));
    }

    /**
     * The fields receive views by resource ID, and populateDetails writes to those fields.
     * textAppointment holds appointment_date and textDate holds appointment_title_layout_text.
     */
    private void bindViews(View view) {
        textTitle = view.findViewById(R.id.appointment_title);
        textBranchName = view.findViewById(R.id.appointment_branch_name);
        textAppointment = view.findViewById(R.id.appointment_date);
        textDate = view.findViewById(R.id.appointment_title_layout_text);
        textServiceName = view.findViewById(R.id.appointment_text_service_name);
        Button btnBack = view.findViewById(R.id.btn_back);
        linearLayout_branch = view.findViewById(R.id.lay_branch_name) ;
        image = view.findViewById(R.id.appointment_title_img);

        AppUtils.loadAdvertisement(hostActivity);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts HomeActivity with no transition animation and finishes the host, so the
                // host does not stay on the back stack beneath it.
                Intent intent=new Intent(getActivity(), HomeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
        });
    }

    /**
     * In check-in mode the branch row is hidden and textAppointment shows the appointment date.
     * textServiceName shows the number label followed by the number, which is "-1" when it is
     * absent. Otherwise textAppointment shows the service name. Missing strings default to empty,
     * except the check-in appointment date, which has no default.
     */
    private void populateDetails(){
        if (argBundle != null) {
            String title = argBundle.getString(getString(R.string.message_bundle_args_appointment_title), "");
            String branchName = argBundle.getString(getString(R.string.message_bundle_args_branch_name),"");
            String date = argBundle.getString(getString(R.string.message_bundle_args_appointment),"");

            textTitle.setText(title);
            textBranchName.setText(branchName);
            if (argBundle.getBoolean(getString(R.string.message_bundle_args_caller_checkin))) {
                linearLayout_branch.setVisibility(View.GONE);
                String appointmentdate = argBundle.getString(getString(R.string.message_bundle_args_appointment_date));
                String AppNumber = argBundle.getString(getString(R.string.message_bundle_appointment_number), "-1");
                textAppointment.setText(appointmentdate);
                textServiceName.setText(getString(R.string.list_item_appointment_number)+" "+AppNumber);

                // Locale.toString gives the bare "ar" only for a locale with no country. A locale
                // such as "ar_SA" does not match, so its date is still converted from the
                // yyyy-MM-dd form to dd.MM.yyyy.
                if (!Locale.getDefault().toString().equalsIgnoreCase("ar")){
                    date = AppUtils.formatDate("yyyy-MM-dd", date, "dd.MM.yyyy");
                }
                textDate.setText(date);

            }else {
                // The input and output patterns are the same, so the date passes through
                // AppUtils.formatDate in dd.MM.yyyy form.
                textDate.setText(AppUtils.formatDate("dd.MM.yyyy", date, "dd.MM.yyyy"));

                String AppNo = argBundle.getString(getString(R.string.message_bundle_appointment_number), "-1");
                String ServiceName = argBundle.getString(getString(R.string.message_bundle_service_name), "");

                textAppointment.setText(ServiceName);
                textServiceName.setText(getString(R.string.list_item_appointment_number)+" "+AppNo);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching it, because the fragment manager adds
        // the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_appointment_details,container,false);

        bindViews(rootView);
        ((VisitFeedbackPromptActivity)getActivity()).setMenuIcon(true);
        lockDrawer();

        // onResume always follows onCreateView, so populateDetails sees this value.
        argBundle = getArguments();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Another transaction may have changed the host toolbar while this fragment was hidden, so
        // its state is set again when the fragment is shown.
        if(!hidden){
            lockDrawer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are refilled each time the fragment resumes.
        populateDetails();


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof AppCompatActivity){
            hostActivity = (AppCompatActivity) context;
        }
    }



}
