package com.selvevik.mobile;

import app.tauri.annotation.InvokeArg;

/**
 * The open chat; null or blank clears it.
 */
@InvokeArg
public final class SetNotificationContextArgs {
    private String chatId;

    public final String getChatId() {
        return this.chatId;
    }

    public final void setChatId(String chatId) {
        this.chatId = chatId;
    }
}
