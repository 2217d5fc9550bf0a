/*
 * Robolectric tests of NDKHelper's storage side. They cover encrypted files under the keystore
 * provider from the stubs; MediaStore images that are written, listed, filtered, decoded and
 * deleted; plain directories and files; and the path helpers. The images are real PNG or JPEG
 * bytes made with the JVM's ImageIO. save then pins each row's DATE_ADDED, so the newest-first
 * order is known in advance. setUp mounts external storage and grants READ_MEDIA_IMAGES, the media
 * permission at this SDK level, and single tests undo either to check the refusal path.
 */
package com.aldador.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.aldador.stubs.AndroidKeyStoreProvider;
import com.aldador.toyforming.ToyformingNativeActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    private ToyformingNativeActivity activity;
    private NDKHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(ToyformingNativeActivity.class);
        helper = new NDKHelper(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * A blank RGB image of the given width and height, encoded as "png" or "jpg"; the sizes let
     * tests check the decoded bitmap.
     */
    private static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * saveImage returns the row id, and the update then overwrites the date. For example, dates
     * 100, 200 and 300 make the third save the newest.
     */
    private long save(String folderPath, String filename, byte[] data, long dateAdded) {
        long id = helper.saveImage(folderPath, filename, data, data.length);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        activity.getContentResolver().update(ContentUris.withAppendedId(helper.getExternalStorageUri(), id), values, null, null);
        return id;
    }

    private String mimeType(long id) {
        // A query on the row's own URI yields that row alone, and its first column is the stored
        // MIME type.
        try (Cursor cursor = activity.getContentResolver().query(ContentUris.withAppendedId(helper.getExternalStorageUri(), id),
                new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void securityDataIsEncryptedOnDisk() throws Exception {
        // Registers the AndroidKeyStore provider from the stubs so that the helper can make and
        // keep an AES key. A file that was never saved loads as null.
        Security.addProvider(new AndroidKeyStoreProvider());
        String folder = activity.getFilesDir().getPath();
        assertNull(helper.loadSecurityData(folder, "missing.bin"));

        assertTrue(helper.saveSecurityData(folder, "secret.bin", "first secret"));
        // The file's bytes must not contain the plain text, yet loading returns it; a second save
        // replaces the first.
        assertFalse(new String(Files.readAllBytes(new File(folder, "secret.bin").toPath()), UTF_8).contains("first secret"));
        assertEquals("first secret", new String(helper.loadSecurityData(folder, "secret.bin"), UTF_8));
        assertTrue(helper.saveSecurityData(folder, "secret.bin", "second"));
        assertEquals("second", new String(helper.loadSecurityData(folder, "secret.bin"), UTF_8));
        // No descriptor may still point at the file once the save and load calls have returned.
        assertEquals(0, openHandles(new File(folder, "secret.bin")));
    }

    /**
     * Counts this process's open descriptors that resolve to the file; /proc/self/fd exists only
     * on Linux. A descriptor closed between listing and reading throws and is skipped.
     */
    private static int openHandles(File file) throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) count++;
            } catch (IOException closedMeanwhile) {
            }
        }
        return count;
    }

    @Test
    public void savedImagesAreListedWithTheirTypes() throws Exception {
        // Expected: a ".jpg" name is stored as JPEG. Any other name, including ".JPG" and a bare
        // name, is stored as PNG with ".png" added in the listing, which gives relative folder
        // plus name in save order.
        long png = save("Pictures/A/", "one.png", image("png", 3, 2), 100);
        long jpeg = save("DCIM/B/", "two.jpg", image("jpg", 4, 3), 200);
        long bare = save("Pictures/A/", "three", image("png", 3, 2), 300);
        long other = save("Pictures/A/", "four.JPG", image("jpg", 4, 3), 400);
        // the provider gives a png file its extension, as a phone's does
        assertEquals(Arrays.asList("Pictures/A/one.png", "DCIM/B/two.jpg", "Pictures/A/three.png", "Pictures/A/four.JPG.png"),
                helper.readMediaContents());
        assertEquals("image/png", mimeType(png));
        assertEquals("image/jpeg", mimeType(jpeg));
        assertEquals("image/png", mimeType(bare));
        assertEquals("image/png", mimeType(other));
    }

    @Test
    public void indicesComeNewestFirstFilteredAndLimited() throws Exception {
        byte[] png = image("png", 3, 2);
        long oldest = save("Pictures/A/", "1.png", png, 100);
        long other = save("DCIM/B/", "2.png", png, 200);
        long newest = save("Pictures/A/", "3.png", png, 300);
        // "" means all folders and -1 means no limit. Rows come with the newest DATE_ADDED first,
        // and a folder filter keeps only that folder's rows. A limit of 1 gives the newest row
        // alone, and 0 gives nothing.
        assertEquals(Arrays.asList(newest, other, oldest), helper.readMediaContentIndices("", -1));
        assertEquals(Arrays.asList(newest, oldest), helper.readMediaContentIndices("Pictures/A/", -1));
        assertEquals(Arrays.asList(newest), helper.readMediaContentIndices("", 1));
        assertEquals(Collections.emptyList(), helper.readMediaContentIndices("", 0));
    }

    @Test
    public void listsNeedTheMediaPermission() throws Exception {
        save("Pictures/A/", "one.png", image("png", 3, 2), 100);
        // With the permission denied, both lists come back empty even though a row exists.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(helper.readMediaContents().isEmpty());
        assertTrue(helper.readMediaContentIndices("", -1).isEmpty());
    }

    @Test
    public void loadImageGivesNameAndBitmap() throws Exception {
        long id = save("Pictures/A/", "one.png", image("png", 3, 2), 100);
        // loadImage returns an Object that is a TextureInformation: ret is true, name is the
        // relative path, and the bitmap is decoded at its 3 by 2 size.
        NDKHelper.TextureInformation texture = (NDKHelper.TextureInformation) helper.loadImage(id, 1);
        assertTrue(texture.ret);
        assertEquals("Pictures/A/one.png", texture.name);
        assertEquals(3, ((Bitmap) texture.bitmap).getWidth());
        assertEquals(2, ((Bitmap) texture.bitmap).getHeight());

        // a phone's decoder gives no bitmap for bytes that are no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        long broken = save("Pictures/A/", "broken.png", "no image".getBytes(UTF_8), 200);
        // As a result, bytes that are not an image must give ret false.
        assertFalse(((NDKHelper.TextureInformation) helper.loadImage(broken, 1)).ret);
    }

    @Test
    public void addMediaFileGivesAWritableDescriptor() throws Exception {
        // addMediaFile returns a raw descriptor number for the native side to write to. Reflection
        // puts that number into FileDescriptor's private fd field so that Java can write here, and
        // closing the stream closes the descriptor.
        int fd = helper.addMediaFile("Pictures/A/", "native.png");
        assertTrue(fd >= 0);
        // write and close it as the native side does
        FileDescriptor descriptor = new FileDescriptor();
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        number.setInt(descriptor, fd);
        try (FileOutputStream out = new FileOutputStream(descriptor)) {
            out.write(image("png", 5, 4));
        }
        // The file is the only one in its folder, so index 0 is this file. Its name and its width
        // of 5 pixels show that the written bytes reached the entry.
        long id = helper.readMediaContentIndices("Pictures/A/", -1).get(0);
        NDKHelper.TextureInformation texture = (NDKHelper.TextureInformation) helper.loadImage(id, 1);
        assertEquals("Pictures/A/native.png", texture.name);
        assertEquals(5, ((Bitmap) texture.bitmap).getWidth());
    }

    @Test
    public void deleteMediaFileRemovesTheEntry() throws Exception {
        long kept = save("Pictures/A/", "kept.png", image("png", 3, 2), 100);
        long deleted = save("Pictures/A/", "deleted.png", image("png", 3, 2), 200);
        // Only the deleted row's id disappears from the list.
        helper.deleteMediaFile(deleted);
        assertEquals(Arrays.asList(kept), helper.readMediaContentIndices("", -1));
    }

    @Test
    public void directoriesAndFiles() throws Exception {
        // A directory registered with the shadow environment and marked mounted; the helper checks
        // its state before listing.
        File root = ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        assertTrue(helper.makeDirectory(root + "/a/b"));
        assertTrue(helper.isPathDirectory(root + "/a/b"));
        assertTrue(new File(root, "a/file.txt").createNewFile());

        String folder = root + "/a";
        // Mode 0 lists all entries in no fixed order, hence the set comparison; mode 1 lists only
        // files and mode 2 only directories. Once the volume reads as removed, the list is empty.
        assertEquals(new HashSet<>(Arrays.asList("b", "file.txt")), new HashSet<>(helper.getFileNamesIn(folder, 0)));
        assertEquals(Arrays.asList("file.txt"), helper.getFileNamesIn(folder, 1));
        assertEquals(Arrays.asList("b"), helper.getFileNamesIn(folder, 2));
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_REMOVED);
        assertTrue(helper.getFileNamesIn(folder, 0).isEmpty());

        // True when a file was removed, false when none existed.
        assertTrue(helper.removeFile(folder + "/file.txt"));
        assertFalse(new File(folder, "file.txt").exists());
        assertFalse(helper.removeFile(folder + "/file.txt"));
    }

    @Test
    public void externalStorageReadability() {
        assertTrue(helper.isExternalStorageReadable());
        // Read-only media still counts as readable; removed media does not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(helper.isExternalStorageReadable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(helper.isExternalStorageReadable());
    }

    @Test
    public void pathHelpers() {
        String root = Environment.getExternalStoragePublicDirectory("").getPath();
        // The bucket is the last folder before the file name, with or without a trailing slash.
        // The file name is whatever follows the last slash, and "" after a trailing one. Relative
        // paths drop the public storage root plus "/", and getPathWithRelativePath joins them
        // again.
        assertEquals("Camera", helper.getBucketDisplayName("DCIM/Camera/a.jpg"));
        assertEquals("Camera", helper.getBucketDisplayName("DCIM/Camera/"));
        assertEquals("Camera", helper.getBucketDisplayName("DCIM/Camera"));
        assertEquals("a.jpg", helper.getFileName("DCIM/Camera/a.jpg"));
        assertEquals("", helper.getFileName("DCIM/Camera/"));
        assertEquals("a.jpg", helper.getFileName("a.jpg"));
        assertEquals("DCIM/Camera/a.jpg", helper.getRelativeFilePath(root + "/DCIM/Camera/a.jpg"));
        assertEquals(root + "/DCIM/Camera/", helper.getPathWithRelativePath("DCIM/Camera/"));
    }
}
