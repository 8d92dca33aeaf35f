/*
 * Runs downloads in the background, one DownloadThread per fileid, driven by intents sent to this
 * started service. onCreate takes the FFmpeg instance and starts loading its binary, and
 * loadbinary turns true only in the load callback. onStartCommand dispatches on the action: start
 * replaces any thread for the fileid, stop kills the running command and broadcasts a result, and
 * load library retries the binary load. Every thread receives the same FFmpeg instance.
 */
package com.downloader.vidio.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadService extends Service {

    /**
     * Action strings shared by the intents this service receives and the broadcasts it and
     * DownloadThread send.
     */
    public static String
            DOWNLOAD_START = "DOWNLOAD_START",
            DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE",
            DOWNLOAD_STOP = "DOWNLOAD_STOP",
            DOWNLOAD_STOP_RESULT = "DOWNLOAD_STOP_RESULT",
            DOWNLOAD_FINISH = "DOWNLOAD_FINISH",
            DOWNLOAD_LOAD_LIBRARY = "DOWNLOAD_LOAD_LIBRARY";
    private Context context;
    /**
     * Threads started for each fileid; created on the first onStartCommand and used by stop to
     * find the thread to end.
     */
    private HashMap<String, DownloadThread> listDownload;
    private FFmpeg ffmpeg;
    /**
     * Set only by the load callbacks; while false, startDownload fails every request at once.
     */
    private boolean loadbinary = false;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        ffmpeg = FFmpeg.getInstance(this);
        if (!loadbinary) {
            setLoadbinary();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (listDownload == null) {
            listDownload = new HashMap<>();
        }

        if (intent != null && intent.getAction() != null) {
            String getAction = intent.getAction();
            String fileid = intent.getStringExtra("fileid");

            // Start and stop need a non-empty fileid; the load library action works without one.
            if (fileid != null && !fileid.isEmpty()) {
                if (StringUtils.equals(getAction, DOWNLOAD_START)) {
                    startDownload(fileid);
                }

                if (StringUtils.equals(getAction, DOWNLOAD_STOP)) {
                    stopDownload(fileid);
                }
            }

            if (StringUtils.equals(getAction, DOWNLOAD_LOAD_LIBRARY) && !loadbinary) {
                setLoadbinary();
            }
        }

        // The system is not asked to recreate the service just to redeliver this intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setLoadbinary() {
        try {
            // loadbinary changes only inside these callbacks, so a start handled before onSuccess
            // runs still fails.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    loadbinary = false;
                }

                @Override
                public void onSuccess() {
                    loadbinary = true;
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
        }
    }

    private void startDownload(String fileid) {
        // Stop and drop any previous download for the same file before starting again
        if (listDownload.get(fileid) != null) {
            DownloadThread downloadThread = listDownload.get(fileid);
            if (downloadThread != null) {
                downloadThread.downloadRemove();
            }
            listDownload.remove(fileid);
        }

        DownloadThread downloadThread = new DownloadThread(context, fileid, ffmpeg);
        // Until the binary has loaded, nothing can run: the download is marked FAILED and its
        // failure broadcast, so it can be started again.
        if (loadbinary) {
            downloadThread.downloadStart();

            listDownload.put(fileid, downloadThread);
        } else {
            // The failing thread is not stored in listDownload, so a later stop for this fileid
            // reports that no thread was found.
            downloadThread.setError(true);
            downloadThread.setErrorMsg("FFMPEG binary not loaded");
            downloadThread.downloadStart();
        }
    }

    private void stopDownload(String fileid) {
        String info = "";
        DownloadThread downloadThread = listDownload.get(fileid);
        if (downloadThread != null) {
            downloadThread.downloadRemove();
            listDownload.remove(fileid);
            info += "Remove Thead Success\n";
        } else {
            info += "Thead not found\n";
        }

        // The reply carries the fileid and a text saying whether a thread was found and removed.
        Intent intent = new Intent(DownloadService.DOWNLOAD_STOP_RESULT);
        intent.putExtra("fileid", fileid);
        intent.putExtra("info", info);
        context.sendBroadcast(intent);
    }
}
