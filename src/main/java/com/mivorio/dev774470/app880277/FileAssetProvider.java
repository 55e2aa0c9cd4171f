/*
 * Serves the app's bundled assets read-only through a content provider. The URI path, minus its
 * leading slash, names the asset, which is opened through the AssetManager captured in onCreate.
 * openAssetFile and openTypedAssetFile return the asset's descriptor, and query describes it in a
 * one-row cursor. Every type reported is image/jpeg, whatever the asset holds, and insert, update,
 * delete and openFile change or open nothing.
 */
package com.mivorio.dev774470.app880277;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Fetched once in onCreate; every open and query depends on it being set.
     */
    private AssetManager assetManager;

    /**
     * Formats the shared error string through the application singleton's resources, with the URI
     * filled in.
     */
    private static String buildErrorMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No rows are ever affected, here or in update.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed for every URI; the cursor from query reports the same type.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();

        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (path == null)
            throw new FileNotFoundException(buildErrorMessage(uri));

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            // A missing or unopenable asset becomes the FileNotFoundException this method
            // declares, with the URI in its message.
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are not consulted.
        String path = uri.getPath().substring(1);
        if (path == null)
            throw new FileNotFoundException(buildErrorMessage(uri));

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Stays 0 when the asset cannot be opened, which drops the SIZE column below.
        long fileLength = 0;
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                AssetFileDescriptor fd = assetManager.openFd(path);
                if (fd != null) {
                    fileLength = fd.getLength();
                    try {
                        // The descriptor is opened only to read its length and is closed right
                        // away; a failure to close is ignored.
                        fd.close();
                    } catch (IOException e) {
                        //unable to close that one
                    }
                }
            } catch (IOException e) {
                //unable to open this one
            }
        }

        String[] columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        // With no known length the cursor has three columns instead of four, so readers must not
        // assume SIZE exists.
        if (fileLength == 0)
            columns = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA };

        MatrixCursor cursor = new MatrixCursor(columns);

        if (fileLength == 0)
            cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        else
            cursor.addRow(new Object[] { uri.getLastPathSegment(), fileLength, "image/jpeg",
                    uri.getLastPathSegment() });

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
