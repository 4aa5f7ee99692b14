package M;

import android.telecom.Connection;

import calls.TelecomConnection;

/** What a self-managed VoIP call tells Telecom about itself. */
public final class ConnectionProperties {
    private ConnectionProperties() {}

    public static void apply(TelecomConnection connection) {
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setConnectionCapabilities(Connection.CAPABILITY_MUTE);
        connection.setAudioModeIsVoip(true);
    }
}
