/*
 * Holds a call id and a mute flag for a plugin command; callId starts empty and its setter throws
 * on null, while muted starts false.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TelecomMutedArgs {
   private String callId = "";
   private boolean muted;

   public final String getCallId() {
      return this.callId;
   }

   public final boolean getMuted() {
      return this.muted;
   }

   public final void setCallId(String callId) {
      Objects.requireNonNull(callId, "callId");
      this.callId = callId;
   }

   public final void setMuted(boolean muted) {
      this.muted = muted;
   }
}
