/*
 * Runs real downloads end to end: the stream menu of ViewVideo starts a download, FFmpeg remuxes
 * an HLS stream from the local server into an mp4, and the test checks the DownloadDB row, the
 * DownloadProgress dialog and the file. Each test gets a fresh DownloadDB and ShadowApplication.
 * The static screens on MainActivity are cleared before each test and FFmpeg is stopped after it,
 * so no dialog or remux carries over from one test to the next. Helpers follow the order a user
 * would take: openVideo, then clickRow on a stream, then waitForState on its fileid. Later tests
 * cover the SD-card copy, stopping, playback, the downloads list and exit cleanup.
 */
package com.downloader.vidio;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.downloader.vidio.activity.DownloadList;
import com.downloader.vidio.activity.DownloadProgress;
import com.downloader.vidio.activity.MainActivity;
import com.downloader.vidio.activity.VideoPlayer;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.dm.DownloadService;
import com.downloader.vidio.utils.SmartPreferences;
import com.github.clans.fab.FloatingActionButton;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Download, stop, open/play, the downloads list and exit cleanup. */
public class DownloadJobsTest extends JobBase {

    /**
     * A fileid is the video id and the stream name joined by an underscore.
     */
    private static final String SD = "1001_360p", HD = "1001_720p";
    /**
     * The file name is the stream, the title with underscores for spaces, and the video id.
     */
    private static final String SD_FILE = "360p_Kuliner_Jakarta_Malam_Hari_1001.mp4";

    private DownloadDB db;
    private ShadowApplication shadowApp;

    @Before
    public void forgetScreens() {
        shadowApp = Shadows.shadowOf(app());
        db = new DownloadDB(app());
        // These static fields outlive a single test, so without clearing them a test could read
        // the previous test's dialog.
        MainActivity.viewVideo = null;
        MainActivity.downloadProgress = null;
    }

    @After
    public void noFfmpegLeft() throws Exception {
        // Stops any remux left running and waits until none runs, so the next test does not see a
        // running command or a file being written.
        FFmpeg.getInstance(app()).killRunningProcesses();
        ffmpegEnds();
    }

    private void ffmpegEnds() throws Exception {
        waitFor("ffmpeg ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FFmpeg.getInstance(app()).isFFmpegCommandRunning();
            }
        });
    }

    /** MainActivity running, then ViewVideo for video 1001 with its stream buttons loaded. */
    private ViewVideo openVideo() throws Exception {
        start(MainActivity.class, null);
        return openVideo("1001");
    }

    private static FloatingActionButton streamButton(ViewVideo video, String name) {
        // Buttons are matched by their label text, which is the stream name such as "360p". If no
        // button has that label, null is returned.
        for (FloatingActionButton button : buttons(video)) {
            if (name.equals(button.getLabelText())) {
                return button;
            }
        }
        return null;
    }

    /** Opens the stream menu of the named stream and clicks one of its rows. */
    private static void clickRow(ViewVideo video, String stream, int row) {
        streamButton(video, stream).performClick();
        // The stream menu is the most recently shown dialog.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(row).performClick();
    }

    private void waitForState(final String fileid, final String state) throws Exception {
        waitFor(fileid + " " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the state column of the row for fileid on each check, so the wait ends
                // once the service writes the awaited state.
                return state.equals(db.getState(fileid));
            }
        });
    }

    /** Download from the stream menu, run to the end; returns the progress dialog. */
    private DownloadProgress download(ViewVideo video, String stream, String fileid) throws Exception {
        clickRow(video, stream, R.id.contentDownload);
        waitForState(fileid, "FINISHED");
        // Returns the dialog the app stored on MainActivity when the download started.
        return MainActivity.downloadProgress;
    }

    private static File file(HashMap<String, String> row) {
        return new File(row.get("filepath"), row.get("filename"));
    }

    /** Starts the activity the app started last and waits until its player is ready. */
    private VideoPlayer play(Intent intent) throws Exception {
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        final VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        waitFor("player ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The player hides its progress bar once the stream is prepared, which is what
                // marks it as ready.
                return player.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        assertNotNull(((ImageView) player.findViewById(R.id.backgroundImage)).getDrawable());
        return player;
    }

    private static String ffprobe(File file) throws Exception {
        // Runs the ffprobe installed on the host, which must be on the PATH. It prints one codec
        // type per stream with no section prefix, for example "video" then "audio". Errors are
        // merged into the same output, so a broken file fails the equality check with ffprobe's
        // message.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The output is read to the end before waitFor, so a full pipe cannot stall the process.
        // Lines are joined with single spaces, which gives "video audio".
        for (String line; (line = in.readLine()) != null; ) {
            out.append(line.trim()).append(' ');
        }
        p.waitFor();
        return out.toString().trim();
    }

    @Test
    public void downloadRemuxesTheStreamIntoTheSaveFolder() throws Exception {
        ViewVideo video = openVideo();
        clickRow(video, "360p", R.id.contentDownload);
        HashMap<String, String> row = db.getDataDownload(SD);
        // The row is written before the remux ends, with the stream URL, the target name, the
        // current save folder and the stream size.
        assertEquals(server.url() + "/videos/1001/360p.m3u8", row.get("url"));
        assertEquals(SD_FILE, row.get("filename"));
        assertEquals(new SmartPreferences(app()).getSavePath(), row.get("filepath"));
        assertEquals("640x360", row.get("width") + "x" + row.get("height"));
        final DownloadProgress progress = MainActivity.downloadProgress;
        assertTrue(progress.isShowing());
        waitFor("dialog DOWNLOADING", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(progress, R.id.statusProgress).equals("DOWNLOADING");
            }
        });
        waitForState(SD, "FINISHED");
        File mp4 = file(row);
        // The stored size is the length of the finished file on disk.
        assertEquals(Long.valueOf(mp4.length()), db.getSize(SD));
        assertEquals("video audio", ffprobe(mp4));
        assertEquals("FINISHED", text(progress, R.id.statusProgress));
        assertEquals(SD_FILE, text(progress, R.id.progressInfo));
        // The size is formatted in Kb, and the cancel button becomes Open once the download is
        // done.
        assertTrue(text(progress, R.id.textProgress).matches("Downloaded: [0-9.]+ Kb"));
        assertEquals("Open", text(progress, R.id.cancel));

        // again: the file is found, no second remux, the dialog shows it finished
        clickRow(video, "360p", R.id.contentDownload);
        // A second click on a file that is already finished starts no service, so no second remux
        // runs.
        assertNull(shadowApp.peekNextStartedService());
        assertEquals("FINISHED", text(MainActivity.downloadProgress, R.id.statusProgress));
        assertFalse(FFmpeg.getInstance(app()).isFFmpegCommandRunning());
    }

    @Test
    public void failedRemuxEndsFailedWithItsMessage() throws Exception {
        // A folder that does not exist makes FFmpeg fail to write, which drives the failed path.
        new SmartPreferences(app()).updateSavePath(new File(app().getCacheDir(), "gone").getPath());
        ViewVideo video = openVideo();
        clickRow(video, "360p", R.id.contentDownload);
        waitForState(SD, "FAILED");
        ffmpegEnds();
        idle();
        DownloadProgress progress = MainActivity.downloadProgress;
        assertEquals("FAILED", db.getState(SD));
        assertEquals("FAILED", text(progress, R.id.statusProgress));
        assertEquals("Download Failed, please try again", text(progress, R.id.progressInfo));

        // the folder is back with a part of the failed file: Download starts over
        File mp4 = file(db.getDataDownload(SD));
        // The folder now exists and holds a 3-byte file under the target name. Unlike a file with
        // no row, this one is not taken as finished: the retry remuxes again and ffprobe sees a
        // whole mp4.
        assertTrue(mp4.getParentFile().mkdirs());
        Files.write(mp4.toPath(), new byte[]{1, 2, 3});
        download(video, "360p", SD);
        assertEquals("video audio", ffprobe(mp4));
    }

    /**
     * An SD card's document tree, as its provider answers: it names the new document; the test
     * gives the stream the resolver opens for it, first one that cannot be written, as a full card's.
     */
    public static class FullCard extends ContentProvider {
        /**
         * The tree Uri that the app is given as the SD card's Movies folder.
         */
        static final String TREE = "content://com.android.externalstorage.documents/tree/1234-5678%3AMovies";
        /**
         * The document that every call answers with: SD_FILE inside that tree.
         */
        static final Uri DOCUMENT = Uri.parse(TREE + "/document/1234-5678%3AMovies%2F" + SD_FILE);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle created = new Bundle();
            created.putParcelable("uri", DOCUMENT);
            return created;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void copyToAFullCardFailsKeepingTheFileAndARetryCopiesIt() throws Exception {
        Robolectric.setupContentProvider(FullCard.class, "com.android.externalstorage.documents");
        // Every byte written to the card's document throws, as a full card would.
        Shadows.shadowOf(app().getContentResolver()).registerOutputStream(FullCard.DOCUMENT, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        SmartPreferences prefs = new SmartPreferences(app());
        prefs.updateCopyFile(true);
        prefs.updateTreeUri(FullCard.TREE);
        // With copying on, the remux goes first to Downloads and is then copied through the tree
        // Uri to the card.
        prefs.updateSavePath("/storage/1234-5678/Movies");
        ViewVideo video = openVideo();
        clickRow(video, "360p", R.id.contentDownload);
        waitForState(SD, "FAILED");
        ffmpegEnds();
        idle();
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // When the copy fails, the row ends FAILED while the remuxed file stays in Downloads, and
        // the message names that folder.
        assertEquals("Cannot copy the file, it stays in\n" + downloads, text(MainActivity.downloadProgress, R.id.progressInfo));
        assertEquals("video audio", ffprobe(new File(downloads, SD_FILE)));

        // room on the card again: Download copies the kept file, and the dialog opens it
        long kept = new File(downloads, SD_FILE).length();
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        // The second stream replaces the throwing one, so the retry's copy lands in memory and its
        // size can be compared.
        Shadows.shadowOf(app().getContentResolver()).registerOutputStream(FullCard.DOCUMENT, card);
        DownloadProgress progress = download(video, "360p", SD);
        idle();
        // The kept file is copied in full and then removed from Downloads.
        assertEquals(kept, card.size());
        assertFalse(new File(downloads, SD_FILE).exists());
        assertEquals("Open", text(progress, R.id.cancel));
        assertTrue(progress.findViewById(R.id.cancel).isEnabled());
    }

    @Test
    public void stopEndsTheRunningDownload() throws Exception {
        ViewVideo video = openVideo();
        clickRow(video, "360p", R.id.contentDownload);
        DownloadProgress progress = MainActivity.downloadProgress;
        File mp4 = file(db.getDataDownload(SD));
        waitForState(SD, "DOWNLOADING");
        // Stop right away: the remux takes a few hundred ms more, so ffmpeg still runs when
        // DOWNLOAD_STOP is delivered
        progress.findViewById(R.id.cancel).performClick();
        assertFalse(progress.isShowing());
        // The remux is still running when Stop is clicked, so the stop path has a live process to
        // end.
        assertTrue(FFmpeg.getInstance(app()).isFFmpegCommandRunning());
        idle();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The toast confirms the stop once the delivered DOWNLOAD_STOP has been handled.
        assertTrue(toast, toast.startsWith("Remove Thead Success\n"));
        ffmpegEnds();
        idle();
        // A stopped download leaves neither a row nor a partial file.
        assertFalse(db.check(SD));
        assertFalse(mp4.exists());
    }

    @Test
    public void openAndPlayStartTheVideoPlayer() throws Exception {
        ViewVideo video = openVideo();
        // Play streams straight from the server URL without downloading, passing the title as an
        // extra.
        clickRow(video, "720p", R.id.contentPlay);
        Intent stream = shadowApp.getNextStartedActivity();
        JSONObject data = new JSONObject(stream.getStringExtra("streamData"));
        assertEquals(server.url() + "/videos/1001/720p.m3u8", data.getString("streamUrl"));
        assertEquals("Kuliner Jakarta Malam Hari", stream.getStringExtra("videoTitle"));
        AppCompatActivity player = play(stream);
        assertEquals("Kuliner Jakarta Malam Hari", player.getSupportActionBar().getTitle());

        DownloadProgress progress = download(video, "360p", SD);
        // On a finished download the cancel button is Open, which plays the local file by its file
        // Uri together with its stored size.
        progress.findViewById(R.id.cancel).performClick();
        Intent open = shadowApp.getNextStartedActivity();
        data = new JSONObject(open.getStringExtra("streamData"));
        assertEquals(Uri.fromFile(file(db.getDataDownload(SD))).toString(), data.getString("streamUrl"));
        assertEquals(640, data.getInt("streamWidth"));
        assertEquals(360, data.getInt("streamHeight"));
        player = play(open);
        assertEquals(SD_FILE, player.getSupportActionBar().getTitle());

        // a stream the server does not have: the player says so and closes
        String gone = server.url() + "/videos/1001/1080p.m3u8";
        final VideoPlayer failed = Robolectric.buildActivity(VideoPlayer.class, new Intent(app(), VideoPlayer.class)
                .putExtra("streamData", data.put("streamUrl", gone).toString())).setup().get();
        waitFor("player closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.isFinishing();
            }
        });
        assertEquals("Error: HTTP 404 for " + gone, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the downloads list from the options menu of the given screen. */
    private DownloadList openList(Activity from) {
        // Options menu item 2 opens DownloadList.
        Shadows.shadowOf(from).clickMenuItem(2);
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(DownloadList.class.getName(), intent.getComponent().getClassName());
        DownloadList list = Robolectric.buildActivity(DownloadList.class, intent).setup().get();
        idle();
        return list;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recyclerView);
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share and open-with go through a chooser, and the real intent is the chooser's
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void downloadListListsFinishedDownloadsWithTheirMenu() throws Exception {
        ViewVideo video = openVideo();
        DownloadList list = openList(video);
        // With no rows, the list gets no adapter and shows a notice instead.
        assertNull(rows(list).getAdapter());
        assertEquals("No downloads yet", text(list, R.id.textinfo));

        download(video, "360p", SD);
        // a file already in the folder is taken as the download, its size stored
        File there = new File(new SmartPreferences(app()).getSavePath(), "720p_Kuliner_Jakarta_Malam_Hari_1001.mp4");
        // A 100-byte file already under the 720p name makes that download finish at once, taking
        // the file's size.
        Files.write(there.toPath(), new byte[100]);
        download(video, "720p", HD);
        db.add("1002", "1002_360p", "x", "x.mp4", "", "/x", "640", "360");
        // Only FINISHED rows are listed, so this FAILED row does not appear and the count is 2.
        db.updateState("FAILED", "1002_360p");
        list = openList(video);
        RecyclerView rows = rows(list);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The 720p download, finished later, is the first row, and names are shown with spaces for
        // underscores.
        assertEquals("720p Kuliner Jakarta Malam Hari 1001.mp4", text(rows.getChildAt(0), R.id.name));
        // 100 bytes is below 1024, so the size is shown in bytes as "100.0 B".
        assertEquals("Resolution: 1280x720\nSize: 100.0 B", text(rows.getChildAt(0), R.id.fileinfo));
        View row = rows.getChildAt(1);
        assertEquals("360p Kuliner Jakarta Malam Hari 1001.mp4", text(row, R.id.name));
        assertTrue(text(row, R.id.fileinfo).startsWith("Resolution: 640x360\nSize: "));
        row.findViewById(R.id.layout_content).performClick();
        // Clicking the row content opens its action menu.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_menu).getVisibility());
        File mp4 = file(db.getDataDownload(SD));
        Uri uri = Uri.fromFile(mp4);

        row.findViewById(R.id.layout_upload_text).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertEquals("Upload 360p Kuliner Jakarta Malam Hari 1001.mp4", text(upload, R.id.fileTitle));
        upload.findViewById(R.id.contentFacebook).performClick();
        assertFalse(upload.isShowing());
        // Facebook is not installed under Robolectric, so the upload dialog closes and the install
        // prompt appears.
        assertEquals("Facebook is not installed. Install it now?", text(ShadowDialog.getLatestDialog(), android.R.id.message));

        row.findViewById(R.id.layout_share_text).performClick();
        Intent share = chosen(shadowApp.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // handed on through the FileProvider, readable by the chosen app
        Uri shared = FileProvider.getUriForFile(app(), "com.shared.downloader.fileProvider", mp4);
        assertEquals(shared, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        row.findViewById(R.id.layout_open_with_text).performClick();
        Intent open = chosen(shadowApp.getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(shared, open.getData());

        row.findViewById(R.id.layout_play_text).performClick();
        Intent play = shadowApp.getNextStartedActivity();
        // Play inside the app uses the plain file Uri.
        assertEquals(uri.toString(), new JSONObject(play.getStringExtra("streamData")).getString("streamUrl"));
        assertEquals("360p Kuliner Jakarta Malam Hari 1001.mp4", play(play).getSupportActionBar().getTitle());

        row.findViewById(R.id.layout_view_text).performClick();
        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), view.getComponent().getClassName());
        // View returns to the video's page by its id.
        assertEquals("1001", view.getStringExtra("videoId"));

        row.findViewById(R.id.layout_discard_text).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 360p Kuliner Jakarta Malam Hari 1001.mp4 and its file?", text(ask, android.R.id.message));
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(mp4.exists());
        assertFalse(db.check(SD));
        // Deleting removes the file, the row and the list entry, leaving the 720p row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(SD_FILE + " deleted\n", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void rowWhoseFileIsGoneToastsFileNotExists() throws Exception {
        ViewVideo video = openVideo();
        DownloadProgress progress = download(video, "360p", SD);
        File mp4 = file(db.getDataDownload(SD));
        // The row stays FINISHED while its file is gone, which is the case under test.
        assertTrue(mp4.delete());
        progress.findViewById(R.id.cancel).performClick();
        assertEquals("File " + SD_FILE + " not found in " + mp4.getParent(), ShadowToast.getTextOfLatestToast().toString());
        View row = rows(openList(video)).getChildAt(0);
        // Clears the activities started so far, so the final check sees only what the row actions
        // started.
        shadowApp.clearNextStartedActivities();
        for (int id : new int[]{R.id.layout_upload_text, R.id.layout_share_text, R.id.layout_open_with_text, R.id.layout_play_text}) {
            // Reset before each click, so the assert reads the toast from this action and not from
            // the one before.
            ShadowToast.reset();
            row.findViewById(id).performClick();
            assertEquals("File " + SD_FILE + " does not exist", ShadowToast.getTextOfLatestToast().toString());
        }
        // No action starts an activity when the file is missing.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void exitStopsUnfinishedDownloadsAndDeletesTheirPartialFiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // as a download in progress leaves it: its row DOWNLOADING and a partial file; and a finished one
        String path = new SmartPreferences(app()).getSavePath();
        File partial = new File(path, SD_FILE), finished = new File(path, "done.mp4");
        // A DOWNLOADING row and a FINISHED row are written directly with files of 100 bytes,
        // without running the service.
        db.add("1001", SD, server.url() + "/videos/1001/360p.m3u8", SD_FILE, "", path, "640", "360");
        db.updateState("DOWNLOADING", SD);
        db.add("1001", HD, server.url() + "/videos/1001/720p.m3u8", "done.mp4", "", path, "1280", "720");
        db.updateState("FINISHED", HD);
        for (File f : new File[]{partial, finished}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[100]);
        }

        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View exit = dialog.findViewById(R.id.buttonLeft);
        // The exit button is on the left or the right depending on the dialog's layout, so the
        // visible one is used.
        if (exit.getVisibility() != View.VISIBLE) {
            exit = dialog.findViewById(R.id.buttonRight);
        }
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed except exit, which throws instead, so System.exit can be
        // seen without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.performClick();
            fail("the app did not leave");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored whether or not the app exited.
            System.setSecurityManager(before);
        }
        Intent stop = shadowApp.getNextStartedService();
        assertEquals(DownloadService.DOWNLOAD_STOP, stop.getAction());
        assertEquals(SD, stop.getStringExtra("fileid"));
        // Exactly one stop is sent, for the unfinished download; the finished one gets none.
        assertNull(shadowApp.getNextStartedService());
        assertFalse(partial.exists());
        assertTrue(finished.exists());
        // After cleanup the app goes to the home screen and finishes.
        assertTrue(shadowApp.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
    }
}
