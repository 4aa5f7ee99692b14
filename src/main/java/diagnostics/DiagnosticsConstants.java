package diagnostics;

/**
 * What the WebView's permission handling last did, for the plug-in's diagnostics commands.
 */
public final class DiagnosticsConstants {
    /** Class name of the WebChromeClient installed on the page's WebView. */
    public static volatile String chromeClientName = "";
    /** Resources granted to the page on the last request, comma-separated ("" if none). */
    public static volatile String lastGrant = "";
    /** Number of permission requests from the page. */
    public static volatile int requestCount;
    /** Resources the page asked for on the last request, comma-separated. */
    public static volatile String lastResources = "";
    /** Why the last request was (partly) denied ("" if it was not). */
    public static volatile String lastDenyReason = "";
    /** The last request the page canceled. */
    public static volatile String lastCancelReason = "";

    private DiagnosticsConstants() {}
}
