package com.example.common;

import android.os.Build;

public class Common
{
    public boolean test() {
        return true;
    }

    // Android OS release version string
    public static String getBuildVersion() {
        // Returns the user-visible release string, such as "13", not the numeric SDK level.
        return Build.VERSION.RELEASE;
    }
}
