/*
 * Helpers shared by the screen tests. MailProvider, registered under the authority "mail", plays
 * an e-mail app that serves attachments. start() launches a screen with an ACTION_VIEW intent for
 * an attachment URI. awaitSave() joins the background save thread and then drains the main looper,
 * so the test sees the UI after the save. text() reads a TextView's text as a String.
 */
package com.gartenia.attachmentdownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;

/** What the tests share: an e-mail app's attachment provider, the start of a screen, the wait for a save. */
public class Screens {

    /** Plays the e-mail app: serves content://mail/PATH with the display name "attachments/7/NAME". */
    public static class MailProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection and selection and returns one row holding only DISPLAY_NAME with
         * an "attachments/7/" prefix, so tests expecting the bare "report.pdf" check that the
         * screen drops that leading path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"attachments/7/" + uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The URI path is the file's absolute path, so the file is opened read-only in place,
            // and a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    public static Uri mailAttachment(File file) {
        Robolectric.buildContentProvider(MailProvider.class).create("mail");
        return new Uri.Builder().scheme("content").authority("mail").path(file.getAbsolutePath()).build();
    }

    public static <T extends Activity> T start(Class<T> screen, Uri attachment) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // filled in when this returns.
        return Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW, attachment)).setup().get();
    }

    /** Waits for the save thread, then runs what it posted to the main thread. */
    public static void awaitSave() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by their class's simple name "saveFile", and each match is
            // joined for at most 10 seconds.
            if (thread.getClass().getSimpleName().equals("saveFile")) {
                thread.join(10000);
            }
        }
        // Runs what the save thread posted to the main looper, such as toasts and button text
        // changes, before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
