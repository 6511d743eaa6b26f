package app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers broadcast receivers on one activity and remembers which ones it registered, so a
 * second register or unregister of the same receiver does nothing instead of throwing.
 */
public class ReceiverRegistrar {

    private final AppCompatActivity activity;
    private final Set<BroadcastReceiver> registered = new HashSet<>();

    public ReceiverRegistrar(AppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean isRegistered(BroadcastReceiver receiver) {
        return registered.contains(receiver);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (registered.contains(receiver))
            return;
        // System broadcasts (such as PROVIDERS_CHANGED) still reach a receiver that is not exported.
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registered.add(receiver);
    }

    public void unregister(BroadcastReceiver receiver) {
        if (!registered.remove(receiver))
            return;
        activity.unregisterReceiver(receiver);
    }
}
