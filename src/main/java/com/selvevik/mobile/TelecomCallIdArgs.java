/*
 * Holds the callId argument of a plugin command; it starts empty, and setCallId throws
 * NullPointerException on null.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TelecomCallIdArgs {
   private String callId = "";

   public final String getCallId() {
      return this.callId;
   }

   public final void setCallId(String callId) {
      Objects.requireNonNull(callId, "callId");
      this.callId = callId;
   }
}
