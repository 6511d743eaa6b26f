/*
 * Walks the ticket flow from HomeActivity's department and branch lists to the services list,
 * through TicketIssueFragment's confirm button, and checks the ticket screen and the one row
 * written to the local tickets table. Two tests reach the services list through
 * servicesOfNearestBranch and choose a service by its ID with pickService. The third test attaches
 * the fragment by hand with its arguments. Every click is followed by settle or waitUntil, because
 * lists, screens and the ticket view appear only after the app has processed the click.
 * assertStored reads the tickets table and requires exactly one row.
 */
package app.appointment;

import app.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.JobTest;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.ServicesInfoOut;
import com.evmenix.cvm2app1.view.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Issue 11: take a ticket for a service of a branch. */
public class TicketJobTest extends JobTest {


    @Test
    public void takesTicketFromServicesScreen() {
        HomeActivity home = servicesOfNearestBranch();
        pickService(home, 102); // walk-in only: straight to the ticket screen
        // The ticket screen is prefilled from the signed-in user: MOBILE in the name field and
        // FULL_NUMBER in the phone field.
        assertEquals(str(R.string.title_visit), text(home, R.id.titleText));
        assertEquals(MOBILE, text(home, R.id.user_name));
        assertEquals(FULL_NUMBER, text(home, R.id.user_phone));

        home.findViewById(R.id.confirm_button).performClick();
        waitUntil("the ticket shown", () -> view(home, R.id.appointment_text_service_name) != null);
        // The number view shows the localized label plus the server's ticket number. The service
        // name goes into the view with the ID appointment_date, and today's date goes into
        // appointment_title_layout_text.
        assertEquals(str(R.string.list_item_appointment_number) + " B001", text(home, R.id.appointment_text_service_name));
        assertEquals("Cash deposit", text(home, R.id.appointment_date));
        assertEquals("Abdali", text(home, R.id.appointment_branch_name));
        // The date is formatted with Locale.US, so the expected digits do not depend on the device
        // locale.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()), text(home, R.id.appointment_title_layout_text));
        // The waiting count is stored as the string "0", not as a number.
        assertStored("B001", "Abdali", "Cash deposit", "0");
    }

    @Test
    public void takesTicketThroughOtherOptionOfBookableService() {
        HomeActivity home = servicesOfNearestBranch();
        // The user ID is saved as a long with -1 as the fallback. updateUserLanguage takes an int,
        // hence the cast. The language is changed before the service is picked so that the ticket
        // request carries it.
        long userId = CVMMobilityApplication.getInstance().getPreferences().getLong(str(R.string.user_id), -1);
        CVMMobilityApplication.getInstance().getDatabase().updateUserLanguage((int) userId, 1); // Arabic
        pickService(home, 101); // appointment and walk-in: the option screen first
        // bt_others is the walk-in choice on the option screen. settle lets the ticket screen
        // attach before confirm is clicked.
        home.findViewById(R.id.bt_others).performClick();
        settle();
        home.findViewById(R.id.confirm_button).performClick();
        waitUntil("the ticket shown", () -> view(home, R.id.appointment_text_service_name) != null);
        assertEquals(str(R.string.list_item_appointment_number) + " A001", text(home, R.id.appointment_text_service_name));
        assertStored("A001", "Abdali", "Open an account", "0");
        // Exactly one ticket request reached the server, and it carried the user's language as
        // "ar".
        assertEquals(List.of("ar"), server.ticketLanguages());
    }

    @Test
    public void serverErrorCodeShowsTicketMessage() {
        signedIn();
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        Bundle args = new Bundle(); // as the services screen hands it on: Aqaba (6) takes no tickets for service 101
        args.putInt(str(R.string.branch_id), 6);
        args.putString(str(R.string.branch_name), "Aqaba");
        args.putInt(str(R.string.selected_service_id), 101);
        args.putString(str(R.string.selected_service_name), "Open an account");
        // The fragment goes into fragment_container, where the normal flow places it. settle runs
        // the commit before confirm is clicked.
        TicketIssueFragment ticket = new TicketIssueFragment();
        ticket.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, ticket).commit();
        settle();

        home.findViewById(R.id.confirm_button).performClick();
        // Both a dialog and its content view must exist before the message is read.
        waitUntil("the error dialog", () -> dialog() != null && view(home, R.id.content) != null);
        // The expected text comes from the same mapping the app uses for code -3, not from a
        // literal.
        assertEquals(AppUtils.getTicketErrorMessage(app(), -3), text(home, R.id.content));
        // moveToFirst returns false on an empty cursor, so a refused ticket has stored nothing.
        assertFalse(CVMMobilityApplication.getInstance().getDatabase().getAllTickets().moveToFirst());
        // After the error the fragment is still visible, so confirm can be clicked again.
        assertTrue(ticket.isVisible());
        // On the second attempt the server answers CallService without a body, which shows the
        // generic download failure instead of a ticket error.
        server.answerNoContent("CVMService/CallService");
        home.findViewById(R.id.confirm_button).performClick();
        waitUntil("the failure", () -> str(R.string.download_server_failed).equals(text(home, R.id.content)));
        assertTrue(ticket.isVisible());
    }

    /** A signed-in user whose last position (as the branch finder saves it) is near Abdali; Home -> first department -> nearest branch. */
    private HomeActivity servicesOfNearestBranch() {
        // The user, the location setup and the saved position are all in place before HomeActivity
        // starts, so the branch list is built from that position.
        signedIn();
        locationReady();
        CVMMobilityApplication.getInstance().getPreferences().edit()
                .putString(str(R.string.latitude), "31.96").putString(str(R.string.longitude), "35.91").apply();
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        ((ListView) view(home, R.id.departmentsList)).performItemClick(null, 0, 0);
        // Each list fills after the click. The wait needs both the view and at least one row, so
        // the click on position 0 never hits an empty list.
        waitUntil("the branches", () -> view(home, R.id.list_branches) != null
                && ((ListView) view(home, R.id.list_branches)).getCount() > 0);
        ((ListView) view(home, R.id.list_branches)).performItemClick(null, 0, 0);
        waitUntil("the services", () -> view(home, R.id.servicesList) != null
                && ((ListView) view(home, R.id.servicesList)).getCount() > 0);
        return home;
    }

    /**
     * Every row whose service ID matches is clicked, because the loop does not stop at the first
     * match. If no row matches, nothing is clicked and the caller's assertions fail.
     */
    private void pickService(HomeActivity home, int serviceId) {
        ListView list = view(home, R.id.servicesList);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ServicesInfoOut) list.getItemAtPosition(i)).getService().getID() == serviceId) {
                list.performItemClick(null, i, i);
            }
        }
        // settle lets the screen chosen by the click attach: the ticket screen or the option
        // screen.
        settle();
    }

    /**
     * Exactly one stored ticket is expected. All columns are compared as strings, and moveToFirst
     * must run before any column is read.
     */
    private void assertStored(String number, String branch, String service, String waiting) {
        Cursor c = CVMMobilityApplication.getInstance().getDatabase().getAllTickets();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(number, c.getString(c.getColumnIndex("ticket_no")));
        assertEquals(branch, c.getString(c.getColumnIndex("ticket_branch_name")));
        assertEquals(service, c.getString(c.getColumnIndex("ticket_service")));
        assertEquals(waiting, c.getString(c.getColumnIndex("ticket_noofwaitingcustomers")));
        c.close();
    }
}
