/*
 * Drives the share-to-download screen through Robolectric. share builds it from an ACTION_SEND
 * intent, and the helpers click views or dialog buttons and then idle the paused main looper.
 * assertQueued checks the single DownloadManager request that a started download leaves.
 * Preferences decide which disclaimers appear. Links that DownloadManager refuses have their
 * captured AsyncTask work run by hand against a local HttpServer, which stopServer shuts after
 * each test.
 */
package com.quavevik.downloadtube.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevik.downloadtube.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderBrowserActivityTest {

    /**
     * Its last path segment, clip.mp4, is the name most tests expect; the query is not part of it.
     */
    static final String LINK = "https://example.com/v/clip.mp4?t=1";
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * This is the save folder the tests expect while "downloadFolder" is unset; each test gets a
     * fresh application and preferences.
     */
    File folder = new File(Environment.getExternalStorageDirectory(), "Xvideo");

    @Before
    public void mp4IsKnown() {
        // Registers mp4 so that Utils.getMimeType can give the video/mp4 type that assertQueued
        // checks.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    static ActivityController<VideoDownloaderBrowserActivity> share(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        // setup runs create, start and resume, so the views are filled, and any dialog shown on
        // opening exists, when this returns.
        return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup();
    }

    VideoDownloaderBrowserActivity shareWithDisclaimers(String link, boolean download) {
        // Setting "disclaimerFull" to false skips the opening disclaimer. "disclaimerDownload"
        // picks whether Start first shows the download disclaimer (true) or goes straight to the
        // countdown (false).
        prefs.edit().putBoolean("disclaimerFull", false).putBoolean("disclaimerDownload", download).commit();
        return share(link).get();
    }

    static String text(VideoDownloaderBrowserActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickStart(VideoDownloaderBrowserActivity activity) {
        activity.findViewById(R.id.startBtn).performClick();
        // The main looper is paused, so work that the click posts runs only when the test idles
        // it.
        shadowOf(getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    DownloadManager downloads() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * A started download means exactly one recorded request, aimed at target with the video/mp4
     * type, plus the screen closing and a "Download started" toast.
     */
    void assertQueued(VideoDownloaderBrowserActivity activity, File target) {
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals("file://" + target, shadowOf(request).getDestination().toString());
        assertEquals("video/mp4", shadowOf(request).getMimeType());
        assertTrue(activity.isFinishing());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedLinkShowsFolderAndNameCutFromIt() throws Exception {
        VideoDownloaderBrowserActivity activity = share(LINK).get();
        assertEquals(folder.getPath(), text(activity, R.id.textSaveFolder));
        assertEquals("clip.mp4", text(activity, R.id.editFileName));

        File other = new File(context.getCacheDir(), "videos");
        other.mkdirs();
        new File(other, "a").createNewFile();
        new File(other, "b").createNewFile();
        // A saved "downloadFolder" replaces the default folder shown in the view.
        prefs.edit().putString("downloadFolder", other.getPath()).commit();
        // With a and b already in the chosen folder, this long shared name is expected to come out
        // as File_2.mp4.
        activity = share("https://example.com/v/a_very_long_video_name_that_goes_on_and_on.mp4").get();
        assertEquals(other.getPath(), text(activity, R.id.textSaveFolder));
        assertEquals("File_2.mp4", text(activity, R.id.editFileName));
    }

    @Test
    public void firstOpeningShowsFullDisclaimerOnceAndEachOpeningIsCounted() {
        // Fresh preferences hold no "disclaimerFull", so the first opening shows the Disclaimer
        // dialog, and accepting it stores false.
        share(LINK);
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disclaimer", shadowOf(disclaimer).getTitle());
        click(disclaimer, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("disclaimerFull", true));
        // The opening count goes up by one per opening: 1 here, 2 after the second share.
        assertEquals(1, prefs.getInt("numApertureDownloaderBrowser", 0));

        share(LINK);
        // One shown dialog across both openings means the second opening showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(2, prefs.getInt("numApertureDownloaderBrowser", 0));
    }

    @Test
    public void downloadDisclaimerClosesOrStartsAndCanBeTurnedOff() {
        VideoDownloaderBrowserActivity activity = shareWithDisclaimers(LINK, true);
        clickStart(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Button02 only closes the dialog: nothing is queued and the screen stays open.
        dialog.findViewById(R.id.Button02).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertFalse(activity.isFinishing());

        clickStart(activity);
        dialog = ShadowDialog.getLatestDialog();
        // Ticking checkRemind before pressing Button01 stores "disclaimerDownload" as false and
        // starts the download.
        dialog.findViewById(R.id.checkRemind).performClick();
        dialog.findViewById(R.id.Button01).performClick();
        assertFalse(prefs.getBoolean("disclaimerDownload", true));
        assertQueued(activity, new File(folder, "clip.mp4"));
    }

    @Test
    public void startCountsDownOnTheButtonThenDownloads() {
        VideoDownloaderBrowserActivity activity = shareWithDisclaimers(LINK, false);
        clickStart(activity);
        // One second after Start the button reads 3 and nothing is queued. After three more
        // seconds, four in all, the request exists.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Download will start in: 3", text(activity, R.id.startBtn));
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertQueued(activity, new File(folder, "clip.mp4"));
    }

    @Test
    public void existingFileAsksBeforeOverwriting() throws Exception {
        folder.mkdirs();
        File existing = new File(folder, "clip.mp4");
        existing.createNewFile();
        VideoDownloaderBrowserActivity activity = shareWithDisclaimers(LINK, true);
        clickStart(activity);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // clip.mp4 already exists in the folder, so Start asks before overwriting it.
        assertEquals("File exists", shadowOf(ask).getTitle());
        // Declining queues nothing and leaves Start usable for another try.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertTrue(activity.findViewById(R.id.startBtn).isEnabled());

        clickStart(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertQueued(activity, existing);
    }

    @Test
    public void editedNameIsCleanedAndGetsItsExtensionBack() throws Exception {
        folder.mkdirs();
        // The cleaned name is made to exist so that the overwrite question appears; accepting it
        // then shows which target was worked out.
        new File(folder, "my_clip.mp4").createNewFile();
        VideoDownloaderBrowserActivity activity = shareWithDisclaimers(LINK, false);
        ((TextView) activity.findViewById(R.id.editFileName)).setText("my clip");
        // The typed "my clip" is expected to become my_clip, with the link's .mp4 added back.
        clickStart(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertQueued(activity, new File(folder, "my_clip.mp4"));
    }

    @Test
    public void resumeReadsTheFolderSettingAgain() throws Exception {
        prefs.edit().putBoolean("disclaimerFull", false).commit();
        ActivityController<VideoDownloaderBrowserActivity> controller = share(LINK);
        File other = new File(context.getCacheDir(), "videos");
        other.mkdirs();
        new File(other, "clip.mp4").createNewFile();
        // The folder setting changes after the activity has opened, and clip.mp4 waits there so
        // that the overwrite question shows up.
        prefs.edit().putString("downloadFolder", other.getPath()).commit();
        // Only after pause and resume is the new folder expected in use, as assertQueued's target
        // shows.
        controller.pause().resume();
        clickStart(controller.get());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertQueued(controller.get(), new File(other, "clip.mp4"));
    }

    @Test
    public void storagePermissionIsAskedAndItsDenialToasted() {
        VideoDownloaderBrowserActivity activity = share(LINK).get();
        // Opening asks for storage permission under request code 1, the code the denial below is
        // reported with.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLinkShowsAlertThatClosesTheScreen() {
        // A link made of only a space counts as no link, and the alert's neutral button closes the
        // screen.
        VideoDownloaderBrowserActivity activity = share(" ").get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.noVideoLink), shadowOf(alert).getMessage());
        click(alert, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    /**
     * Holds AsyncTask work caught by startStreaming; it is run by hand so the test chooses when
     * the background part happens.
     */
    List<Runnable> background = new ArrayList<>();
    /**
     * Kept so that stopServer can shut it after each test; it is null when the test served
     * nothing.
     */
    HttpServer server;

    String serve(byte[] video) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        // Only /v/clip.mp4 is handled. Any other path, such as /v/missing.mp4, gets HttpServer's
        // 404.
        server.createContext("/v/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        server.start();
        // The base ends in /v/, so callers append the file name.
        return "HTTP://localhost:" + server.getAddress().getPort() + "/v/";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    // DownloadManager takes only lowercase http and https, so these links are streamed by the app.
    void startStreaming(String link) {
        // AsyncTask hands its work to the list instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        clickStart(shareWithDisclaimers(link, false));
        // Four seconds covers the countdown. No DownloadManager request exists afterwards, so the
        // captured task is the app's own transfer.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        // Runs the first captured task on the test thread until it returns; an empty list throws
        // here.
        background.remove(0).run();
    }

    @Test
    public void otherLinkIsStreamedIntoTheFolderWithProgressNotification() throws Exception {
        byte[] video = new byte[3000];
        // A seeded Random gives the same 3000 bytes on each run, well under a megabyte, hence "0
        // Mb".
        new java.util.Random(1).nextBytes(video);
        startStreaming(serve(video) + "clip.mp4");
        // Runs just one posted main-thread task, so the notification can be read while it still
        // says Downloading; the idle below runs the rest.
        shadowOf(getMainLooper()).runOneTask();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's custom view is inflated into a spare layout to read its status text;
        // the percentage may be any number.
        TextView status = progress.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.status_text);
        assertTrue(status.getText().toString().matches("Downloading clip.mp4.mp4 - 0 Mb - \\d+ %"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());

        // Running the remaining tasks finishes the download: the file holds exactly the served
        // bytes, the notification is gone and a completion toast names the file.
        shadowOf(getMainLooper()).idle();
        File saved = new File(folder, "clip.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("Download complete: " + saved, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localFileIsNotCopiedAndFailedStreamIsReported() throws Exception {
        File privateFile = new File(context.getFilesDir(), "private.mp4");
        Files.write(privateFile.toPath(), new byte[]{1, 2, 3});
        // A file: URI pointing to the app's private storage must not be copied into the save
        // folder and is reported as a download problem.
        startStreaming(privateFile.toURI().toString());
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(folder, "private.mp4").exists());
        assertEquals(context.getString(R.string.downloadProblem), ShadowToast.getTextOfLatestToast());

        // The server answers /v/missing.mp4 with 404, which is reported with the same toast.
        startStreaming(serve(new byte[10]) + "missing.mp4");
        shadowOf(getMainLooper()).idle();
        assertEquals(context.getString(R.string.downloadProblem), ShadowToast.getTextOfLatestToast());
    }
}
