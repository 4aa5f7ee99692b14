/*
 * Carries a call id and a speaker on/off flag as a Tauri invoke argument; the flag stays false
 * until it is set.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TelecomSpeakerArgs {
   private String callId = "";
   private boolean speaker;

   public final String getCallId() {
      return this.callId;
   }

   public final boolean getSpeaker() {
      return this.speaker;
   }

   public final void setCallId(String callId) {
      // A null argument throws NullPointerException naming callId and keeps the empty-string
      // default.
      Objects.requireNonNull(callId, "callId");
      this.callId = callId;
   }

   public final void setSpeaker(boolean speaker) {
      this.speaker = speaker;
   }
}
