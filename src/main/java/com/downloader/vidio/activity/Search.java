/*
 * Shows one page after another of video search results for a query passed in the launching intent.
 * onCreate builds the toolbar and an initially empty list adapter, then checks connectivity. When
 * online it reads the "query" extra, requests page 1 through getDataVideo, and installs a scroll
 * listener that asks for the next page when the user reaches the bottom. Each SmartConnection
 * response goes to parseJsonData, which appends items and advances page. The fields page, loadmore
 * and onLoading are shared by these callbacks. Failures on page 1 replace the list with an error
 * panel and offer a reload dialog; failures on later pages are silently ignored.
 */
package com.downloader.vidio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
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
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.ProgressInfo;
import com.downloader.vidio.utils.SmartConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Menu {

    /**
     * Message text and its panel, made visible by setError in place of the scrolling list.
     */
    private TextView textinfo;
    private LinearLayout info;
    /**
     * Search text taken from the intent extra "query"; reused for every page request, the
     * not-found message, and the restarted intent in reload.
     */
    private String query;

    private Facebook facebook;
    private Resources res;
    private ProgressInfo progressInfo;

    /**
     * Becomes true after any non-empty page and false once a later page comes back empty; the
     * scroll listener fetches only while it is true.
     */
    private boolean loadmore = false;
    /**
     * True between a request's onStart and onFinish, so repeated bottom-of-scroll events cannot
     * start overlapping requests.
     */
    private boolean onLoading = false;
    /**
     * Next page number to request. It starts at 1 and advances only after a non-empty video array,
     * so page == 1 checks throughout mean the initial load is still pending.
     */
    private int page = 1;

    private VideoListAdapter adapter;
    private NestedScrollView nestedScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.search_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        final GlobalUtils globalUtils = new GlobalUtils(this);
        progressInfo = new ProgressInfo(this);
        facebook = new Facebook(this);

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // Nested scrolling is off so the list scrolls with the outer NestedScrollView, whose
        // scroll listener drives pagination.
        recyclerView.setNestedScrollingEnabled(false);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);

        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();
        // Formatter and zone use the device's default time zone and are handed to the adapter
        // together.
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        adapter = new VideoListAdapter(this, listitems, res, globalUtils, facebook, formatter, timeZone);
        recyclerView.setAdapter(adapter);

        // Offline: the no-connection panel replaces the content, and neither a request nor the
        // scroll listener is set up.
        if (!globalUtils.isOnline()) {
            // Tampilkan tidak ada koneksi internet.
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // Ads and analytics run only when the shared instance held by MainActivity exists.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            if (intent != null) {
                query = intent.getStringExtra("query");
                // Only a non-empty query starts the first request and enables paging; otherwise
                // the error panel is shown.
                if (query != null && !query.isEmpty()) {
                    getDataVideo();
                    if (nestedScroll != null) {
                        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                // diff is zero when the bottom of the last child lines up exactly
                                // with the bottom of the viewport. For example, a child bottom of
                                // 2400, a view height of 800 and a scrollY of 1600 give 2400 -
                                // 2400 = 0, which triggers the next page.
                                View kid = v.getChildAt(v.getChildCount() - 1);
                                int diff = (kid.getBottom() - (v.getHeight() + v.getScrollY()));

                                if (diff == 0) {
                                    if (loadmore) {
                                        if (!onLoading) {
                                            getDataVideo();
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    setError(res.getString(R.string.general_error, "Query null or empty"));
                }
            } else {
                setError(res.getString(R.string.general_error, "Inten Null"));
            }
        }

    }

    private void getDataVideo() {
        try {
            // The query is URL-encoded as UTF-8 before being placed in the q parameter; for
            // example "cat video" becomes "cat+video".
            final String queryEncode = URLEncoder.encode(query, "utf-8");
            String vidUrl = ApiHost.get() + "/api/search/videos?q=" + queryEncode + "&page=" + page;
            SmartConnection smartConnection = new SmartConnection(this, vidUrl, null, new SmartConnection.SmartResponse() {
                @Override
                public void onStart() {
                    onLoading = true;
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.showing();
                    }
                }

                @Override
                public void onFinish(JSONObject smartContent) {
                    // Cleared before the response is inspected, so even an error response lets a
                    // later scroll try again.
                    onLoading = false;
                    if (progressInfo != null) {
                        progressInfo.diss();
                    }
                    try {
                        // A response with an "error" key is shown to the user only on the first
                        // page. On later pages nothing changes, loadmore stays true and page is
                        // unchanged, so the next bottom scroll requests the same page again.
                        if (smartContent.has("error")) {
                            if (page == 1) {
                                final String msg = smartContent.getString("msg");
                                setError(res.getString(R.string.general_error, msg));
                                reload(res.getString(R.string.general_error, msg));
                            }
                        } else {
                            parseJsonData(smartContent);
                        }
                    } catch (JSONException e) {
                        if (page == 1) {
                            setError(res.getString(R.string.general_error, e.getMessage()));
                            reload(res.getString(R.string.general_error, e.getMessage()));
                        }
                    }
                }
            });
            smartConnection.execute();

        } catch (UnsupportedEncodingException e) {
            if (page == 1) {
                setError(res.getString(R.string.general_error, e.getMessage()));
                reload(res.getString(R.string.general_error, e.getMessage()));
            }
        }
    }

    /**
     * Appends one page of results to the adapter and updates the paging state; a missing array, an
     * empty array or a parse failure each has its own handling.
     */
    private void parseJsonData(JSONObject smartContent) {
        try {
            if (smartContent.has("videos")) {
                JSONArray videos = smartContent.getJSONArray("videos");
                if (videos.length() != 0) {
                    // Any non-empty array enables further paging and advances page once, no matter
                    // how many of its items pass the filter below.
                    loadmore = true;
                    page++;
                    for (int i = 0; i < videos.length(); i++) {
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
                        // Only videos that are both published and playable are added. The rest are
                        // skipped but still count toward the page. Each map carries a "data"
                        // marker of "content", and the id is also passed separately to insertItem.
                        if (published && playable) {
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
                } else {
                    // Not Found
                    if (page == 1) {
                        // An empty first page shows a not-found message naming the query. An empty
                        // later page means the results are exhausted, so loadmore is turned off.
                        setError(res.getString(R.string.search_not_found, query));
                    } else {
                        loadmore = false;
                    }
                }
            } else {
                if (page == 1) {
                    setError(res.getString(R.string.general_error, "Video List null"));
                    reload(res.getString(R.string.general_error, "Video List null"));
                }
            }
        } catch (JSONException e) {
            if (page == 1) {
                setError(res.getString(R.string.general_error, e.getMessage()));
                reload(res.getString(R.string.general_error, e.getMessage()));
            }
        }
    }

    /**
     * Shows an error dialog. Reload finishes this activity and starts the same intent again with
     * the query, which begins a new instance at page 1. Close only dismisses the dialog and leaves
     * the error panel on screen.
     */
    private void reload(final String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
                Intent intent = getIntent();
                intent.putExtra("query", query);
                startActivity(intent);
            }
        });

        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // The dialog is skipped while the activity is finishing, because showing a window for a
        // finishing activity fails.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Hides any progress dialog and swaps the scrolling list for the info panel showing msg.
     */
    private void setError(final String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }

        info.setVisibility(View.VISIBLE);
        nestedScroll.setVisibility(View.GONE);
        textinfo.setText(msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow simply closes this screen, the same as back.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
