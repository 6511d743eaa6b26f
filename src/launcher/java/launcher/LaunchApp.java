/*
 * Drives the app from its launcher activity and replays the launch.steps property as typing or
 * clicks, printing the screen after every stage. The field current is the shared state. open
 * replaces it, settle runs the main looper and calls open whenever the app starts one of its own
 * activities, and show and find always read whatever current holds, so open must run before the
 * first show. show prints the view tree through print and draws the window, with any showing
 * dialog on top, into a numbered PNG.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.evmenix.cvm2app1.JobTest;

import stubs.CvmStubServer;

/**
 * Starts the app under Robolectric, its host, against the server replacement in stubs/, and prints
 * each screen (view tree and a PNG under target/launcher/). Not part of the test suite:
 *
 *   mvn -q -Plaunch test [-Dlaunch.steps=id=text,id,...]
 *
 * Each step is "id=text" (types text into the view with that id; {sms} stands for the code in the
 * last SMS the server sent) or "id" (clicks it). After each
 * step the launcher lets the app work (network answers, timers), follows any activity it starts and
 * prints the screen again. The verification codes the server sends by "SMS" are printed too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * The activity being driven; open replaces the reference each time settle follows a start, and
     * nothing here finishes the previous one.
     */
    private Activity current;
    /**
     * Numbers the screenshots, so each run writes screen-0.png, screen-1.png and so on without
     * overwriting within the run.
     */
    private int shot;

    /** Starts the server before the application is created, as the job tests do. */
    @BeforeClass
    public static void startServer() throws ClassNotFoundException {
        JobTest.startServer();
    }

    @Test
    public void launch() throws Exception {
        // Kept only for lastSms, which feeds the {sms} substitution and the final printout.
        CvmStubServer server = CvmStubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Restricting the intent to this package keeps queryIntentActivities from matching other
        // apps' launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        // When several activities declare MAIN/LAUNCHER, the first match wins; the explicit class
        // name is what open later loads by reflection.
        main.setClassName(context, found.get(0).activityInfo.name);
        open(main);
        show("started " + current.getClass().getSimpleName());
        settle();
        show("then " + current.getClass().getSimpleName());

        // With no property the default "" splits into one empty step, which isBlank skips. Typed
        // text cannot contain a comma: "phone=5,55" becomes the steps "phone=5" and "55".
        for (String step : System.getProperty("launch.steps", "").split(",")) {
            if (step.isBlank()) continue;
            // Only the first '=' separates, so "code=12=3" targets id "code" and types "12=3".
            String id = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
            // getIdentifier returns 0 for an unknown id name, and that 0 leads to the "no view"
            // message below.
            int resId = current.getResources().getIdentifier(id.trim(), "id", context.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is searched first and is used only if it holds the id; otherwise
            // the activity's window is searched.
            View v = resId == 0 ? null : dialog != null && dialog.isShowing()
                    && find(dialog.getWindow().getDecorView(), resId) != null
                    ? find(dialog.getWindow().getDecorView(), resId) : find(current.getWindow().getDecorView(), resId);
            // A missing view skips this step entirely, with no settle and no new screen.
            if (v == null) {
                System.out.println("!! no view with id " + id + " on " + current.getClass().getSimpleName());
                continue;
            }
            if (step.contains("=")) {
                // {sms} becomes the last space-separated word of the last SMS, so "Your code is
                // 4821" gives "4821"; with no spaces the whole text is used, and with no SMS the
                // empty string. The view must be an EditText, or the cast throws
                // ClassCastException.
                String sms = server.lastSms();
                ((EditText) v).setText(step.substring(step.indexOf('=') + 1)
                        .replace("{sms}", sms == null ? "" : sms.substring(sms.lastIndexOf(' ') + 1)));
            } else {
                v.performClick();
            }
            settle();
            show("after " + step);
        }
        String sms = server.lastSms();
        if (sms != null) System.out.println("==== last SMS sent by the server: " + sms);
    }

    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets the app work for a while, following the activities it starts. */
    private void settle() throws Exception {
        // Each round advances looper time by 100 ms and sleeps 50 ms of real time, so 40 rounds
        // give about 4 s of app time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Each call takes one recorded start, so several starts are followed over successive
            // rounds.
            Intent next = shadowOf(current).getNextStartedActivity();
            // Only explicit intents for this package are followed; implicit ones and ones aimed at
            // other packages are just printed.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(current.getPackageName())) {
                if (!current.isFinishing()) show("leaving " + current.getClass().getSimpleName());
                open(next);
                // After i++ the loop resumes at 1, so each newly opened activity gets 39 more
                // rounds.
                i = 0;
            } else if (next != null) {
                System.out.println("==== the app asks the system to open " + next);
            }
        }
    }

    private void show(String title) throws Exception {
        View decor = current.getWindow().getDecorView();
        System.out.println();
        System.out.println("==== " + title + " - " + current.getClass().getSimpleName()
                + " " + decor.getWidth() + "x" + decor.getHeight() + " px");
        print(decor, "");
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out window gets its
        // tree printed but no PNG.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("---- dialog on top:");
            print(top, "  ");
            // Dims the activity, then centres the dialog: a 600x400 dialog on a 720x1280 bitmap is
            // drawn from (60, 440).
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File png = new File("target/launcher/screen-" + (shot++) + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== screenshot: " + png.getAbsolutePath());
    }

    /** The shown view with that id (hidden fragments keep their views in the tree). */
    private static View find(View v, int id) {
        // Depth-first, and the first match that isShown wins; a view under a hidden parent fails
        // isShown even though it is still traversed.
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View v, String indent) {
        // Unlike find, a view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // A name that cannot be resolved throws, and the view is then printed without its
                // "#name".
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
                // an id without a name
            }
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) line.append(" \"").append(text).append('"');
        }
        if (v.isClickable()) line.append(" [clickable]");
        Rect r = new Rect();
        // Appends the on-screen bounds as "[left,top][right,bottom]", and only when some part of
        // the view is visible.
        if (v.getGlobalVisibleRect(r)) line.append(" @").append(r.toShortString());
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
