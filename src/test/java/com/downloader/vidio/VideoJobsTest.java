/*
 * Drives ViewVideo through Robolectric: each test builds the activity for a video id, clicks its
 * views, then checks the dialogs, toasts and started intents left behind. Expected titles, counts
 * and labels are tied to the fixed data for ids 1001, 1003 and 9999. streamMenu creates its own
 * state, writing a cache file and recording it as a finished download in DownloadDB, so the menu's
 * share and play actions have a downloaded stream. The last test calls JsonUtils.parseM3u8
 * directly on a cut playlist.
 */
package com.downloader.vidio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloader.vidio.activity.Users;
import com.downloader.vidio.activity.VideoPlayer;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.utils.JsonUtils;
import com.github.clans.fab.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Video details and the stream menu: ViewVideo against the stand-in server. */
public class VideoJobsTest extends JobBase {

    @Test
    public void videoDetails() throws Exception {
        ViewVideo a = openVideo("1003");
        assertEquals("Resep Nasi Goreng Kampung", text(a, R.id.videoTitle));
        assertEquals("Date : 25-06-2019 19:00:00\nDuration : 00:05:10\nView : 30100", text(a, R.id.videoInfo));
        assertNotNull(((ImageView) a.findViewById(R.id.thumbPicture)).getDrawable());

        TextView desc = (TextView) a.findViewById(R.id.videoDesc);
        assertTrue(desc.getText().toString().endsWith("Selamat mencoba."));
        // The description starts collapsed to two lines; each click toggles between 2 and
        // Integer.MAX_VALUE, so two clicks bring it back to 2.
        assertEquals(2, desc.getMaxLines());
        desc.performClick();
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());
        desc.performClick();
        assertEquals(2, desc.getMaxLines());

        // related: category 2 without 1003, the unpublished 1004 and unplayable 1006 left out
        RecyclerView related = (RecyclerView) a.findViewById(R.id.recyclerView);
        assertEquals(3, related.getAdapter().getItemCount());
        assertEquals("Kuliner Jakarta Malam Hari", text(related.getChildAt(0), R.id.name));

        // Stream quality buttons come first, then favorites; index 0, the 360p stream, is the one
        // streamMenu opens.
        List<FloatingActionButton> fabs = buttons(a);
        assertEquals("360p", fabs.get(0).getLabelText());
        assertEquals("720p", fabs.get(1).getLabelText());
        assertEquals("Add to favorites", fabs.get(2).getLabelText());

        assertEquals("Budi Santoso", text(a, R.id.ownerName));
        a.findViewById(R.id.layoutOwner).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check reads the next
        // started activity.
        Intent users = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Users.class.getName(), users.getComponent().getClassName());
        assertEquals("101", users.getStringExtra("userID"));
    }

    @Test
    public void streamMenu() throws Exception {
        ViewVideo a = openVideo("1001");
        buttons(a).get(0).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        // With no download recorded yet, the Facebook action only shows this toast.
        menu.findViewById(R.id.contentFb).performClick();
        assertEquals("Download the video before sharing it", ShadowToast.getTextOfLatestToast());

        // a finished download of this stream, as the download service leaves it
        File file = new File(app().getCacheDir(), "360p_Kuliner_1001.mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        DownloadDB db = new DownloadDB(app());
        // The row is keyed "1001_360p", the key that updateState marks FINISHED next; the file
        // name and parent point at the three-byte file just written.
        db.add("1001", "1001_360p", "u", file.getName(), "t", file.getParent(), "640", "360");
        db.updateState("FINISHED", "1001_360p");

        // Now the file exists but no Facebook app is installed under Robolectric, so the same
        // click asks to install it instead.
        menu.findViewById(R.id.contentFb).performClick();
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Facebook is not installed. Install it now?", text(install, android.R.id.message));
        install.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        // The menu is reopened with the 360p button but still read through the earlier menu
        // reference, so the test expects ViewVideo to show the same dialog object again.
        buttons(a).get(0).performClick();
        menu.findViewById(R.id.contentShare).performClick();
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // handed on through the FileProvider, readable by the chosen app
        assertEquals(FileProvider.getUriForFile(app(), "com.shared.downloader.fileProvider", file),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without this grant flag the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Play sends this dialog's stream to the player, here as the downloaded file
        buttons(a).get(0).performClick();
        menu.findViewById(R.id.contentPlay).performClick();
        Intent play = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + file.getAbsolutePath(),
                new JSONObject(play.getStringExtra("streamData")).getString("streamUrl"));
    }

    @Test
    public void unknownVideoShowsErrorAndReload() throws Exception {
        // Built directly with an id that has no video, so loading fails with a 404 instead of
        // showing details.
        ViewVideo a = Robolectric.buildActivity(ViewVideo.class,
                new Intent(app(), ViewVideo.class).putExtra("videoId", "9999")).setup().get();
        assertEquals("Error: HTTP CODE error : 404", info(a.getWindow().getDecorView()));
        // On error the content scroll view is hidden and only the error text and reload dialog
        // remain.
        assertEquals(View.GONE, a.findViewById(R.id.nestedScroll).getVisibility());
        AlertDialog reload = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reload.isShowing());
        assertEquals("Error: HTTP CODE error : 404", text(reload, android.R.id.message));
        // The positive button reloads: the activity finishes and a new ViewVideo starts with the
        // same videoId, 9999.
        reload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        Intent again = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), again.getComponent().getClassName());
        assertEquals("9999", again.getStringExtra("videoId"));
    }

    @Test
    public void aPlaylistCutAfterAnInfoLineKeepsTheStreamsBeforeIt() throws Exception {
        // Two stream info lines but only the first is followed by its URL; the second ends the
        // text, so one stream is expected.
        String cut = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,NAME=\"360p\"\n"
                + "http://host/360p.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1600000,RESOLUTION=1280x720,NAME=\"720p\"";
        JSONArray streams = new JsonUtils(app()).parseM3u8(cut, "1001", "Kuliner");
        assertEquals(1, streams.length());
        assertEquals("http://host/360p.m3u8", streams.getJSONObject(0).getString("streamUrl"));
    }
}
