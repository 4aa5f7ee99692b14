package calls;

import android.content.Context;
import android.content.Intent;

import com.selvevik.mobile.IncomingCallRingService;

/** Stops the incoming-call alert: the ring service and its notification. */
public final class CallForegroundController {
    private CallForegroundController() {}

    /** callId may be null (whatever rings); fromUser tells a user's action from the page's. */
    public static void stopAlert(Context context, String callId, boolean fromUser) {
        context.stopService(new Intent(context, IncomingCallRingService.class));
        NotificationChannels.cancelIncoming(context);
        TelecomLog.logCall("ALERT_STOP", callId, "fromUser=" + fromUser);
    }
}
