package startup;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Early library set-up, run first in the application's onCreate.
 */
public class Initializer {

    private Initializer() {
    }

    /**
     * Initialises the default FirebaseApp from the google_app_id and related string resources,
     * which FirebaseMessaging.getInstance() needs on every screen.
     */
    public static void init(Application application) {
        FirebaseApp.initializeApp(application);
    }
}
