/*
 * Drives the appointment screens of HomeActivity against the JobTest server: booking through
 * services, days, times and confirm, adding the booking to the calendar, rescheduling and
 * cancelling from My appointments, and the failure dialog when one call answers without a body.
 * Helpers reach each screen by putting a ServicesFragment into fragment_container, then clicking
 * rows and buttons and waiting for the next view. Outcomes are checked in three places that must
 * agree: the server's bookings for FULL_NUMBER, the local appointments table read by stored(), and
 * the texts on screen.
 */
package app.appointment;

import app.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.JobTest;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.view.FeedBackActivity;
import com.evmenix.cvm2app1.view.HomeActivity;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Book an appointment, reschedule or cancel it, and the list of my appointments (issue 12). */
public class AppointmentJobsTest extends JobTest {
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Two days ahead, so the booking that bookedAndListed places on the server and in the local
     * table is always in the future.
     */
    private static final LocalDate DAY = LocalDate.now().plusDays(2);
    /**
     * Paths handed to answerNoContent so that one call answers without a body: the available days,
     * the times of a day, and the call that the confirm button and the reschedule booking make.
     */
    private static final String DAYS_PATH = "CustomerAppointmentService.svc/JSON/GetAvailableDaysToTakeAppointment";
    private static final String TIMES_PATH = "CustomerAppointmentService.svc/JSON/GetDayAvailableTimesToTakeAppointment";
    private static final String CALL_PATH = "CVMService/CallService";
    /**
     * Set by toDays or myAppointments; shown, pick and chosen read from it, so one of those must
     * run first.
     */
    private HomeActivity home;


    /** The device's calendar: one calendar, and the rows the app inserts. */
    public static class Calendar extends ContentProvider {
        /**
         * Static so the test can read what the provider instance created by setupContentProvider
         * inserted; cleared before each use.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Whatever the selection, the cursor holds one row with the value 7 under the asked
            // projection, so the app finds exactly one calendar; the row has one value, so the
            // projection must have one column.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{7L});
            return c;
        }
        /**
         * Each inserted row is copied before it is kept and answered with the uri plus the row
         * count, so the first event comes back as the uri ending in 1.
         */
        @Override public Uri insert(Uri u, ContentValues v) { rows.add(new ContentValues(v)); return Uri.withAppendedPath(u, "" + rows.size()); }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private <T extends View> T shown(int id) {
        // The resource entry name labels the wait, so a timeout says which view never appeared;
        // the cast to T is unchecked.
        waitUntil("view " + app().getResources().getResourceEntryName(id), () -> view(home, id) != null);
        return view(home, id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    private void pick(int listId, int position) {
        // Waits until the list has more than position rows, e.g. at least one for position 0, then
        // clicks with the position as the row id.
        waitUntil("rows", () -> view(home, listId) != null && ((ListView) view(home, listId)).getCount() > position);
        ListView list = view(home, listId);
        list.performItemClick(list, position, position);
        settle();
    }

    /** Taps a row of the picker dialog on top. */
    private void choose(int position) {
        // Waits until dialog() is an AlertDialog with a list view before tapping.
        waitUntil("a picker", () -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null);
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(items, position, position);
        settle();
    }

    private String message() {
        waitUntil("a message", () -> dialog() != null && dialog().findViewById(R.id.content) != null);
        return ((TextView) dialog().findViewById(R.id.content)).getText().toString();
    }

    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        Cursor c = CVMMobilityApplication.getInstance().getDatabase().getAllAppointments();
        while (c.moveToNext()) {
            // Columns 1 to 7 joined by spaces: ticket, branch, service, day, time, branch id and
            // service id, in the order insertAppointment takes them; column 0 is left out.
            rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " "
                    + c.getString(5) + " " + c.getInt(6) + " " + c.getInt(7));
        }
        c.close();
        return rows;
    }

    /** The number's one booking (service 101 at branch 1) is on the server, in the local table and on the ticket screen. */
    private void assertBooked(String ticket) {
        waitUntil("ticket " + ticket, () -> ticket.equals(text(R.id.txtTicketNumber)));
        List<String> bookings = server.appointmentsOf(FULL_NUMBER);
        assertEquals(1, bookings.size());
        // A server booking reads branch, service, day as dd/MM/yyyy, time and ticket separated by
        // spaces, so fields 0, 1 and 4 give "1 101 AP001" for the first booking.
        String[] slot = bookings.get(0).split(" ");
        assertEquals("1 101 " + ticket, slot[0] + " " + slot[1] + " " + slot[4]);
        // The server's day is parsed so the same date can be compared in the table's ISO form and
        // on screen as MMM dd, yyyy beside the same time.
        LocalDate day = LocalDate.parse(slot[2], DMY);
        assertEquals(List.of(ticket + " Abdali Open an account " + day + " " + slot[3] + " 1 101"), stored());
        assertEquals(day.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")) + " " + slot[3], text(R.id.txtDate) + " " + text(R.id.txtTime));
    }

    /** From the services of branch 1, as the branch list opens them, to the days of its first service. */
    private void toDays(boolean located) {
        signedIn();
        if (located) locationReady();
        home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        Bundle args = new Bundle();
        args.putInt(str(R.string.branch_id), 1);
        args.putString(str(R.string.branch_name), "Abdali");
        args.putDouble(str(R.string.branch_distance), 0.5);
        ServicesFragment services = new ServicesFragment();
        services.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, services, "ServicesFragment")
                .addToBackStack("ServicesFragment").commit();
        pick(R.id.servicesList, 0);
        shown(R.id.bt_available_days).performClick();
    }

    /** On to the confirm screen of the first free slot. */
    private void toConfirm() {
        toDays(true);
        pick(R.id.lv_days_list, 0);
        shown(R.id.bt_next).performClick();
        pick(R.id.lv_appointment_time, 0);
        shown(R.id.btn_time_confirm).performClick();
        settle();
    }

    /** The day and time the confirm screen books. */
    private String[] chosen() {
        Bundle args = home.getSupportFragmentManager().findFragmentByTag("ConfirmAppointmentFragment").getArguments();
        return new String[]{args.getString(str(R.string.key_choosen_appointment_date)), args.getString(str(R.string.key_choosen_appointment_time))};
    }

    @Test
    public void bookingIsTakenStoredShownAndAddedToTheCalendar() {
        toConfirm();
        assertEquals("Abdali Open an account", text(R.id.tv_ticket_no) + " " + text(R.id.tv_service_name));
        shown(R.id.bt_confirm).performClick();
        // The first booking of the test is expected as AP001.
        assertBooked("AP001");

        // The stub provider is registered only now, under the calendar authority, and its static
        // rows are emptied before the tap.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Calendar.rows.clear();
        shown(R.id.btnAddToCalendar).performClick();
        String[] asked = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        // No system dialog answers the request here, so the permissions are granted on the shadow
        // application and the result is passed to the activity by hand with the request code it
        // last asked with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(str(R.string.event_added_success_msg), message());
        // The event takes the branch name as title and the device's default time zone.
        assertEquals("Abdali", Calendar.rows.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(TimeZone.getDefault().getID(), Calendar.rows.get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE));
    }

    @Test
    public void daysLoadWithoutLocation() {
        toDays(false);
        pick(R.id.lv_days_list, 0);
    }

    private void failureClosed() {
        assertEquals(str(R.string.download_server_failed), message());
        dialog().findViewById(R.id.bNegative).performClick();
        settle();
    }

    @Test
    public void answersWithoutABodyShowTheServerFailureAtEachStep() {
        server.answerNoContent(DAYS_PATH);
        toDays(true);
        failureClosed();
        // The same step is repeated after the dialog closes; the test goes on only if the retried
        // step loads.
        shown(R.id.bt_available_days).performClick();
        pick(R.id.lv_days_list, 0);
        server.answerNoContent(TIMES_PATH);
        shown(R.id.bt_next).performClick();
        failureClosed();
        shown(R.id.bt_next).performClick();
        pick(R.id.lv_appointment_time, 0);
        shown(R.id.btn_time_confirm).performClick();
        server.answerNoContent(CALL_PATH);
        shown(R.id.bt_confirm).performClick();
        assertEquals(str(R.string.download_server_failed), message());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void timesAnsweredAfterLeavingTheScreenAreDropped() {
        toDays(true);
        pick(R.id.lv_days_list, 0);
        String day = (String) ((ListView) view(home, R.id.lv_days_list)).getItemAtPosition(0);
        // Fills the picked day for another number with a booking every 15 minutes, 00:00 through
        // 23:45, 96 in all; the loop leaves by break because plusMinutes wraps 23:45 round to
        // midnight.
        for (LocalTime t = LocalTime.MIDNIGHT; ; t = t.plusMinutes(15)) { // the day is booked up meanwhile
            server.addAppointment("962700000000", 1, 101, day, t.toString());
            if (t.equals(LocalTime.of(23, 45))) break;
        }
        shown(R.id.bt_next).performClick();
        // Running the pending transaction makes the times screen start its request before back is
        // pressed, so its answer arrives after the screen is gone.
        home.getSupportFragmentManager().executePendingTransactions(); // the times are asked for
        home.onBackPressed();
        settle();
        assertTrue(view(home, R.id.lv_days_list) != null);
    }

    @Test
    public void aSlotTakenMeanwhileShowsTheServerMessage() {
        toConfirm();
        // Another number takes the confirmed slot first; the booking is refused with the message
        // for error -5.
        server.addAppointment("962700000000", 1, 101, chosen()[0], chosen()[1]);
        shown(R.id.bt_confirm).performClick();
        assertEquals(AppUtils.getErrorMessage(app(), -5), message());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void theMinimumGapErrorNamesTheSetting() {
        toConfirm();
        // The user's own booking 15 minutes before the chosen time triggers err_45, formatted with
        // 60.
        server.addAppointment(FULL_NUMBER, 1, 101, chosen()[0], LocalTime.parse(chosen()[1]).minusMinutes(15).toString());
        shown(R.id.bt_confirm).performClick();
        assertEquals(app().getString(R.string.err_45, 60), message());
    }

    /** A booking made earlier (on the server and in the local table), then My appointments from the drawer. */
    private ListView bookedAndListed() {
        signedIn();
        String ticket = server.addAppointment(FULL_NUMBER, 1, 101, DAY.format(DMY), "10:00");
        CVMMobilityApplication.getInstance().getDatabase().insertAppointment(ticket, "Abdali", "Open an account", DAY.toString(), "10:00", 1, 101);
        return myAppointments();
    }

    private ListView myAppointments() {
        home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        home.findViewById(R.id.menuAppointments).performClick();
        settle();
        return shown(R.id.list);
    }

    private String row(ListView list, int position) {
        // The row view is made through the adapter's getView, so any position can be read whether
        // or not the list has laid it out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_mya_status)).getText().toString();
    }

    @Test
    public void aBookingFromTheListIsRescheduled() {
        ListView list = bookedAndListed();
        assertEquals(str(R.string.text_date) + " " + DAY.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), row(list, 0));
        pick(R.id.list, 0);
        assertEquals("AP001", text(R.id.txtTicketNumber));
        shown(R.id.btnReschedule).performClick();
        // The first entry of each of two pickers is chosen, then dialogBtnDelete confirms the
        // move.
        choose(0);
        choose(0);
        shown(R.id.dialogBtnDelete).performClick();
        assertBooked("AP002");
    }

    @Test
    public void aRescheduleWhoseBookingIsAnsweredWithoutABodyShowsTheServerFailure() throws InterruptedException {
        bookedAndListed();
        pick(R.id.list, 0);
        shown(R.id.btnReschedule).performClick();
        choose(0);
        choose(0);
        shown(R.id.dialogBtnDelete).performClick();
        // Polls up to 300 times at 10 ms, about three seconds, until the server has no booking
        // left for the number.
        for (int i = 0; i < 300 && !server.appointmentsOf(FULL_NUMBER).isEmpty(); i++) Thread.sleep(10);
        server.answerNoContent(CALL_PATH); // for the booking, once the server has the cancellation
        settle();
        assertEquals(str(R.string.download_server_failed), message());
        assertTrue(server.appointmentsOf(FULL_NUMBER).isEmpty());
    }

    @Test
    public void aBookingIsListedAsAnAppointmentInArabic() {
        // The language is stored before the activity starts, so the row comes out in Arabic and is
        // matched by its leading word.
        CVMMobilityApplication.getInstance().putString(str(R.string.key_applied_language_code), "ar");
        String row = row(bookedAndListed(), 0);
        assertTrue(row, row.startsWith("التاريخ "));
    }

    @Test
    public void aBookingFromTheListIsCancelledAndLeavesTheList() {
        // A second booking at branch 2 on the same day and time stays on the server, showing that
        // the cancel removes only the listed one.
        server.addAppointment(FULL_NUMBER, 2, 101, DAY.format(DMY), "10:00");
        bookedAndListed();
        pick(R.id.list, 0);
        shown(R.id.btnDelete).performClick();
        waitUntil("the emptied list", () -> view(home, R.id.list_empty_view) != null);
        assertEquals(List.of("2 101 " + DAY.format(DMY) + " 10:00 AP001"), server.appointmentsOf(FULL_NUMBER));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void cancellingABookingTheServerDoesNotKnowKeepsIt() {
        bookedAndListed();
        // Reset and re-register keep the user signed in but erase the booking, so the cancel fails
        // and the local row stays.
        server.reset();
        server.registerUser(FULL_NUMBER, DEVICE_TOKEN);
        pick(R.id.list, 0);
        shown(R.id.btnDelete).performClick();
        assertEquals(str(R.string.download_server_failed), message());
        assertEquals(1, stored().size());
    }

    @Test
    public void ticketAndFeedbackRowsOpenTheirScreens() {
        signedIn();
        LocalDate today = LocalDate.now();
        String endOfDay = today.format(DMY) + " 23:59";
        // Both rows end at 23:59 today, so each is still listed; the ticket row is expected first.
        CVMMobilityApplication.getInstance().getDatabase().insertTicket("A001", "Abdali", "Cash deposit", today.toString(), "", "08:05", "3", endOfDay);
        CVMMobilityApplication.getInstance().getDatabase().insertFeedback("1", "5", today + " 09:00", FULL_NUMBER, "[]", endOfDay);
        ListView list = myAppointments();
        assertEquals(2, list.getCount());
        // A ticket row for today shows text_today, the date as dd.MM.yyyy, text_time and its time.
        assertEquals(str(R.string.text_today) + " " + today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                + " " + str(R.string.text_time) + " 08:05", row(list, 0));
        pick(R.id.list, 1);
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra("feedback_id", 0));
        pick(R.id.list, 0);
        // The ticket row opens a screen labelled with list_item_appointment_number and the ticket
        // A001.
        assertEquals(str(R.string.list_item_appointment_number) + " A001", text(R.id.appointment_text_service_name));
    }
}
