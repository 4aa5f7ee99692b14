package com.selvevik.mobile;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ReadDeviceMediaArgs {
    private String uri = "";

    public final String getUri() {
        return this.uri;
    }

    public final void setUri(String uri) {
        Intrinsics.checkNotNullParameter(uri, "<set-?>");
        this.uri = uri;
    }
}
