/*
 * Checks that Logger prefixes tags with "TRuntime." and that the tag is cut to 23 characters on
 * N_MR1 but kept whole on the sandbox's default SDK level.
 */
package logging;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import com.evmenix.cvm2app1.JobTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Runs in the same Robolectric sandbox as the job tests, so it shares their set-up. */
public class LoggerTest extends JobTest {
    @Test
    public void tagIsCutTo23CharsOnlyBeforeO() {
        Logger.info("SchedulerService", "n=%d", 5);
        assertEquals("n=5", ShadowLog.getLogsForTag("TRuntime.SchedulerService").get(0).msg);

        int sdk = Build.VERSION.SDK_INT;
        // With N_MR1 faked, the 25-character tag keeps only its first 23 characters. The finally
        // block restores SDK_INT so later tests in the shared sandbox see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Logger.warn("SchedulerService", "n=%d", 6);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("n=6", ShadowLog.getLogsForTag("TRuntime.SchedulerServi").get(0).msg);
    }
}
