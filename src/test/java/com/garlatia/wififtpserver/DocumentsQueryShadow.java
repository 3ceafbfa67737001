/*
 * Replaces Robolectric's five-argument ContentResolver query during tests. The selection, its
 * arguments and the sort order are rewritten into the Bundle form, so URIs served by a
 * DocumentsProvider can be read as they are on a device.
 */
package com.garlatia.wififtpserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host part: Android's ContentResolver turns the old query form into the Bundle form that a
 * DocumentsProvider answers; Robolectric's passes the old form on, which a DocumentsProvider refuses.
 */
@Implements(ContentResolver.class)
public class DocumentsQueryShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // createSqlQueryBundle packs selection, arguments and sort order into query args; the
        // trailing null is the CancellationSignal.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
