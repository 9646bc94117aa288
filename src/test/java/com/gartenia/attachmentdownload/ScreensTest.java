/*
 * Runs the behaviour both screens share once per screen. Each parameter row gives the screen
 * class, the name of its preferences file and its "not supported" toast text. Before each test, a
 * fresh Download folder is stored under that file's "filepath" key and both storage permissions
 * are granted. Saves run on a background thread, so every check after a click waits with
 * awaitSave() first.
 */
package com.gartenia.attachmentdownload;

import static com.gartenia.attachmentdownload.Screens.awaitSave;
import static com.gartenia.attachmentdownload.Screens.mailAttachment;
import static com.gartenia.attachmentdownload.Screens.start;
import static com.gartenia.attachmentdownload.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import com.gartenia.gmailattachpro.GmailAttachmentDownloadActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What both screens do alike (show, refuse an unreadable attachment, save, overwrite, close), run on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The name "{0}" labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {AttachmentDownloadActivity.class, "emailattachment", "Your Email application is not supported"},
            {GmailAttachmentDownloadActivity.class, "gmailattachment", "Your GMail version is not supported"},
        });
    }

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Class<? extends Activity> screen;
    private final String prefs;
    private final String unsupported;
    private File folder;

    public ScreensTest(Class<? extends Activity> screen, String prefs, String unsupported) {
        this.screen = screen;
        this.prefs = prefs;
        this.unsupported = unsupported;
    }

    @Before
    public void saveFolderAndPermissions() throws Exception {
        folder = temp.newFolder("Download");
        RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                .putString("filepath", folder.getPath()).commit();
        // Granted up front so the GMail screen, which otherwise asks for them at start and shows
        // nothing until answered, loads the attachment at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Byte i is (i * 31) mod 256, a pattern that is not uniform, so a copy that is shifted or cut
     * short fails the byte comparison.
     */
    private File attachment(String name, int size) throws Exception {
        File file = new File(temp.getRoot(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void showsNameSizeAndFolder() throws Exception {
        Activity activity = start(screen, mailAttachment(attachment("report.pdf", 1536)));
        assertEquals("report.pdf", text(activity, R.id.fileName));
        // 1536 / 1024 = 1.5 gives "1.50 KB". Below, 5 * 1024 * 1024 bytes gives "5.00 MB" and 12
        // bytes gives "12.0 B": two decimals for KB and MB, one for bytes.
        assertEquals("1.50 KB", text(activity, R.id.fileSize));
        assertEquals(folder.getPath(), text(activity, R.id.currentFolder));

        activity = start(screen, Uri.fromFile(attachment("big.zip", 5 * 1024 * 1024)));
        assertEquals("big.zip", text(activity, R.id.fileName));
        assertEquals("5.00 MB", text(activity, R.id.fileSize));

        activity = start(screen, Uri.fromFile(attachment("notes.txt", 12)));
        assertEquals("12.0 B", text(activity, R.id.fileSize));

        // An e-mail app that streams the attachment: the first 1 KB is there, 2 KB more follow.
        Uri streamed = mailAttachment(new File(temp.getRoot(), "photo.jpg"));
        // photo.jpg is never written, so the bytes come only from this supplier. The expected 3.00
        // KB is (1024 + 2048) / 1024, which shows the size is counted over the whole stream and
        // not from its first part.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(streamed,
                () -> new SequenceInputStream(new ByteArrayInputStream(new byte[1024]), new ByteArrayInputStream(new byte[2048])));
        assertEquals("3.00 KB", text(start(screen, streamed), R.id.fileSize));
    }

    @Test
    public void unreadableAttachmentToastsAndFinishes() {
        // gone.pdf is never created, so reading it fails when the screen starts.
        Activity activity = start(screen, Uri.fromFile(new File(temp.getRoot(), "gone.pdf")));
        assertEquals(unsupported, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesACopyWithProgress() throws Exception {
        File source = attachment("report.pdf", 5000);
        Activity activity = start(screen, mailAttachment(source));
        activity.findViewById(R.id.saveButton).performClick();
        awaitSave();

        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(folder, "report.pdf").toPath()));
        assertEquals("File saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("Open file", text(activity, R.id.saveButtonText));
        assertEquals("Close", text(activity, R.id.cancelButtonText));
        // A weight of 1 means the progress bar is full once the 5000-byte copy is done.
        assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.fileProgress).getLayoutParams()).weight, 0f);
    }

    @Test
    public void badFolderToasts() throws Exception {
        Activity activity = start(screen, mailAttachment(attachment("report.pdf", 10)));
        ((android.widget.EditText) activity.findViewById(R.id.fileName)).setText("no/such/folder/report.pdf");
        activity.findViewById(R.id.saveButton).performClick();
        awaitSave();
        assertEquals("Please specify a valid output location or file name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksBeforeOverwriting() throws Exception {
        File source = attachment("report.pdf", 2000);
        File existing = new File(folder, "report.pdf");
        Files.write(existing.toPath(), "old".getBytes());
        Activity activity = start(screen, mailAttachment(source));

        activity.findViewById(R.id.saveButton).performClick();
        // The save finds report.pdf already in the folder and posts the overwrite question instead
        // of writing.
        awaitSave();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File already exists!", shadowOf(dialog).getTitle().toString());
        // The negative answer leaves the old content in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));

        activity.findViewById(R.id.saveButton).performClick();
        awaitSave();
        // The positive answer starts a second save, so the looper is drained and the save is
        // waited for again before the bytes are compared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitSave();
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void closeFinishes() throws Exception {
        Activity activity = start(screen, mailAttachment(attachment("report.pdf", 10)));
        // Cancel finishes the screen even when no save has run.
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
