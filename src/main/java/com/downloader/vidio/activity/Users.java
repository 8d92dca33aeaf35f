/*
 * Shows one user's profile screen. On creation it checks connectivity, starts ads through the
 * shared MainActivity.googleLibs, reads a userID extra and requests that user's profile JSON.
 * getProfile's response callback sends failures to setError, which replaces the content with an
 * info message, and sometimes to reload, which offers to restart the activity. A good response
 * goes to parseDataProfile, which titles the toolbar, loads the cover image into the collapsing
 * header and builds two tabs, videos and channels. The fragments in listFragment follow the same
 * order as the tab positions and pager pages, and the views found in onCreate must be assigned
 * before any callback runs.
 */
package com.downloader.vidio.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.PagerUsers;
import com.downloader.vidio.fragment.UserChannel;
import com.downloader.vidio.fragment.UsersVideo;
import com.downloader.vidio.utils.ApiHost;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.ProgressInfo;
import com.downloader.vidio.utils.SmartBitmap;
import com.downloader.vidio.utils.SmartConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users extends Menu
{
	/******* GLOBAL VARIABLE *******/
	
	private String userID;
	private Toolbar toolbar;
	private Context context;
	private GlobalUtils globalUtils;
	private Resources res;
	private ImageView thumbPicture;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ProgressInfo progressInfo;
	private Facebook facebook;
	private TextView textinfo;
	/**
	 * Pages for the pager in tab order: index 0 is the video fragment and index 1 the channel
	 * fragment. Only parseDataProfile fills it.
	 */
	private ArrayList<Fragment> listFragment;
	private AppBarLayout appbarLayout;
	private LinearLayout info;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	
	/******* INITIAL APACTIVITY *******/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.users);
		
		context = this;
		res = getResources();
		globalUtils = new GlobalUtils(this);
		facebook = new Facebook(this);
		progressInfo = new ProgressInfo(this);
		
		// Set Toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.users_title));
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null)
		{
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
		}
		
		// Set Appbar
		appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
		// Starts collapsed without animation so the empty header image stays hidden. It is
		// expanded only after a cover bitmap arrives, and setError collapses it again.
		appbarLayout.setExpanded(false, false);
		
		// Set Collapsing Toolbar Layout
		collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
		// The collapsing title stays off until a cover loads, so the toolbar title is what shows
		// until then.
		collapsingToolbarLayout.setTitleEnabled(false);
		
		// Views
		thumbPicture = (ImageView) findViewById(R.id.thumbPicture);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		info = (LinearLayout) findViewById(R.id.info);
		textinfo = (TextView) findViewById(R.id.textinfo);
		
		// AdView
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		
		// Set list fragment
		listFragment = new ArrayList<Fragment>();
		
		// Set no internet
		if(!globalUtils.isOnline()) {
			// Offline, only the no-internet panel shows: no ads, no intent read and no request, so
			// userID stays null and the tabs stay hidden.
			noinet.setVisibility(View.VISIBLE);
		} else {
			// Google Ads
			GoogleLibs googleLibs = MainActivity.googleLibs;
			// Read from another class's static field, so it is checked for null; when it is null,
			// ads and analytics are skipped.
			if(googleLibs != null)
			{
				googleLibs.admob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			
			// Get Data Intent
			Intent intent = getIntent();
			if(intent != null)
			{
				userID = intent.getStringExtra("userID");
				// An empty ID would request the bare users path, so both null and empty IDs are
				// reported as errors instead.
				if(userID != null && !userID.isEmpty()) {
					getProfile();
				} else {
					setError(res.getString(R.string.general_error, "User ID null or empty"));
				}
			} else {
				setError(res.getString(R.string.general_error, "Intent Null"));
			}
		}
		
	}
	
	/******* GET PROFILE *******/
	
	private void getProfile()
	{
		// The user ID becomes the last path segment, so userID "123" requests a path ending in
		// /users/123.
		String vidUrl = ApiHost.get() + "/api/users/" + userID;
		SmartConnection connect = new SmartConnection(this, vidUrl, null, new SmartConnection.SmartResponse() {
			
			// Shows the progress indicator with a fetching message before the request; every
			// outcome in onFinish dismisses it again.
			@Override
			public void onStart() {
				if(progressInfo != null)
				{
					progressInfo.setMsg(res.getString(R.string.getdatafromserver));
					progressInfo.showing();
				}
			}
			
			@Override
			public void onFinish(JSONObject smartContent) {
				if(progressInfo != null)
				{
					progressInfo.diss();	
				}
				
				// An "error" key reports its "msg" text and offers a reload. A missing or empty
				// "users" array reports the user as not found, with no reload. Otherwise the array
				// is parsed.
				try {
					if(smartContent.has("error")) {
						String msg = smartContent.getString("msg");
						setError(res.getString(R.string.general_error, msg));
						reload(res.getString(R.string.general_error, msg));
					} else {
						if(smartContent.has("users")) {
							JSONArray users = smartContent.getJSONArray("users");
							if(users.length() == 0) {
								setError(res.getString(R.string.users_not_found, userID));
							} else {
								parseDataProfile(users);
							}
						} else {
							setError(res.getString(R.string.users_not_found, userID));
						}
					}
				} catch (JSONException e) {
					// Malformed JSON, such as an "error" object without "msg", is handled like a
					// server error: info text plus the reload dialog.
					setError(res.getString(R.string.general_error, e.getMessage()));
					reload(res.getString(R.string.general_error, e.getMessage()));
				}
			}
		});
				
		connect.execute(new String[]{});
	}
	
	/******* PARSING DATA BY ACCOUNT *******/
	
	private void parseDataProfile(JSONArray users)
	{
		// Any missing or mistyped field throws JSONException and leaves only the error panel. The
		// toolbar title, tabs and pager are set only after every field has parsed.
		try {
			// JSON Data
			JSONObject user = users.getJSONObject(0);
	        final String name = user.getString("name");
	        user.getString("username");
	        final int channels_count = user.getInt("channels_count");
	        final int total_videos_published = user.getInt("total_videos_published");
	        String cover_url = user.getString("cover_url");
	        
	        // Set ToolBar Title
	        toolbar.setTitle(name);
	        
	        // Set Cover URL
	        if(cover_url != null && !cover_url.isEmpty()) {
	        	// The callback fills the header and expands it with animation only when a bitmap
	        	// came back. On a null bitmap the header stays collapsed and the toolbar title
	        	// stays.
	        	SmartBitmap smartBitmap = new SmartBitmap(this, cover_url, new SmartBitmap.onBitmapResponse() {
					
					@Override
					public void onBitmapComplete(Bitmap bitmap, String result) {
						if(bitmap != null)
						{
							thumbPicture.setImageBitmap(bitmap);
							// Set Collapsing Toolbar And Appbar
							appbarLayout.setExpanded(true, true);
							collapsingToolbarLayout.setTitleEnabled(true);
							collapsingToolbarLayout.setTitle(name);
						}
					}
				});
				
				smartBitmap.execute(new Bitmap[]{});
	        }
	        
	        // Set Tablayout
	        tabLayout.setVisibility(View.VISIBLE);
	        
	        // Tab 1 VIDEO
	        Bundle bundleVideo = new Bundle();
	        // The video fragment receives the user ID under "userID", the display name, the
	        // published-video count and its page index 0.
	        bundleVideo.putString("userID", userID);
			bundleVideo.putString("name", name);
			bundleVideo.putInt("count", total_videos_published);
			bundleVideo.putInt("position", 0);
	        final UsersVideo fragmentUserVideo = new UsersVideo();
	        fragmentUserVideo.setArguments(bundleVideo);
	        listFragment.add(fragmentUserVideo);
	        // The count is formatted into the tab label, so total_videos_published 12 passes "12"
	        // into the users_tab_video string.
	        tabLayout.addTab(tabLayout.newTab().setText(res.getString(R.string.users_tab_video, String.valueOf(total_videos_published))));
	         
	        // Tab 2 CHANNEL
	        Bundle bundleChannel = new Bundle();
	        // The channel fragment gets the same user ID and name, with the channel count and page
	        // index 1.
	        bundleChannel.putString("userID", userID);
	        bundleChannel.putString("name", name);
	        bundleChannel.putInt("count", channels_count);
	        bundleChannel.putInt("position", 1);
	        final UserChannel fragmentUserChannel = new UserChannel();
	        fragmentUserChannel.setArguments(bundleChannel);
	        listFragment.add(fragmentUserChannel);
	        tabLayout.addTab(tabLayout.newTab().setText(res.getString(R.string.users_tab_channel, String.valueOf(channels_count))));
	         
	        // Tab Gravity
	        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
	         
	        // EVENT PAGER
	        PagerUsers pageAdapter = new PagerUsers(getSupportFragmentManager(), listFragment);
	        viewPager.setVisibility(View.VISIBLE);
	        viewPager.setAdapter(pageAdapter);
	        // Swiping the pager selects the matching tab through this listener, which in turn
	        // fires onTabSelected below.
	        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
	         
	        // EVENT TAB
	        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				
	        	// Attached after both tabs are added, so the automatic selection of the first tab
	        	// inside addTab never reaches it. loadData runs only on later selections by tap or
	        	// swipe: position 0 loads videos and any other position loads channels.
	        	@Override
				public void onTabSelected(TabLayout.Tab tab) {
					viewPager.setCurrentItem(tab.getPosition());
					if(tab.getPosition() == 0) {
						fragmentUserVideo.loadData();
					} else {
						fragmentUserChannel.loadData();
					}
				}
				
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}
			});		
		} catch (JSONException e) {
			setError(res.getString(R.string.general_error, e.getMessage()));
		}
	}
	
	/******* SHOW ERROR INFO *******/
	
	private void setError(String msg)
	{
		// Dismisses any progress indicator, shows the info panel with msg and collapses the header
		// without animation. Tabs and pager that are already visible are not hidden.
		if(progressInfo != null) {
			progressInfo.diss();
		}
		info.setVisibility(View.VISIBLE);
		appbarLayout.setExpanded(false, false);
		textinfo.setText(msg);
	}
	
	/******* ALERT ERROR *******/
	
	private void reload(String msg)
	{	
		if(progressInfo != null)
		{
			progressInfo.diss();
		}
		
		// Reload finishes this activity and starts it again with the same intent and userID, so
		// onCreate repeats the request. Close only dismisses the dialog and leaves the error panel
		// in place.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
	    builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// finish comes before startActivity, so the old instance leaves the stack and the
				// new one takes its place.
				finish();
				Intent intent = getIntent();
				intent.putExtra("userID", userID);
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
	    // Showing a dialog over a finishing activity can fail for lack of a window, so the dialog
	    // is skipped then, for example when the response arrives after the user has left.
	    if(!isFinishing())
	    {
	    	alert.show();
	    }
	}
	
	/******* EVENT MENU *******/
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			// The up arrow enabled in onCreate simply closes this screen instead of navigating to
			// a parent.
			case android.R.id.home:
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
		// Back closes the activity directly without calling super.
		finish();
	}
	
}
