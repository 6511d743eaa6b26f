/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. A message's text comes from the
 * notification body, or otherwise from the "message" key of the data payload. The message is then
 * routed by whether this process is in the foreground: a visible app gets a broadcast inside the
 * package, and a background app gets a stored flag or a system notification. A new token is stored
 * first and, when a user id is saved, posted to the server. The outcome is recorded as a boolean
 * preference.
 */
package com.evmenix.cvm2app1.gcm;

import app.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.ResponseModel;
import com.evmenix.cvm2app1.view.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every exception is swallowed, for example a data payload without a "message" key, so
        // that push is dropped without a trace.
        try {
            String message = "";
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                message = notification.getBody();
            } else {
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                message = jsonObject.getString("message");
            }
            if (message != null) {
                // Matching trims the text and ignores case. In the background the match only
                // stores the string "true" under notification_message. In the foreground an
                // "unregister" broadcast is sent at once.
                if (message.trim().equalsIgnoreCase("deleteuser")) {
                    if (!isAppInForeground(getApplicationContext())) {
                        CVMMobilityApplication.getInstance().putString(getString(R.string.notification_message), "true");
                        return;
                    } else {
                        Intent intent = new Intent("unregister");
                        // setPackage limits delivery to receivers inside this app.
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                } else {
                    if (!isAppInForeground(getApplicationContext())) {
                        // The saved language is applied before showNotification reads its strings.
                        // The text shown is a fixed resource, not the pushed message.
                        AppUtils.setAppLocale(this, CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.saved_app_lang), ""));
                        showNotification(HomeActivity.class, getString(R.string.new_notification_message), this);
                    } else {
                        Intent intent = new Intent("Notify");
                        intent.setPackage(getPackageName());
                        intent.putExtra("from", "Notification");
                        sendBroadcast(intent);
                    }
                }

            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onNewToken(String token) {

        CVMMobilityApplication.getInstance().putString(getString(R.string.device_id), token);
        // -1 is the default when no user id is stored. Any id of 0 or more triggers the upload,
        // which reads the token saved just above.
        long userId = CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.user_id), -1);
        if (userId >= 0) {
            sendTokenToServer();
        }
    }

    private void sendTokenToServer() {
        // sentTokenToServer becomes true only for a reply whose status equals "success", ignoring
        // case. A failed call, a reply without a body or any other status sets it to false.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String data = buildRegistrationJson();

        try {
            // The call is enqueued and answered later on a callback. The catch covers only
            // failures while building or enqueuing it.
            RequestBody body = RequestBody.create(MediaType.parse(getString(R.string.json_mime_type)), data);
            CVMMobilityApplication.getInstance().getMainApi().updateDevideId(body).enqueue(new Callback<ResponseModel>() {
                @Override
                public void onFailure(Call<ResponseModel> call, Throwable t) {
                    prefs.edit().putBoolean("sentTokenToServer", false).apply();
                }

                @Override
                public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                    ResponseModel model = response.body();
                    if (model != null && model.getStatus().equalsIgnoreCase("success"))
                        prefs.edit().putBoolean("sentTokenToServer", true).apply();
                    else
                        prefs.edit().putBoolean("sentTokenToServer", false).apply();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildRegistrationJson() {

        JSONObject authObject = new JSONObject();
        try {

            long userId = CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.user_id), -1);

            String mobile = CVMMobilityApplication.getInstance().getDatabase().getMobileNumber(userId);
            String countryCode = CVMMobilityApplication.getInstance().getDatabase().getCountryCode(userId);

            // org.json's put drops a key whose value is null, so a missing mobile number or
            // country code leaves that field out. After a JSONException, the method returns
            // whatever was added before it.
            authObject.put("Mobilenumber", mobile);
            authObject.put("DeviceId", CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.device_id), ""));
            authObject.put("DeviceType", "android");
            authObject.put("CountryCode", countryCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authObject.toString();
    }

    private void showNotification(Class<?> cls, String message, Context context) {
        // A fixed id makes each new notification replace the previous one instead of stacking.
        int SERVERNOTIFICATION = 1906;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long currentTimeMillis = System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, cls);
        notificationIntent.putExtra("from", "Notification");
        // An existing HomeActivity is brought forward and handed this intent instead of a new copy
        // being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        CVMMobilityApplication.getInstance().putString(getString(R.string.screen_num), "notification");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel is created on every call. Creating a channel that already exists changes
        // nothing.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(getString(R.string.push_channel_id), NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.push_channel_name)).build());
        Notification notification = new NotificationCompat.Builder(context, getString(R.string.push_channel_id))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_shortcut_launch_icon)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setWhen(currentTimeMillis)
                .setContentIntent(pendingIntent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotifyMgr.notify(SERVERNOTIFICATION, notification);
    }

    /**
     * Returns true only when this app's process is in the foreground, that is, the user sees one
     * of its activities.
     */
    public boolean isAppInForeground(Context context) {
        Log.v("In Package", "");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in the importance of the calling process. Only
        // IMPORTANCE_FOREGROUND counts, so a process that is merely visible, or is running a
        // service, reads as background.
        ActivityManager.getMyMemoryState(process);
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
        }
        return false;
    }
}
