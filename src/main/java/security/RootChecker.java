/*
 * Decides whether the device looks rooted from three independent checks: the build tags, a file
 * present at any of a fixed list of paths, and an installed package from a fixed list. isRooted
 * tries them in that order and stops at the first hit, so the file system and the package manager
 * are only consulted when the earlier checks find nothing.
 */
package security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, an su binary in one of
 * the usual places, or a root manager app installed.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/su",
            "/system/bin/failsafe/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/xbin/daemonsu", "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk"};

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su"};

    private final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasRootPackage();
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        // Build.TAGS may be null; that counts as no test keys instead of throwing.
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasRootPackage() {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the return means this package is installed.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
