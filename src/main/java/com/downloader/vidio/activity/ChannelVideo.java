/*
 * Shows the videos of one channel and loads them in pages from the vidio API as the user scrolls.
 * The launching intent supplies channelID, plus an optional name, video count and thumbnail. When
 * the count and thumbnail are both present, the channel is registered with FavoriteUtils and a
 * button offers to save it. getDataServer appends each page to the adapter and keeps the
 * publish_date of the last accepted video in date_before, which it sends as the cursor for the
 * next request. The flags loadmore and onLoading gate the scroll listener, and page decides
 * whether a failure shows a full error with a reload dialog or silently ends paging.
 */
package com.downloader.vidio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.VideoListAdapter;
import com.downloader.vidio.utils.ApiHost;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.FavoriteUtils;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.ProgressInfo;
import com.downloader.vidio.utils.SmartConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelVideo extends Menu {
    private Resources res;
    /**
     * date_before is null for the first request, so no cursor is sent. Paging stops by setting it
     * back to null.
     */
    private String channelID, channelName, date_before;
    private ProgressInfo progressInfo;
    private Facebook facebook;
    private FavoriteUtils favoriteUtils;
    private LinearLayout info;
    private TextView textinfo;
    private FloatingActionButton addFavorite;
    /**
     * loadmore turns true once a page returns videos and false when a later page is empty or
     * fails. onLoading is true from onStart to onFinish, which keeps the scroll listener from
     * sending overlapping requests.
     */
    private boolean loadmore = false, onLoading = false, isFavorite = false;
    /**
     * Counts responses that held at least one video, even if all of them were filtered out. Zero
     * means nothing has loaded yet, and every error branch uses this to choose its handling.
     */
    private int page = 0;
    private NestedScrollView nestedScroll;
    private VideoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_video);

        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.channel_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);
        progressInfo = new ProgressInfo(this);
        facebook = new Facebook(this);
        favoriteUtils = new FavoriteUtils(this);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        addFavorite = (FloatingActionButton) findViewById(R.id.addFavorite);

        // The list starts empty and grows only through adapter.insertItem as pages arrive.
        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();

        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        // The pattern and the device default zone are built once here and handed to the adapter
        // with the zone.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        // The adapter is attached before the connectivity check, so the RecyclerView has an
        // adapter even offline, though it stays empty.
        adapter = new VideoListAdapter(this, listitems, res, globalUtils, facebook, formatter, timeZone);
        recyclerView.setAdapter(adapter);

        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null){
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            if(intent != null){
                channelID = intent.getStringExtra("channelID");
                if(channelID != null && !channelID.isEmpty()){
                    channelName = intent.getStringExtra("channelName");
                    if(channelName != null && !channelName.isEmpty()){
                        toolbar.setTitle(channelName);
                    }

                    String channelVideo = intent.getStringExtra("channelVideo");
                    String channelThumb = intent.getStringExtra("channelThumb");
                    // The favorite is registered only when both the video count and the thumbnail
                    // extras are non-empty. Its subtitle is the count plus " Videos", so a count
                    // of "12" is stored as "12 Videos".
                    if(channelVideo != null && !channelVideo.isEmpty()
                            && channelThumb != null && !channelThumb.isEmpty()){
                        isFavorite = true;
                        favoriteUtils.addData(channelID, "channel", channelName, channelThumb, channelVideo+" Videos");
                        addFavorite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                favoriteUtils.showAdd();
                            }
                        });
                        // The button is hidden when favoriteUtils.isExists() reports true, which
                        // is checked right after addData.
                        if(favoriteUtils.isExists()){
                            addFavorite.setVisibility(View.GONE);
                        } else {
                            addFavorite.setVisibility(View.VISIBLE);
                        }
                    }

                    // The first request goes out with date_before still null, so its URL has no
                    // query string.
                    getDataServer();

                    if(nestedScroll != null){
                        // load the next page once the bottom of the list is reached
                        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                // diff is the distance from the bottom of the scroll view's last
                                // child to the bottom of the visible area. For example, a child
                                // bottom of 2000 with height 800 and scrollY 1200 gives diff 0 and
                                // loads the next page. With scrollY 1150, diff is 50 and nothing
                                // happens.
                                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView .getScrollY()));
                                // Because loadmore starts false, reaching the bottom never
                                // triggers a load until a first page has returned videos.
                                if(diff == 0 && loadmore && !onLoading){
                                    getDataServer();
                                }
                            }
                        });
                    }
                } else {
                    // Without a channelID, no request is sent and only the error panel shows, with
                    // no reload dialog.
                    setError(res.getString(R.string.general_error, "channelID Null or empty"));
                }
            } else {
                setError(res.getString(R.string.general_error, "Intent Null"));
            }
        }
    }

    private void getDataServer(){
        // With channelID 42 and a cursor d, the URL becomes
        // .../api/channels/42/videos?publish_date_before=d. The cursor is concatenated as is.
        String vidUrl = ApiHost.get() + "/api/channels/"+channelID+"/videos";
        if(date_before != null && !date_before.isEmpty()){
            vidUrl += "?publish_date_before="+date_before;
        }

        // The request does not run until execute() below. Its two callbacks bracket the request
        // with onLoading and the progress dialog.
        SmartConnection smartConnection = new SmartConnection(this, vidUrl, null, new SmartConnection.SmartResponse() {
            @Override
            public void onStart() {
                onLoading = true;
                if (progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onFinish(JSONObject smartContent) {
                // onLoading is cleared before parsing, so every outcome, including an exception,
                // lets the scroll listener fire again.
                onLoading = false;
                if (progressInfo != null){
                    progressInfo.diss();
                }
                try {
                    // A server error on a later page changes neither loadmore nor date_before, so
                    // the next time the bottom is reached the same request is sent again.
                    if (smartContent.has("error")){
                        String msg = smartContent.getString("msg");
                        if(page == 0){
                            setError(res.getString(R.string.general_error, msg));
                            reload(res.getString(R.string.general_error, msg));
                        }
                    } else {
                        if(smartContent.has("videos")){
                            JSONArray videos = smartContent.getJSONArray("videos");
                            // loadmore and page are updated before items are filtered, so a page
                            // whose videos are all unpublished or unplayable still counts as
                            // loaded.
                            if(videos.length() > 0){
                                loadmore = true;
                                page = page + 1;

                                for(int i = 0; i < videos.length(); i++){
                                    JSONObject data = videos.getJSONObject(i);
                                    String id = data.getString("id");
                                    String title = data.getString("title");
                                    String duration = data.getString("duration");
                                    String image_url_medium = data.getString("image_url_medium");
                                    String publish_date = data.getString("publish_date");
                                    String total_view_count = data.getString("total_view_count");
                                    boolean published = data.getBoolean("published");
                                    boolean playable = data.getBoolean("playable");

                                    HashMap<String, String> map = new HashMap<>();
                                    // Only videos that are both published and playable become
                                    // rows. The "data" entry marks each map as content.
                                    if(published && playable){
                                        map.put("data", "content");
                                        map.put("id", id);
                                        map.put("title", title);
                                        map.put("duration", duration);
                                        map.put("image_url_medium", image_url_medium);
                                        map.put("publish_date", publish_date);
                                        map.put("total_view_count", total_view_count);
                                        adapter.insertItem(map, id);
                                    }
                                    // The cursor is updated for each video, shown or not, so it
                                    // ends as the publish_date of the last video in this page.
                                    date_before = publish_date;
                                }
                            } else {
                                // An empty first response shows the error panel and the reload
                                // dialog. An empty later response means the end of the channel, so
                                // paging stops and the cursor is reset.
                                if(page == 0){
                                    setError(res.getString(R.string.general_error, "Video is empty"));
                                    reload(res.getString(R.string.general_error, "Video is empty"));
                                } else {
                                    loadmore = false;
                                    date_before = null;
                                }
                            }
                        } else {
                            if(page == 0){
                                setError(res.getString(R.string.general_error, "data video null"));
                                reload(res.getString(R.string.general_error, "data video null"));
                            } else {
                                loadmore = false;
                                date_before = null;
                            }
                        }
                    }
                } catch (JSONException e) {
                    if(page == 0){
                        setError(res.getString(R.string.general_error, e.getMessage()));
                        reload(res.getString(R.string.general_error, e.getMessage()));
                    } else {
                        loadmore = false;
                        date_before = null;
                    }
                }
            }
        });
        smartConnection.execute();
    }

    /**
     * Offers to restart the screen or just close the dialog. It is called only when nothing has
     * loaded yet.
     */
    private void reload(String msg){
        if (progressInfo != null){
            progressInfo.diss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
                // finish() followed by starting the original intent recreates the activity from
                // page 0. The intent keeps its other extras, such as the favorite data.
                Intent intent = getIntent();
                intent.putExtra("channelID", channelID);
                intent.putExtra("channelName", channelName);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // The dialog is not shown on a finishing activity, which would have no valid window to
        // attach to.
        if(!isFinishing()){
            alert.show();
        }
    }

    /**
     * Replaces the whole scroll area with the info panel and message, dismissing any progress
     * dialog still showing.
     */
    private void setError(String msg){
        if (progressInfo != null){
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        nestedScroll.setVisibility(View.GONE);
        textinfo.setText(msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
