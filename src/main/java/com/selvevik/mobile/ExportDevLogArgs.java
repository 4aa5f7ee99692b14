/*
 * Invoke payload carrying log text in a mutable content field, empty by default.
 */
package com.selvevik.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ExportDevLogArgs {
    private String content = "";

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content;
    }
}
