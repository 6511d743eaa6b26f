/*
 * Exercises the department list, the branch finder and the services of a branch inside
 * HomeActivity, plus the check-in broadcast and GetTicketActivity, which both act on the branch
 * last picked in the finder. The steps at the end build on each other: home loads the departments,
 * branches stores a saved fix and opens Retail Banking, services also picks a branch. Rows are
 * found among the laid-out children of a list, so rows() waits until every adapter row is drawn,
 * which the tall h800dp screen allows; dialogs are searched through every shown dialog by
 * inDialog.
 */
package app.appointment;

import app.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.JobTest;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.ServicesInfoOut;
import com.evmenix.cvm2app1.view.GetTicketActivity;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.LoginActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: departments, branch finder, services of a branch, route to a branch. */
@Config(qualifiers = "h800dp")
public class BranchFinderJobsTest extends JobTest {
    /**
     * Saved as the last fix, these put the device at Abdali; "0.0" is used for a fix with no
     * branch within the ten range.
     */
    private static final String ABDALI_LAT = "31.9634", ABDALI_LNG = "35.9106";

    @Test
    public void homeListsDepartmentsAndOpensTheBranchFinderOfThePickedOne() {
        HomeActivity home = home();
        assertEquals(2, list(home, R.id.departmentsList).getCount());
        assertNull(view(home, R.id.view_toggle)); // only the branch finder shows it
        click(list(home, R.id.departmentsList), "Corporate Banking");
        rows(home, R.id.list_branches, 2);
        assertEquals("Corporate Banking", text(home, R.id.titleText));
        // The id 2 of the clicked department reaches the branch finder's arguments.
        assertEquals(2, top(home).getArguments().getInt(str(R.string.department_id)));
        assertNull(inDialog(R.id.lblMsg)); // ValidDevice: this device is the user's, no session dialog
    }

    @Test
    public void withoutLocationAllBranchesLoadAndTheRangesLock() {
        HomeActivity home = homeWithoutLocation();
        click(list(home, R.id.departmentsList), "Retail Banking");
        rows(home, R.id.list_branches, 4);
        // With no location the finder loads all four branches, checks rb_all and disables range
        // buttons such as rb_five.
        assertTrue(((CompoundButton) view(home, R.id.rb_all)).isChecked());
        assertFalse(view(home, R.id.rb_five).isEnabled());
    }

    @Test
    public void rangesReloadTheBranchesAroundTheLastFix() {
        HomeActivity home = branches(ABDALI_LAT, ABDALI_LNG, 4);
        view(home, R.id.rb_ten).performClick();
        // The ten range around Abdali holds two branches, and rb_all brings back all four.
        rows(home, R.id.list_branches, 2);
        view(home, R.id.rb_all).performClick();
        rows(home, R.id.list_branches, 4);
    }

    @Test
    public void noBranchInRangeShowsTheEmptyText() {
        HomeActivity home = branches("0.0", "0.0", 4);
        view(home, R.id.rb_ten).performClick();
        // The list view leaves the layout when nothing is in range, so the wait is for it to be
        // gone.
        waitUntil("the empty text", () -> view(home, R.id.list_branches) == null);
        assertEquals(str(R.string.no_data), text(home, R.id.txt_empty_view));
    }

    @Test
    public void serverErrorCodeShowsFailedAndGoesBack() {
        HomeActivity home = home();
        // Department 2 is removed on the server after the home list is shown, so opening it
        // answers with an error code.
        server.removeDepartment(2);
        click(list(home, R.id.departmentsList), "Corporate Banking");
        waitUntil("the failed dialog", () -> str(R.string.failed).equals(text(inDialog(R.id.title))));
        assertEquals(str(R.string.unknown_error), text(inDialog(R.id.content)));
        inDialog(R.id.bNegative).performClick();
        settle();
        assertTrue(top(home) instanceof DepartmentsFragment);
    }

    @Test
    public void answersWithoutABodyShowTheServerFailure() {
        signedIn();
        locationReady();
        server.answerNoContent("CustomerVisitService.svc/JSON/GetDepartments");
        start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // The first start fails on the departments; a second start loads them, then Abdali's
        // services are opened twice, first with the appointment services call failing with
        // server_error, then with the ticketing groups call failing with download_server_failed.
        waitUntil("the failure", () -> str(R.string.download_server_failed).equals(text(inDialog(R.id.content))));
        inDialog(R.id.bNegative).performClick();
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        rows(home, R.id.departmentsList, 2);
        click(list(home, R.id.departmentsList), "Retail Banking");
        rows(home, R.id.list_branches, 4);
        abdaliFailsWithoutABody(home, "CustomerAppointmentService.svc/JSON/GetAvailableServicesInfo", R.string.server_error);
        abdaliFailsWithoutABody(home, "CustomerTicketingService.svc/JSON/GetAvailableServicesInfoUnderGroups", R.string.download_server_failed);
    }

    @Test
    public void toggleSwitchesListAndMapSideWhereTheMapTypeStartsNormal() {
        HomeActivity home = branches("0.0", "0.0", 4);
        CompoundButton toggle = view(home, R.id.view_toggle);
        toggle.performClick();
        // The first click moves to the map side: the list container stays visible while the branch
        // list is hidden.
        assertEquals(View.VISIBLE, top(home).getView().findViewById(R.id.layout_list_container).getVisibility());
        assertEquals(View.INVISIBLE, top(home).getView().findViewById(R.id.list_branches).getVisibility());
        view(home, R.id.rb_count_five).performClick(); // the map never gets ready: setMapType is skipped
        toggle.performClick();
        assertEquals(View.VISIBLE, view(home, R.id.list_branches).getVisibility());
        toggle.performClick();
        assertTrue(((CompoundButton) view(home, R.id.rb_three)).isChecked());
    }

    @Test
    public void unknownDeviceGetsTheSessionExpiredDialogAndSignsOut() {
        HomeActivity home = home();
        // Registering the number under another device token makes the next call end in the
        // session-expired dialog.
        server.registerUser(FULL_NUMBER, "another-device");
        click(list(home, R.id.departmentsList), "Retail Banking");
        waitUntil("the session dialog", () -> str(R.string.msg_session_expired).equals(text(inDialog(R.id.lblMsg))));
        inDialog(R.id.btnNo).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Signing out removes user_id, read back as the default -1, but keeps the device token.
        assertEquals(-1L, CVMMobilityApplication.getInstance().getPreferences().getLong(str(R.string.user_id), -1L));
        assertEquals(DEVICE_TOKEN, CVMMobilityApplication.getInstance().getPreferences().getString(str(R.string.device_token), ""));
    }

    @Test
    public void branchRowOpensTheServicesOfThatBranch() {
        HomeActivity home = services(ABDALI_LAT, ABDALI_LNG, "Abdali", 5);
        assertTrue(top(home) instanceof ServicesFragment);
        assertEquals(1, top(home).getArguments().getInt(str(R.string.branch_id)));
        assertEquals("Abdali", text(home, R.id.titleText));
        // The picked branch is also held in the application's branch field; the ticket and
        // check-in tests below use that branch.
        assertEquals(1, (int) CVMMobilityApplication.getInstance().branch.getId());
        // With the fix at Abdali, its Cash deposit is valid for walk-in.
        assertTrue(service(home, "Cash deposit").getValidForWalkIn());
        home.onBackPressed();
        // Back leaves the services for the four-branch finder, titled with the department again.
        rows(home, R.id.list_branches, 4);
        assertEquals("Retail Banking", text(home, R.id.titleText));
    }

    @Test
    public void headerControlsLeaveWithTheScreensThatShowThem() {
        HomeActivity home = services(ABDALI_LAT, ABDALI_LNG, "Abdali", 5);
        // view_toggle belongs to the finder only and actionButton to the services screen only.
        assertNull(view(home, R.id.view_toggle));
        home.onBackPressed();
        rows(home, R.id.list_branches, 4);
        assertNull(view(home, R.id.actionButton));
        view(home, R.id.view_toggle).performClick();
        home.onBackPressed();
        rows(home, R.id.departmentsList, 2);
        assertNull(view(home, R.id.view_toggle));
    }

    @Test
    public void farBranchOffersNoWalkIn() {
        HomeActivity home = services("0.0", "0.0", "Abdali", 5);
        assertFalse(service(home, "Cash deposit").getValidForWalkIn());
        Fragment services = top(home);
        click(list(home, R.id.servicesList), "Cash deposit");
        // Identity check: tapping a service without walk-in opens no new screen.
        assertTrue(top(home) == services);
    }

    @Test
    public void servicesOpenBookingOrTicketAsEachAllows() {
        HomeActivity home = services(ABDALI_LAT, ABDALI_LNG, "Abdali", 5);
        // Each service opens the screen its options allow: booking options, a ticket, or straight
        // to the days.
        click(list(home, R.id.servicesList), "Open an account");
        assertTrue(top(home) instanceof AppointmentOptionFragment);
        home.onBackPressed();
        click(list(home, R.id.servicesList), "Cash deposit");
        assertTrue(top(home) instanceof TicketIssueFragment);
        home.onBackPressed();
        click(list(home, R.id.servicesList), "Personal loan");
        assertTrue(top(home) instanceof AvailableDaysFragment);
    }

    @Test
    public void groupServicesShowGroupsThenTheServicesOfOne() {
        groupServicesOn();
        HomeActivity home = branches(ABDALI_LAT, ABDALI_LNG, 4);
        click(list(home, R.id.list_branches), "Abdali");
        // With grouping on, Abdali shows three groups and Cards two services; the refresh button
        // hides on the services screen and returns, labelled title_list_show_location, on the
        // groups screen.
        rows(home, R.id.FragPrefBranch_listView, 3);
        click(list(home, R.id.FragPrefBranch_listView), "Cards");
        rows(home, R.id.servicesList, 2);
        assertTrue(top(home) instanceof ServicesFragment);
        assertNull(view(home, R.id.Dashboard_refreshButton));
        home.onBackPressed();
        rows(home, R.id.FragPrefBranch_listView, 3);
        assertNull(view(home, R.id.actionButton));
        assertEquals(str(R.string.title_list_show_location), text(home, R.id.Dashboard_refreshButton));
    }

    @Test
    public void groupsAnsweredWithoutABodyShowTheServerFailure() {
        groupServicesOn();
        HomeActivity home = branches(ABDALI_LAT, ABDALI_LNG, 4);
        // Both group calls, ticketing and appointment, fail with download_server_failed.
        abdaliFailsWithoutABody(home, "CustomerTicketingService.svc/JSON/GetAvailableServicesInfoUnderGroups", R.string.download_server_failed);
        abdaliFailsWithoutABody(home, "CustomerAppointmentService.svc/JSON/GetAvailableServicesInfoUnderGroups", R.string.download_server_failed);
    }

    @Test
    public void routeButtonStartsNavigationToTheBranch() {
        HomeActivity home = services(ABDALI_LAT, ABDALI_LNG, "Shmeisani", 3);
        // actionButton on the services screen is the route button; its intent is waited for before
        // being read.
        view(home, R.id.actionButton).performClick();
        waitUntil("the navigation intent", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent route = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString(), route.getDataString().contains("daddr=31.9686,35.895&"));
    }

    @Test
    public void checkInAlarmChecksInAtTheBranchPickedInTheFinder() {
        services(ABDALI_LAT, ABDALI_LNG, "Shmeisani", 3);
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        server.addAppointment(FULL_NUMBER, 1, 101, tomorrow, "10:00");
        // A booking at branch 1 only is refused with error -6 while Shmeisani is picked; a booking
        // at branch 2 makes the check-in succeed, so Shmeisani is branch 2 and one due visit is
        // recorded.
        broadcast("CHECK_IN_ACTION");
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(AppUtils.getErrorMessage(app(), -6), ShadowToast.getTextOfLatestToast()); // none at Shmeisani
        server.addAppointment(FULL_NUMBER, 2, 101, tomorrow, "11:00");
        broadcast("CHECK_IN_ACTION");
        waitUntil("the check-in", () -> "Check in succeeded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.dueVisitCount(FULL_NUMBER));
    }

    @Test
    public void getTicketOpensTheServicesOfThePickedBranch() {
        services(ABDALI_LAT, ABDALI_LNG, "Shmeisani", 3);
        GetTicketActivity ticket = start(GetTicketActivity.class, new Intent(app(), GetTicketActivity.class));
        // A new GetTicketActivity lists the three services of Shmeisani, picked earlier in the
        // finder.
        rows(ticket, R.id.servicesList, 3);
        assertEquals("Shmeisani", text(ticket, R.id.titleText));
    }

    // ---- steps ----

    /** The server groups its services, and the app has read that setting. */
    private static void groupServicesOn() {
        // Waiting for the start-up value 0 first means the wait for 1 below can only be met by the
        // reload after the server change.
        waitUntil("the options read at start", () -> CVMMobilityApplication.getInstance().getGroupServices() == 0);
        server.setGroupServices(1);
        CVMMobilityApplication.getInstance().loadAppSettings();
        waitUntil("group services on", () -> CVMMobilityApplication.getInstance().getGroupServices() == 1);
    }

    /** Abdali picked in the finder while the path answers without a body: the message, closed, back to the branches. */
    private static void abdaliFailsWithoutABody(HomeActivity home, String path, int message) {
        // The path is set before the click so the branch's call answers without a body; after
        // closing, four branch rows must be back.
        server.answerNoContent(path);
        click(list(home, R.id.list_branches), "Abdali");
        waitUntil("the failure", () -> str(message).equals(text(inDialog(R.id.content))));
        inDialog(R.id.bNegative).performClick();
        rows(home, R.id.list_branches, 4);
    }

    private static HomeActivity home() {
        // The location is made ready before home starts, unlike homeWithoutLocation.
        locationReady();
        return homeWithoutLocation();
    }

    private static HomeActivity homeWithoutLocation() {
        signedIn();
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // Home counts as ready once the two department rows are drawn.
        rows(home, R.id.departmentsList, 2);
        return home;
    }

    /** The branch finder of "Retail Banking", with the fix the app saved last time at lat, lng. */
    private static HomeActivity branches(String lat, String lng, int count) {
        // Saved as strings under the latitude and longitude keys before home starts, so the finder
        // begins from this fix.
        CVMMobilityApplication.getInstance().putString(str(R.string.latitude), lat);
        CVMMobilityApplication.getInstance().putString(str(R.string.longitude), lng);
        HomeActivity home = home();
        click(list(home, R.id.departmentsList), "Retail Banking");
        rows(home, R.id.list_branches, count);
        return home;
    }

    private static HomeActivity services(String lat, String lng, String branch, int count) {
        HomeActivity home = branches(lat, lng, 4);
        click(list(home, R.id.list_branches), branch);
        rows(home, R.id.servicesList, count);
        return home;
    }

    private static ListView list(AppCompatActivity activity, int id) {
        return view(activity, id);
    }

    private static void rows(AppCompatActivity activity, int id, int count) {
        waitUntil(count + " rows", () -> {
            ListView list = view(activity, id);
            // Both the adapter count and the child count must equal count, so every row is laid
            // out before click or service search the children.
            return list != null && list.getCount() == count && list.getChildCount() == count;
        });
    }

    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                // The adapter position is the first visible position plus the child index; the id
                // passed is 0.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                settle();
                return;
            }
        }
        // Fails when no drawn row holds the text.
        fail("no row " + text);
    }

    private static boolean has(View v, String text) {
        // Matches a TextView whose text equals the string exactly, searching view groups depth
        // first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String text(View view) {
        // A missing view gives null, so conditions like str(x).equals(text(...)) are false instead
        // of throwing while waiting.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The view in a showing dialog: progress dialogs opened and closed later leave JobTest.dialog() null. */
    private static View inDialog(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs shown and since dismissed are skipped; the first showing dialog that has the
            // id wins.
            View view = dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    private static ServicesInfoOut service(AppCompatActivity activity, String name) {
        ListView list = list(activity, R.id.servicesList);
        for (int i = 0; i < list.getCount(); i++) {
            // Pairs child i with adapter item i, which holds only while the list is scrolled to
            // the top.
            if (has(list.getChildAt(i), name)) return (ServicesInfoOut) list.getItemAtPosition(i);
        }
        // Throws AssertionError directly so the caller gets a test failure rather than a null.
        throw new AssertionError("no service " + name);
    }

    private static Fragment top(AppCompatActivity activity) {
        // The screen on top is the fragment currently in fragment_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
