/*
 * Drives the category, category-video and settings screens through JobBase's helpers and checks
 * what each one shows. fromMenu and cardOpens open screens the way a user would, from the main
 * toolbar menu or a category card, and tab picks a VideoList page by its position argument. The
 * settings tests build folders under Robolectric's external storage root, or delete it entirely,
 * before opening the directory chooser. They then check both the screen and the saved preference.
 */
package com.downloader.vidio;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.downloader.vidio.activity.Category;
import com.downloader.vidio.activity.Setting;
import com.downloader.vidio.activity.VideoList;
import com.downloader.vidio.utils.SmartPreferences;
import com.downloader.vidio.utils.StorageFramework;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Categories, a category's videos and the settings screen. */
public class CategorySettingJobsTest extends JobBase {

    /** Opens a menu item on the main screen and starts the screen it asked for. */
    private <T extends Activity> T fromMenu(int id, Class<T> type) throws Exception {
        ((Toolbar) main().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Menu item 1 leads to Category and item 4 to Setting, as the tests below use them.
        return start(type, next(type));
    }

    private View tab(VideoList screen, int position) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by their "position" argument, not by their order in the
            // manager, because pages can be added in any order. If no page matches, an
            // AssertionError is thrown.
            if (f.getArguments().getInt("position") == position) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + position);
    }

    @Test
    public void categoriesShowOneCardEachWithItsIcon() throws Exception {
        Category category = fromMenu(1, Category.class);
        List<String> names = titles(category.getWindow().getDecorView(), 11);
        // Eleven cards appear in this fixed order; index 1 is Sports and index 5 is Kids, which
        // cardOpens relies on below.
        assertEquals(Arrays.asList("News", "Sports", "Music", "Movies", "Comedy", "Kids", "Tech", "Travel", "Food",
                "Gaming", "Lifestyle"), names);
        RecyclerView list = category.findViewById(R.id.recyclerView);
        for (int i = 0; i < 11; i++) {
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.thumb)).getDrawable());
        }
        ImageView sports = list.getChildAt(1).findViewById(R.id.thumb);
        // Checks that the Sports card's icon really came from its own drawable resource, not
        // merely that some drawable was set.
        assertEquals(R.drawable.cat_sports, Shadows.shadowOf(sports.getDrawable()).getCreatedFromResId());
    }

    /** VideoList as a category card opens it. */
    private VideoList cardOpens(int position) throws Exception {
        Category category = start(Category.class, null);
        // Waits for all 11 cards to be present before clicking, so getChildAt(position) finds a
        // card.
        titles(category.getWindow().getDecorView(), 11);
        ((RecyclerView) category.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
        return start(VideoList.class, next(VideoList.class));
    }

    @Test
    public void categoryVideosLoadNewestPagedAndPopular() throws Exception {
        VideoList screen = cardOpens(1);
        // Card 1 is Sports, and the screen title carries that name.
        assertEquals("Videos: Sports", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        View newest = tab(screen, 0);
        assertEquals(Arrays.asList("Kuliner Jakarta Malam Hari", "Sate Padang di Jakarta", "Resep Nasi Goreng Kampung",
                "Kopi Pagi di Jakarta"), titles(newest, 4));
        // Scrolling to the bottom of the newest tab loads the next page. Its 2 videos are appended
        // as items 4 and 5 after the first 4.
        bottom((NestedScrollView) newest.findViewById(R.id.nestedScroll));
        assertEquals(Arrays.asList("Resep Soto Betawi", "Resep Kue Lebaran"), titles(newest, 6).subList(4, 6));
        // The page after that is empty, which ends the paging.
        endsAfterAnEmptyPage((NestedScrollView) newest.findViewById(R.id.nestedScroll));

        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The second tab lists the same kind of videos in a different order, loaded only once that
        // tab is selected.
        assertEquals(Arrays.asList("Resep Nasi Goreng Kampung", "Resep Kue Lebaran", "Kuliner Jakarta Malam Hari",
                "Resep Soto Betawi"), titles(tab(screen, 1), 4));
    }

    @Test
    public void anEmptyCategorySaysSo() throws Exception {
        // Card 5 is Kids, whose category has no videos, so its first tab shows the error text
        // instead of a list.
        assertEquals("Error: Video is empty", info(tab(cardOpens(5), 0)));
    }

    @Test
    public void settingsShowTheFolderAndTheChooserBrowsesMakesAFolderAndSelectsIt() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Movies/Old gives one visible folder with a child to browse into, and .hidden checks that
        // dot-folders are not listed.
        assertTrue(new File(root, "Movies/Old").mkdirs() && new File(root, ".hidden").mkdir());
        Setting setting = fromMenu(4, Setting.class);
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // With nothing chosen yet, the save path shown is the public Downloads folder.
        assertEquals(downloads, text(setting, R.id.pathsave));
        assertEquals("Package: com.downloader.vidio", text(setting, R.id.packageName));
        assertEquals("Version: 1.0", text(setting, R.id.appVersion));
        setting.findViewById(R.id.buttonChange).performClick();
        idle();
        Dialog chooser = ((DialogFragment) setting.getFragmentManager().findFragmentByTag("Directory Chooser")).getDialog();
        assertTrue(chooser.isShowing());
        assertEquals(root.getAbsolutePath(), text(chooser, R.id.dirSelectedInfo));
        ListView folders = chooser.findViewById(R.id.directoryList);
        // Only Movies is listed at the root; .hidden is left out.
        assertEquals(1, folders.getCount());
        folders.performItemClick(null, 0, 0);
        assertEquals(new File(root, "Movies").getPath(), text(chooser, R.id.dirSelectedInfo));
        assertEquals("Old", folders.getItemAtPosition(0));
        chooser.findViewById(R.id.dirUp).performClick();
        assertEquals(root.getPath(), text(chooser, R.id.dirSelectedInfo));

        chooser.findViewById(R.id.newDir).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is the first child of the first child of the dialog's custom panel.
        EditText name = (EditText) ((ViewGroup) ((ViewGroup) ask.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        Button create = ask.getButton(DialogInterface.BUTTON_POSITIVE);
        name.setText("abc");
        // "abc" leaves Create disabled while "Clips" enables it, so the name is checked on every
        // change.
        assertFalse(create.isEnabled());
        name.setText("Clips");
        assertTrue(create.isEnabled());
        create.performClick();
        idle();
        assertEquals("Folder Clips created", ShadowToast.getTextOfLatestToast());
        String clips = new File(root, "Clips").getPath();
        // Creating a folder also moves the chooser into it.
        assertEquals(clips, text(chooser, R.id.dirSelectedInfo));

        chooser.findViewById(R.id.buttonSelected).performClick();
        idle();
        assertFalse(chooser.isShowing());
        assertEquals(clips, text(setting, R.id.pathsave));
        // Selecting saves the path both on screen and in SmartPreferences, so later downloads use
        // it.
        assertEquals(clips, new SmartPreferences(app()).getSavePath());
    }

    @Test
    public void chooserWithNoFolderListedSelectsNothing() throws Exception {
        Setting setting = fromMenu(4, Setting.class);
        // Deleting deepest paths first (reverse order) empties each folder before the folder
        // itself is deleted, which removes the whole storage tree.
        String saved = text(setting, R.id.pathsave);
        // the storage root cannot be listed: here it is gone
        Files.walk(Environment.getExternalStorageDirectory().toPath()).sorted(Comparator.reverseOrder())
                .forEach(path -> path.toFile().delete());
        setting.findViewById(R.id.buttonChange).performClick();
        idle();
        Dialog chooser = ((DialogFragment) setting.getFragmentManager().findFragmentByTag("Directory Chooser")).getDialog();
        chooser.findViewById(R.id.buttonSelected).performClick();
        idle();
        // With nothing to list, Select neither closes the chooser nor changes the saved path.
        assertTrue(chooser.isShowing());
        assertEquals(saved, text(setting, R.id.pathsave));
    }

    @Test
    public void storageDialogRecreatedAfterARotationDismissesOnContinue() {
        // Built directly rather than from the menu, so recreate can be called on this controller.
        ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
        new StorageFramework().show(controller.get().getFragmentManager(), "Storage Framework");
        idle();
        controller.recreate();
        idle();
        // After recreate, the fragment manager has restored the dialog under its tag. It is looked
        // up again in the new activity, because the old reference belongs to the destroyed one.
        Dialog dialog = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("Storage Framework")).getDialog();
        dialog.findViewById(R.id.buttonContinue).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
