package com.downloader.vidio;

import android.app.Application;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.concurrent.Callable;

import vidio.stub.VidioServer;

import static org.junit.Assert.fail;

/**
 * What the job tests share: the stand-in server with the host setting pointing at it, the host's
 * service delivery, and waiting for the app's background work (AsyncTasks, ffmpeg, images).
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
}
