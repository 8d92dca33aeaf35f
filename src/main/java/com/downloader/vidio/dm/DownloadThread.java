/*
 * Carries out one download for a fileid whose url, filename and filepath are stored in DownloadDB.
 * The constructor reads that record and the copy preferences, picks the target file and creates a
 * Thread only when no step failed; failures are kept in error and errorMsg, not thrown.
 * downloadStart then runs run on that thread or writes FAILED at once. run records an existing
 * non-empty file as done or has FFmpeg remux the url into the target, and its callbacks write
 * progress and state to DownloadDB and broadcast DOWNLOAD_UPDATE after each change. With the copy
 * preference on, the file lands in the public Downloads folder first and copyFile moves it into
 * the chosen document tree.
 */
package com.downloader.vidio.dm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.utils.SmartPreferences;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class DownloadThread implements Runnable {
    /**
     * Set by the first failing step and by a failed remux; once true, the constructor skips its
     * remaining checks and onFinish does nothing.
     */
    private boolean error = false;
    private final DownloadDB downloadDB;
    private final Context context;
    private final String fileid, defaultPath, treeUri;
    private String filename, path, url, errorMsg;
    /**
     * Read once from SmartPreferences in the constructor, so a later change affects only threads
     * built after it.
     */
    private final boolean copyFile;
    /**
     * Length of the target file; zero means nothing usable is there yet and FFmpeg has to run.
     * copyFile divides by it to get a percentage.
     */
    private long fileSize = 0;
    private File filePath;
    /**
     * Created only by proccessData when every check passed and ffmpeg is set; null makes
     * downloadStart mark the download FAILED.
     */
    private Thread thread;
    private FFmpeg ffmpeg;

    public DownloadThread(Context context, String fileid, FFmpeg ffmpeg) {
        this.context = context;
        this.fileid = fileid;
        this.ffmpeg = ffmpeg;

        downloadDB = new DownloadDB(context);

        SmartPreferences smartPreferences = new SmartPreferences(context);
        copyFile = smartPreferences.getCopyFile();
        treeUri = smartPreferences.getTreeUri();

        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        defaultPath = downloadPath.getAbsolutePath();
        if (!downloadPath.exists()) {
            // mkdir creates only the last folder, so this fails if its parent is missing too.
            if (!downloadPath.mkdir()) {
                setError(true);
                setErrorMsg("Cannot create default download folder\n" + defaultPath);
            }
        }

        // Checks run in order and stop at the first failure, so errorMsg describes that first
        // problem only.
        if (!getError()) {
            if (fileid == null || fileid.isEmpty()) {
                setError(true);
                setErrorMsg("File ID is null or empty");
            } else {
                if (downloadDB.check(fileid)) {
                    HashMap<String, String> dwlData = downloadDB.getDataDownload(fileid);
                    if (dwlData == null || dwlData.size() == 0) {
                        setError(true);
                        setErrorMsg("Cannot get data from file id " + fileid);
                    } else {
                        url = dwlData.get("url");
                        filename = dwlData.get("filename");
                        path = dwlData.get("filepath");
                        // All three values must be non-empty; the message lists them so a missing
                        // one is visible in the stored error.
                        if (url == null || url.isEmpty() || filename == null || filename.isEmpty() || path == null || path.isEmpty()) {
                            setError(true);
                            setErrorMsg("Missing Download Data" + "\n" +
                                    "Url : " + url + "\n" +
                                    "filename : " + filename + "\n" +
                                    "filepath : " + path);
                        } else {
                            proccessData();
                        }
                    }
                } else {
                    setError(true);
                    setErrorMsg("File ID " + fileid + " not found in Download DB");
                }
            }
        }
    }

    private void proccessData() {
        // With copyFile on, FFmpeg writes into the Downloads folder and copyFile later moves the
        // result to path; otherwise it writes straight into path.
        if (copyFile) {
            filePath = new File(defaultPath + "/" + filename);
            if (filePath.exists()) {
                // An empty leftover file keeps fileSize at 0, so run downloads again and the -y
                // flag lets FFmpeg overwrite it.
                if (filePath.length() != 0) {
                    fileSize = filePath.length();
                }
            }
        } else {
            filePath = new File(path + "/" + filename);
            if (filePath.exists()) {
                if (filePath.length() != 0) {
                    fileSize = filePath.length();
                }
            }
        }

        if (ffmpeg != null) {
            // The thread is named after the fileid; it is built here but only started by
            // downloadStart.
            thread = new Thread(this, fileid);
        } else {
            setError(true);
            setErrorMsg("FFMPEG NULL");
        }
    }

    @Override
    public void run() {
        if (getError()) {
            downloadDB.updateProgress(fileid, "Download Failed");

            downloadDB.updateState("FAILED", fileid);
            downloadDB.updateMsg(fileid, getErrorMsg());

            updateIntent();

            Toast.makeText(context, context.getResources().getString(R.string.general_error, getErrorMsg()), Toast.LENGTH_LONG).show();
        } else {
            // A file that already has content is taken as downloaded: its size is stored and it is
            // copied or marked FINISHED without running FFmpeg.
            if (fileSize != 0) {
                downloadDB.updateSize(fileid, String.valueOf(fileSize));
                if (copyFile) {
                    copyFile();
                } else {
                    downloadDB.updateState("FINISHED", fileid);
                    updateIntent();

                    refreshMedia(path + "/" + filename);
                }
            } else {
                // Remux the stream into the target file without re-encoding
                String[] cmd = new String[]{"-y", "-i", url, "-acodec", "copy", "-bsf:a", "aac_adtstoasc",
                        "-vcodec", "copy", filePath.getAbsolutePath()};

                try {
                    // Once the command runs, state changes only in these callbacks: onStart sets
                    // DOWNLOADING, onFailure FAILED, and onFinish FINISHED or hands over to
                    // copyFile.
                    ffmpeg.execute(cmd, new FFmpegExecuteResponseHandler() {
                        @Override
                        public void onSuccess(String message) {
                            downloadDB.updateProgress(fileid, "Download Success");
                            updateIntent();
                        }

                        @Override
                        public void onProgress(String message) {
                            // Only FFmpeg's frame status lines are stored as progress text, so its
                            // other output does not overwrite it.
                            if (message.contains("frame=")) {
                                downloadDB.updateProgress(fileid, message);
                                updateIntent();
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            setError(true);
                            downloadDB.updateProgress(fileid, "Download Failed");

                            downloadDB.updateState("FAILED", fileid);
                            downloadDB.updateMsg(fileid, "Download Failed, please try again");

                            updateIntent();
                        }

                        @Override
                        public void onStart() {
                            downloadDB.updateProgress(fileid, "Download Start");

                            downloadDB.updateState("DOWNLOADING", fileid);

                            updateIntent();
                        }

                        // Runs after both success and failure; a failed remux stays FAILED.
                        @Override
                        public void onFinish() {
                            if (getError()) {
                                return;
                            }
                            downloadDB.updateProgress(fileid, "Download Finish");

                            // The size is read from the produced file here because copyFile needs
                            // it to compute its percentage.
                            fileSize = filePath.length();
                            downloadDB.updateSize(fileid, String.valueOf(fileSize));

                            updateIntent();

                            if (copyFile) {
                                copyFile();
                            } else {
                                refreshMedia(path + "/" + filename);

                                downloadDB.updateState("FINISHED", fileid);
                            }
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                    // Every thread the service makes shares this FFmpeg instance, so a download
                    // started while another command is running ends up here as FAILED.
                    setErrorMsg(e.getMessage());

                    downloadDB.updateProgress(fileid, "Download Failed");

                    downloadDB.updateState("FAILED", fileid);
                    downloadDB.updateMsg(fileid, getErrorMsg());

                    updateIntent();
                }
            }
        }
    }

    /**
     * Called by DownloadService right after construction; without a thread or with an error it
     * records FAILED with the error message and broadcasts the change.
     */
    public void downloadStart() {
        if (thread != null && !getError()) {
            thread.start();
        } else {
            downloadDB.updateState("FAILED", fileid);
            downloadDB.updateMsg(fileid, getErrorMsg());

            updateIntent();
        }
    }

    /**
     * Ends the running FFmpeg command if any; it writes no state to DownloadDB itself.
     */
    public void downloadRemove() {
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
    }

    /**
     * The broadcast carries only the fileid; the progress and state it signals are the values just
     * written to DownloadDB.
     */
    private void updateIntent() {
        Intent intent = new Intent(DownloadService.DOWNLOAD_UPDATE);
        intent.putExtra("fileid", fileid);
        context.sendBroadcast(intent);
    }

    // Copies the file from the default download folder into the chosen document tree
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void copyFile() {
        File file;
        DocumentFile documentFile;

        downloadDB.updateState("MOVING", fileid);

        ContentResolver resolver = this.context.getContentResolver();

        updateIntent();

        file = new File(defaultPath + "/" + filename);
        File savedFile = new File(path + "/" + filename);

        Uri uri = Uri.parse(treeUri);

        OutputStream outNew = null;
        BufferedInputStream br = null;
        boolean copied = false;
        try {
            Uri newFileUri = null;

            documentFile = DocumentFile.fromTreeUri(this.context, uri);
            // When a file with this name already exists under path, the same-named document in the
            // tree is deleted first so the copy replaces it.
            if (savedFile.exists()) {
                for (DocumentFile documentFiles : documentFile.listFiles()) {
                    if (documentFiles.getName().equals(filename)) {
                        DocumentsContract.deleteDocument(context.getContentResolver(), documentFiles.getUri());

                        break;
                    }
                }
            }

            // On Lollipop and later the document is created through DocumentsContract under the
            // tree's root document; KitKat uses DocumentFile.createFile. Both use the video/mp4
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri newDocumentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                newFileUri = DocumentsContract.createDocument(resolver, newDocumentUri, "video/mp4", filename);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DocumentFile newFile = documentFile.createFile("video/mp4", filename);
                newFileUri = newFile.getUri();
            }

            if (newFileUri == null) {
                // An early return still runs the finally block below, which marks the download
                // FAILED and keeps the source, as nothing was copied.
                return;
            }

            outNew = resolver.openOutputStream(newFileUri);
            if (outNew == null) {
                return;
            }

            FileInputStream fis = new FileInputStream(file);
            br = new BufferedInputStream(fis);
            byte[] bt = new byte[1024];
            // percen first holds the byte count from read, then is overwritten with the rounded
            // percentage; the loop condition reads into it again before each use.
            int percen, lastPercen = 0;
            int copiedBytes = 0;
            while ((percen = br.read(bt)) > 0) {
                copiedBytes += percen;
                outNew.write(bt, 0, percen);

                // Rounded percentage, e.g. 512000 of 1024000 bytes gives 50.0 plus 0.5 = 50.5,
                // cast to 50; a broadcast goes out only when this number changes, so about one per
                // percent.
                percen = (int) (((copiedBytes * 100.0 / fileSize) + 0.5));
                if (lastPercen != percen) {
                    lastPercen = percen;

                    updateIntent();
                }
            }
            copied = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit. The temporary copy in Downloads is removed only once the copy
            // succeeded; otherwise it stays there and the download is FAILED.
            if (copied) {
                file.delete();
                downloadDB.updateState("FINISHED", fileid);
            } else {
                downloadDB.updateState("FAILED", fileid);
                downloadDB.updateMsg(fileid, "Cannot copy the file, it stays in\n" + defaultPath);
            }

            // The scan and broadcast run on success and failure alike, after the final state is
            // written.
            refreshMedia(path + "/" + filename);
            updateIntent();

            // Streams are closed last; an IOException while closing is ignored, as the result is
            // already recorded.
            try {
                if (br != null) {
                    br.close();
                }
                if (outNew != null) {
                    outNew.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void refreshMedia(String filepath) {
        File file = new File(filepath);
        // From KitKat on, the file is announced with a scan broadcast and also passed to
        // MediaScannerConnection, whose completion callback does nothing; older versions send a
        // media mounted broadcast for the path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

            MediaScannerConnection.scanFile(context, new String[]{filepath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        } else {
            Uri contentUri = Uri.parse("file://" + filepath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Package-private so DownloadService can mark a thread failed before calling downloadStart.
     */
    void setError(boolean error) {
        this.error = error;
    }

    private boolean getError() {
        return error;
    }

    void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    private String getErrorMsg() {
        return errorMsg;
    }
}
