/*
 * Drives MainActivity through Robolectric against the local server from JobBase and checks what
 * each user action leads to: services queued at launch, screens started with their extras, toasts,
 * dialogs and view visibility. Most tests start from main(), so next() then sees only the screens
 * the action under test starts. go, toastWaits and search wrap steps several tests repeat. search
 * passes the captured intent to start(), so the Search screen is built and loads its rows from the
 * server. The permission test uses start() directly and answers the request by calling
 * onRequestPermissionsResult itself.
 */
package com.downloader.vidio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.downloader.vidio.activity.Category;
import com.downloader.vidio.activity.DownloadList;
import com.downloader.vidio.activity.FavoriteList;
import com.downloader.vidio.activity.MainActivity;
import com.downloader.vidio.activity.Search;
import com.downloader.vidio.activity.Setting;
import com.downloader.vidio.activity.Users;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.db.FavoriteDB;
import com.downloader.vidio.dm.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen, its links and search, the options menu and the permission request. */
public class MainJobsTest extends JobBase {

    /**
     * Polls rather than asserting once, because a toast that follows a server reply appears only
     * after background work. A null latest toast simply fails the equals check and keeps the loop
     * going until waitFor's time limit fails the test.
     */
    private void toastWaits(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Types a link and presses the button, which must be enabled for a person to press it. */
    private void go(Activity main, String link) {
        ((EditText) main.findViewById(R.id.editTextTransload)).setText(link);
        Button button = main.findViewById(R.id.buttonTransload);
        // performClick runs the click listener even on a disabled View, so this check is what
        // limits the test to presses a person could make; the link is the assertion message, so a
        // failure names the link.
        assertTrue(link, button.isEnabled());
        button.performClick();
    }

    /**
     * Builds the exact toast text expected for a rejected link, with c the case marker; for
     * example, code("#3") gives the message ending in "(#3)".
     */
    private static String code(String c) {
        return "Not a valid vidio.com profile or watch link (" + c + ")";
    }

    @Test
    public void launchShowsTheMainScreenAndLoadsTheLibrary() throws Exception {
        // Resolving the launcher intent from the package manager also checks that MainActivity is
        // the launch entry; the activity is then built with that intent.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Peeked right after setup and before idle(), which hands queued services to the host, so
        // the library-load request is still visible here.
        Intent service = Shadows.shadowOf(app()).peekNextStartedService();
        assertEquals(DownloadService.DOWNLOAD_LOAD_LIBRARY, service.getAction());
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.editTextTransload).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.editTextTransload_search).getVisibility());
        // Both action buttons start disabled because their text fields are empty.
        assertFalse(main.findViewById(R.id.buttonTransload).isEnabled());
        assertFalse(main.findViewById(R.id.buttonSearch).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.buttonFavorite).getVisibility());

        // Writes one favorite straight into FavoriteDB, then builds a new main screen, which must
        // now show the favorites button, unlike the first screen built with no rows.
        new FavoriteDB(app()).add("1001", "video", "Kuliner Jakarta Malam Hari", "", "");
        MainActivity again = main();
        assertEquals(View.VISIBLE, again.findViewById(R.id.buttonFavorite).getVisibility());
        again.findViewById(R.id.buttonFavorite).performClick();
        next(FavoriteList.class);
    }

    @Test
    public void offlineLaunchShowsTheNoInternetPanelAndOnlyExit() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity service report no connection for the
        // activity built next.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before idle(): offline, the screen queues no library service and requests no
        // permissions.
        assertNull(Shadows.shadowOf(app()).peekNextStartedService());
        assertNull(Shadows.shadowOf(main).getLastRequestedPermission());
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noinet).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nestedScroll).getVisibility());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Ids 0 to 4 are the items that open screens in menuItemsOpenTheirScreensAndExitItsDialog;
        // all are hidden here, and only 5, the exit item, stays visible.
        for (int id = 0; id < 5; id++) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.search).isVisible());
        assertTrue(menu.findItem(5).isVisible());
        menu.performIdentifierAction(5, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profileLinkOpensUsers() throws Exception {
        // The test expects the profile link's name to come back as user id 101 in the userID
        // extra.
        go(main(), "https://www.vidio.com/@budi");
        assertEquals("101", next(Users.class).getStringExtra("userID"));
    }

    @Test
    public void watchLinkOpensViewVideoByImeGo() throws Exception {
        MainActivity main = main();
        EditText link = main.findViewById(R.id.editTextTransload);
        link.setText("https://www.vidio.com/watch/123-some-slug");
        // Sends the keyboard's Go action instead of pressing the button; the number before the
        // dash in the slug, 123, must arrive as the videoId extra.
        link.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("123", next(ViewVideo.class).getStringExtra("videoId"));
    }

    @Test
    public void badLinksKeepTheButtonOffOrToastTheirCode() throws Exception {
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.editTextTransload)).setText("https://www.example.com/@budi");
        // Set directly rather than through go(), because a link with another host leaves the
        // button disabled and go() would fail its enabled check.
        assertFalse(main.findViewById(R.id.buttonTransload).isEnabled());
        // Each link from here on passes the button check but is rejected later, each with its own
        // case code from #1 to #5; waiting for each toast before typing the next link keeps the
        // matches in order.
        go(main, "https://www.vidio.com/@");
        toastWaits(code("#1"));
        go(main, "https://www.vidio.com/watch/");
        toastWaits(code("#2"));
        go(main, "https://www.vidio.com/live");
        toastWaits(code("#3"));
        // the server has no such route: an error reply
        go(main, "https://www.vidio.com/@budi/videos");
        toastWaits(code("#4"));
        go(main, "https://www.vidio.com/@nobody");
        toastWaits(code("#5"));
        // None of the rejected links may have started a screen.
        assertNull(Shadows.shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void clipboardLinkIsFilledIn() {
        // The clip is set before main() builds the screen, because the test expects the link field
        // to be filled when the screen is created and the button to be enabled by it.
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.vidio.com/watch/1001-kuliner"));
        MainActivity main = main();
        assertEquals("https://www.vidio.com/watch/1001-kuliner", text(main, R.id.editTextTransload));
        assertTrue(main.findViewById(R.id.buttonTransload).isEnabled());
    }

    /** Search as the main screen's search box opens it. */
    private Search search(String query) throws Exception {
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.editTextTransload_search)).setText(query);
        // Like go(), asserts the button is enabled before clicking; the query extra is then
        // checked on the intent that Search is built from.
        assertTrue(main.findViewById(R.id.buttonSearch).isEnabled());
        main.findViewById(R.id.buttonSearch).performClick();
        Intent intent = next(Search.class);
        assertEquals(query, intent.getStringExtra("query"));
        return start(Search.class, intent);
    }

    @Test
    public void searchListsPlayableMatchesAndPagesUntilAnEmptyPage() throws Exception {
        View search = search("jakarta").getWindow().getDecorView();
        // 1004 (unpublished) and 1006 (unplayable) are left out
        assertEquals(Arrays.asList("Kuliner Jakarta Malam Hari", "Berita Pagi Jakarta", "Sate Padang di Jakarta",
                "Berita Malam Jakarta"), titles(search, 4));
        // The first page holds four rows; scrolling to the bottom asks for page two, which adds
        // three more.
        NestedScrollView scroll = search.findViewById(R.id.nestedScroll);
        bottom(scroll);
        // titles waits until all seven rows are laid out; subList(4, 7) keeps only the three from
        // the second page.
        assertEquals(Arrays.asList("Kopi Pagi di Jakarta", "Konser Musik Jakarta", "Macet Jakarta Pagi Ini"),
                titles(search, 7).subList(4, 7));
        // The third request returns an empty page, and a further scroll must not show another
        // progress dialog.
        endsAfterAnEmptyPage(scroll);
    }

    @Test
    public void searchWithoutMatchTellsNotFound() throws Exception {
        // A query with no match leaves the list empty and shows the info panel with the query
        // quoted.
        assertEquals("No videos found for \"zzzz\"", info(search("zzzz").getWindow().getDecorView()));
    }

    @Test
    public void toolbarSearchViewOpensSearchOrToastsAShortQuery() throws Exception {
        MainActivity main = main();
        SearchView view = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Passing true submits the query as the keyboard's search key would; a rejected query
        // gives a toast and starts no screen.
        view.setQuery("a b c", true);
        assertEquals("Type more than 3 letters to search", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(app()).getNextStartedActivity());
        view.setQuery("berita", true);
        assertEquals("berita", next(Search.class).getStringExtra("query"));
    }

    @Test
    public void menuItemsOpenTheirScreensAndExitItsDialog() throws Exception {
        MainActivity main = main();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The item id is the array index, so ids 0 to 4 open these screens in order; id 0 reopens
        // MainActivity itself.
        Class<?>[] screens = {MainActivity.class, Category.class, DownloadList.class, FavoriteList.class, Setting.class};
        for (int id = 0; id < screens.length; id++) {
            menu.performIdentifierAction(id, 0);
            next(screens[id]);
        }
        // Id 5 starts no screen; it shows the exit dialog checked below.
        menu.performIdentifierAction(5, 0);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(View.VISIBLE, exit.findViewById(R.id.exitInfo).getVisibility());
        // without an ad one of the two buttons is hidden, the other is Exit
        assertTrue(exit.findViewById(R.id.buttonLeft).getVisibility() != exit.findViewById(R.id.buttonRight).getVisibility());
    }

    @Test
    public void firstOnlineStartAsksForPermissionsAndAgainOnDenial() {
        MainActivity main = start(MainActivity.class, null);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main).getLastRequestedPermission();
        // A first start with none of these granted asks for all three in one request.
        String[] wanted = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(wanted, asked.requestedPermissions);
        // Only the phone permission is denied; with its rationale flag set, the app must ask again
        // for the same three and toast why.
        int[] phoneDenied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED};
        Shadows.shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, true);
        main.onRequestPermissionsResult(asked.requestCode, wanted, phoneDenied);
        ShadowActivity.PermissionsRequest again = Shadows.shadowOf(main).getLastRequestedPermission();
        // assertNotSame shows a new request was recorded rather than the first one still being the
        // last.
        assertNotSame(asked, again);
        assertArrayEquals(wanted, again.requestedPermissions);
        assertEquals("The app needs storage and phone permissions to save videos.", ShadowToast.getTextOfLatestToast());

        // denied for good: the system shows no more requests, so the app toasts and stops asking
        Shadows.shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, false);
        // Clearing toasts makes the next assertion prove that this second result showed the toast
        // again.
        ShadowToast.reset();
        main.onRequestPermissionsResult(again.requestCode, wanted, phoneDenied);
        // assertSame shows no new request was made once the rationale flag is false.
        assertSame(again, Shadows.shadowOf(main).getLastRequestedPermission());
        assertEquals("The app needs storage and phone permissions to save videos.", ShadowToast.getTextOfLatestToast());

        // With all three granted, a new main screen requests nothing.
        Shadows.shadowOf(app()).grantPermissions(wanted);
        assertNull(Shadows.shadowOf(start(MainActivity.class, null)).getLastRequestedPermission());
    }
}
