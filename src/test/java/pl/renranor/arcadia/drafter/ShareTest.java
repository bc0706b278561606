/*
 * Exercises the share flow. In the default mode a prompt lets the user save the project file to
 * Documents through MediaStore, and an Undo on the snackbar deletes it again; in sharing mode "2"
 * the project is sent as a mail attachment. Before each test the MIME table is swapped for one
 * that maps "proj/proj" to "proj", and the host's table is put back afterwards so later tests see
 * the original. savedProjects counts MediaStore rows whose display name matches "Project 1%.proj",
 * the pattern of files saved from the default project.
 */
package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renranor.arcadia.drafter.AppFixture.nav;
import static pl.renranor.arcadia.drafter.AppFixture.snackbar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import libcore.content.type.MimeMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.utility.ScopedStorageUtil;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * MediaStore takes only a MIME type that the MIME table maps to an extension, and the host's
     * table has no entry for the app's "proj/proj".
     */
    private final MimeMap hostMimeMap = MimeMap.getDefault();

    @Before
    public void knowProjectFiles() {
        // buildUpon starts from the host's table and adds one mapping; the supplier then makes
        // MimeMap.getDefault return this extended table.
        MimeMap known = hostMimeMap.buildUpon().addMimeMapping("proj/proj", "proj").build();
        MimeMap.setDefaultSupplier(() -> known);
    }

    @After
    public void restoreMimeMap() {
        MimeMap.setDefaultSupplier(() -> hostMimeMap);
    }

    /** The saved project files that MediaStore lists. */
    private static int savedProjects(Context context) {
        // The % in LIKE matches any suffix after "Project 1", such as a timestamp; a null cursor
        // is counted as zero rows.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{"Project 1%.proj"}, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private static void installMailApp() {
        // A fake mail client registered for ACTION_SEND_MULTIPLE with type message/rfc822, so the
        // app's send intent resolves to an activity.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.client";
        mail.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), mail);
    }

    /** Share, then the prompt's first option: save to Documents. */
    private static void saveByPrompt(MainActivity activity) {
        nav(activity, R.id.nav_share);
        // The prompt appears asynchronously, so the test waits until the latest dialog exists and
        // is showing before reading its list.
        AppFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 is the save-to-Documents option; the snackbar's appearance marks the end of the
        // save.
        options.performItemClick(options.getChildAt(0), 0, 0);
        AppFixture.waitFor(() -> snackbar(activity) != null);
    }

    @Test
    public void promptSavesTheProjectToDocumentsAndUndoRemovesIt() throws Exception {
        MainActivity activity = AppFixture.start();
        saveByPrompt(activity);
        assertEquals("Project saved to: Documents/ArCADia/Drafter/Projects", snackbar(activity));
        assertEquals(1, savedProjects(activity));

        // The snackbar's action undoes the save and deletes the file, so the count drops back to
        // 0.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(0, savedProjects(activity));
    }

    @Test
    public void savingAgainReplacesTheEarlierFileOfTheSameName() throws Exception {
        MainActivity activity = AppFixture.start();
        // Files that earlier saves left under the names that a save in the next half minute gets
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", activity.getResources().getConfiguration().locale);
        long now = System.currentTimeMillis();
        for (int second = 0; second < 30; second++) {
            ScopedStorageUtil.createNewProjectFile(activity, Constants.AppDirectory.Projects,
                    "Project 1" + time.format(new Date(now + second * 1000L)), false);
        }

        saveByPrompt(activity);
        // The count stays 30 instead of reaching 31, which proves the save replaced the earlier
        // file.
        assertEquals(30, savedProjects(activity));
    }

    @Test
    public void sendingModeMailsTheProjectFileAndErrorReportGoesToTheRecipient() throws Exception {
        // commit writes synchronously, so the mode is stored before the activity starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("def_sharing_mode", "2").commit();
        installMailApp();
        MainActivity activity = AppFixture.start();

        nav(activity, R.id.nav_share);
        // peek leaves the recorded launch in place, so the get on the next line returns the same
        // mail intent.
        AppFixture.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly one attachment is expected, the project file.
        assertEquals(1, files.size());
        assertTrue(files.get(0) != null);

        nav(activity, R.id.nav_report_error);
        Intent report = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("[Drafter] Error report", report.getStringExtra(Intent.EXTRA_SUBJECT));
        // The recipient is compared with the string resource, so the test follows whatever address
        // that resource holds.
        assertArrayEquals(new String[]{activity.getString(R.string.error_mail_recipient)},
                report.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
