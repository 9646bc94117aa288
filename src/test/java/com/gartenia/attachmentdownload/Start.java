package com.gartenia.attachmentdownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gartenia.gmailattachpro.GmailAttachmentDownloadActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, run only by the README's start command: opens -Dattachment=FILE on screen
 * -Dscreen=G (GMail) or E (e-mail) the way an e-mail app does, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Uri uri = Uri.fromFile(new File(System.getProperty("attachment")));
        boolean gmail = "G".equals(System.getProperty("screen", "G"));
        Class<? extends Activity> type = gmail ? GmailAttachmentDownloadActivity.class : AttachmentDownloadActivity.class;
        Activity screen = Screens.start(type, uri);
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            // The user allows both storage permissions at the system prompt.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("name:   " + Screens.text(screen, R.id.fileName));
        System.out.println("size:   " + Screens.text(screen, R.id.fileSize));
        System.out.println("folder: " + Screens.text(screen, R.id.currentFolder));
    }
}
