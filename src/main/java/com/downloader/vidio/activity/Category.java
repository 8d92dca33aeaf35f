/*
 * Builds a category screen with a toolbar whose up arrow closes it, a vertical list and an ad
 * area. It checks connectivity once, in onCreate. When offline, a no-internet panel replaces the
 * scroll area. When online, it starts the ads shared through MainActivity and fills the list from
 * three string-array resources.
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

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.CategoryAdapter;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;

public class Category extends Menu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        Resources res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.category_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);
        // Nested scrolling is turned off so the list does not scroll on its own and scrolling is
        // left to the NestedScrollView looked up below.
        recyclerView.setNestedScrollingEnabled(false);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);

        // All three arrays are read up front and passed to the adapter together, so keep their
        // entries in matching order when editing the resources.
        String[] catname = res.getStringArray(R.array.catname);
        String[] catid= res.getStringArray(R.array.catid);
        String[] caticon = res.getStringArray(R.array.caticon);

        // The offline branch sets no adapter and starts no ads, so the list stays empty until the
        // activity is opened again while online.
        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // The static MainActivity.googleLibs is null until MainActivity has set it; in that
            // case only the ads are skipped and the list still loads.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if(googleLibs != null){
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            CategoryAdapter adapter = new CategoryAdapter(this, catname, catid, caticon);
            recyclerView.setAdapter(adapter);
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
        // The activity finishes directly instead of calling super, so back and the toolbar up
        // arrow behave the same.
        finish();
    }
}
