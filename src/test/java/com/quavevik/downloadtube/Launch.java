/*
 * Robolectric's setup takes the activity through create, start and resume on the share intent. The
 * test then reads the folder and name views and the newest alert dialog, if there is one.
 */
package com.quavevik.downloadtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.quavevik.downloadtube.activity.VideoDownloaderBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: does what Android does when a user shares the link given as -Dlink, and prints what
// the screen then shows. Run by the README's start command; surefire's default run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void shareLink() {
        // With no -Dlink the property, and so the shared text, is null.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, System.getProperty("link"));
        VideoDownloaderBrowserActivity activity =
                Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup().get();
        System.out.println("Save folder: " + ((TextView) activity.findViewById(R.id.textSaveFolder)).getText());
        System.out.println("File name:   " + ((TextView) activity.findViewById(R.id.editFileName)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog is null when none was created, and isShowing skips one already
        // dismissed; plain non-alert dialogs are not tracked by this call.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:      " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }
}
