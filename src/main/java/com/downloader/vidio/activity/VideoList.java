/*
 * Lists the videos of one category in two tabs, Newest and Popular. onCreate reads a category
 * position from the intent and looks up the name and ID at that index in two parallel string
 * arrays. It passes the ID to setTabPage, which creates one ListVideo fragment per tab. The same
 * index order ties together tabs, pager pages and listFragment entries, and the tab listener uses
 * it to ask the selected fragment to load data.
 */
package com.downloader.vidio.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.PagerListVidio;
import com.downloader.vidio.fragment.ListVideo;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;

import java.util.ArrayList;

public class VideoList extends Menu
{
	/******* GLOBAL VARIABLE *******/
	
	private Resources res;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Typed as ListVideo rather than Fragment so the tab listener can call loadData on the entry
	 * picked by tab position.
	 */
	private ArrayList<ListVideo> listFragment;
	
	/******* INIT ACTIVITY *******/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.video_list);
		
		// Initial View
		res = getResources();
		
		// Sett Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Generic title, kept while offline; it is replaced with the category title once the tabs
		// are built.
		toolbar.setTitle(res.getString(R.string.videolist_title));
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null)
		{
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
		}
		
		// Initial View
		GlobalUtils globalUtils = new GlobalUtils(this);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		listFragment = new ArrayList<ListVideo>();
		
		// Check Connect To Internet
		if(!globalUtils.isOnline()) {
			// Offline, nothing beyond the no-internet panel is set up: no ads, tabs or pager, and
			// the generic title stays.
			noinet.setVisibility(View.VISIBLE);
		} else {
			// Admob & Googles Analistycs
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if(googleLibs != null)
			{
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			
			// Category Array
			String[] catname = res.getStringArray(R.array.catname);
			// Both arrays are read with the same index, so their entries must stay aligned in
			// order and length. When the intent has no cat_position extra, index 10 is used.
			String[] catid = res.getStringArray(R.array.catid);
			
			// Get Position Category By Intent
			int cat_position = getIntent().getIntExtra("cat_position", 10);
			
			// Category Name
			String category_name = catname[cat_position];
			
			// Category ID
			String category_id = catid[cat_position];
			
			// Query Tab Data
			setTabPage(category_id);
			
			// Set Title ToolBar
			toolbar.setTitle(res.getString(R.string.videolist_title_update, category_name));
		}
	}
	
	/******* SET TAB *******/
	
	private void setTabPage(String category_id)
	{	
		// TAB NEWEST
		Bundle bundle_newest = new Bundle();
	    bundle_newest.putString("catid", category_id);
	    // Page index 0, matching this fragment's place in listFragment and the position of its
	    // tab; Popular below uses 1 the same way.
	    bundle_newest.putInt("position", 0);
	    ListVideo fragment_newest = new ListVideo();
	    fragment_newest.setArguments(bundle_newest);
	    listFragment.add(fragment_newest);
	    tabLayout.addTab(tabLayout.newTab().setText("Newest"));
	    
	    // TAB POPULAR
	    Bundle bundle_popular = new Bundle();
	    bundle_popular.putString("catid", category_id);
	    bundle_popular.putInt("position", 1);
	    ListVideo fragment_popular = new ListVideo();
	    fragment_popular.setArguments(bundle_popular);
	    listFragment.add(fragment_popular);
	    tabLayout.addTab(tabLayout.newTab().setText("Popular"));
	    
	    //Set Tab Gravity
	    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
	    
	    // EVENT PAGER
	    PagerListVidio pageAdapter = new PagerListVidio(getSupportFragmentManager(), listFragment);
	    viewPager.setAdapter(pageAdapter);
		// Keeps the tab strip in step when the pager is swiped, which also fires onTabSelected.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
	    
		// EVENT TAB
	    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			
	    	// Attached after addTab, so the first tab's automatic selection is not delivered here.
	    	// The tab position indexes listFragment directly, so selecting Popular at position 1
	    	// calls loadData on fragment_popular.
	    	@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				ListVideo fragment = listFragment.get(tab.getPosition());
				fragment.loadData();
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
		});
	}
	
	/******* MENU EVENT CLICK *******/
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				// The toolbar's up arrow just finishes this screen.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/******* CLICK BACK *******/
	
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
}
