package com.gartenia.attachmentdownload;

import static com.gartenia.attachmentdownload.Screens.awaitSave;
import static com.gartenia.attachmentdownload.Screens.mailAttachment;
import static com.gartenia.attachmentdownload.Screens.start;
import static com.gartenia.attachmentdownload.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadActivityTest {

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private Uri attachment(String name) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), "attachment".getBytes());
        return mailAttachment(file);
    }

    /**
     * commit() writes synchronously, so the folder is stored before the screen is started and
     * reads it.
     */
    private void saveFolder(File folder) {
        RuntimeEnvironment.getApplication().getSharedPreferences("emailattachment", Context.MODE_PRIVATE).edit()
                .putString("filepath", folder.getPath()).commit();
    }

    @Test
    public void fileDialogChoosesTheFolderThatIsShownAndRemembered() throws Exception {
        File root = temp.newFolder("storage");
        File sub = new File(root, "Documents");
        // mkdirs() creates both Documents and Documents/Old, so storage has one sub-folder and
        // Documents has one.
        new File(sub, "Old").mkdirs();
        saveFolder(root);
        AttachmentDownloadActivity activity = start(AttachmentDownloadActivity.class, attachment("a.txt"));

        activity.findViewById(R.id.selectFolder).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(root.getPath(), started.intent.getStringExtra("START_PATH"));

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
        ListView list = dialog.findViewById(R.id.list);
        // Position 0 is "..", so position 1 is the only sub-folder: storage, then Documents, then
        // Old, and ".." goes back to Documents, which is why the path shown is sub.
        list.performItemClick(null, 1, 1); // Documents
        list.performItemClick(null, 1, 1); // Old
        list.performItemClick(null, 0, 0); // ..
        assertEquals(sub.getPath(), text(dialog, R.id.path));
        dialog.findViewById(R.id.select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();

        // Hands FileDialog's result intent to the screen's onActivityResult as the answer to the
        // request it started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(sub.getPath(), text(activity, R.id.currentFolder));
        // A new screen with another attachment shows sub, which shows the choice was stored, not
        // only held by the old activity.
        activity = start(AttachmentDownloadActivity.class, attachment("b.txt"));
        assertEquals(sub.getPath(), text(activity, R.id.currentFolder));
    }

    @Test
    public void fileDialogBackGivesNoResult() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class)
                .putExtra("START_PATH", temp.getRoot().getPath()).putExtra("CAN_SELECT_DIR", true);
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
        // Back without Select sets no result, so the code stays RESULT_CANCELED and there is no
        // result intent.
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertNull(shadowOf(dialog).getResultIntent());
    }

    @Test
    public void savedCopyOpensWithTheTypeOfItsLastExtension() throws Exception {
        File out = temp.newFolder("out");
        saveFolder(out);
        // The name has two dots, and the expected application/pdf shows that the type is taken
        // from the text after the last one.
        AttachmentDownloadActivity activity = start(AttachmentDownloadActivity.class, attachment("scan.2024.pdf"));
        activity.findViewById(R.id.saveButton).performClick();
        awaitSave();
        // After a save the Save button reads "Open file" (see ScreensTest), so this second click
        // starts a viewer.
        activity.findViewById(R.id.saveButton).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(out, "scan.2024.pdf")), view.getData());
        assertEquals("application/pdf", view.getType());
    }
}
