/*
 * Lists downloaded video files, each row a map of string fields, with a hidden action menu per row
 * for upload, share, open with, play, view details and discard. At most one menu is kept open:
 * itemselected holds that row's position, and opening another row's menu rebinds the old row,
 * which hides its menu. Discard stores the row in removePosition and asks for confirmation, after
 * which deleteFile deletes the file from disk and its record from downloadDB, removes the row from
 * the list and rebinds every row. Actions that touch the file first check that it still exists at
 * filepath/filename and show a toast when it does not.
 */
package com.downloader.vidio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.vidio.R;
import com.downloader.vidio.activity.VideoPlayer;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.MenuUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    private final Activity activity;
    private final Context context;
    private final ArrayList<HashMap<String, String>> downloadList;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final DownloadDB downloadDB;

    /**
     * Position of the row waiting for discard confirmation, or -1; set by the discard click and
     * consumed by deleteFile.
     */
    private int removePosition = -1;
    /**
     * Position of the row whose menu is open, or -1 when no menu is open.
     */
    private int itemselected = -1;

    public DownloadListAdapter(Context context, ArrayList<HashMap<String, String>> downloadList, Resources res, GlobalUtils globalUtils, DownloadDB downloadDB) {
        this.context = context;
        this.downloadList = downloadList;
        this.res = res;
        this.globalUtils = globalUtils;
        this.downloadDB = downloadDB;
        // The cast lets handlers call overridePendingTransition and build the dialog; a
        // non-Activity context throws ClassCastException here.
        this.activity = (Activity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int index) {

        // The position comes from holder.getLayoutPosition rather than the index argument, and
        // every click handler below captures it, so handlers act on the position as of this bind.
        final int position = holder.getLayoutPosition();

        final HashMap<String, String> map = downloadList.get(position);

        final String videoid = map.get("videoid");
        final String fileid = map.get("fileid");
        final String filename = map.get("filename");
        // Underscores become spaces only in the shown title; for example my_clip.mp4 is shown as
        // "my clip.mp4", while file access keeps filename.
        final String name = filename.replace("_", " ");
        final String thumb = map.get("thumb");
        // size, width and height must hold numeric text; a missing or non-numeric value throws
        // NumberFormatException while the row is bound.
        final Long size = Long.valueOf(map.get("size"));
        final String filepath = map.get("filepath");
        final int width = Integer.parseInt(map.get("width"));
        final int height = Integer.parseInt(map.get("height"));

        // The menu is hidden on every bind; closeMenu relies on this, since rebinding a row is
        // what closes its menu, and a rebound selected row is no longer open.
        holder.layout_menu.setVisibility(View.GONE);
        if (itemselected == position) itemselected = -1;

        // The path is rebuilt from the stored folder and name joined by a slash; the upload,
        // share, open and play handlers check its existence when clicked, not here.
        final File filePath = new File(filepath+"/"+filename);

        // thumb must not be null here; an empty string clears whatever image a recycled holder
        // still shows.
        if (!thumb.isEmpty()) {
            Glide.with(context)
                .load(thumb)
                .centerCrop()
                .override(100, 56)
                .placeholder(R.drawable.camera)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumb);
        } else {
            Glide.clear(holder.thumb);
        }

        holder.name.setText(name);

        // The format string receives the resolution, e.g. "1280x720", and the byte count made
        // readable by globalUtils.
        holder.infofile.setText(res.getString(R.string.downloadlist_fileinfo, width+"x"+height, globalUtils.readableFileSize(size)));

        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Three cases: with no menu open, this row's menu opens; with another row open,
                // that row is rebound to close it and this one opens; with this row open, it
                // closes. For example, with row 2 open, tapping row 5 marks row 2 changed and sets
                // itemselected to 5, so the later rebind of row 2 does not reset it.
                if (itemselected != -1) {
                    if (itemselected != position) {
                        closeMenu(itemselected);
                        holder.layout_menu.setVisibility(View.VISIBLE);
                        itemselected = position;
                    } else {
                        holder.layout_menu.setVisibility(View.GONE);
                        itemselected = -1;
                    }
                } else {
                    holder.layout_menu.setVisibility(View.VISIBLE);
                    itemselected = position;
                }
            }
        });

        holder.layout_upload_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The upload menu is built from the file name, folder and resources; the new
                // instance is not stored.
                if (filePath.exists()) {
                    // set upload menu
                    new MenuUpload(context, filename, filepath, res, globalUtils);
                } else {
                    Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                }
            }
        });

        holder.layout_share_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (filePath.exists()) {
                    try {
                        // From Android 7.0 the file goes through the FileProvider, as a file URI
                        // may not leave the app there; any error in starting the chooser is shown
                        // as a "no app" toast.
                        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", filePath)
                                : Uri.fromFile(filePath);
                        Intent shareIntent = new Intent();
                        // The read grant lets the receiving app open the content URI; the
                        // open-with intent sets the same flag.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        shareIntent.setType("video/*");
                        context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_file_to)));
                    } catch (Exception e) {
                        Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                }
            }
        });

        holder.layout_open_with_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (filePath.exists()) {
                    try {
                        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", filePath)
                                : Uri.fromFile(filePath);
                        // Same URI choice as sharing, but sent as a view request with the data and
                        // video type set together; a failure to start shows the same "no app"
                        // toast.
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(contentUri, "video/*");
                        context.startActivity(Intent.createChooser(intent, "Open With"));
                    } catch (Exception e) {
                        Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                }
            }
        });

        holder.layout_play_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (filePath.exists()) {
                    try {
                        JSONObject stream = new JSONObject();
                        stream.put("streamUrl", "file://"+filepath+"/"+filename);
                        stream.put("streamWidth", width);
                        stream.put("streamHeight", height);

                        Intent intent = new Intent(context, VideoPlayer.class);
                        intent.putExtra("streamData", stream.toString());
                        intent.putExtra("videoThumb", thumb);
                        intent.putExtra("videoTitle", name);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                    } catch (JSONException e) {
                        Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                }
            }
        });

        holder.layout_view_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Viewing details needs no local file, so there is no existence check and only the
                // video id is passed.
                Intent intent = new Intent(context, ViewVideo.class);
                intent.putExtra("videoId", videoid);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

        holder.layout_discard_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is saved before the dialog opens because deleteFile, reached from
                // the dialog's Yes button, takes no row argument and reads it from removePosition.
                removePosition = position;
                dialog_discard(fileid, name);
            }
        });

    }

    /**
     * Offers Yes and Close; only Yes reaches deleteFile, and closing leaves removePosition set
     * until the next discard click overwrites it.
     */
    private void dialog_discard(final String fileid, String name) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.downloadlist_discard_dialog, name));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteFile(fileid);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds one toast from the outcome, keyed on the database record: with a record, the file is
     * deleted if it exists and the record is removed even when the file was missing or could not
     * be deleted; with no record, the message names the fileid instead.
     */
    private void deleteFile(String fileid) {

        String info = "";

        HashMap<String, String> data = downloadDB.getDataDownload(fileid);

        // An empty map from getDataDownload is taken to mean there is no record for this fileid.
        if (data.size() != 0) {

            String filename = data.get("filename");
            String filepath = data.get("filepath");

            File file = new File(filepath+"/"+filename);

            if (file.exists()) {
                if (file.delete()) {
                    info+= res.getString(R.string.downloadlist_deletefile_success, filename) +"\n";
                } else {
                    info+= res.getString(R.string.downloadlist_deletefile_failed, filename) +"\n";
                }
            } else {
                info+= res.getString(R.string.downloadlist_deletefile_filenotfound, filename) +"\n";
            }

            downloadDB.removeDownload(fileid);

        } else {
            info+= res.getString(R.string.downloadlist_deletefile_notlist, fileid) +"\n";
        }

        // The list row is removed whether or not a record was found, and removePosition is reset
        // first so the same index cannot be removed twice.
        if (removePosition > -1) {
            int position = removePosition;
            removePosition = -1;
            downloadList.remove(position);
            if (getItemCount() != 0) {
                if (position != 0) {
                    notifyItemRemoved(position);
                }
            }
        }

        // Every row is rebound with its menu hidden, so none stays selected.
        itemselected = -1;
        notifyDataSetChanged();

        // Each line of info ends with a newline, so one toast can show the result of the file
        // step.
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();

    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Nothing is hidden here directly; the row is only marked changed, and its menu is hidden when
     * RecyclerView rebinds it, after the caller has already updated itemselected.
     */
    private void closeMenu(int position) {
        notifyItemChanged(position);
    }

    /**
     * Keeps the row's summary views, the content and menu containers, and the six menu entries,
     * one for each action handled in onBindViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView name;
        private final TextView infofile;

        private final LinearLayout layout_content;
        private final LinearLayout layout_menu;

        private final LinearLayout layout_discard_text;
        private final LinearLayout layout_view_text;
        private final LinearLayout layout_upload_text;
        private final LinearLayout layout_share_text;
        private final LinearLayout layout_open_with_text;
        private final LinearLayout layout_play_text;

        public ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            infofile = (TextView) itemView.findViewById(R.id.fileinfo);

            layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            layout_menu = (LinearLayout) itemView.findViewById(R.id.layout_menu);

            layout_discard_text = (LinearLayout) itemView.findViewById(R.id.layout_discard_text);
            layout_view_text = (LinearLayout) itemView.findViewById(R.id.layout_view_text);
            layout_upload_text = (LinearLayout) itemView.findViewById(R.id.layout_upload_text);
            layout_share_text = (LinearLayout) itemView.findViewById(R.id.layout_share_text);
            layout_open_with_text = (LinearLayout) itemView.findViewById(R.id.layout_open_with_text);
            layout_play_text = (LinearLayout) itemView.findViewById(R.id.layout_play_text);
        }
    }

}
