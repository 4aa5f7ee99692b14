/*
 * Carries the call id, peer user id and display name for an outgoing call as a Tauri invoke
 * argument; every field starts as an empty string and every setter rejects null, so the getters
 * never return null.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TelecomOutgoingArgs {
   private String callId = "";
   private String peerUserId = "";
   private String displayName = "";

   public final String getCallId() {
      return this.callId;
   }

   public final String getDisplayName() {
      return this.displayName;
   }

   public final String getPeerUserId() {
      return this.peerUserId;
   }

   public final void setCallId(String callId) {
      // A null argument throws NullPointerException with the field name as its message and leaves
      // the previous value unchanged.
      Objects.requireNonNull(callId, "callId");
      this.callId = callId;
   }

   public final void setDisplayName(String displayName) {
      Objects.requireNonNull(displayName, "displayName");
      this.displayName = displayName;
   }

   public final void setPeerUserId(String peerUserId) {
      Objects.requireNonNull(peerUserId, "peerUserId");
      this.peerUserId = peerUserId;
   }
}
