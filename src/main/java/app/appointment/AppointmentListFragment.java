/*
 * Builds one list screen from three local database tables: booked appointments, queue tickets and
 * stored feedback entries. Each row becomes the same model type, tagged with its kind. On attach
 * it first deletes tickets that ended before now, then loads all three tables into a fresh list;
 * the view is built separately in onCreateView. updateList attaches the adapter only once both the
 * data and the view are ready, using three flags as a gate. A tapped row is routed by its type
 * string: tickets and appointments open a detail fragment in the shared container and hide this
 * one on the back stack, while feedback rows start a separate activity with the row id.
 */
package app.appointment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.AppUtils;
import app.adapter.MyAppointmentAdapter;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.MyAppointmentModel;
import com.evmenix.cvm2app1.view.FeedBackActivity;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class AppointmentListFragment extends Fragment {

    /**
     * Host captured in onAttach. It stays null if the context is not an AppCompatActivity, and
     * then loadData shows no progress dialog.
     */
    private AppCompatActivity activity = null;
    /**
     * Shown by loadData and dismissed by updateList when the adapter is first attached.
     */
    private ProgressDialog progressDialog;

    /**
     * Combined rows of all three sources in load order: appointments, then tickets, then feedback.
     * It is replaced by a new list on every loadData, and the click handlers index it directly by
     * list position, so it must match what the adapter shows.
     */
    private ArrayList<MyAppointmentModel> appointments;
    private MyAppointmentAdapter adapter;

    private ListView listView;
    private TextView emptyView;

    /**
     * The three flags work as a gate. dataLoaded and viewCreated must both be true before
     * updateList builds the adapter, and adapterSet makes that happen at most once until reload
     * clears it. This is needed because onAttach loads data before onCreateView has built the
     * views.
     */
    private boolean dataLoaded = false;
    private boolean viewCreated = false;
    private boolean adapterSet = false;

    /**
     * Appends one appointment-typed model per row of the appointment table. The stored date is
     * reordered from year-first yyyy-MM-dd to day-first dd/MM/yyyy before it is kept.
     */
    private void loadAppointments() {
        Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getAllAppointments();
        // A null or empty cursor adds nothing. An existing cursor is still closed below.
        if (cursor != null && cursor.getCount() > 0) {
            // columns
            int id_column = cursor.getColumnIndex("appo_id");
            int no_column = cursor.getColumnIndex("appo_no");
            int branch_name_column = cursor.getColumnIndex("appo_branch_name");
            int service_column = cursor.getColumnIndex("appo_service");
            int date_column = cursor.getColumnIndex("appo_date");
            int time_column = cursor.getColumnIndex("appo_time");

            // Move to first row
            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {
                // The id column is read as text and parsed, so it must hold a whole number.
                int id = Integer.valueOf(cursor.getString(id_column));
                String no = cursor.getString(no_column);
                String branch_name = cursor.getString(branch_name_column);
                String service = cursor.getString(service_column);
                String date = AppUtils.formatDate("yyyy-MM-dd",
                        cursor.getString(date_column), "dd/MM/yyyy");
                String time = cursor.getString(time_column);
                // The booking's branch and service ids, which showAppointmentDetail passes on.
                int branchId = cursor.getInt(cursor.getColumnIndex("appo_branch_id"));
                int serviceId = cursor.getInt(cursor.getColumnIndex("appo_service_id"));

                MyAppointmentModel appointment = newAppointmentModel(id, no, branch_name, service, date, time, branchId, serviceId);

                appointments.add(appointment);
                cursor.moveToNext();
            }
        }

        // Closes the cursor whether or not it had rows.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Appends one feedback-typed model per stored feedback entry. The columns are passed by
     * position into newFeedbackModel, so branch id lands in the number field, customer id in
     * branch name, visit id in service, visit time in date and the question/answer JSON in time.
     */
    private void loadFeedbacks() {
        Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getAllFeedback();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // columns
                int id_column = cursor.getColumnIndex("feedback_id");
                int branch_id_colum = cursor.getColumnIndex("branch_id");
                int customer_id_column = cursor.getColumnIndex("customer_id");
                int visit_id_column = cursor.getColumnIndex("visit_id");
                int visit_time_column = cursor.getColumnIndex("visit_time");
                int question_answer_json_column = cursor.getColumnIndex("question_answer_json");

                // Move to first row
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    int id = Integer.valueOf(cursor.getString(id_column));
                    String branch_id = cursor.getString(branch_id_colum);
                    String customer_id = cursor.getString(customer_id_column);
                    String visit_id = cursor.getString(visit_id_column);
                    String visit_time = cursor.getString(visit_time_column);
                    String question_answer_json = cursor.getString(question_answer_json_column);

                    MyAppointmentModel appointment = newFeedbackModel(id, branch_id, customer_id, visit_id, visit_time, question_answer_json);

                    appointments.add(appointment);
                    cursor.moveToNext();
                }
            }

            // Closes the cursor even when it had no rows.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Appends one ticket-typed model per stored ticket. Because loadData calls it second, tickets
     * follow the appointments in the list.
     */
    private void loadTickets() {
        Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getAllTickets();

        // Tickets
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // columns
                int id_column = cursor.getColumnIndex("ticket_id");
                int no_column = cursor.getColumnIndex("ticket_no");
                int branch_name_column = cursor.getColumnIndex("ticket_branch_name");
                int service_column = cursor.getColumnIndex("ticket_service");
                // The Arabic date column is used only when the default locale's text is exactly
                // "ar", ignoring case. A locale with a region, such as ar_SA, gives "ar_SA" and so
                // uses the English column.
                int date_column = (Locale.getDefault().toString().equalsIgnoreCase("ar")) ?
                        cursor.getColumnIndex("ticket_date_arabic") : cursor.getColumnIndex("ticket_date_english");
                int time_column = cursor.getColumnIndex("ticket_timestamp");
                int waiting_customers_column = cursor.getColumnIndex("ticket_noofwaitingcustomers");

                // Move to first row
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    int id = Integer.valueOf(cursor.getString(id_column));
                    String no = cursor.getString(no_column);
                    String branch_name = cursor.getString(branch_name_column);
                    String service = cursor.getString(service_column);
                    String date = cursor.getString(date_column);
                    // The English date is read for every ticket, whatever the locale, and passed
                    // on to the ticket detail screen.
                    String englishDate = cursor.getString(cursor.getColumnIndex("ticket_date_english"));
                    String time = cursor.getString(time_column);
                    // Kept as text here. showTicketDetail parses it with Integer.parseInt, so the
                    // column must hold a number.
                    String noOfWaitingCustomer = cursor.getString(waiting_customers_column);

                    MyAppointmentModel ticket = newTicketModel(id, no, branch_name, service, date, englishDate, time, noOfWaitingCustomer);

                    appointments.add(ticket);
                    cursor.moveToNext();
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Opens AppointmentFragment for the appointment at the tapped position, passing its display
     * fields plus its branch and service ids, and flags the arguments as coming from the database.
     * The new fragment is added over this one, which is hidden rather than replaced, so the list
     * keeps its view and state, and onHiddenChanged(false) runs when the user comes back.
     */
    private void showAppointmentDetail(int position) {
        Fragment fragment = new AppointmentFragment();
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString(getString(R.string.arg_branch_name), appointments.get(position).getBranch_name());
        args.putString(getString(R.string.arg_service), appointments.get(position).getService());
        args.putString(getString(R.string.arg_no), appointments.get(position).getNo());
        args.putString(getString(R.string.arg_date), appointments.get(position).getDate());
        args.putString(getString(R.string.arg_time), appointments.get(position).getTime());
        args.putInt(getString(R.string.arg_branch_id), appointments.get(position).getBranchId());
        args.putInt(getString(R.string.arg_service_id), appointments.get(position).getServiceId());
        args.putBoolean(getString(R.string.arg_from_database), true);
        fragment.setArguments(args);
        tx.add(R.id.fragment_container, fragment, AppointmentFragment.class.getSimpleName());
        // The back-stack entry is named after the detail fragment. Popping it removes the detail
        // and shows this list again.
        tx.addToBackStack(AppointmentFragment.class.getSimpleName());
        tx.hide(this);
        tx.commit();
    }

    /**
     * Opens AppointmentDetailsFragment for a ticket row. On top of the shared fields, it adds the
     * English date and the waiting-customer count as an int.
     */
    private void showTicketDetail(int position) {
        Fragment fragment = new AppointmentDetailsFragment();
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString(getString(R.string.arg_branch_name), appointments.get(position).getBranch_name());
        args.putString(getString(R.string.arg_service), appointments.get(position).getService());
        args.putString(getString(R.string.arg_no), appointments.get(position).getNo());
        args.putString(getString(R.string.arg_date), appointments.get(position).getDate());
        args.putString(getString(R.string.arg_english_date), appointments.get(position).getEnglishDate());
        args.putString(getString(R.string.arg_time), appointments.get(position).getTime());
        args.putInt(getString(R.string.arg_no_of_waiting_customer), Integer.parseInt(appointments.get(position).getNoOfWaitingCustomer()));
        args.putBoolean(getString(R.string.arg_from_database), true);
        fragment.setArguments(args);
        tx.add(R.id.fragment_container, fragment, AppointmentDetailsFragment.class.getSimpleName());
        // Unlike the appointment path, this back-stack entry is named after the list fragment. Any
        // code popping by name must use this name for tickets.
        tx.addToBackStack(AppointmentListFragment.class.getSimpleName());
        tx.hide(this);
        tx.commit();
    }

    /**
     * Deletes the tickets that ended before now. The current time is built without zero padding:
     * day 5, month 3, 9:07 gives "5/3/YYYY 9:7"; parsing it with the padded pattern and formatting
     * it again gives "05/03/YYYY 09:07". Calendar.MONTH is zero-based, hence the +1.
     */
    private void deleteEndedTickets() {
        Calendar cal = Calendar.getInstance();
        String date = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
        String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
        String date_time = date + " " + time;
        Log.e("TAG DATE", ("==." + Locale.getDefault()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        Date time_date = null;
        try {
            time_date = dateFormat.parse(date_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateFormat.applyPattern("dd/MM/yyyy HH:mm");
        String string_date = dateFormat.format(time_date);
        // The cutoff passed to the database is the zero-padded current time in the dd/MM/yyyy
        // HH:mm form built above.
        CVMMobilityApplication.getInstance().getDatabase().deleteTicketsEndedBefore("Time", string_date);
    }

    /**
     * Shows a progress dialog when the host is known, then rebuilds the list in the fixed order
     * appointments, tickets, feedback. It marks the data ready and tries to publish it. The loads
     * run on the calling thread, so updateList dismisses the dialog as soon as the view also
     * exists.
     */
    private void loadData() {
        if (activity != null) {
            progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.loading_list), true);
        }

        // A new list, so a reload drops earlier rows instead of appending duplicates. The adapter
        // built in updateList receives this instance.
        appointments = new ArrayList<>();

        loadAppointments();
        loadTickets();
        loadFeedbacks();

        dataLoaded = true;
        updateList();
    }

    /**
     * Hides the host's search, language and map buttons, unlocks the drawer and sets the title. It
     * then binds the list and empty views and installs the row click handler.
     */
    private void setupViews(View view) {

        // Toolbar buttons, drawer lock and title are changed only while the host is present, not
        // finishing, and isAdded() holds.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (isAdded()) {
                activity.findViewById(R.id.search).setVisibility(View.GONE);
                activity.findViewById(R.id.change_lang).setVisibility(View.GONE);
                activity.findViewById(R.id.map_btn).setVisibility(View.GONE);

                final DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                TextView title = activity.findViewById(R.id.titleText);
                title.setText(getString(R.string.title_activity_appointment));
            }
        }
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.list_empty_view);

        // Uses the activity captured in onAttach, which may be null if the host was not an
        // AppCompatActivity.
        AppUtils.loadAdvertisement(activity);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are dispatched on the type string set by the model factories. Ticket and
                // feedback types are matched case-insensitively; any other type, meaning
                // appointment rows, opens the appointment detail.
                if (appointments.get(position).getType().equalsIgnoreCase(getString(R.string.ticket_type))) {
                    showTicketDetail(position);
                } else if (appointments.get(position).getType().equalsIgnoreCase(getString(R.string.feedback_type))) {
                    Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                    intent.putExtra("from", "database");
                    // Sends the stored feedback id together with a "database" source marker.
                    intent.putExtra("feedback_id", appointments.get(position).getId());
                    startActivity(intent);
                } else {
                    showAppointmentDetail(position);
                }
            }
        });

    }

    /**
     * Publishes the loaded rows once both the onAttach load and onCreateView are done; whichever
     * of them finishes second builds the adapter. Later calls are ignored until reload clears
     * adapterSet.
     */
    private void updateList() {
        if (adapterSet) {
            return;
        }

        if (viewCreated && dataLoaded) {
            // Set before any other work, so repeated calls in the same cycle return early.
            adapterSet = true;

            if (progressDialog != null) {
                AppUtils.dismissFragmentProgressDialog(AppointmentListFragment.this, progressDialog);
            }

            adapter = new MyAppointmentAdapter(activity, R.layout.layout_my_appointment_row, appointments);

            // With no rows, the empty view is shown, the list is made invisible (not gone), and no
            // adapter is attached.
            if (appointments.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps the given values as a feedback-typed row. The parameter names are generic, and
     * loadFeedbacks fills them from the feedback table's columns.
     */
    private MyAppointmentModel newFeedbackModel(int id, final String no, final String branch_name,
                                                final String service, final String date, final String time) {

        MyAppointmentModel feedback = new MyAppointmentModel();
        feedback.setId(id);
        feedback.setNo(no);
        feedback.setBranchName(branch_name);
        feedback.setService(service);
        feedback.setDate(date);
        feedback.setTime(time);
        feedback.setType(getString(R.string.feedback_type));

        return feedback;
    }

    /**
     * Builds an appointment-typed row. Only this factory sets branch and service ids, which
     * showAppointmentDetail reads back.
     */
    private MyAppointmentModel newAppointmentModel(int id, final String no, final String branch_name,
                                                   final String service, final String date, final String time, final int branchId, final int serviceId) {

        MyAppointmentModel appointment = new MyAppointmentModel();
        appointment.setId(id);
        appointment.setNo(no);
        appointment.setBranchName(branch_name);
        appointment.setService(service);
        appointment.setDate(date);
        appointment.setTime(time);
        appointment.setBranchId(branchId);
        appointment.setServiceId(serviceId);
        appointment.setType(getString(R.string.appointment_type));

        return appointment;
    }

    /**
     * Builds a ticket-typed row. Only this factory sets the English date and the waiting count,
     * and showTicketDetail reads both.
     */
    private MyAppointmentModel newTicketModel(int id, final String no, final String branch_name,
                                              final String service, final String date, String englishDate, final String time, String noOfWaitingCustomer) {

        MyAppointmentModel ticket = new MyAppointmentModel();
        ticket.setId(id);
        ticket.setNo(no);
        ticket.setBranchName(branch_name);
        ticket.setService(service);
        ticket.setDate(date);
        ticket.setEnglishDate(englishDate);
        ticket.setTime(time);
        ticket.setNoOfWaitingCustomer(noOfWaitingCustomer);
        ticket.setType(getString(R.string.ticket_type));

        return ticket;
    }

    /**
     * Inflates with a null parent, so the container's layout parameters are not applied. It then
     * binds views, sets the host menu icon and marks the view ready, so updateList can publish the
     * data loaded earlier in onAttach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_my_appointments_list, null);

        Log.e("onCreateView", "called");

        setupViews(view);

        ((VisitFeedbackPromptActivity) getActivity()).setMenuIcon(false);

        // Must come after setupViews, because updateList uses listView and emptyView.
        viewCreated = true;

        updateList();

        return view;
    }

    /**
     * When the list is shown again, it restores the host menu, unlocks the drawer and resets the
     * title, as setupViews did at creation. The casts require the host to be a
     * VisitFeedbackPromptActivity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {

            ((VisitFeedbackPromptActivity) getActivity()).setMenuVisible(true);
            ((VisitFeedbackPromptActivity) getActivity()).setMenuIcon(false);

            if (getActivity() != null && !getActivity().isFinishing()) {
                if (isAdded()) {
                    final DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawerLayout);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    TextView title = activity.findViewById(R.id.titleText);
                    title.setText(getString(R.string.title_activity_appointment));
                }
            }
        }
    }

    /**
     * Each resume asks the host to check for a pending feedback prompt. As above, the host must be
     * a VisitFeedbackPromptActivity.
     */
    @Override
    public void onResume() {
        Log.e("onResume", "called");
        super.onResume();
        ((VisitFeedbackPromptActivity) getActivity()).checkFeedbackPrompt();
    }

    /**
     * Clears both gates and reloads. viewCreated stays true, so the updateList call inside
     * loadData rebuilds the adapter right away with the new list.
     */
    public void reload() {
        adapterSet = false;
        dataLoaded = false;
        loadData();
    }

    /**
     * Captures the host before loading, because loadData uses it for the progress dialog.
     */
    @Override
    public void onAttach(Context context) {
        Log.e("onAttach", "called");
        super.onAttach(context);

        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }

        // Runs on every attach. Tickets that ended before now are deleted and the list data loaded
        // before any view exists.
        deleteEndedTickets();

        loadData();
    }
}
