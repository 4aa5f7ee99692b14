package com.selvevik.mobile;

import app.tauri.annotation.InvokeArg;

/**
 * No-arg invoke payload.
 */
@InvokeArg
public final class EmptyArgs {}
