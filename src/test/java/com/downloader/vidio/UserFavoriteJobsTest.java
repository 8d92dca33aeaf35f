/*
 * Exercises the Users, ChannelVideo and FavoriteList screens against the local server, reaching
 * each one as a person would: through a user's tabs, a channel row, a favorite button or a menu
 * item. Robolectric only records the intents that activities start, so each next screen is built
 * from the intent the previous one recorded. openUser, channels and page find a user's tab
 * fragments, settle waits out a load's progress dialog, and answer presses a confirm dialog's
 * button. FavoriteDB rows written by one screen are read by the screens built later in the same
 * test.
 */
package com.downloader.vidio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.downloader.vidio.activity.ChannelVideo;
import com.downloader.vidio.activity.FavoriteList;
import com.downloader.vidio.activity.Users;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.db.FavoriteDB;
import com.downloader.vidio.fragment.UserChannel;
import com.downloader.vidio.fragment.UsersVideo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Favorites, the user profile and channel videos against the stand-in server. */
public class UserFavoriteJobsTest extends JobBase {

    /**
     * A tab count of two means the profile reply was applied; the tab titles carry the video and
     * channel counts checked later.
     */
    private Users openUser(String id) throws Exception {
        final Users a = Robolectric.buildActivity(Users.class,
                new Intent(app(), Users.class).putExtra("userID", id)).setup().get();
        waitFor("user " + id, new Callable<Boolean>() {
            public Boolean call() {
                return ((TabLayout) a.findViewById(R.id.tabLayout)).getTabCount() == 2;
            }
        });
        return a;
    }

    /**
     * Returns the view of the first attached fragment of the given type; an AssertionError naming
     * the type makes a missing tab fail clearly instead of with a null view.
     */
    private static View page(Users a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Selects the Channels tab and waits for its rows. */
    private RecyclerView channels(Users a, int n) throws Exception {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Selecting tab index 1 starts the channel load; rows then waits for n laid-out rows in
        // that fragment's list.
        return rows(page(a, UserChannel.class), n);
    }

    private static NestedScrollView scroll(View root) {
        return (NestedScrollView) root.findViewById(R.id.nestedScroll);
    }

    /** Waits until a load in progress (its progress showing) has finished. */
    private void settle() throws Exception {
        // Takes the latest dialog when called, so call it after the load has begun; a dialog that
        // is not a ProgressDialog, or is already closed, ends the wait at once.
        final Dialog d = ShadowDialog.getLatestDialog();
        waitFor("load", new Callable<Boolean>() {
            public Boolean call() {
                return !(d instanceof ProgressDialog && d.isShowing());
            }
        });
    }

    /** Opens the channel of the given row from the user's Channels tab. */
    private ChannelVideo openChannel(Users a, int row, int rows) throws Exception {
        // The click only records an intent; ChannelVideo is built from it here so its load runs.
        channels(a, rows).getChildAt(row).findViewById(R.id.cardView).performClick();
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(ChannelVideo.class, intent).setup().get();
    }

    /** Presses the button of the dialog showing and returns the dialog's message. */
    private String answer(int button) {
        // The dialog is held in a local so its message can still be read after the click and
        // idle(), once the dialog has been dismissed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        idle();
        return text(d, android.R.id.message);
    }

    @Test
    public void userProfile() throws Exception {
        final Users a = openUser("101");
        assertEquals("Budi Santoso", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabLayout);
        // The counts come from the profile: nine videos and two channels.
        assertEquals("Videos (9)", tabs.getTabAt(0).getText());
        assertEquals("Channels (2)", tabs.getTabAt(1).getText());
        waitFor("cover", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) a.findViewById(R.id.thumbPicture)).getDrawable() != null;
            }
        });

        // newest first without the unpublished 1004
        assertEquals("Kuliner Jakarta Malam Hari", text(rows(page(a, UsersVideo.class), 4).getChildAt(0), R.id.name));

        RecyclerView list = channels(a, 2);
        assertEquals("Budi Kuliner", text(list.getChildAt(0), R.id.name));
        assertEquals("Budi Jalan Jalan", text(list.getChildAt(1), R.id.name));
        // A channel row's card starts ChannelVideo with the channel's id and name as extras.
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        Intent channel = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ChannelVideo.class.getName(), channel.getComponent().getClassName());
        assertEquals("201", channel.getStringExtra("channelID"));
        assertEquals("Budi Kuliner", channel.getStringExtra("channelName"));

        // six channels: the bottom loads the sixth, then an empty page ends paging
        Users rina = openUser("104");
        // Rina's first page holds five channels; scrolling to the bottom loads the sixth.
        channels(rina, 5);
        View rinaChannels = page(rina, UserChannel.class);
        bottom(scroll(rinaChannels));
        assertEquals("Rina Arsip", text(rows(rinaChannels, 6).getChildAt(5), R.id.name));
        endsAfterAnEmptyPage(scroll(rinaChannels));
    }

    @Test
    public void videosAndChannelVideosPageUntilAnEmptyPage() throws Exception {
        View videos = page(openUser("101"), UsersVideo.class);
        // Four videos on the first page and eight after the bottom scroll; index 4 is the first
        // row of page two.
        rows(videos, 4);
        bottom(scroll(videos));
        assertEquals("Resep Soto Betawi", text(rows(videos, 8).getChildAt(4), R.id.name));
        endsAfterAnEmptyPage(scroll(videos));

        // Row 0 of two on a new Users screen is Budi Kuliner, which is not yet a favorite, so its
        // add button shows.
        ChannelVideo c = openChannel(openUser("101"), 0, 2);
        View channel = c.getWindow().getDecorView();
        assertEquals("Budi Kuliner", ((Toolbar) c.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, c.findViewById(R.id.addFavorite).getVisibility());
        assertEquals("Resep Nasi Goreng Kampung", text(rows(channel, 4).getChildAt(2), R.id.name));
        bottom(scroll(channel));
        assertEquals("Resep Soto Betawi", text(rows(channel, 5).getChildAt(4), R.id.name));
        endsAfterAnEmptyPage(scroll(channel));
    }

    @Test
    public void zeroCounts() throws Exception {
        // selecting a tab with a zero count keeps its zero-count text
        Users sari = openUser("102");
        TabLayout tabs = (TabLayout) sari.findViewById(R.id.tabLayout);
        assertEquals("Channels (0)", tabs.getTabAt(1).getText());
        // Selecting the tab starts a load with a progress dialog, and settle waits for it to close
        // before the info text is read.
        tabs.getTabAt(1).select();
        settle();
        assertEquals("Sari Dewi has no channels", text(page(sari, UserChannel.class), R.id.textinfo));

        Users andi = openUser("103");
        channels(andi, 1);
        ((TabLayout) andi.findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle();
        assertEquals("Andi Wijaya has no videos", text(page(andi, UsersVideo.class), R.id.textinfo));

        // an empty channel: error panel and reload dialog
        assertEquals("Error: Video is empty", info(openChannel(andi, 0, 1).getWindow().getDecorView()));
        // Besides the error panel, the empty channel shows an AlertDialog offering a reload.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void favorites() throws Exception {
        ViewVideo v = openVideo("1001");
        // Index 2 is the third of the three labeled menu buttons that openVideo waits for, the one
        // that asks to add the video to favorites.
        buttons(v).get(2).performClick();
        assertEquals("Add Kuliner Jakarta Malam Hari to favorites?", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Kuliner Jakarta Malam Hari added to favorites", ShadowToast.getTextOfLatestToast());
        // Confirming the same video again must give the already-saved toast instead of adding a
        // second row.
        buttons(v).get(2).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kuliner Jakarta Malam Hari is already in favorites", ShadowToast.getTextOfLatestToast());

        Users budi = openUser("101");
        ChannelVideo c = openChannel(budi, 0, 2);
        c.findViewById(R.id.addFavorite).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Budi Kuliner added to favorites", ShadowToast.getTextOfLatestToast());
        // saved: the channel row opens it without the add button
        assertEquals(View.GONE, openChannel(budi, 0, 2).findViewById(R.id.addFavorite).getVisibility());

        // ChannelVideo's menu item 3 records the intent that FavoriteList is built from below.
        Shadows.shadowOf(c).clickMenuItem(3);
        Intent favorite = Shadows.shadowOf(c).getNextStartedActivity();
        FavoriteList f = Robolectric.buildActivity(FavoriteList.class, favorite).setup().get();
        View favorites = f.getWindow().getDecorView();
        // Two favorites: the channel saved last is row 0 and the video is row 1.
        RecyclerView list = rows(favorites, 2);
        assertEquals("Budi Kuliner", text(list.getChildAt(0), R.id.name));
        // Tapping a row's content opens it: the channel row carries channelID 201, and the video
        // row opens ViewVideo with videoId 1001.
        list.getChildAt(0).findViewById(R.id.dataContent).performClick();
        assertEquals("201", Shadows.shadowOf(f).getNextStartedActivity().getStringExtra("channelID"));
        list.getChildAt(1).findViewById(R.id.dataContent).performClick();
        Intent video = Shadows.shadowOf(f).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), video.getComponent().getClassName());
        assertEquals("1001", video.getStringExtra("videoId"));

        // Each removal asks for confirmation; after each one the list shrinks, first to one row
        // and then to none, and the database ends with no rows.
        list.getChildAt(1).findViewById(R.id.removeIcon).performClick();
        assertEquals("Remove Kuliner Jakarta Malam Hari from favorites?", answer(DialogInterface.BUTTON_POSITIVE));
        rows(favorites, 1);
        list.getChildAt(0).findViewById(R.id.removeIcon).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        rows(favorites, 0);
        assertEquals(0, new FavoriteDB(app()).count());

        // A new FavoriteList built from the same intent with nothing saved shows the empty text as
        // soon as it is set up, with no wait.
        Activity empty = Robolectric.buildActivity(FavoriteList.class, favorite).setup().get();
        assertEquals("Error: No favorites yet", text(empty, R.id.textinfo));
    }
}
