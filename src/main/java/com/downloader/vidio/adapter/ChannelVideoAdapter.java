/*
 * Shows a growing list of channels, each row a map of string fields, with an ad row after every
 * tenth list entry, and opens the ChannelVideo screen for a tapped channel. Rows are added only
 * through insertItem, which drops empty or repeated ids by remembering every accepted id in
 * listChannel, and appends an ad map marked data=adcontent whenever the list size reaches a
 * multiple of ten. onBindViewHolder checks that marker to show either the ad container or the
 * channel card of the same layout, so both kinds share one view type and one holder. Update dates
 * are parsed in the given time zone and printed with the given formatter.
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
import com.downloader.vidio.activity.ChannelVideo;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.GlobalUtils;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class ChannelVideoAdapter extends RecyclerView.Adapter<ChannelVideoAdapter.ViewHolder> {

    private final Activity activity;
    private final Context context;
    private final ArrayList<HashMap<String, String>> listitems;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final Facebook facebook;
    /**
     * Ids of every channel accepted by insertItem, used only to reject duplicates; it is never
     * cleared, so an id stays blocked for the adapter's whole life.
     */
    private final ArrayList<String> listChannel;
    private final DateTimeFormatter formatter;
    private final DateTimeZone timeZone;


    public ChannelVideoAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Resources res, GlobalUtils globalUtils, Facebook facebook, DateTimeFormatter formatter, DateTimeZone timeZone) {
        this.context = context;
        this.listitems = listitems;
        this.res = res;
        this.globalUtils = globalUtils;
        this.facebook = facebook;
        this.formatter = formatter;
        this.timeZone = timeZone;
        // The cast lets click handlers call overridePendingTransition; a non-Activity context
        // throws ClassCastException here.
        this.activity = (Activity) context;
        this.listChannel = new ArrayList<String>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> map = listitems.get(position);

        // StringUtils.equals accepts null, so a map without a data key counts as a channel row
        // rather than an ad.
        boolean isads = StringUtils.equals(map.get("data"), "adcontent");

        if (isads) {

            // Both visibilities are set on every bind because one holder can be recycled between
            // ad rows and channel rows; leaving either unset would show the previous row's layout.
            holder.fbads.setVisibility(View.VISIBLE);
            holder.layoutContent.setVisibility(View.GONE);

            // facebook ads
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);

        } else {

            holder.fbads.setVisibility(View.GONE);
            holder.layoutContent.setVisibility(View.VISIBLE);

            final String id = map.get("id");
            final String name = map.get("name");
            final String updated_at = map.get("updated_at");
            final String image_url_medium = map.get("image_url_medium");
            final String total_videos_published = map.get("total_videos_published");

            holder.name.setText(name);

            // With no image URL, the recycled holder's earlier image is cleared.
            if (image_url_medium != null && !image_url_medium.isEmpty()) {
                Glide.with(context)
                        .load(image_url_medium)
                        .centerCrop()
                        .override(100, 56)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                Glide.clear(holder.thumb);
            }

            // Joda parses updated_at as an ISO-8601 string and expresses it in timeZone; a null
            // value yields the current time, and a malformed one throws IllegalArgumentException
            // during binding.
            DateTime datetime = new DateTime(updated_at, timeZone);
            String dateoutput = formatter.print(datetime);

            // The text has two lines, for example "Date : <formatted date>" and "Videos : 12",
            // each ending in a newline; a missing count is printed as "null" by string
            // concatenation.
            String info = "Date : "+dateoutput+"\n";
            info+= "Videos : "+total_videos_published+"\n";

            holder.info.setText(info);

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The extras are the values captured when this row was bound: id, name, video
                    // count and thumbnail URL, all as strings.
                    Intent intent = new Intent(context, ChannelVideo.class);
                    intent.putExtra("channelID", id);
                    intent.putExtra("channelName", name);
                    intent.putExtra("channelVideo", total_videos_published);
                    intent.putExtra("channelThumb", image_url_medium);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // Ad rows count as items, so this is larger than the number of channels once an ad has
        // been added.
        return listitems.size();
    }

    /**
     * Adds a channel only when vidId is non-empty and not seen before. The channel insert and the
     * ad entry that may follow are each notified.
     */
    public void insertItem(HashMap<String, String> map, String vidId) {

        if (vidId != null && !vidId.isEmpty() && !listChannel.contains(vidId)) {

            // The position is the current size, so a channel is always appended at the end and
            // announced at that index.
            int position = listitems.size();
            listitems.add(position, map);

            notifyItemInserted(position);

            listChannel.add(vidId);

            // The check uses the size after the channel is added, ads included: ten channels make
            // size 10 and an ad goes at index 10; nine more make size 20 and the next ad lands at
            // index 20, so after the first ad nine channels separate each pair of ads.
            if (listitems.size() % 10 == 0) {

                HashMap<String, String> admap = new HashMap<String, String>();
                admap.put("data", "adcontent");

                int adposition = listitems.size();
                listitems.add(adposition, admap);
                notifyItemInserted(adposition);
            }

        }

    }

    /**
     * One holder serves both row kinds, so it keeps the channel card views and the ad container
     * together.
     */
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
