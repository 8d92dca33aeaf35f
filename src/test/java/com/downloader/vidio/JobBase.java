package com.downloader.vidio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.downloader.vidio.activity.MainActivity;
import com.downloader.vidio.activity.ViewVideo;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import vidio.stub.VidioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * What the job tests share: the stand-in server with the host setting pointing at it, the host's
 * service delivery, waiting for the app's background work (AsyncTasks, ffmpeg, images), and the
 * steps several job tests take the same way (screens, lists, texts, paging, ViewVideo's menu).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {

    protected static VidioServer server;
    protected final ServiceHost host = new ServiceHost();

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = VidioServer.start();
        }
        System.setProperty("vidio.host", server.url());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and hands started services to the host until nothing is left. */
    protected void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        host.deliver(app());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for work that finishes on other threads. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The launched main screen, its permission request put aside. */
    protected MainActivity main() {
        MainActivity main = start(MainActivity.class, null);
        Shadows.shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    /** Waits for the next screen the app starts and checks it is of the given class. */
    protected Intent next(final Class<?> type) throws Exception {
        final Intent[] got = new Intent[1];
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                got[0] = Shadows.shadowOf(app()).getNextStartedActivity();
                return got[0] != null;
            }
        });
        assertEquals(type.getName(), got[0].getComponent().getClassName());
        return got[0];
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Waits until root shows its info panel and returns the panel's text. */
    protected String info(final View root) throws Exception {
        waitFor("info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return root.findViewById(R.id.info).getVisibility() == View.VISIBLE;
            }
        });
        return text(root, R.id.textinfo);
    }

    /** Waits until the list in root holds n rows and has laid them out. */
    protected RecyclerView rows(View root, final int n) throws Exception {
        final RecyclerView list = root.findViewById(R.id.recyclerView);
        waitFor(n + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == n && list.getChildCount() == n;
            }
        });
        return list;
    }

    /** The names of the n rows of the list in root, once it holds them. */
    protected List<String> titles(View root, int n) throws Exception {
        RecyclerView list = rows(root, n);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            titles.add(text(list.getChildAt(i), R.id.name));
        }
        return titles;
    }

    /** Scrolls the list to its very bottom, as a person's fling ends there. */
    protected static void bottom(NestedScrollView scroll) {
        View kid = scroll.getChildAt(scroll.getChildCount() - 1);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, kid.getBottom() - scroll.getHeight());
    }

    /** At the bottom after the last page: one more request comes back empty, then none. */
    protected void endsAfterAnEmptyPage(NestedScrollView scroll) throws Exception {
        final Dialog progress = ShadowDialog.getLatestDialog();
        int shown = ShadowDialog.getShownDialogs().size();
        bottom(scroll);
        assertEquals("page 3 asked", shown + 1, ShadowDialog.getShownDialogs().size());
        waitFor("page 3", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        bottom(scroll);
        assertEquals("no page after the empty one", shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /** Opens ViewVideo for the id and waits for its related list and stream buttons. */
    protected ViewVideo openVideo(String id) throws Exception {
        final ViewVideo a = Robolectric.buildActivity(ViewVideo.class,
                new Intent(app(), ViewVideo.class).putExtra("videoId", id)).setup().get();
        final RecyclerView related = a.findViewById(R.id.recyclerView);
        waitFor("video " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return related.getAdapter() != null && buttons(a).size() == 3
                        && a.findViewById(R.id.playIcon).getVisibility() == View.VISIBLE;
            }
        });
        return a;
    }

    /** The buttons ViewVideo added to its floating menu, in order. */
    protected static List<FloatingActionButton> buttons(ViewVideo a) {
        FloatingActionMenu menu = a.findViewById(R.id.menuOption);
        List<FloatingActionButton> list = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View v = menu.getChildAt(i);
            if (v instanceof FloatingActionButton && ((FloatingActionButton) v).getLabelText() != null) {
                list.add((FloatingActionButton) v);
            }
        }
        return list;
    }
}
