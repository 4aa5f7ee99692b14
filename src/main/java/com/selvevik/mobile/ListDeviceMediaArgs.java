/*
 * Invoke payload carrying an integer limit, which stays 60 unless the caller sets another value.
 */
package com.selvevik.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ListDeviceMediaArgs {
    private int limit = 60;

    public final int getLimit() {
        return this.limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }
}
