/*
 * Shows a fixed set of categories from three parallel string arrays, one card per index with an
 * icon and a name, and opens the video list screen when a card is tapped. All three arrays are
 * read at the same position, so catid and caticon must be at least as long as catname, whose
 * length alone sets the item count.
 */
package com.downloader.vidio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.downloader.vidio.activity.VideoList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private final Activity activity;
    private final Context context;
    private final String[] catname;
    private final String[] catid;
    private final String[] caticon;

    public CategoryAdapter(Context context,String[] catname, String[] catid, String[] caticon) {
        this.context = context;
        this.catname = catname;
        this.catid = catid;
        this.caticon = caticon;
        // The context is cast to Activity so the click handler can call overridePendingTransition;
        // passing a context that is not an Activity throws ClassCastException here, at
        // construction.
        this.activity = (Activity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final String category_name = catname[position];
        final String category_id = catid[position];
        final String category_icon = caticon[position];

        // The icon string is looked up as a drawable resource name in this app's own package;
        // getIdentifier returns 0 when no drawable has that name.
        final int resID = context.getResources().getIdentifier(category_icon , "drawable", context.getPackageName());

        // With resID 0 the image is left untouched, so a recycled holder keeps the icon of the row
        // it showed before.
        if (resID != 0){
            holder.thumb.setImageResource(resID);
        }
        holder.name.setText(category_name);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoList.class);
                // VideoList receives only the row index, under the key cat_position.
                intent.putExtra("cat_position", position);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

    }

    @Override
    public int getItemCount() {
        return catname.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
