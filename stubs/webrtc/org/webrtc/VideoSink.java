// Stand-in for org.webrtc.VideoSink (not the real library): something a video track renders into.
// The stand-in carries no frames, so a sink is only attached and detached.
package org.webrtc;

public interface VideoSink {}
