/*
 * Holds an incoming call's data for a plugin command: call id, caller's user id and name, an SDP
 * string and an avatar URL. The four string setters throw NullPointerException on null and keep
 * the previous value, while setAvatarUrl accepts null, so readers of getAvatarUrl must handle
 * null.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

/**
 * Filled from the Tauri invoke payload; each field starts as "", except avatarUrl, which may be null.
 */
@InvokeArg
public final class TelecomIncomingArgs {
   private String callId = "";
   private String fromUserId = "";
   private String callerName = "";
   private String sdp = "";
   private String avatarUrl;

   public final String getCallId() {
      return this.callId;
   }

   public final String getFromUserId() {
      return this.fromUserId;
   }

   public final String getCallerName() {
      return this.callerName;
   }

   /**
    * The SDP is kept as a raw string; nothing here parses or checks it.
    */
   public final String getSdp() {
      return this.sdp;
   }

   public final String getAvatarUrl() {
      return this.avatarUrl;
   }

   public final void setCallId(String callId) {
      Objects.requireNonNull(callId, "callId");
      this.callId = callId;
   }

   public final void setFromUserId(String fromUserId) {
      Objects.requireNonNull(fromUserId, "fromUserId");
      this.fromUserId = fromUserId;
   }

   public final void setCallerName(String callerName) {
      Objects.requireNonNull(callerName, "callerName");
      this.callerName = callerName;
   }

   public final void setSdp(String sdp) {
      Objects.requireNonNull(sdp, "sdp");
      this.sdp = sdp;
   }

   public final void setAvatarUrl(String avatarUrl) {
      this.avatarUrl = avatarUrl;
   }
}
