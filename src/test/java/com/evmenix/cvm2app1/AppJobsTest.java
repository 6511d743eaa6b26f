/*
 * Runs the app's screens, services and receivers through JobTest's helpers and Robolectric
 * shadows. It covers the drawer menu, the profile's notification switch and language choice,
 * logout, push messages in the foreground and background, reminder broadcast actions, connectivity
 * changes, the location service and the advertisement image. Most tests call user() and then
 * home(), which waits for the check-in API before opening HomeActivity. Dialog content is read
 * through shown(), which scans the shown dialogs from newest to oldest. onTop and network rewrite
 * the ActivityManager and ConnectivityManager shadows to decide whether the app counts as in front
 * and online.
 */
package com.evmenix.cvm2app1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import app.appointment.AppointmentListFragment;
import app.appointment.LanguageFragment;
import com.evmenix.cvm2app1.gcm.LocationService;
import com.evmenix.cvm2app1.gcm.MyFirebaseMessagingService;
import com.evmenix.cvm2app1.view.HomeActivity;
import com.evmenix.cvm2app1.view.LoginActivity;

/** Drawer menu, profile and language, logout, push messages, reminder actions, connectivity, location, advertisement. */
public class AppJobsTest extends JobTest {

    private static CVMMobilityApplication application() {
        return CVMMobilityApplication.getInstance();
    }

    private static SharedPreferences prefs() {
        return application().getPreferences();
    }

    // sign-up also stores the applied language (LoginActivity)
    private static void user() {
        signedIn();
        application().putString(str(R.string.key_applied_language_code), "en");
    }

    // once the app has its server settings, as after the splash screen
    private static HomeActivity home() {
        waitUntil("the check-in API", () -> application().getCheckInApi() != null);
        return start(HomeActivity.class, new Intent(app(), HomeActivity.class));
    }

    // the view in the newest showing dialog that has one (a progress dialog may come later)
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The scan runs backwards so that a later dialog wins. Dismissed dialogs and hidden views
        // are passed over, and null means that no showing dialog has the view.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (v != null && v.isShown()) return (T) v;
        }
        return null;
    }

    private static String shownText(int id) {
        TextView v = shown(id);
        // Returns null when no dialog shows the view, so an equals check against it fails instead
        // of throwing.
        return v == null ? null : v.getText().toString();
    }

    private static boolean logoutDialog() {
        // The logout dialog is recognised by its message text.
        return str(R.string.msg_session_expired).equals(shownText(R.id.lblMsg));
    }

    // menu icon, drawer open (unanimated here), item
    private static void menu(HomeActivity home, int item) {
        // settle after opening lets the drawer lay out before its item is clicked. The second
        // settle lets the chosen screen attach.
        view(home, R.id.menuIcon).performClick();
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        settle();
        view(home, item).performClick();
        settle();
    }

    // the app's process seen or not; either way its own task is the one it is shown, as on a device
    private static void onTop(boolean own) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app().getPackageName(), "Top");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The process entry carries this process's pid, so the app finds its own entry. Only its
        // importance, FOREGROUND or CACHED, differs between the two cases.
        process.pid = Process.myPid();
        process.importance = own ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activities = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setTasks(List.of(task));
        shadowOf(activities).setProcesses(List.of(process));
    }

    private static MyFirebaseMessagingService pushService() {
        // Each call builds and creates a fresh service instance.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static void push(String message) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("server@fcm");
        // null sends a message with no data at all, not a "message" key with an empty value.
        pushService().onMessageReceived((message == null ? builder : builder.addData("message", message)).build());
        settle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // sets the active network (null: offline), returns the one before
    private static NetworkInfo network(NetworkInfo info) {
        // Offline is modelled as a null active network. Callers keep the returned value and pass
        // it back to go online again.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    @Test
    public void drawerMenuOpensTheListTheProfileAndLogout() {
        user();
        HomeActivity home = home();
        menu(home, R.id.menuAppointments);
        // The appointments item adds AppointmentListFragment, tagged with its simple class name.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(AppointmentListFragment.class.getSimpleName()).isAdded());
        menu(home, R.id.menuHome);
        // menuHome opens LanguageFragment.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(LanguageFragment.class.getSimpleName()).isAdded());
        // menuPlans brings up the session-expired dialog.
        menu(home, R.id.menuPlans);
        assertTrue(logoutDialog());
        // Even btnNo logs out: the users table is emptied, the user ID is removed, the device
        // token is kept and LoginActivity is started.
        shown(R.id.btnNo).performClick();
        assertEquals(0, application().getDatabase().getAllUsers().getCount());
        assertEquals(-1, prefs().getLong(str(R.string.user_id), -1));
        assertEquals(DEVICE_TOKEN, prefs().getString(str(R.string.device_token), ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileShowsTheUserAndChangesTheLanguage() {
        user();
        locationReady();
        HomeActivity home = home();
        menu(home, R.id.menuHome);
        assertNull(shadowOf(home).getNextStartedActivity()); // opening it asks for nothing, Bluetooth included
        assertEquals("(+962) 791234567", ((TextView) view(home, R.id.user_phone_number)).getText().toString());
        Switch notify = home.findViewById(R.id.switch1);
        // The notification switch starts checked, and unchecking it updates the preference at
        // once.
        assertTrue(notify.isChecked());
        notify.setChecked(false);
        assertFalse(application().isPreferenceEnabled());
        ((RadioGroup) view(home, R.id.languagesGroup)).getChildAt(1).performClick();
        // The wait is for the server to record "ar" for this device token before the saved code is
        // checked.
        waitUntil("the language is sent", () -> "ar".equals(server.languageFor(DEVICE_TOKEN)));
        settle();
        assertEquals("ar", prefs().getString(str(R.string.key_applied_language_code), ""));
        // The language change restarts HomeActivity with FLAG_ACTIVITY_CLEAR_TASK.
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void profileKeepsTheLanguageWhenOfflineOrRefused() {
        user();
        HomeActivity home = home();
        menu(home, R.id.menuHome);
        RadioGroup languages = view(home, R.id.languagesGroup);
        // Goes offline and keeps the previous network so it can be restored.
        NetworkInfo online = network(null);
        languages.getChildAt(1).performClick();
        // While offline the choice is refused with the connection error, and the checked button
        // stays the one with ID 1.
        assertEquals(str(R.string.message_error_connection), shownText(R.id.content));
        assertEquals(1, languages.getCheckedRadioButtonId());
        network(online);
        // The server refuses a device token it does not know with "Device not registered".
        application().putString(str(R.string.device_token), "another-device");
        languages.getChildAt(1).performClick();
        waitUntil("the refusal", () -> "Device not registered".equals(shownText(R.id.content)));
        settle();
        assertEquals(1, languages.getCheckedRadioButtonId());
        // No language was recorded for the refused token.
        assertNull(server.languageFor("another-device"));
        // the revert sends nothing more, so one refusal is shown
        assertEquals(1, ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.content))
                .filter(t -> t != null && t.isShown() && "Device not registered".equals(t.getText().toString())).count());
    }

    @Test
    public void aLanguageAnswerWithoutABodyKeepsTheLanguage() {
        user();
        HomeActivity home = home();
        menu(home, R.id.menuHome);
        RadioGroup languages = view(home, R.id.languagesGroup);
        // The update call answers without a body. That shows the request-failed message and keeps
        // the old choice.
        server.answerNoContent("User/UpdateLanguage");
        languages.getChildAt(1).performClick();
        waitUntil("the failure", () -> str(R.string.message_error_request_failed).equals(shownText(R.id.content)));
        assertEquals(1, languages.getCheckedRadioButtonId());
    }

    @Test
    public void profileOpenedOfflineSendsTheFirstChoiceMadeOnline() {
        user();
        HomeActivity home = home();
        // The profile is opened while offline, and the network returns before the first choice.
        // That choice must still reach the server.
        NetworkInfo online = network(null);
        menu(home, R.id.menuHome);
        network(online);
        ((RadioGroup) view(home, R.id.languagesGroup)).getChildAt(1).performClick();
        waitUntil("the language is sent", () -> "ar".equals(server.languageFor(DEVICE_TOKEN)));
    }

    @Test
    public void deleteUserPushInTheForegroundShowsTheLogoutDialog() {
        user();
        home();
        // While the app is in front, the push shows the logout dialog at once.
        onTop(true);
        push("deleteuser");
        waitUntil("the logout dialog", AppJobsTest::logoutDialog);
    }

    @Test
    public void deleteUserPushInTheBackgroundLogsOutAtTheNextStart() {
        user();
        // While the app is in the background, the push is kept and the dialog appears when
        // HomeActivity next starts. The padded, mixed-case " DeleteUser " still counts.
        onTop(false);
        push(" DeleteUser ");
        home();
        assertTrue(logoutDialog());
        // The unregister_msg preference then holds the string "false".
        assertEquals("false", prefs().getString(str(R.string.unregister_msg), ""));
    }

    @Test
    public void pushInTheBackgroundNotifiesAndTheTapFetchesTheQuestions() {
        user();
        onTop(false);
        // A push without a message posts no notification.
        push(null);
        assertNull(notifications().getNotification(1906));
        push("Tell us about your visit");
        // The tap intent is taken from the notification's PendingIntent and is marked with
        // from=Notification.
        Intent tap = shadowOf(notifications().getNotification(1906).contentIntent).getSavedIntent();
        assertEquals("Notification", tap.getStringExtra("from"));
        waitUntil("the check-in API", () -> application().getCheckInApi() != null);
        // Starting HomeActivity with the tap intent brings up the feedback prompt and removes the
        // notification.
        start(HomeActivity.class, tap);
        waitUntil("the feedback prompt", () -> shown(R.id.btnYes) != null);
        assertNull(notifications().getNotification(1906));
    }

    @Test
    public void pushInTheForegroundFetchesTheQuestions() {
        user();
        home();
        onTop(true);
        push("Tell us about your visit");
        waitUntil("the feedback prompt", () -> shown(R.id.btnYes) != null);
        // While the app is in front, nothing is posted to the notification bar.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsStoredAndSentOnceAUserIsStored() {
        // Before any user is stored, a new token is saved locally, but sentTokenToServer is never
        // written.
        pushService().onNewToken("token-0");
        settle();
        assertEquals("token-0", prefs().getString(str(R.string.device_token), ""));
        assertFalse(prefs().contains("sentTokenToServer"));
        signedIn();
        pushService().onNewToken("token-2");
        // Once a user is stored, the new token is sent, the flag turns true and the server records
        // the token for the user's full number.
        waitUntil("the token is sent", () -> prefs().getBoolean("sentTokenToServer", false));
        assertEquals("token-2", server.deviceIdFor(FULL_NUMBER));
        // An answer without a body sets the flag back to false.
        server.answerNoContent("User/UpdateDeviceId");
        pushService().onNewToken("token-3");
        waitUntil("the answer without a body", () -> !prefs().getBoolean("sentTokenToServer", true));
    }

    @Test
    public void reminderActionsClearTheNotificationAndIgnoreCancelsTheAlarm() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // CANCEL_ACTION later removes this alarm, so this intent matches the alarm that
        // AlarmReceiver cancels.
        Intent checkIn = new Intent("CHECK_IN_ACTION").setClass(app(), AlarmReceiver.class);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(app(), 0, checkIn, PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).notify(8018, new Notification());
        // GET_TICKET_ACTION removes notification 8018 but leaves the alarm scheduled.
        broadcast("GET_TICKET_ACTION");
        assertNull(notifications().getNotification(8018));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        broadcast("CANCEL_ACTION");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void connectivityReloadsTheSettingsWhenTheNetworkComesBack() {
        waitUntil("the check-in API", () -> application().getCheckInApi() != null);
        // The settings are cleared so that only a reload can set the check-in API again.
        application().setCheckInApi(null);
        NetworkInfo online = network(null);
        // While offline, the connectivity broadcast loads nothing.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(application().getCheckInApi());
        network(online);
        // Back online, the same broadcast reloads the settings.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        waitUntil("the settings", () -> application().getCheckInApi() != null);
    }

    /** A geocoder that finds an address with a town but no address lines. */
    @Implements(Geocoder.class)
    public static class ShadowLinelessGeocoder {
        /**
         * maxResults is ignored, and one address with only a locality is always returned.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Amman");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = ShadowLinelessGeocoder.class)
    public void locationServiceFailsToConnectAndStoresAFix() {
        locationReady();
        // startCommand(0, 1) runs onStartCommand with flags 0 and start ID 1.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        // The service logs "onConnectionFailed" under its own tag, and the test waits for that log
        // line.
        waitUntil("the connection failure", () -> ShadowLog.getLogsForTag("LocationService").stream()
                .anyMatch(l -> l.msg.equals("onConnectionFailed")));
        Location fix = new Location("fused");
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        // A location passed in directly is stored as strings under task_lat and task_lng.
        service.onLocationChanged(fix);
        assertEquals("31.95", prefs().getString(str(R.string.task_lat), ""));
        assertEquals("35.91", prefs().getString(str(R.string.task_lng), ""));
    }

    @Test
    public void advertisementShowsTheServersImage() {
        user();
        ImageView ad = view(home(), R.id.ads_image);
        waitUntil("the advertisement", () -> ad.getDrawable() != null);
        // The decoded bitmap must be 320 by 50 pixels, the size of the server's image.
        assertEquals(320, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
        assertEquals(50, ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight());
    }
}
