/*
 * Shows one video's details from the video API and lets the user play, download or share any of
 * its stream variants. onCreate builds the views and, when online, starts getDataServer. On
 * success, parseData fills in the title, info, description, thumbnail and owner, and starts three
 * more loads: the related-video list, the stream playlist and a banner. getm3u8 adds one floating
 * menu button per stream, and each button opens showDialog for its stream. The download, play and
 * share actions all check DownloadDB records against files on disk, using checkBeforeShare,
 * downloadExists and getFile. Fields such as videoId, videoTitle, image_url_medium and jsonStream
 * are set by these callbacks and read later by the click handlers.
 */
package com.downloader.vidio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.vidio.R;
import com.downloader.vidio.adapter.VideoListAdapter;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.dm.DownloadService;
import com.downloader.vidio.utils.ApiHost;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.FavoriteUtils;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.ImageVector;
import com.downloader.vidio.utils.JsonUtils;
import com.downloader.vidio.utils.ProgressInfo;
import com.downloader.vidio.utils.SmartBitmap;
import com.downloader.vidio.utils.SmartConnection;
import com.downloader.vidio.utils.SmartPreferences;
import com.downloader.vidio.utils.SmartWeb;
import com.facebook.ads.AdSize;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the app's Menu activity. The instance is also stored in a static field of MainActivity,
 * so code holding that field can call downloadStop on the screen that is currently open.
 */
public class ViewVideo extends Menu {

    /**
     * Prints publish dates in the device's default time zone. The same formatter and zone are
     * passed to the related-list adapter, so both lists show dates the same way.
     */
    private DateTimeFormatter formatter;
    private DateTimeZone timeZone;
    private Context context;
    private Activity activity;
    /**
     * One dialog is built once and reused for every stream. showDialog replaces its click
     * listeners each time, so the listeners always act on the stream opened last.
     */
    private Dialog menuDialog;
    /**
     * Floating menu that getm3u8 fills with one mini button per stream, plus an optional favorite
     * button. It stays hidden until parseData finds at least one video.
     */
    private FloatingActionMenu menuOption;
    private ImageView thumbPicture, playIcon, imageIcon;
    private Resources res;
    private GlobalUtils globalUtils;
    private TextView textinfo, textVideoTitle, videoDesc, relate;
    private TextView videoInfo, ownerName;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appbarLayout;
    private LinearLayout info;
    private NestedScrollView nestedScroll;
    private LinearLayout fbsmall, layoutOwner;
    private CardView cardview;
    private Toolbar toolbar;
    private JsonUtils jsonUtils;
    /**
     * All stream variants that jsonUtils.parseM3u8 parsed out of the playlist. Each entry carries
     * streamId, filename, streamName, streamUrl, streamWidth and streamHeight, which showDialog
     * reads.
     */
    private JSONArray streamData;
    /**
     * videoId comes from the launching intent. videoTitle and image_url_medium are set by
     * parseData and later read by the download, player and favorite code. savePath comes from
     * preferences and is stored with each new download record. tmpPath is the public Downloads
     * folder that downloadStop uses when copyFile is set.
     */
    private String videoId, savePath, image_url_medium, videoTitle, users_woi_avatar_url, tmpPath;
    /**
     * Tracks whether the description is expanded. It starts false, matching the collapsed state
     * the click toggle assumes.
     */
    private boolean fullDesc = false;
    /**
     * The stream that playVideo sends to the player. After getm3u8's loop it holds the last parsed
     * stream. playVideo may overwrite its streamUrl with a local file URI.
     */
    private JSONObject jsonStream;
    private RecyclerView recyclerView;
    private DownloadDB downloadDB;
    private FavoriteUtils favoriteUtils;
    private ProgressInfo progressInfo;
    private Facebook facebook;
    /**
     * Read once in onCreate. When true, downloadStop deletes the file from tmpPath instead of from
     * the folder saved in the record.
     */
    private boolean copyFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video);
        // context and activity both point at this instance, so anonymous listeners can reach it
        // without a qualified this.
        context = this;
        activity = this;

        res = getResources();
        globalUtils = new GlobalUtils(this);
        jsonUtils = new JsonUtils(this);
        facebook = new Facebook(this);
        // Publishes this instance statically before any network work starts. That way it is
        // reachable while the screen is open, even if loading later fails.
        MainActivity.viewVideo = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.viewvideo_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        downloadDB = new DownloadDB(this);
        progressInfo = new ProgressInfo(this);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        // Starts collapsed without animation. The header only expands once a thumbnail bitmap has
        // loaded, so a failed image never shows an empty header.
        appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        // The collapsing title stays off until the thumbnail arrives. Until then the toolbar title
        // is what shows.
        collapsingToolbarLayout.setTitleEnabled(false);
        thumbPicture = (ImageView) findViewById(R.id.thumbPicture);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        nestedScroll.setNestedScrollingEnabled(true);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        playIcon = (ImageView) findViewById(R.id.playIcon);
        textVideoTitle = (TextView) findViewById(R.id.videoTitle);
        imageIcon = (ImageView) findViewById(R.id.imageIcon);
        ownerName = (TextView) findViewById(R.id.ownerName);
        fbsmall = (LinearLayout) findViewById(R.id.fbsmall);
        layoutOwner = (LinearLayout) findViewById(R.id.layoutOwner);
        videoInfo = (TextView) findViewById(R.id.videoInfo);
        videoDesc = (TextView) findViewById(R.id.videoDesc);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // The related list sits inside nestedScroll. Turning off its own nested scrolling lets the
        // outer view scroll everything as one page.
        recyclerView.setNestedScrollingEnabled(false);
        timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        // Pattern example: an ISO publish date of 2019-01-05T10:00:00+07:00 on a device set to
        // UTC+7 prints as 05-01-2019 10:00:00.
        formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        relate = (TextView) findViewById(R.id.relate);
        cardview = (CardView) findViewById(R.id.cardview);
        menuOption = (FloatingActionMenu) findViewById(R.id.menuOption);
        // Animation is off, and touching outside closes the menu. onBackPressed and the home
        // button also close it before leaving the screen.
        menuOption.setAnimated(false);
        menuOption.setClosedOnTouchOutside(true);
        menuDialog = new Dialog(this);
        // The download menu layout is inflated once here. showDialog looks up its rows through
        // menuDialog.findViewById on every call.
        menuDialog.setContentView(R.layout.menu_download);

        // Absolute path of the shared public Downloads directory. It is only used to build the
        // path of the copied file in downloadStop.
        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        SmartPreferences smartPreferences = new SmartPreferences(this);
        savePath = smartPreferences.getSavePath();
        // Both preferences are read once. A change made while this screen is open only takes
        // effect the next time it is created.
        copyFile = smartPreferences.getCopyFile();
        favoriteUtils = new FavoriteUtils(this);

        // Offline, only the no-connection panel shows. No ads load, no request is made and videoId
        // stays null, so the menus never get buttons.
        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        }else {
            // The ad helper lives in a static field of MainActivity and may be null. When it is,
            // ads and analytics are skipped and the video still loads.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null){
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            if(intent != null){
                videoId = intent.getStringExtra("videoId");
                // Only a non-empty id starts the request. A missing or empty extra goes straight
                // to the static error panel, with no reload dialog.
                if(videoId != null && !videoId.isEmpty()){
                    getDataServer();
                }else {
                    setError(res.getString(R.string.general_error, "videoId null or empty"));
                }
            }else {
                setError(res.getString(R.string.general_error, "intent null"));
            }
        }
    }

    /**
     * Fetches the video's metadata as JSON from the API, using videoId. A progress popup shows
     * while the request runs. The result goes to parseData, or to the error panel plus the reload
     * dialog.
     */
    private void getDataServer(){
        String vidUrl = ApiHost.get() + "/api/videos/"+videoId;
        SmartConnection smartConnection = new SmartConnection(this, vidUrl, null, new SmartConnection.SmartResponse() {
            @Override
            public void onStart() {
                // progressInfo is shared with getRelate, which also shows and dismisses it.
                // Whichever request finishes first hides the popup.
                if(progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onFinish(JSONObject smartContent) {
                if(progressInfo != null){
                    progressInfo.diss();
                }
                try {
                    // The connection helper reports failure as an object with an error key and a
                    // msg text. Both the static panel and the reload dialog show that message.
                    if(smartContent.has("error")){
                        String msg = smartContent.getString("msg");
                        setError(res.getString(R.string.general_error, msg));
                        reload(res.getString(R.string.general_error, msg));
                    }else{
                        parseData(smartContent);
                    }
                } catch (JSONException e) {
                    // A missing msg key ends up here. The exception text is shown in the same two
                    // places.
                    setError(res.getString(R.string.general_error, e.getMessage()));
                    reload(res.getString(R.string.general_error, e.getMessage()));
                }
            }
        });
        smartConnection.execute();
    }

    /**
     * Expects a videos array, and optionally a users array, each using only index 0. Any missing
     * key in the first video throws into the catch. That shows the error view and reload dialog,
     * even though the related, playlist and banner loads started just before keep running.
     */
    private void parseData(JSONObject smartContent){
        try {
            if(smartContent.has("videos")){
                JSONArray videos = smartContent.getJSONArray("videos");
                // An empty array shows the error panel only, without offering a reload.
                if(videos.length() == 0){
                    setError(res.getString(R.string.general_error, "Video data count 0"));
                }else {
                    // The three loads start before the title is read. getm3u8 reads videoTitle
                    // inside its callback, not when the load starts.
                    menuOption.setVisibility(View.VISIBLE);
                    cardview.setVisibility(View.VISIBLE);
                    getRelate();
                    getm3u8();
                    fbSmall();
                    JSONObject videoData = videos.getJSONObject(0);
                    videoTitle = videoData.getString("title");
                    textVideoTitle.setText(videoTitle);
                    String description = videoData.getString("description");
                    int duration = videoData.getInt("duration");
                    image_url_medium = videoData.getString("image_url_medium");
                    String publish_date = videoData.getString("publish_date");
                    String total_view_count = videoData.getString("total_view_count");

                    toolbar.setTitle(videoTitle);

                    // Joda parses the ISO date text and converts it into the device zone, so the
                    // printed time is local rather than the server's offset.
                    DateTime datetime = new DateTime(publish_date, timeZone);
                    String dateoutput = formatter.print(datetime);

                    String infoVideo = "Date : "+dateoutput+"\n";
                    infoVideo += "Duration : "+globalUtils.ConvertSecondToHHMMString(duration)+"\n";
                    infoVideo += "View : "+total_view_count;
                    videoInfo.setText(infoVideo);

                    // Records this video's id, type, title, thumbnail and duration text with
                    // favoriteUtils on every successful load. The favorite button in getm3u8 later
                    // calls showAdd with this data.
                    favoriteUtils.addData(videoId, "video", videoTitle, image_url_medium, "Duration : "+globalUtils.ConvertSecondToHHMMString(duration));

                    // The description view stays hidden when the text is empty. Its click toggle
                    // switches between two lines and unlimited lines, flipping fullDesc each time.
                    if(description != null && !description.isEmpty()){
                        videoDesc.setVisibility(View.VISIBLE);
                        videoDesc.setText(description);
                        videoDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(fullDesc){
                                    videoDesc.setMaxLines(2);
                                    fullDesc = false;
                                }else {
                                    videoDesc.setMaxLines(Integer.MAX_VALUE);
                                    fullDesc = true;
                                }
                            }
                        });
                    }

                    // The thumbnail is fetched as a bitmap. Only a non-null bitmap expands the
                    // header, sets the collapsing title, shows the play icon and makes the picture
                    // start playVideo. A failed load leaves the header collapsed and not
                    // clickable.
                    if(image_url_medium != null && !image_url_medium.isEmpty()){
                        SmartBitmap smartBitmap = new SmartBitmap(this, image_url_medium, new SmartBitmap.onBitmapResponse() {
                            @Override
                            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                                if(bitmap != null){
                                    thumbPicture.setImageBitmap(bitmap);
                                    appbarLayout.setExpanded(true, true);
                                    collapsingToolbarLayout.setTitleEnabled(true);
                                    collapsingToolbarLayout.setTitle(videoTitle);
                                    playIcon.setVisibility(View.VISIBLE);
                                    thumbPicture.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            playVideo();
                                        }
                                    });
                                }
                            }
                        });
                        smartBitmap.execute();
                    }
                    // The users key is optional, and an explicit JSON null is treated like a
                    // missing key. The owner row only shows when the first user has a non-empty
                    // name.
                    if(smartContent.has("users") && !smartContent.isNull("users")){
                        JSONArray usersArray = smartContent.getJSONArray("users");
                        if(usersArray.length() != 0){
                            JSONObject users = usersArray.getJSONObject(0);
                            // users_id is final because the click listener below captures it to
                            // open that user's page.
                            final String users_id = users.getString("id");
                            String users_name = users.getString("name");
                            users_woi_avatar_url = users.getString("woi_avatar_url");
                            if(users_name != null && !users_name.isEmpty()){
                                layoutOwner.setVisibility(View.VISIBLE);
                                ownerName.setText(users_name);
                                layoutOwner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, Users.class);
                                        intent.putExtra("userID", users_id);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                    }
                                });
                                if(users_woi_avatar_url != null && !users_woi_avatar_url.isEmpty()){
                                    // Placeholder drawable shown while the avatar loads. The
                                    // avatar is only requested when its URL is non-empty.
                                    Drawable userIcon = new ImageVector().getDrawable(this, res, R.drawable.ic_sentiment_very_satisfied_48px);
                                    // Glide is not started for an activity that is finishing or
                                    // destroyed. The response may arrive after the user has
                                    // already left.
                                    if(!isFinishing() && !isDestroyed()){
                                        Glide.with(this)
                                                .load(users_woi_avatar_url)
                                                .centerCrop()
                                                .override(32, 32)
                                                .placeholder(userIcon)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(imageIcon);
                                    }
                                }
                            }
                        }
                    }
                }
            }else {
                // A reply with no videos key gets the same panel plus reload dialog as a network
                // error.
                setError(res.getString(R.string.general_error, "Video data not found"));
                reload(res.getString(R.string.general_error, "Video data not found"));
            }
        } catch (JSONException e) {
            setError(res.getString(R.string.general_error, e.getMessage()));
            reload(res.getString(R.string.general_error, e.getMessage()));
        }
    }

    /**
     * Loads videos related to the current one and fills the RecyclerView, showing only items that
     * are both published and playable. Failures of any kind leave the list and its heading hidden,
     * with no message.
     */
    private void getRelate(){
        // seen_video_ids is a percent-encoded bracketed list holding the current id. For videoId
        // 123 it reads [123]. visit_id is sent as a fixed value.
        String relateUrl = ApiHost.get() + "/api/videos/"+videoId+"/related?visit_id=20192553-0b5a-4b4d-a18d-8b5ea4170bbf&seen_video_ids=%5B"+videoId+"%5D";
        SmartConnection smartConnection = new SmartConnection(this, relateUrl, null, new SmartConnection.SmartResponse() {
            @Override
            public void onStart() {
                if(progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onFinish(JSONObject smartContent) {
                if(progressInfo != null){
                    progressInfo.diss();
                }
                // A null reply, or one carrying an error key, is ignored here, unlike
                // getDataServer's handling.
                if(smartContent != null && !smartContent.has("error")){
                    if(smartContent.has("videos")){
                        try {
                            JSONArray videosArray = smartContent.getJSONArray("videos");
                            // The list and heading only become visible when the array has entries.
                            // If every entry is filtered out, an empty list still shows.
                            if(videosArray.length() != 0){
                                recyclerView.setVisibility(View.VISIBLE);
                                relate.setVisibility(View.VISIBLE);

                                ArrayList<HashMap<String, String>> listitems = new ArrayList<>();
                                // The adapter is attached while its list is still empty. Items
                                // arrive through insertItem, keyed by video id. The
                                // "data"="content" entry is the row-type marker the adapter
                                // receives.
                                final VideoListAdapter adapter = new VideoListAdapter(context, listitems, res, globalUtils, facebook, formatter, timeZone);
                                recyclerView.setAdapter(adapter);

                                // A missing key in any entry jumps to the empty catch. Items
                                // inserted before that entry stay in the list, and the rest are
                                // dropped.
                                for (int i = 0; i < videosArray.length(); i++){
                                    JSONObject data = videosArray.getJSONObject(i);
                                    String id = data.getString("id");
                                    String title = data.getString("title");
                                    String duration = data.getString("duration");
                                    String image_url_medium = data.getString("image_url_medium");
                                    String publish_date = data.getString("publish_date");
                                    String total_view_count = data.getString("total_view_count");
                                    boolean published = data.getBoolean("published");
                                    boolean playable = data.getBoolean("playable");

                                    if(published && playable){
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("data", "content");
                                        map.put("id", id);
                                        map.put("title", title);
                                        map.put("duration", duration);
                                        map.put("image_url_medium", image_url_medium);
                                        map.put("publish_date", publish_date);
                                        map.put("total_view_count", total_view_count);
                                        adapter.insertItem(map, id);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        });
        smartConnection.execute();
    }

    /**
     * Shows the small banner container and asks the ad helper to fill it with a 50dp-high banner.
     */
    private void fbSmall(){
        fbsmall.setVisibility(View.VISIBLE);
        facebook.setBanner(fbsmall, AdSize.BANNER_HEIGHT_50);
    }

    /**
     * Downloads the video's HLS playlist as text and turns it into stream entries. Each entry gets
     * a floating menu button that opens showDialog, plus a favorite button when isExists returns
     * false.
     */
    private void getm3u8(){
        String m3u8Url = ApiHost.get() + "/videos/"+videoId+"/playlist.m3u8";
        SmartWeb smartWeb = new SmartWeb(this, m3u8Url, null, new SmartWeb.WebResponse() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(String webContent) {
                // An empty or null body adds no buttons. jsonStream then stays null, and playVideo
                // shows its "Json Stream Null" toast.
                if(webContent != null && !webContent.isEmpty()){
                    // Parsing needs videoId and videoTitle. By the time this callback runs,
                    // parseData has normally set the title, but an early reply would pass a null
                    // one.
                    streamData = jsonUtils.parseM3u8(webContent, videoId, videoTitle);
                    if(streamData.length() != 0){
                        try {
                            // A JSONException on any stream stops the loop. Buttons added before
                            // it remain in the menu.
                            for(int i = 0; i < streamData.length(); i++){
                                final JSONObject jsonData = streamData.getJSONObject(i);
                                String streamName = jsonData.getString("streamName");
                                FloatingActionButton fab = new FloatingActionButton(context);
                                fab.setImageResource(R.drawable.ic_video_library_white_24dp);
                                fab.setButtonSize(FloatingActionButton.SIZE_MINI);
                                // Each stream button gets a random color from globalUtils, so
                                // colors change between visits.
                                fab.setColorNormal(globalUtils.randomColor());
                                fab.setLabelText(streamName);
                                // Overwritten on every pass, so after the loop jsonStream is the
                                // last stream in streamData. That is the variant the thumbnail's
                                // play action uses.
                                jsonStream = jsonData;
                                menuOption.addMenuButton(fab);
                                // jsonData is a final per-iteration local, so each button opens
                                // the dialog for its own stream and not for jsonStream.
                                fab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(jsonData);
                                        if(menuOption.isOpened()){
                                            menuOption.close(true);
                                        }
                                    }
                                });
                            }
                            // The favorite button is added after the stream buttons, so it appears
                            // after them in the menu.
                            if(!favoriteUtils.isExists()){
                                FloatingActionButton fabFav = new FloatingActionButton(context);
                                fabFav.setImageResource(R.drawable.ic_favorite_white_24dp);
                                fabFav.setButtonSize(FloatingActionButton.SIZE_MINI);
                                fabFav.setColorNormal(globalUtils.randomColor());
                                fabFav.setLabelText(res.getString(R.string.menufile_favorite));
                                menuOption.addMenuButton(fabFav);
                                fabFav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        favoriteUtils.showAdd();
                                    }
                                });
                            }
                            if(jsonStream == null){
                                jsonStream = streamData.getJSONObject(0);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        });
        smartWeb.execute();
    }

    /**
     * Fills the shared download menu for one stream and shows it. Download records and starts the
     * service. Play delegates to playVideo. The share rows only act once checkBeforeShare returns
     * a finished, non-empty file. A JSONException from a missing stream key only logs, and no
     * dialog appears.
     */
    private void showDialog(JSONObject jsonData){
        try {
            final String streamId = jsonData.getString("streamId");
            final String filename = jsonData.getString("filename");
            String streamName = jsonData.getString("streamName");
            final String streamUrl = jsonData.getString("streamUrl");
            final String streamWidth = jsonData.getString("streamWidth");
            final String streamHeight = jsonData.getString("streamHeight");

            // Title example: a stream named 720p gives "Video 720p".
            menuDialog.setTitle("Video "+streamName);

            // Rows are looked up on every call because the dialog is reused. Setting new listeners
            // replaces those bound to an earlier stream.
            RelativeLayout contentDownload = (RelativeLayout) menuDialog.findViewById(R.id.contentDownload);
            RelativeLayout contentPlay = (RelativeLayout) menuDialog.findViewById(R.id.contentPlay);
            RelativeLayout contentFb = (RelativeLayout) menuDialog.findViewById(R.id.contentFb);
            RelativeLayout contentMessenger = (RelativeLayout) menuDialog.findViewById(R.id.contentMessenger);
            RelativeLayout contentInstagram = (RelativeLayout) menuDialog.findViewById(R.id.contentInstagram);
            RelativeLayout contentYt = (RelativeLayout) menuDialog.findViewById(R.id.contentYt);
            RelativeLayout contentDrive = (RelativeLayout) menuDialog.findViewById(R.id.contentDrive);
            RelativeLayout contentDropbox = (RelativeLayout) menuDialog.findViewById(R.id.contentDropbox);
            RelativeLayout contentShare = (RelativeLayout) menuDialog.findViewById(R.id.contentShare);

            // Download: any record whose file exists with at least one byte counts as done, unless
            // it failed. That includes one still downloading that has partial data. Otherwise any
            // stale record and the part of a failed file are removed, a fresh record is added and
            // DownloadService receives DOWNLOAD_START for this streamId.
            contentDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(menuDialog.isShowing()){
                        menuDialog.dismiss();
                    }
                    boolean downloadFinish = false;
                    // A record with no usable file is deleted before downloadDB.add below, so the
                    // new record does not sit beside the old one for the same id.
                    if(downloadDB.check(streamId)){
                        String downloaded = getFile(streamId);
                        if(downloaded != null && !StringUtils.equals(downloadDB.getState(streamId), "FAILED")){
                            downloadFinish = true;
                        }else {
                            if(downloaded != null) new File(downloaded).delete();
                            downloadDB.removeDownload(streamId);
                        }
                    }
                    if(!downloadFinish) {
                        // The record stores the parent videoId, the stream's URL and name, the
                        // thumbnail, the save folder and the dimensions. The service is told only
                        // the streamId, so it must read the rest from this record.
                        downloadDB.add(videoId, streamId, streamUrl, filename, image_url_medium, savePath, streamWidth, streamHeight);
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_START);
                        intent.putExtra("fileid", streamId);
                        startService(intent);
                    }
                    // The progress dialog opens whether or not a download was started. For a
                    // finished file it shows the completed state of that streamId.
                    DownloadProgress downloadProgress = new DownloadProgress(context, streamId);
                    if(!downloadProgress.isShowing()){
                        downloadProgress.show();
                    }
                }
            });

            contentPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(menuDialog.isShowing()){
                        menuDialog.dismiss();
                    }
                    // Plays this dialog's stream; the thumbnail keeps the last parsed one.
                    JSONObject lastStream = jsonStream;
                    jsonStream = jsonData;
                    playVideo();
                    jsonStream = lastStream;
                }
            });

            // Each app-specific share row follows the same pattern. checkBeforeShare must return a
            // path, or it shows its own toast and the dialog stays open. The target app must be
            // installed, or an install prompt appears. Then an explicit ACTION_SEND intent carries
            // the file as EXTRA_STREAM.
            contentFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }

                        // Targets a fixed package and activity class. If that class is gone from
                        // the installed app, startActivity throws and the catch shows the message
                        // in a toast.
                        if(globalUtils.isPackageInstalled("com.facebook.katana")){
                            try {
                                Intent fb = new Intent();
                                fb.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                                fb.setAction(Intent.ACTION_SEND);
                                fb.setType("video/*");
                                // setFlags replaces every flag already on the intent with this
                                // single value. It is only applied from API 19 on.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    fb.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                    fb.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    fb.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(fb);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            globalUtils.dialogInstall("com.facebook.katana", "Facebook");
                        }
                    }
                }
            });

            // Same flow as the row above for another target app. Any exception here is swallowed,
            // so a failed launch gives no feedback.
            contentMessenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }

                        if(globalUtils.isPackageInstalled("com.facebook.orca")){
                            try {
                                Intent msg = new Intent();
                                msg.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");
                                msg.setAction(Intent.ACTION_SEND);
                                msg.setType("video/*");
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    msg.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                    msg.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    msg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(msg);
                            } catch (Exception e) {
                            }
                        }else {
                            globalUtils.dialogInstall("com.facebook.orca", "Messenger");
                        }
                    }
                }
            });

            // Same share flow, with a fixed package and handler class for another target app.
            contentInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }

                        if(globalUtils.isPackageInstalled("com.instagram.android")){
                            try {
                                Intent ig = new Intent();
                                ig.setClassName("com.instagram.android", "com.instagram.android.activity.ShareHandlerActivity");
                                ig.setAction(Intent.ACTION_SEND);
                                ig.setType("video/*");
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    ig.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                    ig.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    ig.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(ig);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            globalUtils.dialogInstall("com.instagram.android", "Instagram");
                        }
                    }
                }
            });

            // Same share flow again, aimed at the upload handler activity of the named package.
            contentYt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }

                        if(globalUtils.isPackageInstalled("com.google.android.youtube")){
                            try {
                                Intent yt = new Intent();
                                yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
                                yt.setAction(Intent.ACTION_SEND);
                                yt.setType("video/*");
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    yt.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                    yt.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    yt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(yt);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            globalUtils.dialogInstall("com.google.android.youtube", "Youtube");
                        }
                    }
                }
            });

            contentDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }
                        if(globalUtils.isPackageInstalled("com.google.android.apps.docs")){
                            try {
                                ShareCompat.IntentBuilder driveBuilder = ShareCompat.IntentBuilder.from(activity);
                                driveBuilder.setType("*/*");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                    driveBuilder.setStream(fileUri);
                                } else {
                                    driveBuilder.setStream(Uri.fromFile(new File(fileShare)));
                                }
                                Intent drive = driveBuilder.getIntent();
                                drive.setPackage("com.google.android.apps.docs");
                                startActivity(drive);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            globalUtils.dialogInstall("com.google.android.apps.docs", "Google Drive");
                        }
                    }
                }
            });

            // Same explicit-class share flow for the storage app's send-to activity.
            contentDropbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        if(menuDialog.isShowing()){
                            menuDialog.dismiss();
                        }

                        if(globalUtils.isPackageInstalled("com.dropbox.android")){
                            try {
                                Intent dropbox = new Intent();
                                dropbox.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
                                dropbox.setAction(Intent.ACTION_SEND);
                                dropbox.setType("video/*");
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    dropbox.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare));
                                    dropbox.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    dropbox.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                startActivity(dropbox);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            globalUtils.dialogInstall("com.dropbox.android", "Dropbox");
                        }
                    }
                }
            });

            // Generic share through the system chooser, so no package check is needed. The catch
            // covers the case where no app can handle the intent, showing the filename in the
            // toast.
            contentShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileShare = checkBeforeShare(streamId);
                    if (fileShare != null) {
                        try {
                            if(menuDialog.isShowing()){
                                menuDialog.dismiss();
                            }
                            // Create a share intent; from Android 7.0 the file goes through the
                            // FileProvider, as a file URI may not leave the app there.
                            final Uri data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? FileProvider.getUriForFile(context, "com.shared.downloader.fileProvider", new File(fileShare))
                                    : Uri.fromFile(new File(fileShare));
                            final Intent shareIntent = new Intent();
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Set the action
                            shareIntent.setAction(Intent.ACTION_SEND);

                            // Add the attachment
                            shareIntent.putExtra(Intent.EXTRA_STREAM, data);

                            shareIntent.setType("video/*");

                            // Started through context, which is this activity, so no new-task flag
                            // is needed.
                            context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_file_to)));
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Toggles: calling this while the dialog is already visible closes it instead of
            // reopening it.
            if(menuDialog.isShowing()){
                menuDialog.dismiss();
            }else {
                menuDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void playVideo() {
        try {
            if(jsonStream != null){
                final String streamId = jsonStream.getString("streamId");

                // downloadExists is true for DOWNLOADING records even without a file. getFile then
                // also requires a non-empty file before the URL is swapped.
                if(downloadExists(streamId)){
                    String localFile = getFile(streamId);
                    if(localFile != null && !localFile.isEmpty()){
                        String streamPath = "file://"+localFile;
                        jsonStream.put("streamUrl", streamPath);
                    }
                }

                Intent intent = new Intent(this, VideoPlayer.class);
                // The stream is passed as JSON text, and the player rebuilds it from that string.
                intent.putExtra("streamData", jsonStream.toString());
                intent.putExtra("videoThumb", image_url_medium);
                intent.putExtra("videoTitle", videoTitle);
                startActivity(intent);
                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }else {
                Toast.makeText(this, res.getString(R.string.general_error, "Json Stream Null"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path only for a FINISHED record whose file exists and is non-empty.
     * Every other case shows a toast and returns null. Records that are finished without a file,
     * or in any state other than DOWNLOADING or MOVING, are deleted, so the next download attempt
     * starts fresh.
     */
    @Nullable
    private String checkBeforeShare(String streamId) {
        if(downloadDB.check(streamId)){
            // A download in progress or being moved keeps its record and just gets a "still
            // downloading" toast.
            if(StringUtils.equals(downloadDB.getState(streamId), "DOWNLOADING") || StringUtils.equals(downloadDB.getState(streamId), "MOVING")){
                Toast.makeText(this, res.getString(R.string.share_download_progress), Toast.LENGTH_LONG).show();
            }else if(StringUtils.equals(downloadDB.getState(streamId), "FINISHED")){
                HashMap<String, String> dataDownload = downloadDB.getDataDownload(streamId);
                String filename = dataDownload.get("filename");
                String filepath = dataDownload.get("filepath");
                File file = new File(filepath+"/"+filename);
                // A zero-byte file is treated as missing.
                if(file.exists() && file.length() != 0){
                    return file.getAbsolutePath();
                }else {
                    downloadDB.removeDownload(streamId);
                    Toast.makeText(this, res.getString(R.string.share_file_notfound, filename), Toast.LENGTH_LONG).show();
                }
            }else {
                // Reached for any state other than DOWNLOADING, MOVING or FINISHED, including FAILED
                // or an unknown value.
                downloadDB.removeDownload(streamId);
                Toast.makeText(this, res.getString(R.string.general_error, "Download Failed"), Toast.LENGTH_LONG).show();
            }
        }else {
            // No record at all means the stream was never downloaded, and the user is told to
            // download first.
            Toast.makeText(this, res.getString(R.string.share_need_download), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * True for a DOWNLOADING record without checking disk, and false for FAILED or no record. For
     * any other state it is true only when the stored folder plus filename is an existing,
     * non-empty file.
     */
    private boolean downloadExists(String streamId) {
        if(downloadDB.check(streamId)){
            if(StringUtils.equals(downloadDB.getState(streamId), "DOWNLOADING")){
                return true;
            }else if(StringUtils.equals(downloadDB.getState(streamId), "FAILED")){
                return false;
            }else {
                HashMap<String, String> dataDownload = downloadDB.getDataDownload(streamId);
                String filename = dataDownload.get("filename");
                String filepath = dataDownload.get("filepath");
                File file = new File(filepath+"/"+filename);
                if(file.exists() && file.length() != 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ignores the record's state and checks only that the file exists with at least one byte. Null
     * means no record or no usable file. The record is never changed here.
     */
    @Nullable
    private String getFile(String streamId) {
        // The path is always the stored filepath joined with a slash and the stored filename.
        if(downloadDB.check(streamId)){
            HashMap<String, String> dataDownload = downloadDB.getDataDownload(streamId);
            String filename = dataDownload.get("filename");
            String filepath = dataDownload.get("filepath");
            File file = new File(filepath+"/"+filename);
            if(file.exists() && file.length() != 0){
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Replaces the content with the message panel. The scroll view is hidden and the header
     * collapsed, so no half-filled video data stays on screen.
     */
    private void setError(String msg){
        if(progressInfo != null){
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        appbarLayout.setExpanded(false, false);
        nestedScroll.setVisibility(View.GONE);
        textinfo.setText(msg);
    }

    /**
     * Error dialog with two buttons: reload restarts this screen for the same videoId, and close
     * only dismisses, leaving the error panel visible. The message is shown as the caller formatted
     * it.
     */
    private void reload(String msg){
        if(progressInfo != null){
            progressInfo.diss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        // finish runs first. Then the original intent, with videoId put back, is started as a new
        // instance of this activity.
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
                Intent intent = getIntent();
                intent.putExtra("videoId", videoId);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // A dialog is not shown for an activity already finishing, such as one closed before the
        // reply arrived.
        if(!isFinishing()){
            alert.show();
        }
    }

    /**
     * The toolbar's up arrow closes an open floating menu first, and only leaves the screen when
     * the menu is already closed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if(menuOption.isOpened()){
                    menuOption.close(true);
                }else {
                    finish();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Back follows the same two-step rule as the up arrow: first close the floating menu, then
     * finish.
     */
    @Override
    public void onBackPressed() {
        if(menuOption.isOpened()){
            menuOption.close(true);
        }else {
            finish();
        }

    }

    /**
     * Deletes the file of a stopped download and removes its record. It collects a status line for
     * each outcome into inf and shows all of it in one long toast. An unknown fileid only adds a
     * "not found" line.
     */
    public void downloadStop(String fileid, String inf){
        if(downloadDB.check(fileid)){
            HashMap<String, String> dataDownload = downloadDB.getDataDownload(fileid);
            String filename = dataDownload.get("filename");
            String filepath = dataDownload.get("filepath");
            File file;
            // With copyFile set, the file looked for is the copy in the public Downloads folder,
            // not the one at the record's saved path.
            if(copyFile){
                file = new File(tmpPath+"/"+filename);
            }else {
                file = new File(filepath+"/"+filename);
            }
            // The record is removed whether the file was deleted, failed to delete or never
            // existed.
            if(file.exists()){
                if(file.delete()){
                    inf += "Delete "+filename+" Success\n";
                }else {
                    inf += "Delete "+filename+" Failed\n";
                }
            }else {
                inf += "File "+filename+" not exists\n";
            }
            downloadDB.removeDownload(fileid);
        }else{
            inf += "Data "+fileid+" not founnd\n";
        }
        Toast.makeText(this, inf, Toast.LENGTH_LONG).show();
    }
}
