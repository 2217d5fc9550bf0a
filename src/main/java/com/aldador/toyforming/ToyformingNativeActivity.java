/*
 * Android activity that hosts the native app and offers the calls a helper makes for it, along
 * with the callbacks those calls depend on. The decor view's insets listener keeps a four-int
 * array current, and getInsets hands out that same array. Permission requests and the text dialog
 * are posted to the UI thread and report back through volatile fields that the caller polls.
 * permissionResult becomes kWaiting when a request is sent and takes its final value in
 * onRequestPermissionsResult. finishedTextDialog turns true only once the dialog is dismissed, and
 * after that GetInputText holds the answer.
 */
package com.aldador.toyforming;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

public class ToyformingNativeActivity extends NativeActivity
{
    /**
     * kWaiting is set when a request is sent; kGranted and kRejected are set only by
     * onRequestPermissionsResult.
     */
    public enum PermissionResult { kWaiting, kGranted, kRejected }

    // state of the last permission request, null before any
    private volatile PermissionResult permissionResult;
    // permissions that the user has rejected
    private final Set<String> rejectedPermissions = new HashSet<String>();

    // left, top, right, bottom of the system bars and display cutout, in pixels
    private final int[] insets = new int[4];

    /**
     * Written on the UI thread by the dialog's listeners; volatile so that a thread polling
     * GetInputText sees the write. It stays empty until a dialog closes with OK.
     */
    private volatile String inputText = "";
    /**
     * False until the first dialog is dismissed, and reset to false by each OpenTextDialog.
     */
    private volatile boolean finishedTextDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every insets dispatch to the decor view and overwrites the shared array in
        // place.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Asking for both types at once gives their union per side: a status bar of 24 at
                // the top, a navigation bar of 48 at the bottom and a cutout of 12 on the left
                // yield {12, 24, 0, 48}.
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                insets[0] = bars.left;
                insets[1] = bars.top;
                insets[2] = bars.right;
                insets[3] = bars.bottom;
            }
            else {
                // Older API levels have no type mask, so the system window insets are taken as
                // they are.
                insets[0] = windowInsets.getSystemWindowInsetLeft();
                insets[1] = windowInsets.getSystemWindowInsetTop();
                insets[2] = windowInsets.getSystemWindowInsetRight();
                insets[3] = windowInsets.getSystemWindowInsetBottom();
            }
            // A listener set on a view replaces the view's own inset handling, so calling it here
            // keeps the default behaviour and passes the insets on.
            return view.onApplyWindowInsets(windowInsets);
        });
    }

    public void RequestPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void RequestLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void LockScreenOrientation() {
        // LOCKED keeps whatever orientation is current at the time of the call.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void UnlockScreenOrientation() {
        // UNSPECIFIED hands the choice of orientation back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public int[] getInsets() {
        // The live array, not a copy: a later inset dispatch changes what the caller already
        // holds.
        return insets;
    }

    // hide status and navigation bar, a swipe shows them for a while
    public void setImmersiveSticky() {
        // The decor view's flags are set on the UI thread; when this is called from another
        // thread, it returns before they take effect.
        runOnUiThread(() -> getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
    }

    /********************
    *
    * Permissions
    *
    *********************/

    public PermissionResult GetPermissionResult() {
        // Null until the first request is sent.
        return permissionResult;
    }

    // the permission that NDKHelper.checkPermissionMedia checks on this API level
    private String mediaPermission() {
        // API 33 and up asks for READ_MEDIA_IMAGES, API 29 to 32 for READ_EXTERNAL_STORAGE, and
        // lower levels for WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    public void requestLocationPermission() {
        // Requests the permission chosen by mediaPermission, not a location permission.
        requestPermission(mediaPermission());
    }

    public boolean canRequestLocationPermission() {
        return canRequestPermission(mediaPermission());
    }

    public void requestCameraPermission() {
        requestPermission(Manifest.permission.CAMERA);
    }

    public boolean canRequestCameraPermission() {
        return canRequestPermission(Manifest.permission.CAMERA);
    }

    private void requestPermission(final String permission) {
        // Set before the post, so a poll made right after this call already sees kWaiting instead
        // of the previous outcome.
        permissionResult = PermissionResult.kWaiting;
        // Always request code 0; the result handler ignores the code, so overlapping requests
        // share the one result field.
        runOnUiThread(() -> requestPermissions(new String[] { permission }, 0));
    }

    // the request pops up until the user rejects it, then only while a rationale is to be shown
    private boolean canRequestPermission(String permission) {
        // A permission that was never rejected gives true; after a rejection this gives true only
        // while the system asks for a rationale.
        return !rejectedPermissions.contains(permission) || shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // empty results: the request was interrupted, which counts as a rejection
        permissionResult = grantResults.length > 0 ? PermissionResult.kGranted : PermissionResult.kRejected;
        // One denied entry makes the whole result kRejected and records that permission. Entries
        // are never removed from the set, even after a later grant. grantResults is indexed by the
        // positions in permissions, so both arrays are taken to be the same length.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionResult = PermissionResult.kRejected;
                rejectedPermissions.add(permissions[i]);
            }
        }
    }

    public void openSettingPage() {
        // The "package:" URI with this app's package name makes Settings open this app's detail
        // page.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // Posted to the UI thread, so the settings page may not be open yet when this returns.
        runOnUiThread(() -> startActivity(intent));
    }

    /********************
    *
    * Text Dialog Input
    *
    *********************/

    public void OpenTextDialog(final String title, final String inputType, final String hint, final int startPos, final int endPos) {
        // Reset before the post, so a poll made right after this call reports false until this
        // dialog, not an earlier one, is dismissed.
        finishedTextDialog = false;
        runOnUiThread(() -> {
            final EditText editText = new EditText(this);
            // Only the exact strings "number" and "password" pick a special input type; any other
            // value gives plain text.
            if (inputType.equals("number")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (inputType.equals("password")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // The hint goes in as real text that the user edits. startPos and endPos select part
            // of it and must lie within its length, or setSelection throws.
            editText.setText(hint);
            editText.setSelection(startPos, endPos);

            // OK stores the typed text, and Cancel or Back stores "". Every way of closing ends in
            // a dismiss that runs after those listeners, so inputText is final once
            // finishedTextDialog is true.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> inputText = editText.getText().toString())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> inputText = "")
                    .setOnCancelListener(dialog -> inputText = "")
                    .setOnDismissListener(dialog -> finishedTextDialog = true)
                    .show();
        });
    }

    public String GetInputText() {
        return inputText;
    }

    public boolean IsFinishedTextDialog() {
        return finishedTextDialog;
    }
}
