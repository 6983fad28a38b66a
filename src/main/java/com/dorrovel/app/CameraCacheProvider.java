/*
 * Serves camera capture and share files through content URIs of the form kind/name, from two
 * folders under the app's cache directory. Every entry point passes the URI through resolve. It
 * accepts only two path segments, a known kind and a strictly shaped file name, and checks that
 * the file stays inside its folder. Capture files can be opened for writing so another app can
 * fill them, while share files are read only. query reports the display name and size that
 * receiving apps ask for.
 */
package com.dorrovel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CameraCacheProvider extends ContentProvider {
    /**
     * Returns the file for a URI or throws FileNotFoundException. A "capture" name must be 36
     * characters of lowercase hex digits and hyphens followed by ".jpg". A "share" name uses the
     * same stem with ".png" or ".pdf". Any other kind is refused.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        if (uri == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException();
        String kind = uri.getPathSegments().get(0);
        String name = uri.getLastPathSegment();
        if ("capture".equals(kind)) {
            if (!name.matches("[a-f0-9\\-]{36}\\.jpg")) throw new FileNotFoundException();
        } else if ("share".equals(kind)) {
            if (!name.matches("[a-f0-9\\-]{36}\\.(png|pdf)")) {
                throw new FileNotFoundException();
            }
        } else {
            throw new FileNotFoundException();
        }
        // Share files live in "receipts" and capture files in "camera". mkdirs runs so that a
        // writer can create the file even in a freshly cleared cache.
        File dir = new File(getContext().getCacheDir(), "share".equals(kind) ? "receipts" : "camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            // Canonical paths are compared, so the file's parent must be exactly the chosen
            // folder. An IOException while resolving paths is also reported as not found.
            if (!file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
                throw new FileNotFoundException();
            }
        } catch (IOException ignored) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override public String getType(Uri uri) {
        // The type depends only on the name's suffix: ".pdf" share files are PDF, other share
        // files are PNG, and every capture file is JPEG.
        if (uri != null && "share".equals(uri.getPathSegments().get(0))) {
            boolean pdf = uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".pdf");
            return pdf ? "application/pdf" : "image/png";
        }
        return "image/jpeg";
    }

    @Override public Cursor query(Uri uri, String[] projection, String select,
            String[] selectArgs, String sort) {
        try {
            File file = resolve(uri);
            // When no projection is requested, both openable columns are returned.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // A requested column other than DISPLAY_NAME or SIZE stays null in the row, and a file
            // that does not exist yet reports size 0 instead of failing.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.exists() ? file.length() : 0L;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException notFound) {
            // Returning null instead of throwing lets callers treat an invalid URI as no result.
            return null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        // Only mode "r" counts as reading. Any other mode is rejected on a share URI. On a capture
        // URI it opens the file write-only, creating it and truncating earlier contents.
        if ("share".equals(uri.getPathSegments().get(0)) && !"r".equals(mode)) {
            throw new FileNotFoundException("Receipts are read only");
        }
        return ParcelFileDescriptor.open(file, "r".equals(mode)
                ? ParcelFileDescriptor.MODE_READ_ONLY
                : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    /**
     * delete and update change nothing and report zero rows, while insert throws.
     */
    @Override public int delete(Uri uri, String select, String[] selectArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String select, String[] selectArgs) { return 0; }
}
