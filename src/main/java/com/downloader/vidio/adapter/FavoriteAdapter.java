/*
 * Shows saved favorites as cards in a RecyclerView and acts on taps; each favorite is a map with
 * fileid, type, name, thumb and info keys. Tapping a card starts ViewVideo when type is "video"
 * and ChannelVideo for any other type. Tapping the remove icon asks for confirmation, then deletes
 * the row through FavoriteDB and drops the entry from the list. The list is held by reference and
 * changed in place, so the caller's list and the adapter's item count stay one and the same.
 */
package com.downloader.vidio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.vidio.R;
import com.downloader.vidio.activity.ChannelVideo;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.db.FavoriteDB;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {
    private final Context context;
    private final Activity activity;
    /**
     * Held by reference, not copied; dialogRemove deletes entries from it directly, so the caller
     * sees those removals too.
     */
    private final ArrayList<HashMap<String, String>> favoriteList;
    private final Resources res;
    private final FavoriteDB favoriteDB;

    public FavoriteAdapter(Context context, ArrayList<HashMap<String, String>> favoriteList, FavoriteDB favoriteDB, Resources res) {
        this.context = context;
        this.favoriteList = favoriteList;
        this.favoriteDB = favoriteDB;
        this.res = res;
        // The context is cast to Activity so taps can call overridePendingTransition and the
        // dialog can be built on an Activity; any other Context type throws ClassCastException
        // here.
        this.activity = ((Activity) context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is read from the holder and captured by both listeners below, so a tap acts
        // on the index the item had when it was last bound.
        final int nposition = holder.getAdapterPosition();
        HashMap<String, String> resultp = favoriteList.get(nposition);
        final String fileid = resultp.get("fileid");
        final String type = resultp.get("type");
        final String name = resultp.get("name");
        String thumb = resultp.get("thumb");
        String info = resultp.get("info");
        holder.name.setText(name);
        holder.info.setText(info);
        // A null thumb throws here; an empty one clears whatever image the recycled holder last
        // showed.
        if (!thumb.isEmpty()) {
            Glide.with(context).load(thumb).centerCrop().override(100, 56).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
        } else {
            Glide.clear(holder.thumb);
        }
        holder.dataContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StringUtils.equals handles null, so a missing type falls to the channel branch
                // instead of throwing.
                if (StringUtils.equals(type, "video")) {
                    Intent intent = new Intent(context, ViewVideo.class);
                    intent.putExtra("videoId", fileid);
                    context.startActivity(intent);
                    // Called right after startActivity so the new screen slides in with these
                    // animations in place of the default transition.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    Intent intent = new Intent(context, ChannelVideo.class);
                    intent.putExtra("channelID", fileid);
                    intent.putExtra("channelName", name);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }

            }
        });
        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the bound index so the dialog can remove that exact list entry after
                // deleting the database row by fileid.
                dialogRemove(fileid, name, nposition);
            }
        });
    }


    @Override
    public int getItemCount() {
        return favoriteList.size();
    }


    /**
     * Nothing changes unless the positive button is pressed; the neutral button only dismisses the
     * dialog.
     */
    private void dialogRemove(final String fileid, String name, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.favorite_remove, name));
        builder.setPositiveButton(res.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The database row goes first, by fileid, then the in-memory entry by
                        // index; the size check keeps remove from being called on an empty list.
                        favoriteDB.delete(fileid);
                        if (favoriteList.size() != 0) {
                            favoriteList.remove(position);
                        }
                        // With three items, removing index 2 leaves two and calls
                        // notifyItemRemoved(2), while removing index 0 skips that call; either way
                        // notifyDataSetChanged below rebinds every row, which also refreshes the
                        // positions the listeners captured.
                        if (getItemCount() != 0) {
                            if (position != 0) {
                                notifyItemRemoved(position);
                            }
                        }
                        notifyDataSetChanged();

                    }
                });
        builder.setNeutralButton(res.getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb;
        private final TextView name;
        private final ImageView removeIcon;
        private final TextView info;
        private final LinearLayout dataContent;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each view is looked up once when the holder is built, so binding never searches the
            // layout again.
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            removeIcon = (ImageView) itemView.findViewById(R.id.removeIcon);
            info = (TextView) itemView.findViewById(R.id.info);
            dataContent = (LinearLayout) itemView.findViewById(R.id.dataContent);
        }
    }


}
