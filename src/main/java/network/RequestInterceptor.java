package network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.evmenix.cvm2app1.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's headers to every request: Accept-Language with the language the app applies
 * (the device language while none is stored) and a User-Agent naming the app and its version.
 * An error answer fails the call with the server's error text as the message.
 */
public class RequestInterceptor implements Interceptor {

    private final Context context;
    private final String userAgent;

    public RequestInterceptor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String version = "";
        try {
            version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        userAgent = this.context.getPackageName() + "/" + (version == null ? "" : version)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_applied_language_code), "");
        if (language == null || language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
        }
        Request request = chain.request().newBuilder()
                .header("Accept-Language", language)
                .header("User-Agent", userAgent)
                .build();
        Response response = chain.proceed(request);
        // An error answer carries the server's error ({Code, Description}) in its body; the
        // callers' onFailure reads it from the exception's message.
        if (!response.isSuccessful()) {
            String error = response.body() != null ? response.body().string() : response.message();
            response.close();
            throw new IOException(error);
        }
        return response;
    }
}
