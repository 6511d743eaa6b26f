package com.evmenix.cvm2app1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.CvmStubServer;

/** Shared steps of the job tests: the server replacement, letting the app work, finding what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static final String COUNTRY_CODE = "962";
    protected static final String MOBILE = "791234567";
    protected static final String FULL_NUMBER = "962791234567";
    protected static final String DEVICE_TOKEN = "device-token-1";

    protected static CvmStubServer server;

    /**
     * Runs before the application is created, so the app finds its server at start-up. Retrofit
     * picks its callback thread once, by the VM's name: as on a device, answers then reach the main
     * looper.
     */
    @BeforeClass
    public static void startServer() throws ClassNotFoundException {
        server = CvmStubServer.start();
        String vm = System.getProperty("java.vm.name");
        if (Looper.getMainLooper() == null) Looper.prepareMainLooper();
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * The app reads the server's options as it starts, before a test begins: leave the seed for the next one,
     * once the requests that this test's screens sent have been answered here.
     */
    @After
    public void resetServer() {
        awaitRequests();
        server.reset();
    }

    /**
     * Runs the main looper until no OkHttp call is running and nothing is left for it to run. Retrofit posts
     * each answer to the main looper from the thread that ran the call, before that thread leaves the call,
     * so no callback can reach the next test; callbacks that send new requests are waited for in turn.
     */
    private static void awaitRequests() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (System.nanoTime() < deadline) {
            if (!callRunning() && main.isIdle()) return;
            main.idle();
            pause(10);
        }
        fail("requests still unanswered at the end of the test");
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean callRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("okhttp3.internal.connection.RealCall$AsyncCall")) return true;
            }
        }
        return false;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String str(int id) {
        return app().getString(id);
    }

    /** Lets the app work (main looper, network answers, timers) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause(20);
        }
        fail("timed out waiting until " + what);
    }

    /** Lets the app work for a while, for the answers it waits for. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(20);
        }
    }

    /** Sends the app's own broadcast with that action, as its notifications and alarms do. */
    protected static void broadcast(String action) {
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
        settle();
    }

    protected static <A extends Activity> A start(Class<A> cls, Intent intent) {
        A activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The dialog on top, or null: the newest one still showing (a progress dialog may have come and gone). */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The shown view with that id, in the dialog on top or else in the activity (hidden fragments keep theirs). */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, int id) {
        Dialog dialog = dialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), id);
        return (T) (found != null ? found : find(activity.getWindow().getDecorView(), id));
    }

    protected static String text(Activity activity, int id) {
        TextView v = view(activity, id);
        return v == null ? null : v.getText().toString();
    }

    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A user as a finished sign-up leaves it: the local row, its id and the token in the preferences, the server's record. */
    protected static long signedIn() {
        CVMMobilityApplication application = CVMMobilityApplication.getInstance();
        long userId = application.getDatabase().insertUser(MOBILE, MOBILE, COUNTRY_CODE, 0);
        application.putLong(str(R.string.user_id), userId);
        application.putString(str(R.string.device_token), DEVICE_TOKEN);
        server.registerUser(FULL_NUMBER, DEVICE_TOKEN);
        return userId;
    }

    /** Location permission granted and GPS on, as the location-gated steps need. */
    protected static void locationReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }
}
