/*
 * Holds the uri argument of a plugin command; uri starts empty, and setUri throws
 * NullPointerException on null.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ReadDeviceMediaArgs {
    private String uri = "";

    public final String getUri() {
        return this.uri;
    }

    public final void setUri(String uri) {
        Objects.requireNonNull(uri, "uri");
        this.uri = uri;
    }
}
