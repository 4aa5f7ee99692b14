package com.selvevik.mobile;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TelecomCallIdArgs {
   private String callId = "";

   public final String getCallId() {
      return this.callId;
   }

   public final void setCallId(String callId) {
      Intrinsics.checkNotNullParameter(callId, "<set-?>");
      this.callId = callId;
   }
}
