/*
 * Holds the url argument of a plugin command; url starts empty, and setUrl throws
 * NullPointerException on null.
 */
package com.selvevik.mobile;

import java.util.Objects;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class OpenUrlArgs {
    private String url = "";

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        Objects.requireNonNull(url, "url");
        this.url = url;
    }
}
