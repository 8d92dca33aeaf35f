/*
 * Base activity, extended by MainActivity, that supplies a shared options menu, an ad-backed exit
 * dialog and the exit routine. onCreate loads the menu labels, the download database, a native ad
 * and the save settings. The ad view is built only once the ad reports it has loaded, and the exit
 * dialog shows it only if that has happened. Item ids are indexes into the label array, which
 * onOptionsItemSelected maps to screens or to exit. Exiting stops each download still in progress,
 * deletes its partial file and ends the process.
 */
package com.downloader.vidio.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.dm.DownloadService;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.SmartPreferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class Menu extends AppCompatActivity
{
	private Context context;
	private Resources res;
	private String[] menuOption;
	private String savePath;
	/**
	 * When true, onPrepareOptionsMenu hides items 0 to 4 and the search item, while the exit
	 * entry, id 5, stays visible.
	 */
	private boolean disableMenu = false;
	private DownloadDB downloadDB;
	private Facebook facebook;
	private NativeAd nativeAd;
	/**
	 * Stays null until the native ad loads; while it is null, exitApps hides the ad button.
	 */
	private View viewAd;
	private GlobalUtils globalUtils;
	private String tmpPath;
	/**
	 * When set, exitApp looks for partial files in the public Downloads folder, tmpPath, instead
	 * of each download's stored filepath.
	 */
	private boolean copyFile;

	static {
		// Runs once when the class loads, before any activity is created, so vector drawables
		// referenced from resources work on older platform versions.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		res = getResources();
		menuOption = res.getStringArray(R.array.menubar);
		globalUtils = new GlobalUtils(context);
		downloadDB = new DownloadDB(this);

		// Facebook ADS
		facebook = new Facebook(this);
		facebook.setNative(0);
		nativeAd = facebook.getNativeAd();
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {

			}

			@Override
			public void onAdLoaded(Ad ad) {
				viewAd = facebook.getView(nativeAd, NativeAdView.Type.HEIGHT_300);
			}

			@Override
			public void onAdClicked(Ad ad) {

			}
		});
		// The listener is attached before loadAd, so the loaded callback cannot be missed.
		nativeAd.loadAd();

		// Save Path
		tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		SmartPreferences smartPreferences = new SmartPreferences(this);
		// Settings are read once at creation, and a later change is seen only by an instance
		// created after it.
		savePath = smartPreferences.getSavePath();
		copyFile = smartPreferences.getCopyFile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Ids 0 to 5 are the array positions given to the labels in onCreateOptionsMenu, so the
		// label order must match this switch. Any other id, such as the search item, starts
		// nothing here.
		switch(item.getItemId()) {
			case 0 :
				intent = new Intent(context, MainActivity.class);
				break;

			case 1 :
				intent = new Intent(context, Category.class);
				break;

			case 2 :
				intent = new Intent(context, DownloadList.class);
				break;

			case 3 :
				intent = new Intent(context, FavoriteList.class);
				break;

			case 4 :
				intent = new Intent(context, Setting.class);
				break;

			case 5 :
				// Exit only opens the dialog; the app closes when the dialog's exit button is
				// pressed.
				exitApps();
				break;
		}
		if (intent != null) {
			startActivity(intent);
			overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);

		MenuItem search = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) search.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Length is measured with spaces removed, so 'a b c' counts as 3 and is rejected,
				// while an accepted query is sent with its spaces kept. Returning false leaves the
				// default submit handling to the SearchView.
				String newQuery = query.replace(" ", "");
				if (newQuery.length() > 3) {
					// Search
					Intent in = new Intent(context, Search.class);
					in.putExtra("query", query);
					startActivity(in);
					overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				} else {
					Toast.makeText(context, res.getString(R.string.search_invalid_query), Toast.LENGTH_LONG).show();
				}
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		// Each label's array index becomes its item id; the search item comes from the XML menu
		// resource.
		for (int i = 0; i < menuOption.length; i++) {
			menu.add(android.view.Menu.NONE, i, android.view.Menu.NONE, menuOption[i]);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (menu != null) {
			if (disableMenu) {
				// hidden ALL
				Integer[] optmenus = {0, 1, 2, 3, 4};

				for (int i = 0; i < optmenus.length; i++) {
					MenuItem listOption = menu.findItem(optmenus[i]);
					listOption.setVisible(false);
				}

				MenuItem searchOpt = menu.findItem(R.id.search);
				searchOpt.setVisible(false);
			}

			// Reflection calls the menu builder's hidden method so that icons show in the overflow
			// list; any failure leaves the menu unchanged.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);

				} catch (NoSuchMethodException e) {

				} catch (Exception e) {

				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void setDisableMenu(Boolean status) {
		disableMenu = status;
		// Makes onPrepareOptionsMenu run again, so the new flag takes effect at once.
		supportInvalidateOptionsMenu(); // on change menu disable or enable
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void exitApps()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.custom_exit, null);

		LinearLayout rootView = (LinearLayout) dialogView.findViewById(R.id.rootView);
		LinearLayout fbads = (LinearLayout) dialogView.findViewById(R.id.fbads);
		TextView exitInfo = (TextView) dialogView.findViewById(R.id.exitInfo);
		Button buttonLeft = (Button) dialogView.findViewById(R.id.buttonLeft);
		Button buttonRight = (Button) dialogView.findViewById(R.id.buttonRight);

		// Get random int
		int randomInt = globalUtils.randInt(1,2);

		// select dice
		Button exit;
		Button ads;

		switch (randomInt)
		{
			default:
			case 1:
				exit = buttonLeft;
				ads = buttonRight;
				break;

			case 2:
				exit = buttonRight;
				ads = buttonLeft;
				break;
		}

		if (viewAd != null) {
			fbads.setVisibility(View.VISIBLE);
			exitInfo.setVisibility(View.GONE);

			// A view can have only one parent, so the ad view is detached from an earlier dialog
			// first; adding it without that throws.
			if (viewAd.getParent() != null) {
				((ViewGroup) viewAd.getParent()).removeView(viewAd);
			}
			fbads.addView(viewAd);
			nativeAd.registerViewForInteraction(rootView);
			ads.setAllCaps(false);
			ads.setText(nativeAd.getAdCallToAction()); // set action call
			exit.bringToFront();

		} else {
			// Without a loaded ad, only the exit button remains.
			ads.setVisibility(View.GONE);
		}
		// Only the exit button gets a click listener here.
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitApp();
			}
		});

		builder.setView(dialogView);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void exitApp() {
		// cek lagi apakah ada proses yang belum selesai ?
		ArrayList<String> progress = downloadDB.onProgress();
		// For each download still marked in progress, a stop request goes to the service and the
		// partial file is deleted from the folder that copyFile selects.
		if (progress.size() != 0) {
			for (int i = 0; i < progress.size(); i++) {
				String fileid = progress.get(i);

				// stop from Download Service
				Intent intent = new Intent(this, DownloadService.class);
				intent.setAction(DownloadService.DOWNLOAD_STOP);
				intent.putExtra("fileid", fileid);
				startService(intent);

				// remove file yang gagal
				HashMap<String, String> dataDwl = downloadDB.getDataDownload(fileid);
				String filename = dataDwl.get("filename");
				String filepath = dataDwl.get("filepath");

				File file;
				if (copyFile) {
					file = new File(tmpPath + "/" + filename);
				} else {
					file = new File(filepath + "/" + filename);
				}
				if (file.exists()) {
					file.delete();
				}
			}
		}

		// exit apps
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		// The home screen is opened first, then every activity in the task is finished and the
		// process ends.
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(setIntent);

		finishAffinity();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
