package com.aldador.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for a phone's media provider deleting rows of a collection by a selection: the host's
 * media provider deletes item URIs only, so each matching row is deleted by its item URI.
 */
@Implements(ContentResolver.class)
public class ShadowMediaContentResolver extends ShadowContentResolver
{
    @RealObject
    private ContentResolver realResolver;

    @Implementation
    @Override
    protected int delete(Uri uri, String where, String[] selectionArgs) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority()) || where == null) {
            return super.delete(uri, where, selectionArgs);
        }
        int count = 0;
        try (Cursor cursor = realResolver.query(uri, new String[] { BaseColumns._ID }, where, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                // Android hands the selection to the provider in one delete call. Here each
                // matching row gets its own call, and the counts are summed.
                count += super.delete(ContentUris.withAppendedId(uri, cursor.getLong(0)), null, null);
            }
        }
        return count;
    }
}
