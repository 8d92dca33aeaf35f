/*
 * Lists downloads saved in DownloadDB under a toolbar whose up arrow and back key both close the
 * screen. The database is read only when the device is online, at which point the shared ads are
 * also started. A non-empty result goes to an adapter that gets the same DownloadDB instance,
 * while an empty result shows an info message instead of the list.
 */
package com.downloader.vidio.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.DownloadListAdapter;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadList extends Menu {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);

        context = this;
        Resources res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(this);
        // The same DownloadDB instance reads the list here and is passed to the adapter, so both
        // work through one helper.
        DownloadDB downloadDB = new DownloadDB(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.downloadlist_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout info = (LinearLayout) findViewById(R.id.info);
        TextView textinfo = (TextView) findViewById(R.id.textinfo);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        // Offline, the no-internet panel is shown and the stored list is never read. Unlike the
        // other screens, nothing is hidden here.
        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null){
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            // getDownloadList() is read once, when the activity is created. Rows added to the
            // database afterwards appear only when the activity is opened again.
            ArrayList<HashMap<String, String>> downloadList = downloadDB.getDownloadList();
            // With zero rows, no adapter is set and the info panel shows the empty-list message in
            // its place.
            if (downloadList.size() != 0){
                DownloadListAdapter adapter = new DownloadListAdapter(this, downloadList, res, globalUtils, downloadDB);
                recyclerView.setAdapter(adapter);
            } else {
                info.setVisibility(View.VISIBLE);
                textinfo.setText(res.getString(R.string.downloadlist_empty));
            }
        }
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
        // The activity finishes directly instead of calling super, matching the toolbar up arrow.
        finish();
    }
}
