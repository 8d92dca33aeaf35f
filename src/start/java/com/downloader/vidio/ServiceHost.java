package com.downloader.vidio;

import android.app.Application;
import android.content.Intent;

import com.downloader.vidio.dm.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: it records started services but runs none. This
 * hands every intent started for DownloadService, in order, to one instance created once, as
 * Android would.
 */
public class ServiceHost {

    private DownloadService service;
    private int startId = 0;

    public void deliver(Application app) {
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create().get();
                }
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }
}
