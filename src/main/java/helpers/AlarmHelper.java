package helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evmenix.cvm2app1.AlarmReceiver;

/**
 * The appointment reminder: notification 8018, whose get-ticket, check-in and ignore actions are
 * broadcasts to AlarmReceiver.
 */
public class AlarmHelper {

    private static final String[] REMINDER_ACTIONS = {"GET_TICKET_ACTION", "CHECK_IN_ACTION", "CANCEL_ACTION"};

    private static AlarmHelper instance;

    private AlarmHelper() {
    }

    public static synchronized AlarmHelper getInstance() {
        if (instance == null) {
            instance = new AlarmHelper();
        }
        return instance;
    }

    /**
     * Cancels every pending alarm or action that would deliver one of the reminder's broadcasts
     * to AlarmReceiver (the receiver has already removed the notification itself).
     */
    public void cancelReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String action : REMINDER_ACTIONS) {
            Intent intent = new Intent(action).setClass(context, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }
}
