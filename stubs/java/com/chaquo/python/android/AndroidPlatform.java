package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

/** Stand-in for Chaquopy's Android platform: nothing to set up off Android. */
public final class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {}
}
