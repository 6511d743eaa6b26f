/*
 * Reloads app settings through the application singleton when a broadcast arrives while the
 * network is connected.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evmenix.cvm2app1.CVMMobilityApplication;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppUtils.isNetworkConnected(context))
        {
            // A non-null check-in API skips the reload, so settings load only while it is missing.
            if(CVMMobilityApplication.getInstance().getCheckInApi() == null) {
                Log.d("Tag", "Receiver Call");
                CVMMobilityApplication.getInstance().loadAppSettings();
            }
        }
    }
}
