/*
 * Tests what only the GMail screen does: it asks for storage permissions at start, adds an ad
 * banner, refuses files inside the app's own data, picks the folder through StorageChooser and
 * opens a saved copy through FileProvider. Its preferences file is "gmailattachment". Without the
 * permissions the screen shows nothing until onRequestPermissionsResult answers. Tests that are
 * not about permissions grant them first, so the attachment loads at start.
 */
package com.gartenia.gmailattachpro;

import static com.gartenia.attachmentdownload.Screens.awaitSave;
import static com.gartenia.attachmentdownload.Screens.mailAttachment;
import static com.gartenia.attachmentdownload.Screens.start;
import static com.gartenia.attachmentdownload.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GmailAttachmentDownloadActivityTest {

    private static final String[] STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private Uri attachment() throws Exception {
        File file = new File(temp.getRoot(), "report.pdf");
        Files.write(file.toPath(), "%PDF attachment".getBytes());
        return mailAttachment(file);
    }

    /**
     * Granting on the shadow application makes the permission checks report both as granted.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @Test
    public void heldPermissionsFillTheScreenWithABanner() throws Exception {
        grantStorage();
        GmailAttachmentDownloadActivity activity = start(GmailAttachmentDownloadActivity.class, attachment());
        assertEquals("report.pdf", text(activity, R.id.fileName));
        // The adview container gets exactly one AdView child, and the stubbed AdView shows no ad.
        LinearLayout ads = activity.findViewById(R.id.adview);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void missingPermissionsAreRequestedAndTheAnswerDecides() throws Exception {
        Uri uri = attachment();
        GmailAttachmentDownloadActivity activity = start(GmailAttachmentDownloadActivity.class, uri);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code comes from the file_permission integer resource, both storage
        // permissions are asked for, and the name stays empty until an answer comes.
        assertEquals(activity.getResources().getInteger(R.integer.file_permission), request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertEquals("", text(activity, R.id.fileName));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {GRANTED, GRANTED});
        assertEquals("report.pdf", text(activity, R.id.fileName));

        // Each answer goes to a fresh screen and reuses only the code and names of the first
        // request. One denial finishes the screen, and so do empty arrays, as for a cancelled
        // request.
        activity = start(GmailAttachmentDownloadActivity.class, uri);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {GRANTED, DENIED});
        assertTrue(activity.isFinishing());

        activity = start(GmailAttachmentDownloadActivity.class, uri);
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAFileInTheAppsOwnData() throws Exception {
        grantStorage();
        // The screen's own preferences file lies inside dataDir, and it is refused with a toast
        // even though permissions are held.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs/gmailattachment.xml");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), "secret".getBytes());
        GmailAttachmentDownloadActivity activity = start(GmailAttachmentDownloadActivity.class, Uri.fromFile(own));
        assertEquals("This file cannot be saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenFolderIsShownAndRemembered() throws Exception {
        grantStorage();
        // The StorageChooser stub opens at external storage, so Music appears in its first list.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        GmailAttachmentDownloadActivity activity = start(GmailAttachmentDownloadActivity.class, attachment());

        activity.findViewById(R.id.selectFolder).performClick();
        CharSequence[] folders = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Clicking "Music" opens a new dialog for that folder, so the latest dialog is titled with
        // its absolute path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(folders).indexOf("Music"));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(music.getAbsolutePath(), shadowOf(chooser).getTitle().toString());
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(music.getAbsolutePath(), text(activity, R.id.currentFolder));
        // A fresh screen shows Music again, so the choice was stored in the preferences.
        activity = start(GmailAttachmentDownloadActivity.class, attachment());
        assertEquals(music.getAbsolutePath(), text(activity, R.id.currentFolder));
    }

    @Test
    public void savedCopyOpensThroughTheFileProvider() throws Exception {
        grantStorage();
        RuntimeEnvironment.getApplication().getSharedPreferences("gmailattachment", Context.MODE_PRIVATE).edit()
                .putString("filepath", temp.newFolder("out").getPath()).commit();
        GmailAttachmentDownloadActivity activity = start(GmailAttachmentDownloadActivity.class, attachment());
        activity.findViewById(R.id.saveButton).performClick();
        awaitSave();
        // The save has finished, so this second click opens the copy instead of saving again.
        activity.findViewById(R.id.saveButton).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data is a content URI under the app's FileProvider authority, and the read-grant
        // flag lets the viewer read it.
        assertEquals("com.gartenia.attachmentdownload.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The type and bytes are resolved by the app's FileProvider from the URI, just as a viewer
        // would resolve them.
        assertEquals("application/pdf", activity.getContentResolver().getType(view.getData()));
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals("%PDF attachment".getBytes(), in.readAllBytes());
        }
        // The screen did not fall back to its toast for a file type no app can open.
        assertFalse(ShadowToast.showedToast("No applications found to handle this file type"));
    }
}
