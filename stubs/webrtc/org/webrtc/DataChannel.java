// Stand-in for org.webrtc.DataChannel (not the real library): named only by PeerConnection.Observer;
// the stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
