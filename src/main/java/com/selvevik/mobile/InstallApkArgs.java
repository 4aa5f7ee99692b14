/*
 * Invoke payload carrying one path string, which is empty until set.
 */
package com.selvevik.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class InstallApkArgs {
    private String path = "";

    public final String getPath() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }
}
