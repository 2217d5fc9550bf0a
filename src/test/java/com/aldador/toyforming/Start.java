/*
 * Runs the app's start in a test JVM: it builds the activity, loads the native library, runs its
 * first callback and prints the app's name, version, language and refresh rate.
 */
package com.aldador.toyforming;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldador.helper.NDKHelper;
import com.aldador.stubs.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part as a phone would, then what the native half does first.
 * Not in the default test run; README.md says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() {
        // Sends log output to the console so the native handler's log line shows.
        ShadowLog.stream = System.out;
        // Registers the keystore provider so that key requests resolve in this JVM.
        Security.addProvider(new AndroidKeyStoreProvider());
        ToyformingNativeActivity activity = Robolectric.buildActivity(ToyformingNativeActivity.class).setup().get();

        NDKHelper helper = new NDKHelper(activity);
        helper.loadLibrary("nativestub");
        helper.runOnUiThread(1);
        // Runs the posted native callback, which otherwise stays queued.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("application: " + helper.getApplicationName() + " " + helper.getApplicationVersionName());
        System.out.println("language: " + helper.getSystemLanguage());
        System.out.println("refresh rate: " + helper.getRefreshRate());
    }
}
