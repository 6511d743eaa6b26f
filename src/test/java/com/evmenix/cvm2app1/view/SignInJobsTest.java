/*
 * Covers start-up and sign-up against the stub server. SplashActivity reads the app options,
 * removes past feedback, tickets and appointments, and starts login, verification or home.
 * LoginActivity applies the chosen language and passes the number on.
 * PhoneNumberVerificationActivity registers the number and then checks an SMS code or captcha,
 * depending on the verification type in the options. The helpers set that type on the server and
 * reload the options before a screen reads it, drive the form to the code screen, and read the
 * stored user through the row id kept in the preferences; errors are read from the dialog's
 * content view.
 */
package com.evmenix.cvm2app1.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.JobTest;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.UserModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 9: start, sign-in, registration and phone verification against the stub server. */
public class SignInJobsTest extends JobTest {


    private static CVMMobilityApplication cvm() {
        return CVMMobilityApplication.getInstance();
    }

    /** Waits until the activity starts another one and returns its intent. */
    private static Intent next(Activity activity) {
        // peek leaves the intent queued while polling; get then takes it off and returns it.
        waitUntil("an activity is started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void verificationType(int type) {
        // The app keeps the type from the last options answer, so changing the stub is not enough:
        // the options are reloaded and the new value waited for.
        server.setVerificationType(type);
        cvm().loadAppSettings();
        waitUntil("the app reads verification type " + type, () -> cvm().getVerificationType() == type);
    }

    private static void type(Activity activity, int id, String text) {
        // view() returns the shown field, looking in the top dialog first.
        EditText field = view(activity, id);
        field.setText(text);
    }

    private static void click(Activity activity, int id) {
        view(activity, id).performClick();
        // settle after each click lets the screen's reaction, network answers included, finish
        // before the next step.
        settle();
    }

    private static String dialogText(Activity activity) {
        // view() looks in the top dialog first, so this reads the dialog's message; it throws if
        // none is shown.
        return ((TextView) view(activity, R.id.content)).getText().toString();
    }

    /** LoginActivity's extras: the number and the language index. */
    private static Intent fromLogin(int languageIndex) {
        // Index 0 is the first language in the list; index 1 is Arabic, as the sign-in test shows.
        return new Intent(app(), PhoneNumberVerificationActivity.class)
                .putExtra(str(R.string.key_phone_number), MOBILE)
                .putExtra(str(R.string.key_verification_language_index), languageIndex);
    }

    /** Registration form on PhoneNumberVerificationActivity up to the code screen. */
    private static PhoneNumberVerificationActivity registerUntilCodeScreen() {
        PhoneNumberVerificationActivity activity = start(PhoneNumberVerificationActivity.class, fromLogin(0));
        type(activity, R.id.mobile_number_field, MOBILE);
        click(activity, R.id.submit_button);
        // With type 1 the form first asks for confirmation, naming the number as (+962) followed
        // by the mobile, and yesBtn accepts it.
        if (cvm().getVerificationType() == 1) {
            String confirm = ((TextView) view(activity, R.id.contentTV)).getText().toString();
            assertTrue(confirm, confirm.contains("(+962) " + MOBILE));
            click(activity, R.id.yesBtn);
        }
        // The code field appears once the registration answer has arrived.
        waitUntil("the code screen", () -> view(activity, R.id.code_edittext) != null);
        return activity;
    }

    private static UserModel storedUser() {
        // The -1 default and the check above zero make a missing id fail with a message instead of
        // reading a row that isn't there.
        long id = cvm().getPreferences().getLong(str(R.string.user_id), -1);
        assertTrue("user row id kept", id > 0);
        return cvm().getDatabase().getUser(id);
    }

    @Test
    public void startLoadsOptionsCleansUpAndOpensLogin() {
        // The options answer will carry verification type 2 and group services 1.
        server.setVerificationType(2);
        server.setGroupServices(1);
        // Feedback dates are dd/MM/yyyy; Locale.US keeps Western digits whatever the default
        // locale.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        // One long-past and one current entry of each kind, so the start-up cleanup can be seen
        // keeping exactly today's.
        cvm().getDatabase().insertFeedback("1", "v1", "", "", "{}", "01/01/2020");
        cvm().getDatabase().insertFeedback("1", "v2", "", "", "{}", today);
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        storeTicket("A001", new Date());
        storeTicket("A002", threeDaysAgo.getTime());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        cvm().getDatabase().insertAppointment("AP001", "Abdali", "Cash deposit", day.format(new Date()), "10:00", 1, 101);
        cvm().getDatabase().insertAppointment("AP002", "Abdali", "Cash deposit", day.format(threeDaysAgo.getTime()), "10:00", 1, 101);

        // With no stored user and no saved number, splash starts login.
        Intent next = next(start(SplashActivity.class, new Intent()));

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The options answer sets the verification type, group services and a check-in API.
        assertEquals(2, cvm().getVerificationType());
        assertEquals(1, cvm().getGroupServices());
        assertNotNull(cvm().getCheckInApi());
        Cursor feedback = cvm().getDatabase().getAllFeedback();
        assertEquals("only today's feedback is kept", 1, feedback.getCount());
        feedback.close();
        Cursor tickets = cvm().getDatabase().getAllTickets();
        assertEquals("only today's ticket is kept", 1, tickets.getCount());
        tickets.moveToFirst();
        // The kept ticket must be today's, A001, not merely one of the two.
        assertEquals("A001", tickets.getString(tickets.getColumnIndex("ticket_no")));
        tickets.close();
        Cursor appointments = cvm().getDatabase().getAllAppointments();
        assertEquals("only today's appointment is kept", 1, appointments.getCount());
        appointments.close();
    }

    @Test
    public void housekeepingTakesPlainDates() {
        cvm().getDatabase().insertAppointment("AP001", "Abdali", "Cash deposit", "2026-01-10", "10:00", 1, 101);
        cvm().getDatabase().insertAppointment("AP002", "Abdali", "Cash deposit", "2026-01-12", "10:00", 1, 101);
        // Each delete takes a plain yyyy-MM-dd cut-off, removes rows dated before it and returns
        // how many: here the earlier appointment only.
        assertEquals(1, cvm().getDatabase().deleteAppointmentsBefore("2026-01-11"));
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.JANUARY, 10);
        storeTicket("A001", day.getTime());
        // The ticket stored for the day before the cut-off is the one removed.
        assertEquals(1, cvm().getDatabase().deleteTicketsBefore("2026-01-11"));
    }

    /** A ticket row as TicketIssueFragment stores it for that day. */
    private static void storeTicket(String number, Date day) {
        // Each column gets the same day in another format; new Locale("ar") formats the Arabic
        // date column, and the last one adds 23:59 to that day.
        cvm().getDatabase().insertTicket(number, "Abdali", "Cash deposit",
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day),
                new SimpleDateFormat("dd.MM.yyyy", new Locale("ar")).format(day),
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day), "0",
                new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day) + " 23:59");
    }

    @Test
    public void startWithStoredUserOpensHome() {
        signedIn();
        // With a user row id and token stored, splash skips login and starts home.
        Intent next = next(start(SplashActivity.class, new Intent()));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithAnOptionsAnswerWithoutBodyStillOpensTheNextScreen() {
        signedIn();
        // The read of the options at application start must finish first, or the empty answer set
        // next could meet that read instead of the splash screen's.
        waitUntil("the options read at start", () -> cvm().getCheckInApi() != null);
        server.answerNoContent("CVMService/GetOptionsForMobileApp");
        Intent next = next(start(SplashActivity.class, new Intent()));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithSavedNumberRegistersThatNumberAndLanguage() {
        // A saved number and language index send splash to verification instead of login; the
        // intent it started opens that screen.
        cvm().putString(str(R.string.key_phone_number), MOBILE);
        cvm().putInt(str(R.string.key_verification_language_index), 1);
        Intent next = next(start(SplashActivity.class, new Intent()));
        assertEquals(PhoneNumberVerificationActivity.class.getName(), next.getComponent().getClassName());

        // Type 0 has no code step: submit goes straight to home.
        verificationType(0);
        PhoneNumberVerificationActivity activity = start(PhoneNumberVerificationActivity.class, next);
        type(activity, R.id.mobile_number_field, MOBILE);
        click(activity, R.id.submit_button);

        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        UserModel user = storedUser();
        assertEquals(MOBILE, user.getUserName());
        // Language index 1 is stored on the user as the string "1".
        assertEquals("1", user.getLanguage());
        assertEquals("962", user.getCountryCode());
    }

    @Test
    public void rootedDeviceGetsCantOpenAlert() {
        // With this package installed on the shadow package manager, splash shows the Can't Open
        // alert.
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app().getPackageManager()).installPackage(magisk);

        SplashActivity splash = start(SplashActivity.class, new Intent());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Can't Open", shadowOf(alert).getTitle().toString());
        // Two settles give a delayed start time to happen; none must.
        settle();
        settle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void signInAppliesLanguageAndOpensVerificationWithNumber() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        String[] names = login.getResources().getStringArray(R.array.array_language_names);
        // Language entries have ids 1, 2 and so on in list order, so id 2 shows the second name.
        TextView arabic = login.findViewById(2);
        assertEquals(names[1], arabic.getText().toString());

        arabic.performClick();
        settle();
        // Choosing Arabic stores its code and changes the screen's resources locale at once.
        assertEquals("ar", cvm().getPreferences().getString(str(R.string.key_applied_language_code), ""));
        assertEquals("ar", login.getResources().getConfiguration().locale.getLanguage());

        type(login, R.id.phone_number_edit_text, MOBILE);
        click(login, R.id.submit_button);
        Intent next = next(login);
        assertEquals(PhoneNumberVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MOBILE, next.getStringExtra(str(R.string.key_phone_number)));
        assertEquals(1, next.getIntExtra(str(R.string.key_verification_language_index), -1));
        // Login finishes after starting verification.
        assertTrue(login.isFinishing());
    }

    @Test
    public void languageSwitchShowsArabicRightToLeftThenEnglish() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(2).performClick();
        settle();
        // The labels switch to the Arabic resources without the screen being restarted.
        assertEquals("إرسال", text(login, R.id.submit_button));
        assertEquals("رقم الجوال", text(login, R.id.phone_number_text_view));

        LoginActivity again = start(LoginActivity.class, new Intent());
        // A new login screen starts right to left, since the applied language stays in the
        // preferences.
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.getWindow().getDecorView().getLayoutDirection());
        // Id 1 is English, the first entry.
        again.findViewById(1).performClick();
        settle();
        assertEquals("Submit", text(again, R.id.submit_button));
        assertEquals("Mobile Number", text(again, R.id.phone_number_text_view));
    }

    @Test
    public void emptyNumberIsRefused() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // A number of spaces alone is refused like an empty one.
        type(login, R.id.phone_number_edit_text, "   ");
        click(login, R.id.submit_button);
        assertEquals(str(R.string.error_invalid_data), dialogText(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineSubmitAsksForTheSettingsUntilAButtonAnswers() {
        PhoneNumberVerificationActivity activity = start(PhoneNumberVerificationActivity.class, fromLogin(0));
        type(activity, R.id.mobile_number_field, MOBILE);
        // With no active network the app treats the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.submit_button);
        // yesBtn confirms the number; the no-internet dialog then shows and no request is sent.
        click(activity, R.id.yesBtn);
        Dialog asked = dialog();
        assertEquals(str(R.string.no_internet_message_body), dialogText(activity));
        // Back does not close this dialog; only its button does, and submitting again asks again.
        asked.onBackPressed();
        assertTrue(asked.isShowing());
        click(activity, R.id.bNegative);
        click(activity, R.id.submit_button);
        click(activity, R.id.yesBtn);
        assertEquals(str(R.string.no_internet_message_body), dialogText(activity));
    }

    @Test
    public void privacyLinkOpensItsUrl() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.privacy_link_text_view);
        Intent next = next(login);
        // The privacy link starts a view intent for the URL string resource.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(str(R.string.url_privacy_link), next.getDataString());
    }

    @Test
    public void smsCodeSignUpStoresUserAndOpensHome() {
        // The token saved under preference_device_token is sent at sign-up; it ends up under
        // device_token and as the server's device id for the number.
        cvm().putString(str(R.string.preference_device_token), DEVICE_TOKEN);
        verificationType(1);
        PhoneNumberVerificationActivity activity = registerUntilCodeScreen();

        // The stub exposes the SMS code it generated for the number.
        type(activity, R.id.code_edittext, server.smsCodeFor(FULL_NUMBER));
        click(activity, R.id.submit_button);

        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        UserModel user = storedUser();
        assertEquals(MOBILE, user.getPhoneNumber());
        assertEquals("962", user.getCountryCode());
        assertEquals(DEVICE_TOKEN, cvm().getPreferences().getString(str(R.string.device_token), ""));
        assertEquals(DEVICE_TOKEN, server.deviceIdFor(FULL_NUMBER));
    }

    @Test
    public void captchaSignUpWithNewCaptchaOpensHome() {
        verificationType(2);
        PhoneNumberVerificationActivity activity = registerUntilCodeScreen();
        String first = server.captchaTextFor(FULL_NUMBER);
        assertNotNull(first);

        waitUntil("resend is offered", () -> view(activity, R.id.resend_button) != null);
        // Resend asks for a new captcha; comparing against the first text makes sure the one typed
        // is the current one.
        click(activity, R.id.resend_button);
        waitUntil("a new captcha", () -> !first.equals(server.captchaTextFor(FULL_NUMBER)));
        settle();

        type(activity, R.id.code_edittext, server.captchaTextFor(FULL_NUMBER));
        click(activity, R.id.submit_button);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(MOBILE, storedUser().getPhoneNumber());
    }

    @Test
    public void answersWithoutABodyShowErrorsWhileSigningUp() {
        verificationType(2);
        PhoneNumberVerificationActivity activity = start(PhoneNumberVerificationActivity.class, fromLogin(0));
        type(activity, R.id.mobile_number_field, MOBILE);
        // The stub's next answer on that path has no body; the second submit succeeds, so it
        // affects one answer only.
        server.answerNoContent("User/SaveUser");
        click(activity, R.id.submit_button);
        // An empty SaveUser answer shows the internal-error message.
        assertEquals(str(R.string.error_internal_error), dialogText(activity));
        click(activity, R.id.bNegative);
        click(activity, R.id.submit_button);
        waitUntil("resend is offered", () -> view(activity, R.id.resend_button) != null);
        server.answerNoContent("User/SaveUser");
        click(activity, R.id.resend_button); // the captcha shown stays
        server.answerNoContent("SMS/OTPVerification");
        type(activity, R.id.code_edittext, server.captchaTextFor(FULL_NUMBER));
        click(activity, R.id.submit_button);
        // An empty OTP answer shows the download-failure message and leaves no user id stored.
        assertEquals(str(R.string.download_server_failed), dialogText(activity));
        assertEquals(-1, cvm().getPreferences().getLong(str(R.string.user_id), -1));
    }

    @Test
    public void wrongCodeGetsTheError() {
        verificationType(1);
        PhoneNumberVerificationActivity activity = registerUntilCodeScreen();
        String code = server.smsCodeFor(FULL_NUMBER);
        // Picks a four-digit code that differs from the real one.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertNotEquals(code, wrong);

        type(activity, R.id.code_edittext, wrong);
        click(activity, R.id.submit_button);
        // The error dialog arrives with the verification answer, so it is polled.
        waitUntil("the error", () -> view(activity, R.id.content) != null);

        assertEquals(str(R.string.app_invalid_vertification_code_message), dialogText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A wrong code starts nothing and stores no user id.
        assertEquals(-1, cvm().getPreferences().getLong(str(R.string.user_id), -1));
    }
}
