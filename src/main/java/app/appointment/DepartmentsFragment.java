/*
 * Shows the departments returned by the check-in API as a list, and opens a branch map for the
 * department the user taps. onAttach stores the host activity. onCreateView applies the saved
 * language and wires the views through setupViews. onResume then calls loadDepartments whenever
 * the connection check passes. If the API client is not ready yet, loadDepartments requests the
 * server config instead and relies on onServerConfigLoaded to retry. The departments field is
 * filled by the network callback and read by the item click listener by list position, so both
 * must refer to the same list that backs the adapter.
 */
package app.appointment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.AppUtils;
import app.RouteListener;
import app.adapter.DepartmentsAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.Department;
import com.evmenix.cvm2app1.model.DepartmentModel;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;

public class DepartmentsFragment extends Fragment implements RouteListener {

    /**
     * Set only in onAttach, and only when the context is an AppCompatActivity; the callbacks check
     * it for null before touching the UI.
     */
    private AppCompatActivity activity;
    private ListView departmentsList;
    private TextView emptyText, titleText;
    private String title;
    /**
     * Replaced by a new list on every resume and on every successful response; adapter positions
     * index into it.
     */
    private ArrayList<Department> departments;
    private DepartmentsAdapter departmentsAdapter;

    /**
     * Adds the branch map on top of this fragment rather than replacing it, so this fragment stays
     * underneath. The back stack entry lets Back return here. The department name and id travel
     * under keys read from string resources.
     */
    private void openDepartmentBranches(int id, String departmentName) {
        Fragment branchMap = new BranchMapFragment();
        Bundle departmentArgs = new Bundle();
        departmentArgs.putString(getString(R.string.department_name), departmentName);
        departmentArgs.putInt(getString(R.string.department_id), id);
        branchMap.setArguments(departmentArgs);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, branchMap, BranchMapFragment.class.getSimpleName());
        transaction.addToBackStack(DepartmentsFragment.class.getSimpleName());
        transaction.setPrimaryNavigationFragment(this);
        transaction.commit();
    }

    /**
     * A null value makes JSONObject.put drop the key, so for lang "EN" the body is
     * {"LanguagePrefix":"EN"}.
     */
    private String buildDepartmentsRequest(String lang) {
        JSONObject json = new JSONObject();
        try {
            json.put("LanguagePrefix", lang);
            json.put("Departments", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void loadDepartments() {
        // getString below needs an attached fragment, so a detached fragment skips the load.
        if (!isAdded()) {
            return;
        }

        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            final ProgressDialog progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.please_wait), true);
            // Falls back to "EN" and uppercases the stored code, so a saved "ar" is sent as "AR".
            String lang = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.sel_lang), "EN").toUpperCase();
            final String requestString = buildDepartmentsRequest(lang);
            try {
                final RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.json_format)), requestString);
                CVMMobilityApplication.getInstance().getCheckInApi().getDepartments(body).enqueue(new Callback<DepartmentModel>() {
                    @Override
                    public void onResponse(Call<DepartmentModel> call, final Response<DepartmentModel> response) {
                        // A missing body is routed through onFailure, so the progress dialog is
                        // closed and an error is shown on a single path.
                        final DepartmentModel model = response.body();
                        if (model == null) {
                            onFailure(call, new IOException(activity.getString(R.string.download_server_failed)));
                            return;
                        }
                        // The dialog is dismissed before the result code is checked, so it also
                        // closes when the code is nonzero; a nonzero code leaves the list
                        // unchanged and shows no message.
                        AppUtils.dismissFragmentProgressDialog(DepartmentsFragment.this, progressDialog);
                        if (model.getGetDepartmentsResult().getCode() == 0) {
                            departments = new ArrayList<>();
                            departments.addAll(model.getDepartments());
                            // A response can arrive after the user has left this screen; the views
                            // are only touched while the fragment is still attached to a live
                            // activity.
                            if (activity == null || activity.isFinishing() || !isAdded()) {
                                return;
                            }
                            if (departments.size() > 0) {
                                departmentsAdapter = new DepartmentsAdapter(activity, R.layout.item_department, departments);
                                departmentsList.setAdapter(departmentsAdapter);
                                departmentsAdapter.notifyDataSetChanged();
                            } else {
                                // Clearing the adapter lets the list's empty view show, with the
                                // no-departments text.
                                departmentsList.setAdapter(null);
                                emptyText.setText(activity.getResources().getString(R.string.no_departments));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DepartmentModel> call, Throwable t) {
                        AppUtils.dismissFragmentProgressDialog(DepartmentsFragment.this, progressDialog);
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        // For a null body this shows the download_server_failed text built in
                        // onResponse; otherwise it shows the network error's own message.
                        AppUtils.showMessageDialog(activity, getString(R.string.error), t.getMessage(), getString(R.string.ok), true, true);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Server config calls onServerConfigLoaded back, which retries the load.
            AppUtils.initServerConfig(activity, this);
        }
    }

    /**
     * Mixes views from this fragment's layout with views owned by the host activity, so it needs
     * activity to be set. The action button, step layout and advertisement layout are hidden
     * before loadAdvertisement runs.
     */
    private void setupViews(View rootView) {
        departmentsList = rootView.findViewById(R.id.departmentsList);
        emptyText = rootView.findViewById(R.id.emptyText);
        titleText = activity.findViewById(R.id.titleText);
        activity.findViewById(R.id.actionButton).setVisibility(View.GONE);
        activity.findViewById(R.id.stepLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.advertisementLayout).setVisibility(View.GONE);
        AppUtils.loadAdvertisement(activity);

        departmentsList.setEmptyView(emptyText);
        title = "";
        titleText.setText(title);

        departmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tapped position indexes departments directly. Any exception, such as a
                    // position outside the list, is printed and the tap is ignored.
                    openDepartmentBranches(departments.get(position).getId(), departments.get(position).getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses activity, so onAttach must already have run. Setting the locale before inflating
        // lets the inflated layout use the chosen language.
        String lang = CVMMobilityApplication.getInstance().getPreferences().getString(activity.getString(R.string.sel_lang), "en");
        AppUtils.setAppLocale(activity, lang);
        View rootView = inflater.inflate(R.layout.fragment_departments, null);

        setupViews(rootView);
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(false);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When another fragment on top is hidden and this one is shown again, the shared title
        // view is reset to this fragment's empty title.
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(false);
        if (!hidden) {
            titleText.setText(title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each resume reloads from scratch. If the check fails, the no-connection text is shown in
        // the empty view instead.
        if (AppUtils.showNoConnectionDialog(activity, false, false)) {
            departments = new ArrayList<>();
            if (AppUtils.showNoConnectionDialog(activity, false, false)) {
                loadDepartments();
            }
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.no_connection));
        }
        super.onResume();
    }

    @Override
    public void onServerConfigLoaded() {
        // Called back after AppUtils.initServerConfig; it retries only if the API client now
        // exists, otherwise it does nothing.
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            loadDepartments();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }
}
