package calls;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.selvevik.mobile.MessengerMobilePlugin;

/**
 * Follows the plug-in's activity: when it is destroyed, the plug-in is no longer attached.
 */
public final class ActivityCallback implements DefaultLifecycleObserver {
    private final MessengerMobilePlugin plugin;

    public ActivityCallback(MessengerMobilePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (MessengerMobilePlugin.instance == plugin) {
            MessengerMobilePlugin.instance = null;
            NotificationChannels.pluginAttached = false;
        }
    }
}
