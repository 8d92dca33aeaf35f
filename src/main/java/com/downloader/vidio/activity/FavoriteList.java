/*
 * Screen that lists the saved favorites from FavoriteDB in a RecyclerView under a toolbar with an
 * Up arrow. Without a connection it shows only the no-internet panel and loads nothing. When
 * online it first runs the shared GoogleLibs setup from MainActivity, if that exists, then either
 * fills the list or shows an empty-list message through setError. Up and Back both finish the
 * activity.
 */
package com.downloader.vidio.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.FavoriteAdapter;
import com.downloader.vidio.db.FavoriteDB;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteList extends Menu {

    private NestedScrollView nestedScroll;
    private LinearLayout info;
    private TextView textinfo;

    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_list);
        res = getResources();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.favorite_title));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);
        FavoriteDB favoriteDB = new FavoriteDB(this);
        LinearLayout noinet = (LinearLayout)findViewById(R.id.noinet);
        info = (LinearLayout)findViewById(R.id.info);
        textinfo = (TextView)findViewById(R.id.textinfo);
        LinearLayout adView = (LinearLayout)findViewById(R.id.adView) ;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // Turning off nested scrolling lets the surrounding NestedScrollView scroll the list as
        // one unit.
        recyclerView.setNestedScrollingEnabled(false);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);

        if (!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // Uses the static instance held by MainActivity; when it is null the ad calls are
            // skipped and the list still loads.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null){
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            // The full list is loaded only when the count is nonzero; otherwise the empty message
            // is shown in place of the scroll view.
            if (favoriteDB.count() != 0){
                ArrayList<HashMap<String, String>> favoriteList = favoriteDB.list();
                FavoriteAdapter adapter = new FavoriteAdapter(this, favoriteList, favoriteDB, res);
                recyclerView.setAdapter(adapter);
            } else {
                setError(res.getString(R.string.favorite_empty));
            }

        }

    }

    /**
     * Hides the list area and shows the info panel with msg wrapped in the general error string.
     */
    private void setError(String msg){
        nestedScroll.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error, msg));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's Up arrow closes the screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly rather than going through the inherited back
        // handling.
        finish();
    }
}
