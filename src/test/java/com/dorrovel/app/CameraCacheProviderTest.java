/*
 * Tests the content provider at the authority com.dorrovel.app.cache through the application's
 * ContentResolver under Robolectric. Capture URIs are written, read back and sized through a
 * query. Share URIs serve files from the receipts folder of the cache dir as read-only PDFs. Names
 * that don't match the expected shape, a ".." segment and an unknown first path segment are all
 * rejected.
 */
package com.dorrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reaches the provider through the content resolver, as other apps do. */
@RunWith(RobolectricTestRunner.class)
public class CameraCacheProviderTest {
    /**
     * A name of the accepted shape; dropping its first character in
     * namesOutsideThePatternAreNotFound makes it one the provider refuses.
     */
    private static final String NAME = "0123abcd-4567-89ef-0123-456789abcdef";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://com.dorrovel.app.cache/" + path);
    }

    @Test public void captureIsWrittenReadAndMeasured() throws Exception {
        Uri capture = uri("capture/" + NAME + ".jpg");
        try (OutputStream output = resolver.openOutputStream(capture, "w")) {
            output.write(new byte[] { 1, 2, 3 });
        }
        try (InputStream input = resolver.openInputStream(capture)) {
            // The three bytes just written come back unchanged in length.
            assertEquals(3, input.readAllBytes().length);
        }
        try (Cursor cursor = resolver.query(capture, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The query's SIZE column matches the file, 3 bytes here.
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void receiptIsAReadOnlyPdf() throws Exception {
        // The receipt is written straight to the cache folder, so the test shows share/<name>.pdf
        // resolving to receipts/<name>.pdf.
        File receipts = new File(context.getCacheDir(), "receipts");
        receipts.mkdirs();
        Files.write(new File(receipts, NAME + ".pdf").toPath(), "%PDF".getBytes());
        Uri receipt = uri("share/" + NAME + ".pdf");
        assertEquals("application/pdf", resolver.getType(receipt));
        try (InputStream input = resolver.openInputStream(receipt)) {
            assertEquals("%PDF", new String(input.readAllBytes()));
        }
        // Opening a share URI for writing fails with FileNotFoundException, the same exception as
        // a missing file.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(receipt, "w"));
    }

    @Test public void namesOutsideThePatternAreNotFound() {
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(uri("capture/" + NAME.substring(1) + ".jpg")));
        // A ".." segment is refused instead of resolving to the parent folder.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("capture/..")));
        // An unknown first segment gives a null cursor, not an exception.
        assertNull(resolver.query(uri("camera/" + NAME + ".jpg"), null, null, null, null));
    }
}
