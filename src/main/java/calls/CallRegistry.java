package calls;

/**
 * Remembers the call the user accepted, so getPendingCall can still hand it to the page.
 */
public final class CallRegistry {
    public static volatile String acceptedCallId;

    private CallRegistry() {}

    public static void markAccepted(String callId) {
        acceptedCallId = callId;
    }
}
