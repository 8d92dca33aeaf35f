/*
 * Shows a feed of videos in a RecyclerView, with banner-ad rows mixed in. insertItem appends video
 * maps one at a time and skips ids it has already seen. When the list length reaches a multiple of
 * ten, it also adds a placeholder map whose "data" key is "adcontent". onBindViewHolder then
 * chooses, for each row, between the ad banner filled by Facebook.setBanner and the video card.
 * The video card shows title, thumbnail and a duration, date and views text, and opens ViewVideo
 * when tapped.
 */
package com.downloader.vidio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.vidio.R;
import com.downloader.vidio.activity.ViewVideo;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.GlobalUtils;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    private final Context context;
    private final Activity activity;
    /**
     * Held by reference; insertItem appends both video and ad maps to it, so the caller's list
     * grows along with the adapter.
     */
    private final ArrayList<HashMap<String, String>> listitems;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final Facebook facebook;
    private final DateTimeFormatter formatter;
    private final DateTimeZone timeZone;
    /**
     * Ids accepted by insertItem, used only to reject repeats; it is never cleared, and maps
     * already in listitems when the adapter is built are not recorded here.
     */
    private final ArrayList<String> listVideo;

    public VideoListAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Resources res, GlobalUtils globalUtils, Facebook facebook,
                            DateTimeFormatter formatter, DateTimeZone timeZone) {
        this.context = context;
        this.listitems = listitems;
        this.res = res;
        this.globalUtils = globalUtils;
        this.facebook = facebook;
        this.formatter = formatter;
        this.timeZone = timeZone;
        // Cast so the tap handler can call overridePendingTransition; a non-Activity context
        // throws ClassCastException here.
        this.activity = ((Activity) context);
        this.listVideo = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> resultp = listitems.get(position);
        String isFbads = resultp.get("data");
        // Both branches set the visibility of both layouts because holders are recycled between ad
        // rows and video rows; leaving one out would show a stale layout from the previous bind.
        if (StringUtils.equals(isFbads, "adcontent")) {
            holder.fbads.setVisibility(View.VISIBLE);
            holder.layoutContent.setVisibility(View.GONE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.fbads.setVisibility(View.GONE);
            holder.layoutContent.setVisibility(View.VISIBLE);
            final String title = resultp.get("title");
            final String id = resultp.get("id");
            String image_url_medium = resultp.get("image_url_medium");
            holder.name.setText(title);
            if (image_url_medium != null && !image_url_medium.isEmpty()) {
                Glide.with(context).load(image_url_medium).centerCrop().override(100, 56).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
            } else {
                Glide.clear(holder.thumb);
            }
            // Integer.valueOf throws NumberFormatException when duration is missing or not a whole
            // number, so every video map needs it.
            Integer duration = Integer.valueOf(resultp.get("duration"));
            String info = "Duration : " + globalUtils.ConvertSecondToHHMMString(duration) + "\n";
            String publish_date = resultp.get("publish_date");
            // Joda parses the string as an ISO-style date-time and shifts it into the given zone
            // before the formatter prints it; a null instant means now in Joda, so a missing date
            // shows the current time.
            DateTime datetime = new DateTime(publish_date, this.timeZone);
            String dateoutput = formatter.print(datetime);
            info += "Date : " + dateoutput + "\n";
            String total_view_count = resultp.get("total_view_count");
            // The view count is shown exactly as stored; a missing value is printed as the text
            // null by string concatenation.
            info += "View : " + total_view_count + "\n";
            holder.info.setText(info);


            // The listener captures this row's id, so a recycled holder gets a fresh listener
            // pointing at its new row.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ViewVideo.class);
                    intent.putExtra("videoId", id);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return listitems.size();
    }


    /**
     * A null or empty vidId, or one already seen, leaves the list untouched; otherwise the map is
     * appended at the end.
     */
    public void insertItem(HashMap<String, String> itemMap, String vidId) {
        if (vidId != null && !vidId.isEmpty()) {
            if (!listVideo.contains(vidId)) {
                // Using the current size as the index appends at the end, and the same index goes
                // to notifyItemInserted so RecyclerView animates just that row.
                int position = listitems.size();
                listitems.add(position, itemMap);
                this.notifyItemInserted(position);
                listVideo.add(vidId);
                // The size is checked after the video is added, so the ad lands after every tenth
                // entry, counting earlier ads. With 9 entries, adding one makes 10 and an ad
                // becomes entry 11. The ad insert is announced to RecyclerView as well.
                if (listitems.size() % 10 == 0) {
                    HashMap<String, String> admap = new HashMap<>();
                    admap.put("data", "adcontent");
                    // The ad map is also appended at the end, after the video just added, and
                    // holds only the "data" key, which is all onBindViewHolder reads for ad rows.
                    final int adposition = listitems.size();
                    listitems.add(adposition, admap);
                    this.notifyItemInserted(adposition);
                }
            }
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final RelativeLayout layoutContent;
        private final LinearLayout fbads;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            layoutContent = (RelativeLayout) itemView.findViewById(R.id.layoutContent);
            fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
        }
    }


}
