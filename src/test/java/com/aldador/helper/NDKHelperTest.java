/*
 * Robolectric tests of NDKHelper driving a ToyformingNativeActivity. Each test checks, through the
 * activity or Robolectric shadows, what a helper call changed: orientation, insets and bar flags,
 * native library loading and its UI-thread callback, permission state, started intents, the text
 * dialog, and app and device queries. setUp builds a freshly created and resumed activity, and a
 * helper over it, for every test.
 */
package com.aldador.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;

import com.aldador.toyforming.ToyformingNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NDKHelperTest
{
    private ToyformingNativeActivity activity;
    private NDKHelper helper;

    @Before
    public void setUp() {
        // setupActivity runs onCreate, which installs the insets listener that the insets test
        // relies on.
        activity = Robolectric.setupActivity(ToyformingNativeActivity.class);
        helper = new NDKHelper(activity);
    }

    @Test
    public void orientationRequests() {
        helper.requestPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        helper.requestLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        helper.lockScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        helper.unlockScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void insetsAndImmersiveMode() {
        View decorView = activity.getWindow().getDecorView();
        // The type-mask builder needs API 30, so the activity takes its newer branch. A status bar
        // of 24 on top, a navigation bar of 48 at the bottom and a cutout of 12 on the left must
        // come back as {12, 24, 0, 48}.
        decorView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(12, 0, 0, 0))
                .build());
        assertArrayEquals(new int[] { 12, 24, 0, 48 }, helper.getClientRect());

        // The test runs on the main thread, so the flags that runOnUiThread sets are already
        // applied. Only the three hiding flags are masked out, because the layout flags are set as
        // well.
        assertTrue(helper.hideStatusAndNavigationBar());
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, decorView.getSystemUiVisibility() & hidden);
    }

    @Test
    public void loadLibraryAndNativeCallback() {
        // An empty name loads nothing, and a missing library throws UnsatisfiedLinkError while the
        // loaded flag stays false. A callback made before any library is loaded must neither throw
        // nor log, which the single log entry checked below confirms.
        helper.loadLibrary("");
        assertFalse(NDKHelper.checkSOLoaded());
        assertThrows(UnsatisfiedLinkError.class, () -> helper.loadLibrary("missing"));
        assertFalse(NDKHelper.checkSOLoaded());
        helper.runOnUiThread(7);

        // nativestub has to be on the test JVM's library path. Its handler logs under the
        // NativeStub tag only once the main looper is idled.
        helper.loadLibrary("nativestub");
        assertTrue(NDKHelper.checkSOLoaded());
        helper.runOnUiThread(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("NativeStub").size());
        assertEquals("RunOnUiThreadHandler 42", ShadowLog.getLogsForTag("NativeStub").get(0).msg);
    }

    @Test
    public void mediaPermissionFlow() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // Before any request, the helper reports the string "Unkown".
        assertEquals("Unkown", helper.getPermissionResult());
        assertFalse(helper.checkPermissionMedia());
        assertTrue(helper.canRequestMediaPermission());
        // The location request asks for READ_MEDIA_IMAGES at this SDK level, and the state turns
        // "Waiting" before any answer arrives.
        helper.requestLocationPermission();
        assertEquals("Waiting", helper.getPermissionResult());
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, request.requestedPermissions);
        // Robolectric shows no system dialog, so the answer is delivered by hand. A denial gives
        // "Rejected" and blocks further requests until a rationale is to be shown.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Rejected", helper.getPermissionResult());
        assertFalse(helper.canRequestMediaPermission());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        assertTrue(helper.canRequestMediaPermission());
    }

    @Test
    public void cameraPermissionFlow() {
        ShadowActivity shadowActivity = shadowOf(activity);
        assertFalse(helper.checkPermissionCamera());
        assertTrue(helper.canRequestCameraPermission());
        helper.requestCameraPermission();
        assertEquals("Waiting", helper.getPermissionResult());
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        // checkPermissionCamera reads the app's actual grant, not the callback's result, so the
        // shadow grant has to come first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Granted", helper.getPermissionResult());
        assertTrue(helper.checkPermissionCamera());
    }

    @Test
    public void openSettingPageShowsAppDetails() {
        // Settings must open at "package:" followed by this app's package name.
        helper.openSettingPage();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.aldador.toyforming", intent.getDataString());
    }

    @Test
    public void textDialogOkAndCancel() {
        // Type "password", with the hint as prefilled text and a selection from 0 to 4.
        helper.openTextDialog("Name", "password", "hint text", 0, 4);
        assertFalse(helper.isFinishedTextDialog());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("Name", shadowOf(dialog).getTitle());
        assertEquals("hint text", field.getText().toString());
        assertEquals(4, field.getSelectionEnd());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        field.setText("typed");
        // The click stores the text, and idling runs the queued dismiss listener that sets the
        // finished flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isFinishedTextDialog());
        assertEquals("typed", helper.getInputText());

        // A new dialog clears the finished flag again, and Cancel leaves "" as the input.
        helper.openTextDialog("Age", "number", "12", 0, 2);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) shadowOf(dialog).getView()).getInputType());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isFinishedTextDialog());
        assertEquals("", helper.getInputText());
    }

    @Test
    public void terminateActivityFinishes() {
        helper.terminateActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appIdentity() {
        // The name and version come from the test build's manifest and resources; an unknown
        // string name gives "".
        assertEquals("Native App", helper.getApplicationName());
        assertEquals("1.0", helper.getApplicationVersionName());
        assertEquals("Native App", helper.getStringResource("app_name"));
        assertEquals("", helper.getStringResource("no_such_string"));
    }

    @Test
    public void displayRotationAndRefreshRate() {
        // Shadow display values that the helper must pass through unchanged.
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(activity.getDisplay()).setRefreshRate(90f);
        assertEquals(Surface.ROTATION_90, helper.getDisplayRotation());
        assertEquals(90f, helper.getRefreshRate(), 0f);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void systemLanguageIsThePrimaryLocale() {
        // The "ja-rJP" qualifier makes the primary locale Japanese in Japan, which is reported as
        // the tag "ja-JP".
        assertEquals("ja-JP", helper.getSystemLanguage());
    }

    @Test
    public void nativeLibraryDirectory() {
        ApplicationInfo info = activity.getApplicationInfo();
        // A plain app uses nativeLibraryDir, and FLAG_SYSTEM alone switches to "/system/lib/". A
        // system app that has also been updated goes back to nativeLibraryDir.
        info.nativeLibraryDir = "/data/app/lib";
        assertEquals("/data/app/lib", helper.getNativeLibraryDirectory(activity));
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertEquals("/system/lib/", helper.getNativeLibraryDirectory(activity));
        info.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertEquals("/data/app/lib", helper.getNativeLibraryDirectory(activity));
    }

    /**
     * A resolver entry that makes the package manager report a handler for an intent.
     */
    private static ResolveInfo handler() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        return info;
    }

    @Test
    public void webPageAndMailerStartOnlyWithAHandler() {
        // With no handler registered, neither call starts an activity.
        helper.openWebPage("https://example.com/");
        helper.openMailer("someone@example.com", "text");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), handler());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), handler());
        helper.openWebPage("https://example.com/");
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        helper.openMailer("someone@example.com", "text");
        // The mail is a SENDTO to "mailto:" carrying the address list and the subject "Report".
        // Its body puts the OS release, app version and device model on one line, followed by the
        // text; "15" is the release under this SDK.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] { "someone@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("OS:15 App:1.0 Device:" + Build.MODEL + "\ntext", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nativeAudioOutput() {
        // 48000 and 192 are the values the helper reports under this test runtime.
        assertEquals(48000, helper.getNativeAudioSampleRate());
        assertEquals(192, helper.getNativeAudioBufferSize());
    }
}
