/*
 * Exposes Android platform services through plain methods that return strings, ints, arrays, lists
 * or a small result object. They cover app info, screen orientation and display, audio output,
 * files, MediaStore images, encrypted files, permissions and a text input dialog. Most methods
 * read the ToyformingNativeActivity held in activity, which only the constructor sets, so an
 * instance is usable only once it is built with that activity type. The static loadedSO flag is
 * shared by all instances: loadLibrary sets it and runOnUiThread checks it through checkSOLoaded,
 * so a library must be loaded before UI-thread callbacks run. The MediaStore methods branch on API
 * level 29: newer devices address images by RELATIVE_PATH and DISPLAY_NAME, older ones by the DATA
 * file path and its folder name, and the two listing methods return empty lists when external
 * storage is not readable or the media permission is missing.
 */
package com.aldador.helper;

import android.Manifest;
import android.app.NativeActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.os.EnvironmentCompat;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import com.aldador.toyforming.ToyformingNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;

public class NDKHelper
{
    /**
     * Static, so one flag covers every NDKHelper instance; loadLibrary sets it to true after a
     * successful load and nothing in this class sets it back to false.
     */
    private static boolean loadedSO = false;

    // callback entry point implemented in native code
    public native void RunOnUiThreadHandler(long location);
    
    /**
     * Assigned once in the constructor and dereferenced without a null check by most methods
     * below.
     */
    ToyformingNativeActivity activity;

    /**
     * Result object filled by loadImage: ret reports success, and name and bitmap are set only
     * when ret is true. As a non-static inner class, each instance keeps a reference to the
     * NDKHelper that created it.
     */
    public class TextureInformation
    {
        boolean ret;
        String name;
        Object bitmap;
    }

    /**
     * Returned as Object, so callers get the application Context without a typed signature.
     */
    public Object getApplicationContext() {
        return activity.getApplicationContext();
    }

    /********************
    *
    * Common utilities
    *
    *********************/

    // get application version
    public String getApplicationVersionName() {
        // Stays null when the package lookup throws; openMailer concatenates this result as is, so
        // the text "null" would appear in its report.
        String version = null;
        
        try 
        {
            // Flags 0 asks for the basic PackageInfo only, which already carries versionName.
            PackageInfo info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            version = info.versionName;
        }
        catch (Exception e)
        {
        }
        
        return version;
    }
    // Get application name
    public String getApplicationName() {
        final PackageManager packageManager = this.activity.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(this.activity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }

        // getApplicationLabel returns a CharSequence, so toString turns either it or the
        // "(unknown)" fallback into a String.
        return (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)").toString();
    }

    // get String resource text
    public String getStringResource(final String name) {
        // getIdentifier returns 0 when no string resource has that name; mapping that case to an
        // empty string avoids the Resources.NotFoundException getString would throw for id 0.
        int id = this.activity.getResources().getIdentifier(name, "string", this.activity.getPackageName());
        if (id == 0) {
            return "";
        } else {
            return this.activity.getResources().getString(id);
        }
    }

    // set screen orientation ( portrait )
    public boolean requestPortrait() {
        // This and the next three orientation methods always return true; whatever the activity
        // call does is not reported back.
        this.activity.RequestPortrait();
        return true;
    }

    // set screen orientation ( landscape )
    public boolean requestLandscape() {
        this.activity.RequestLandscape();
        return true;
    }

    // lock the current screen orientation
    public boolean lockScreenOrientation() {
        this.activity.LockScreenOrientation();
        return true;
    }

    // clear setting of saved screen orientation
    public boolean unlockScreenOrientation() {
        this.activity.UnlockScreenOrientation();
        return true;
    }
    // Load library
    public void loadLibrary(String libraryName) {
        // An empty name is ignored and leaves the flag untouched. If System.loadLibrary throws
        // UnsatisfiedLinkError, the flag assignment is skipped, so checkSOLoaded keeps reporting
        // false.
        if (!libraryName.isEmpty()) {
            System.loadLibrary(libraryName);
            loadedSO = true;
        }
    }

    /**
     * Returns a boxed Boolean and writes the error log each time it is called while no library has
     * been loaded.
     */
    public static Boolean checkSOLoaded() {
        if(!loadedSO) {
            Log.e("NDKHelper",
                "--------------------------------------------\n"
                + ".so has not been loaded. To use JUI helper, please initialize with \n"
                + "NDKHelper::Init( ANativeActivity* activity, const char* helper_class_name, const char* native_soname);\n"
                + "--------------------------------------------\n");
                return false;
        }
        return true;
    }

    // run the native callback at location on the UI thread
    public void runOnUiThread(final long location) {
        if (checkSOLoaded()) {
            // The lambda is posted to the UI thread and passes location through unchanged to the
            // native handler; when no library is loaded the call is dropped after checkSOLoaded
            // logs.
            this.activity.runOnUiThread(() -> RunOnUiThreadHandler(location));
        }
    }

    public int getDisplayRotation() {
        int rotation = 0;

        WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        // The value is one of the Surface.ROTATION_* constants, 0 to 3, with 0 meaning the
        // display's natural orientation.
        rotation = wm.getDefaultDisplay().getRotation();
    
        return rotation;
    }

    public int[] getClientRect() {
        int[] sendClientRect = new int[4];
        // getInsets must return at least four elements or the copies below throw
        // ArrayIndexOutOfBoundsException; the caller always receives the newly allocated array.
        int[] clientRect = this.activity.getInsets();

        sendClientRect[0] = clientRect[0];
        sendClientRect[1] = clientRect[1];
        sendClientRect[2] = clientRect[2];
        sendClientRect[3] = clientRect[3];

        return sendClientRect;
    }

    public int getStatusBarWidth() {
        // Always returns 0, as does getNavigationBarWidth; the activity is not consulted.
        return 0;
    }

    public int getNavigationBarWidth() {
        return 0;
    }

    // hide nav and status bar
    public boolean hideStatusAndNavigationBar() {
        this.activity.setImmersiveSticky();
        return true;
    }

    // get device system language(language tag)
    public String getSystemLanguage() {
        LocaleList localeList = LocaleList.getDefault();
        // Index 0 is the user's most preferred locale, and toLanguageTag gives a BCP 47 tag such
        // as "en-US" or "ja-JP".
        Locale primaryLocale = localeList.get(0);
        String languageTag = primaryLocale.toLanguageTag();

        return languageTag;
    }

    // get screen refresh rate
    public float getRefreshRate() {
        float refreshRate;

        // Activity.getDisplay exists from API 30 (R); older releases fall back to the
        // WindowManager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            refreshRate = this.activity.getDisplay().getRefreshRate();
        }
        else
        {
            WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
            refreshRate = wm.getDefaultDisplay().getRefreshRate();
        }
        return refreshRate;
    }

    public int getNativeAudioSampleRate() {
        // Returns the device's native output rate in Hz for the system stream, for example 48000.
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
    }

    public int getNativeAudioBufferSize() {
        AudioManager am = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
        // The property is a decimal string such as "192"; parseInt throws NumberFormatException if
        // it is null or not numeric, and nothing here catches it.
        String value = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return Integer.parseInt(value);
    }

    public String getNativeLibraryDirectory(Context ctx) {
        ApplicationInfo ai = this.activity.getApplicationInfo();
        // Logged at warning level on every call.
        Log.w("NDKHelper", "ai.nativeLibraryDir:" + ai.nativeLibraryDir);

        // A preinstalled system app that has not been updated gets the fixed system library
        // folder; every other app, including updated system apps, gets nativeLibraryDir. The ctx
        // parameter is not read.
        if (((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) &&
            ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            return "/system/lib/";
        }
        return ai.nativeLibraryDir;
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity returns null when no installed app handles the intent; then nothing is
        // started and no ActivityNotFoundException is thrown.
        if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
          this.activity.startActivity(intent);
        }
    }

    public void openMailer( String mailAddress, String body) {
        // The recipient goes in EXTRA_EMAIL while the data URI is a bare "mailto:", so only mail
        // apps match the ACTION_SENDTO intent.
        String[] addresses = { mailAddress };
        String deviceInfo = "OS:" + Build.VERSION.RELEASE;
        deviceInfo += " App:" + getApplicationVersionName();
        deviceInfo += " Device:" + Build.MODEL;
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, addresses);
        i.putExtra(Intent.EXTRA_SUBJECT, "Report");
        // The body is prefixed with one line such as "OS:<release> App:<versionName>
        // Device:<model>", followed by a newline and the caller's text.
        i.putExtra(Intent.EXTRA_TEXT, deviceInfo+"\n"+body);
        if (i.resolveActivity(this.activity.getPackageManager()) != null) {
          this.activity.startActivity(i);
        }
    }

    /**
     * An existing path counts as success whether it is a file or a directory; otherwise mkdirs
     * also creates missing parents and its result is returned.
     */
    public boolean makeDirectory(String dirPath) {
        boolean result = true;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            result = dir.mkdirs();
        }
        return result;
    }

    /**
     * Returns false both when the path does not exist and when File.delete fails, which includes a
     * directory that is not empty.
     */
    public boolean removeFile(String filename) {
        File f = new File(filename);
        boolean result = false;
        if (f.exists()) {
            result = f.delete();
        }

        return result;
    }

    public boolean isPathDirectory(String dirPath) {
        File f = new File(dirPath);
        return  f.exists() && f.isDirectory();
    }
    
    public ArrayList<String> getFileNamesIn( String dirPath, int entryType) {
        final ArrayList<String> ret = new ArrayList<String>();
        File dir = new File(dirPath);
        // Only a mounted or read-only mounted volume is listed; any other storage state, or a path
        // that is not a directory, returns an empty list.
        final String state = EnvironmentCompat.getStorageState(dir);
        if (state.equals(Environment.MEDIA_MOUNTED) ||
                state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            if (dir.isDirectory()) {
                try {
                    // listFiles returns null on an I/O error, which the next check turns into an
                    // empty result; the order of names is not defined.
                    File[] results = dir.listFiles();
                    if (results != null)
                        for (File file : results)
                        {
                            // entryType 0 lists all entries, 1 lists files only and 2 lists
                            // directories only. Any other value gives an empty list.
                            if (entryType == 0)
                                ret.add(file.getName());
                            else if ( entryType == 1 && file.isFile())
                                ret.add(file.getName());
                            else if ( entryType == 2 && file.isDirectory())
                                ret.add(file.getName());
                        }
                } catch (SecurityException e) {
                    // failed to read USB storage
                }
            }
        }
        return ret;
    }

    /**
     * Writes dataSize bytes of data as a new image in MediaStore and returns its row id, or -1
     * when writing fails. dataSize must not exceed data.length.
     */
    public long saveImage(String folderPath, String filename, byte[] data, int dataSize) {
        final ContentResolver resolver = this.activity.getApplicationContext().getContentResolver();
        
        final ContentValues values = new ContentValues();
        // From API 29, IS_PENDING keeps the new entry hidden from other apps until it is cleared
        // after the write; both values are set only when folderPath is not empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Add relative path and pending flag to the entry
            if (!folderPath.isEmpty()) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, folderPath);
                values.put(MediaStore.MediaColumns.IS_PENDING, true);
            }
        }
        else {
            String localFolderPath = folderPath;
            int localFolderLength = localFolderPath.length();
            // Starting the search at length-2 skips a trailing separator: "Pictures/MyApp/"
            // (length 15) is searched from index 13, finds '/' at 8 and keeps "MyApp/". "MyApp"
            // has no separator and stays unchanged.
            int foundIndex = localFolderPath.lastIndexOf(File.separator, localFolderLength -2);
            if (foundIndex>=0)
                localFolderPath = localFolderPath.substring(foundIndex+1);
            // The last folder name is placed under the public Pictures directory, and the full
            // file path goes into the DATA column below.
            localFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + localFolderPath;
            // create the folders if necessary
            File folder = new File(localFolderPath);
            if ( !folder.exists() )
            {
                boolean success = folder.mkdirs();
                if ( !success )
                {
                    // A failed mkdirs is only logged; the insert and write still run.
                    Log.e("error:", "filed to make dirs:" + localFolderPath);
                }
            }
            values.put(MediaStore.MediaColumns.DATA, localFolderPath + File.separator + filename);
        }
        // Only a lowercase "jpg" or "jpeg" extension gives image/jpeg; every other name, including
        // "a.JPG" or one with no dot, is saved as image/png.
        int extensionIndex = filename.lastIndexOf(".");
        String type = "image/png"; // default type is png format
        if (extensionIndex>=0) {
            String ext = filename.substring(extensionIndex+1);
            if(!ext.equals("png")) {
                if (ext.equals("jpeg") || ext.equals("jpg"))
                    type = "image/jpeg";
            }
        }
        
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        long id = -1;

        // The row goes into the collection chosen by getExternalStorageUri, the same one loadImage
        // and deleteMediaFile use, so the returned id works with those methods.
        Uri location = resolver.insert(getExternalStorageUri(), values);
        try {
            try (OutputStream ostream = resolver.openOutputStream(location)) {
                ostream.write(data, 0, dataSize);
            }

            // parseId reads the last path segment of the new Uri, so ".../images/media/42" gives
            // 42; on an IOException id stays -1.
            id = ContentUris.parseId(location);
        }
        catch (IOException e) {
            Log.e("error:", e.toString());
        }
        // Runs whether or not the write succeeded, so on API 29 and later the entry is never left
        // pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              final ContentValues updateValues = new ContentValues();
              updateValues.put(MediaStore.MediaColumns.IS_PENDING, false);
              resolver.update(location, updateValues, null, null);
        }

        return id;
    }

    /**
     * Returns the decrypted contents of folderPath/filename, or null on any security or I/O error,
     * including a missing file.
     */
    public byte[] loadSecurityData(String folderPath, String filename) {
        final Context context = this.activity.getApplicationContext();
        File dataFile = new File(folderPath, filename);

        byte[] dataArray = null;

        try {
            // The key and file scheme must match saveSecurityData exactly, or a file written there
            // cannot be decrypted here.
            MasterKey mainKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            EncryptedFile encryptedFile = new EncryptedFile.Builder(context, dataFile, mainKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                    )
                    .build();

            try (final InputStream inputStream = encryptedFile.openFileInput()) {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Reads one byte per call until read returns -1 at end of stream, so the whole
                // plaintext is held in memory.
                for(int next = inputStream.read(); next != -1; next = inputStream.read()) {
                    bos.write(next);
                }

                dataArray = bos.toByteArray();
            }
        }
        catch (GeneralSecurityException e) {
        }
        catch (IOException e) {
        }

        return dataArray;
    }

    /**
     * Returns true only when the key, the encrypted file and the full write all succeed; any
     * GeneralSecurityException or IOException gives false.
     */
    public boolean saveSecurityData(String folderPath, String filename, String data) {
        final Context context = this.activity.getApplicationContext();
        boolean success = true;

        try {
            MasterKey mainKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            File dataFile = new File(folderPath, filename);
            EncryptedFile encryptedFile = new EncryptedFile.Builder(context, dataFile, mainKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                    )
                    .build();


            // EncryptedFile.openFileOutput throws an IOException when the target already exists,
            // so the old file is removed first; a failed delete surfaces as that exception and a
            // false result.
            if (dataFile.exists()) {
                dataFile.delete();
            }

            // write to the file
            byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
            // The string is stored as UTF-8 bytes, and loadSecurityData returns those same bytes
            // without decoding them.
            try (final OutputStream outputStream = encryptedFile.openFileOutput()) {
                outputStream.write(dataBytes);
                outputStream.flush();
            }
        }
        catch (GeneralSecurityException gse) {
            success = false;
        }
        catch (IOException ioe) {
            success = false;
        }

        return success;
    }

    /**
     * Traces: "DCIM/Camera/img.jpg" contains a dot, drops the file part to "DCIM/Camera" and
     * returns "Camera"; "Pictures/MyApp/" drops its trailing separator and returns "MyApp". Any
     * dot counts as a file name, and a dotted path with no separator makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public String getBucketDisplayName(String path) {
        String folderName = "";

        // remove file name from path
        int extensionIndex = path.lastIndexOf('.');
        if ( extensionIndex >= 0 ) {
            // the last part is file name
            folderName = path.substring( 0, path.lastIndexOf(File.separator) );
        }
        else {
            int lastSeparatorIndex = path.lastIndexOf(File.separator);
            if (lastSeparatorIndex == path.length()-1) {
                // remove last separator
                folderName = path.substring( 0, lastSeparatorIndex );
            }
            else {
                folderName = path;
            }
        }
        // extract just folder name from path
        int folderSeparatorIndex = folderName.lastIndexOf(File.separator, folderName.length() -1);
        if (folderSeparatorIndex>=0) {
            folderName = folderName.substring(folderSeparatorIndex+1);
        }

        return folderName;
    }

    public String getFileName(String path) {
        // "DCIM/Camera/img.jpg" gives "img.jpg", a path ending in a separator gives "", and a path
        // with no separator is returned whole.
        int fileSeparatorIndex = path.lastIndexOf(File.separator);
        String fileName;

        if ( fileSeparatorIndex >= 0 ) {
            fileName = path.substring( fileSeparatorIndex+1, path.length() );
        }
        else {
            fileName = path;
        }
        return fileName;
    }

    // list media contents
    public ArrayList<String> readMediaContents() {
        // Each entry is a folder-plus-name string; the list is returned empty rather than throwing
        // when storage or permission is unavailable.
        final ArrayList<String> mediaContents = new ArrayList<String>();
        if ( !this.isExternalStorageReadable() ) {
            return mediaContents;
        }
        if ( !this.checkPermissionMedia() ) {
            return mediaContents;
        }

        final ContentResolver resolver = this.activity.getApplicationContext().getContentResolver();
        Cursor cursor = null;
        try {

            String fileName;
            String folderPath;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10(API level 29)+

                String[] projection = {
                     MediaStore.Images.Media.DISPLAY_NAME
                    ,MediaStore.Images.Media.RELATIVE_PATH
                };

                // No selection or sort order is given, so every image in the collection is
                // returned in the provider's default order.
                cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
                );

                int columnDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int columnRelativePath = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);

                while (cursor.moveToNext()) {
                    fileName = cursor.getString(columnDisplayName);
                    folderPath = cursor.getString(columnRelativePath);
                    // RELATIVE_PATH already ends with a separator, so this yields for example
                    // "Pictures/MyApp/a.png".
                    mediaContents.add(folderPath + fileName);
                }
            }
            else {
                // Android 9- (API level 28-)
                
                String[] projection = {
                    MediaStore.Images.Media.DATA
                };
                cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
                );
                int columnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                while (cursor.moveToNext()) {
                    folderPath = cursor.getString(columnData);
                    String bucketDisplayName = getBucketDisplayName(folderPath);
                    fileName = getFileName(folderPath);

                    // From a DATA path ending in "/DCIM/Camera/img.jpg" this builds
                    // "Camera/img.jpg": only the last folder name is kept, unlike the full
                    // relative path used above.
                    mediaContents.add(bucketDisplayName+File.separator+fileName);
                }
            }
            // The finally block closes the cursor again, which also covers the exception path.
            cursor.close();

        }
        catch (Exception e) {
            // Any failure, including a null cursor from query, ends the loop; entries collected
            // before it stay in the returned list.
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaContents;
    }

    public String getPathWithRelativePath(String relativePath) {
        // An empty type name yields the root of primary external storage, so "Pictures/MyApp"
        // becomes "<root>/Pictures/MyApp".
        String path = Environment.getExternalStoragePublicDirectory( "" ).getPath();
        path += File.separator;
        return path + relativePath;
    }

    public String getRelativeFilePath(String path) {
        // Undoes getPathWithRelativePath by removing every occurrence of "<root>/"; a path outside
        // that root comes back unchanged.
        return path.replace( Environment.getExternalStoragePublicDirectory( "" ).getPath()+File.separator, "");
    }

    /**
     * Returns image ids newest first by DATE_ADDED. An empty relativePath means no folder filter;
     * a negative rowLimit means no limit, 0 gives an empty list, and 3 gives the three newest ids.
     */
    public ArrayList<Long> readMediaContentIndices(String relativePath, int rowLimit) {
        final Context context = this.activity.getApplicationContext();
        final ArrayList<Long> indices = new ArrayList<Long>();
        if ( !this.isExternalStorageReadable() ) {
            return indices;
        }
        if ( !this.checkPermissionMedia() ) {
            return indices;
        }

        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10(API level 29)+

                String[] projection = {
                     MediaStore.Images.Media._ID
                    ,MediaStore.Images.Media.DATE_ADDED
                };

                // key: MediaStore.Images.Media.RELATIVE_PATH
                String selection = null;
                String[] selectionArgs = null;

                if (!relativePath.isEmpty() ) {
                    // The match is exact string equality, so "Pictures/MyApp/" and
                    // "Pictures/MyApp" are different keys.
                    selection = MediaStore.Images.Media.RELATIVE_PATH + " = ?";
                    selectionArgs = new String[] {
                        relativePath,
                    };
                }

                // sort by date added
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

                cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
            }
            else {
                // Android 9- (API level 28-)
                
                String[] projection = {
                     MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    ,MediaStore.Images.Media._ID
                    ,MediaStore.Images.Media.DATE_ADDED
                };

                // key: MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                String selection = null;
                String[] selectionArgs = null;

                if (!relativePath.isEmpty() ) {
                    // set selection args
                    selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                    selectionArgs = new String[] {
                        getBucketDisplayName(relativePath),
                    };
                }

                // sort by date added
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

                cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
            }
            int count = 0;
            while (cursor.moveToNext()) {

                // The limit is applied while reading rows, after the provider has returned the
                // whole sorted result.
                if ( rowLimit >= 0 ) {
                    if ( count>=rowLimit ) {
                        break;
                    }
                }
                // _ID is in both projections, so this column lookup works on either branch.
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                indices.add( id );
                count++;
            }
            cursor.close();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return indices;
    }

    // add media contents to MediaStore 
    public int addMediaFile(String relativePath, String displayName) {

        // Creates an empty MediaStore entry and returns a raw file descriptor open for writing, or
        // -1; the caller owns the descriptor and must close it.
        final ContentResolver resolver = this.activity.getApplicationContext().getContentResolver();

        Uri collectionUri = getExternalStorageUri();

        // Create a new Media file record
        final ContentValues imageToSaveValues = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Add relative path to the entry
            if (!relativePath.isEmpty()) {
                imageToSaveValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            }
        }
        else {
            // create the folders if necessary
            String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + relativePath;
            File folder = new File(filePath);
            if ( !folder.exists() )
            {
                folder.mkdirs();
            }
        }
        imageToSaveValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        // Insert the entry into the media collection
        final Uri imageContentUri = resolver.insert(collectionUri, imageToSaveValues);

        int fd = -1;
        try {
            // Get the file descriptor for write access
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(imageContentUri, "w");
            // Mode "w" asks for write access; a FileNotFoundException is an IOException and is
            // caught below, leaving fd at -1.
            if (pfd != null) {
                // detachFd() で返却される fd は、ParcelFileDescriptor から
                // 切り離されるため自動クローズの対象外になる。
                fd = pfd.detachFd();
            }
        } catch (IOException e) {
        }

        // fd is negative when it is failed to resolve the media content urls.
        // when it is positive, we need to close the fd by ourselves.
        return fd;
    }

    public void deleteMediaFile(long index) {
        final ContentResolver resolver = this.activity.getApplicationContext().getContentResolver();

        // The id is passed as a selection argument; an id with no matching row deletes nothing,
        // and the deleted count is not returned.
        resolver.delete(
            getExternalStorageUri(),
            MediaStore.Images.Media._ID + " = ?",
            new String[] { String.valueOf(index)}
        );
    }

    /**
     * Looks up a display name for the image id, then decodes the image into a Bitmap and returns
     * it in a TextureInformation typed as Object.
     */
    public Object loadImage(long index, int sampleSize) {
        
        Uri imageUri = getExternalStorageUri();
        // Appending the id gives the single-item Uri for the same collection that saveImage
        // inserts into.
        imageUri = ContentUris.withAppendedId( imageUri, index );

        final ContentResolver resolver = this.activity.getApplicationContext().getContentResolver();
        TextureInformation texture = new TextureInformation();

        try {
            String displayName = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10(API level 29)+

                String[] projection = {
                     MediaStore.Images.Media.DISPLAY_NAME
                    ,MediaStore.Images.Media.RELATIVE_PATH
                };

                // When no row matches, displayName stays "" and only the decode below decides the
                // result.
                Cursor cursor = resolver.query(imageUri, projection, null, null, null);
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        String relativeFolderPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH));
                        
                        displayName = relativeFolderPath + fileName;
                    }
                    cursor.close();
                }
            }
            else {
                // Android 9- (API level 28-)
                    
                String[] projection = {
                    MediaStore.Images.Media.DATA
                };

                Cursor cursor = resolver.query(imageUri, projection, null, null, null);
                if (cursor != null) {
                    
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Strips the storage root, so "<root>/DCIM/a.jpg" becomes "DCIM/a.jpg",
                        // the same shape as RELATIVE_PATH plus DISPLAY_NAME on the newer branch.
                        displayName = getRelativeFilePath(path);
                    }
                    cursor.close();
                }

            }

            // A missing id makes openFileDescriptor throw FileNotFoundException, which is caught
            // below and gives ret false.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(imageUri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inSampleSize 2 decodes half the width and height, a quarter of the pixels; values of
            // 1 or less decode at full size.
            bmOptions.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bmOptions);

            // decodeFileDescriptor returns null when the data is not a decodable image.
            if ( bitmap == null ) {
                Log.e("err", "failed to load a bitmap: " + displayName);
                texture.ret = false;
            }
            else {
                texture.ret = true;
                texture.name = displayName;
                texture.bitmap = bitmap;
            }
            
            // The decoded Bitmap holds its own pixels, so the descriptor can be closed once
            // decoding is done.
            pfd.close();
        } 
        catch (IOException e) {
            Log.e("err", e.toString());
            texture.ret = false;
        }

        return texture;
    }

    public Uri getExternalStorageUri() {
        Uri location;
        // API 29 and later address the primary external volume by name. The write, delete and
        // single-image methods use this Uri, while both listing queries use EXTERNAL_CONTENT_URI
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            location = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        else {
            location = MediaStore.Images.Media.EXTERNAL_CONTENT_URI ;
        }
        return location;
    }

    /* ********************
    *
    * System call utilities
    *
    * *********************
    */

    // get permission result
    public String getPermissionResult() {
        String result;
        ToyformingNativeActivity.PermissionResult res = this.activity.GetPermissionResult();
        // Any value outside the three known states, including null, falls through to the last
        // branch.
        if ( res == ToyformingNativeActivity.PermissionResult.kWaiting ) {
            result = "Waiting";
        }
        else if ( res == ToyformingNativeActivity.PermissionResult.kGranted ) {
            result = "Granted";
        }
        else if ( res == ToyformingNativeActivity.PermissionResult.kRejected ) {
            result = "Rejected";
        }
        else {
            result = "Unkown";
        }

        return result;
    }

    // check media storage permission
    public boolean checkPermissionMedia() {
        final Context context = this.activity.getApplicationContext();
        // API 33 and later check READ_MEDIA_IMAGES, API 29 to 32 READ_EXTERNAL_STORAGE, and older
        // releases WRITE_EXTERNAL_STORAGE; nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return (context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED); 
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED); 
        }
        
        return (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED); 
    }

    public void requestLocationPermission() {
        this.activity.requestLocationPermission();
    }

    // check if we can popup the permission request
    public boolean canRequestMediaPermission() {
        return this.activity.canRequestLocationPermission();
    }

    // check camera permission
    public boolean checkPermissionCamera() {
        final Context context = this.activity.getApplicationContext();
        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, so this is true
        // only for an existing grant.
        return (context.checkSelfPermission(Manifest.permission.CAMERA) 
            == PackageManager.PERMISSION_GRANTED);
    }
    // request camera permission
    public void requestCameraPermission() {
        this.activity.requestCameraPermission();
    }

    // check if we can popup the camera permission request
    public boolean canRequestCameraPermission() {
        return this.activity.canRequestCameraPermission();
    }
    public void openSettingPage() {
        this.activity.openSettingPage();
    }

//--------------------------------------
// Text Dialog Input
//--------------------------------------

    public void openTextDialog( String title, String inputType, String hint, int startPos, int endPos) {
        // Only starts the dialog; isFinishedTextDialog and getInputText read the activity's dialog
        // state afterwards.
        this.activity.OpenTextDialog(title, inputType, hint, startPos, endPos);
    }
    public String getInputText() {
        return this.activity.GetInputText();
    }
    public boolean isFinishedTextDialog() {
        return this.activity.IsFinishedTextDialog();
    }

    public boolean isExternalStorageReadable() {
        // A read-only mount still counts as readable; every other state, such as removed or
        // unmounted, gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public void terminateActivity() {
        Log.w("Toyforming", "Terminate Activity");
        // finish closes the activity; this helper keeps its activity reference afterwards.
        this.activity.finish();
    }

    /**
     * Every method goes through activity, so the helper must be built first. The cast throws
     * ClassCastException for any NativeActivity that is not a ToyformingNativeActivity.
     */
    public NDKHelper(NativeActivity _activity)
    {
        this.activity = (ToyformingNativeActivity) _activity;
    }
}
