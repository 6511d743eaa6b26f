package network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evmenix.cvm2app1.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends every request in the language the app applies (the device language while none is
 * stored). An error answer fails the call with the server's error text as the message.
 */
public class RequestInterceptor implements Interceptor {

    private final Context context;

    public RequestInterceptor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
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
