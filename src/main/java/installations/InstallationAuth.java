package installations;

import com.google.android.gms.tasks.Task;

/** Access to the installation id and token of the app. */
public interface InstallationAuth {
    /** Retrieves an installation token. */
    Task<com.google.firebase.installations.InstallationTokenResult> getInstallationToken(boolean forceRefresh);

    /** Retrieves the installation id. */
    Task<String> getInstallationId();
}
