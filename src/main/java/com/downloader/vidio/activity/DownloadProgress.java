/*
 * Dialog that shows the state of one download, looked up by its id in DownloadDB, and lets the
 * user hide it, stop the download or open the finished file. The constructor publishes the dialog
 * in the static MainActivity.downloadProgress field, and onCreate reads the stored row once and
 * fills the views. setProgressUpdate repeats the same per-state rendering whenever it is called
 * for this dialog's id. The states FINISHED, FAILED and MOVING each get their own layout, and any
 * other state counts as still downloading, with its size read from the partial file on disk. The
 * Cancel button doubles as Open once the download has finished.
 */
package com.downloader.vidio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.dm.DownloadService;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProgress extends Dialog{

    private final String fileid;
    private final Context context;
    private final Activity activity;
    private DownloadDB downloadDB;
    private Resources res;
    private GlobalUtils globalUtils;
    private ProgressBar progress;
    private TextView textProgress, progressInfo, statusProgress;
    private boolean copyFile;
    private Button cancel;
    /**
     * Absolute path of the public Downloads directory; while copyFile is true a running download's
     * partial file is looked for here instead of in its stored filepath.
     */
    private final String tmpPath;
    public DownloadProgress(Context context, String fileid) {
        super(context);
        this.context = context;
        this.fileid = fileid;
        // The cast means the dialog can only be built from an Activity context; any other Context
        // throws ClassCastException here.
        this.activity = (Activity) context;
        // Makes this instance reachable through the static field, so code holding that field can
        // push changes through setProgressUpdate.
        MainActivity.downloadProgress = this;
        this.tmpPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);
        res = context.getResources();
        downloadDB = new DownloadDB(context);
        globalUtils = new GlobalUtils(context);
        SmartPreferences smartPreferences = new SmartPreferences(context);
        // Read once per onCreate; a later change to the preference does not affect a dialog
        // already created.
        copyFile = smartPreferences.getCopyFile();
        progress = (ProgressBar)findViewById(R.id.progress);
        textProgress = (TextView)findViewById(R.id.textProgress);
        statusProgress = (TextView)findViewById(R.id.statusProgress);
        Button hide = (Button)findViewById(R.id.hide);
        cancel = (Button)findViewById(R.id.cancel);
        progressInfo = (TextView)findViewById(R.id.progressInfo);

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        // Default action closes the dialog and asks DownloadService to stop this fileid; the
        // FINISHED branch below replaces this listener with one that opens the file.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_STOP);
                intent.putExtra("fileid", fileid);
                context.startService(intent);
            }
        });

        // Unknown ids skip all state handling and only show the error text built from the id.
        if (downloadDB.check(fileid)){
            HashMap<String, String> dataDownload = downloadDB.getDataDownload(fileid);
            final String filename = dataDownload.get("filename");
            final String filepath = dataDownload.get("filepath");
            String state = dataDownload.get("state");
            String infoprogress = dataDownload.get("progress");
            String msg = dataDownload.get("msg");
            final String width = dataDownload.get("width");
            final String height = dataDownload.get("height");
            statusProgress.setText(state);

            // StringUtils.equals is null-safe, so a missing state matches none of the three names
            // and falls through to the in-progress branch.
            if (StringUtils.equals(state, "FINISHED")){
                progress.setIndeterminate(false);
                progress.setProgress(100);
                cancel.setText(res.getString(R.string.open));
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShowing()) {
                            dismiss();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // The path is rebuilt from the stored parts, e.g. filepath
                            // "/sdcard/Movies" and filename "a.mp4" give "/sdcard/Movies/a.mp4".
                            File file = new File(filepath+"/"+filename);
                            // A finished row whose file was deleted or moved since then gets a
                            // toast naming the file and folder instead of opening the player.
                            if (file.exists()){
                                jsonObject.put("streamUrl", "file://"+file.getAbsolutePath());
                                jsonObject.put("streamWidth", width);
                                jsonObject.put("streamHeight", height);
                                String thumb = dataDownload.get("thumb");
                                Intent intent = new Intent(context, VideoPlayer.class);
                                intent.putExtra("streamData", jsonObject.toString());
                                intent.putExtra("videoThumb", thumb);
                                intent.putExtra("videoTitle", filename);
                                context.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            } else {
                                Toast.makeText(context, res.getString(R.string.downloadprogress_filenotexists, filename, filepath), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                progressInfo.setText(filename);
                // Finished and moving downloads take their size from the database rather than from
                // the file.
                Long size = downloadDB.getSize(fileid);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "FAILED")){
                progress.setIndeterminate(false);
                progress.setProgress(0);
                progressInfo.setText(msg);
                // A failed download shows its stored message and a fixed "0 Kb" size.
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0 Kb"));
            } else if (StringUtils.equals(state, "MOVING")){
                // Stopping is blocked while a file is being moved.
                cancel.setEnabled(false);
                // The size comes from the database because the file is in transit between
                // locations.
                Long size = downloadDB.getSize(fileid);
                progressInfo.setText(filename);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size)));
            } else {
                // Any other state is treated as in progress; the size is the current length of the
                // partial file, which File.length reports as 0 when the file is not there yet.
                File file;
                if (copyFile){
                    file = new File(tmpPath+"/"+filename);
                } else {
                    file = new File(filepath+"/"+filename);
                }
                long size = file.length();
                // Here the progress text stored for the row is shown instead of the filename.
                progressInfo.setText(infoprogress);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size)));
            }
        } else {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            progressInfo.setText(res.getString(R.string.general_error, "Download "+fileid+" not found"));
        }
    }

    /**
     * Must run only after onCreate, because downloadDB, res and the views are assigned there;
     * calls for any other id are ignored.
     */
    public void setProgressUpdate(final String fid){
        if (StringUtils.equals(fileid, fid)){
            HashMap<String, String> dataDownload = downloadDB.getDataDownload(fid);
            final String filename = dataDownload.get("filename");
            final String filepath = dataDownload.get("filepath");
            // State, progress and message are read through separate DB getters instead of from the
            // map, so they reflect the latest stored values.
            String state = downloadDB.getState(fid);
            String infoprogress = downloadDB.getProgress(fid);
            String msg = downloadDB.getMsg(fid);
            final String width = dataDownload.get("width");
            final String height = dataDownload.get("height");
            statusProgress.setText(state);

            if (StringUtils.equals(state, "FINISHED")){
                progress.setIndeterminate(false);
                progress.setProgress(100);
                cancel.setText(res.getString(R.string.open));
                // Re-enables the button, which an earlier MOVING update may have disabled, so it
                // can act as Open.
                cancel.setEnabled(true);
                // Same open-in-player behaviour as in onCreate, built from this update's row.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShowing()) {
                            dismiss();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject();
                            File file = new File(filepath+"/"+filename);
                            Log.i("CHECK", "file://"+file.getAbsolutePath());
                            if (file.exists()){
                                jsonObject.put("streamUrl", "file://"+file.getAbsolutePath());
                                jsonObject.put("streamWidth", width);
                                jsonObject.put("streamHeight", height);
                                String thumb = dataDownload.get("thumb");
                                Intent intent = new Intent(context, VideoPlayer.class);
                                intent.putExtra("streamData", jsonObject.toString());
                                intent.putExtra("videoThumb", thumb);
                                intent.putExtra("videoTitle", filename);
                                context.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            } else {

                                Toast.makeText(context, res.getString(R.string.downloadprogress_filenotexists, filename, filepath), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                progressInfo.setText(filename);
                Long size = downloadDB.getSize(fileid);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "FAILED")){
                progress.setIndeterminate(false);
                progress.setProgress(0);
                progressInfo.setText(msg);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0 Kb"));
            } else if (StringUtils.equals(state, "MOVING")){
                // The button stays disabled until a later update reaches FINISHED, which is the
                // only branch that enables it again.
                cancel.setEnabled(false);
                Long size = downloadDB.getSize(fileid);
                progressInfo.setText(filename);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size)));
            } else {
                File file;
                if (copyFile){
                    file = new File(tmpPath+"/"+filename);
                } else {
                    file = new File(filepath+"/"+filename);
                }
                // Reads the partial file's length at each call, so the shown size grows with
                // repeated updates.
                long size = file.length();
                progressInfo.setText(infoprogress);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size)));
            }
        }
    }
}
