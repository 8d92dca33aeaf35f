/*
 * Drives the start screen. On create it registers a receiver for download-service broadcasts,
 * builds the toolbar and views, then branches on connectivity. Offline, it shows the no-connection
 * panel and hides the menu through the inherited setDisableMenu. Online, it asks the download
 * service to load its library, sets up ads, requests storage permission where needed and wires the
 * inputs in mainPage. A pasted or typed link goes through getTransload into prossesTransload,
 * which opens the video screen directly or first resolves a username over the network in
 * getUserId; the static viewVideo and downloadProgress fields let the receiver pass service events
 * on to those screens.
 */
package com.downloader.vidio.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.db.DownloadDB;
import com.downloader.vidio.db.FavoriteDB;
import com.downloader.vidio.dm.DownloadService;
import com.downloader.vidio.utils.ApiHost;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.ProgressInfo;
import com.downloader.vidio.utils.SmartConnection;
import com.facebook.ads.AdSize;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Menu, so it inherits the options menu, setDisableMenu and the exit dialog that
 * onBackPressed opens.
 */
public class MainActivity extends Menu
{
	private Context context;
	private Activity activity;
	private Resources res;
	private ProgressInfo progressInfo;
	private GlobalUtils globalUtils;
	private NestedScrollView nestedScroll;
	private EditText editTextTransload;
	private EditText editTextTransload_search;
	private ImageView clearText;
	private Button buttonTransload;
	private Button buttonSearch;
	private Button buttonFavorite;
	/**
	 * Holds the write-storage grant as checked in onCreate; nothing updates it after the
	 * permission dialog answers.
	 */
	private boolean getPermission = false;
	private Facebook facebook;
	/**
	 * Text of the first clipboard item, read once in mainPage; it stays null when the clipboard
	 * holds no plain-text clip.
	 */
	private CharSequence pasteLink;

	public static GoogleLibs googleLibs;
	/**
	 * The receiver forwards stop results here only while this is non-null; being static, it is
	 * shared by every instance of this activity.
	 */
	public static ViewVideo viewVideo = null;
	/**
	 * The receiver forwards progress updates here only while this is non-null.
	 */
	public static DownloadProgress downloadProgress = null;
	/**
	 * Matched in onRequestPermissionsResult; one code covers all three permissions that
	 * requestPermition asks for.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = this;
		activity = this;
		// Registering before the connectivity check means the receiver exists on both paths, which
		// onDestroy relies on when it unregisters it.
		initBroadcastReceiver();
		res = getResources();
		FavoriteDB favoriteDB = new FavoriteDB(this);
		DownloadDB downloadDB = new DownloadDB(this);

		// Set Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.app_name));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_video_library_white_24px));
		}
		progressInfo = new ProgressInfo(this);

		// Initialize
		globalUtils = new GlobalUtils(this);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		editTextTransload = (EditText) findViewById(R.id.editTextTransload);
		clearText = (ImageView) findViewById(R.id.clearText);
		buttonTransload = (Button) findViewById(R.id.buttonTransload);
		LinearLayout fbads = (LinearLayout) findViewById(R.id.fbads);
		editTextTransload_search = (EditText) findViewById(R.id.editTextTransload_search);
		editTextTransload_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		buttonSearch = (Button) findViewById(R.id.buttonSearch);
		buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
		facebook = new Facebook(this);
		// -- END Initialize

		// -- Check Connectivity
        if (globalUtils.isOnline() == false) {
			// Connection Not Exist
			// Show no connection message
			noinet.setVisibility(View.VISIBLE);
			nestedScroll.setVisibility(View.GONE);

			// disable Menu Bar
			setDisableMenu(true);
		} else {
			// Init apps
			googleLibs = new GoogleLibs(this);

			// Load library through the download service
			Intent intentServices = new Intent(this, DownloadService.class);
			// The library load is requested from the service by action name alone, with no extras.
			intentServices.setAction(DownloadService.DOWNLOAD_LOAD_LIBRARY);
			startService(intentServices);

			// Show ads
			googleLibs.admob(adView);
			googleLibs.LoadAds();
			googleLibs.analistycs();

			//try to load ads
			googleLibs.displayInterstitial();
			facebook.setBanner(fbads, AdSize.BANNER_HEIGHT_50);

			// Get permition
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Below Marshmallow getPermission stays false, but the request is only made from
				// Marshmallow on.
				getPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			}

            // Below API 23 permissions are granted at install time, so a request is made only from
            // API 23 on, and only when the check above failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getPermission) {
            	requestPermition();
			}

			// show main menu
			mainPage();
		}
		// -- Check Connectivity
	}

	/**
	 * Runs only on the online path. It sets the favorite button, prefills from the clipboard and
	 * attaches the listeners that gate and trigger the link and search actions.
	 */
	private void mainPage() {
		FavoriteDB favoriteDB = new FavoriteDB(this);

		// The favorite button is made visible only when the table has entries; otherwise it keeps
		// the visibility set in the layout.
		if (favoriteDB.count() != 0) {
			buttonFavorite.setVisibility(View.VISIBLE);
		}

		buttonFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent in = new Intent(context, FavoriteList.class);
				startActivity(in);
				overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
			}
		});

		// clearText
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTextTransload.setText("");
			}
		});

		// Get From ClipBoard
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Only plain-text clips are read, and the description is read only after hasPrimaryClip
		// confirms there is a clip to describe.
		if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
			// Get text via ClipData
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			if (item != null) {
				pasteLink = item.getText();
			}
		}
		// Clipboard text that contains the site host fills the field. The text watcher is attached
		// only below, so it does not fire for this text, which is why the button is enabled by
		// hand here.
		if (pasteLink != null) {
			if (StringUtils.contains(pasteLink, "vidio.com")) {
				// get the video
				editTextTransload.setText(pasteLink);
				buttonTransload.setEnabled(true);
			}
		}

		editTextTransload.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				String newChar = String.valueOf(charSequence);
				// Only the host substring is tested, so text holding just the host, with no
				// profile or watch path, still enables the button, and prossesTransload then
				// rejects it with error #3.
				if (StringUtils.contains(newChar, "vidio.com")) {
					buttonTransload.setEnabled(true);
				} else {
					buttonTransload.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		editTextTransload.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action starts the request; returning false for other actions leaves
				// them to the field's default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					getTransload(v);
					return true;
				}
				return false;
			}
		});

		buttonTransload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getTransload(view);
			}
		});

		editTextTransload_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				String newChar = String.valueOf(charSequence);
				// Needs more than three characters, spaces included: four letters enable the
				// button, three do not.
				if (newChar.length() > 3) {
					buttonSearch.setEnabled(true);
				} else {
					buttonSearch.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		editTextTransload_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Search key triggers; other editor actions fall through to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// search
					getSearch(v);
					return true;
				}
				return false;
			}
		});

		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSearch(view);
			}
		});
	}

	// Get Link Transload
	private void getTransload(View view)
	{
		// The keyboard is hidden before the field is read, and the text is passed on untrimmed.
		globalUtils.HideKeyboard(view);
		String transloadUrl = editTextTransload.getText().toString();
		prossesTransload(transloadUrl); // pross data
	}

	// Get Link Search
	private void getSearch(View view)
	{
		globalUtils.HideKeyboard(view);
		String query = editTextTransload_search.getText().toString();

		// The raw query goes to the Search screen under the extra key query.
		Intent in = new Intent(context, Search.class);
		in.putExtra("query", query);
		startActivity(in);
		overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
	}

	// Check Link Transload
	private void prossesTransload(String vidUrl)
	{
		// check URL Link
		if (StringUtils.containsIgnoreCase(vidUrl, "vidio.com/@")) {
			// get the user id
			String[] split = vidUrl.split("@");
			// A profile link is split on '@'. Text ending in '@alice' yields 'alice' as the
			// username, and anything after it is kept as part of that name. Text ending in '@'
			// gives a single element, because split drops trailing empty strings, so it falls
			// through to the outer error #1.
			if (split.length >= 2) {
				if (!split[1].isEmpty()) {
					String username = split[1];
					getUserId(username);

				} else {
					// error
					Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#1"), Toast.LENGTH_LONG).show();
				}

			} else {
				// error
				Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#1"), Toast.LENGTH_LONG).show();
			}

		} else if (StringUtils.containsIgnoreCase(vidUrl, "vidio.com/watch/")) {
			// getVideoId
			String[] split = vidUrl.split("vidio.com/watch/");
			// The part after the watch path is the id, and any slug is cut at the first hyphen, so
			// '12345-my-clip' gives '12345'.
			if (split.length >= 2) {
				if (!split[1].isEmpty()) {
					String videoId = split[1];

					// keep only the id before the slug
					if (StringUtils.containsIgnoreCase(videoId, "-")) {
						String[] splitId = videoId.split("-");
						videoId = splitId[0];
					}

					// open the video
					Intent in = new Intent(context, ViewVideo.class);
					in.putExtra("videoId", videoId);
					startActivity(in);
					overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

				} else {
					// error
					Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#2"), Toast.LENGTH_LONG).show();
				}

			} else {
				// error
				Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#2"), Toast.LENGTH_LONG).show();
			}

		} else {
			// error
			Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#3"), Toast.LENGTH_LONG).show();
		}
	}

	// Get User iD
	private void getUserId(String username)
	{
		// Resolves a username to a user id through the API host. The request runs when execute is
		// called: onStart shows the progress dialog and onFinish dismisses it before parsing.
		String vidUrl = ApiHost.get() + "/api/users/by_username/" + username;
		SmartConnection smartConnection = new SmartConnection(this, vidUrl, null, new SmartConnection.SmartResponse() {
			@Override
			public void onStart() {
				if (progressInfo != null) {
					progressInfo.setMsg(res.getString(R.string.getdatafromserver));
					progressInfo.showing();
				}
			}

			@Override
			public void onFinish(JSONObject smartContent) {
				// Tutup progress
				if (progressInfo != null) {
					progressInfo.diss();
				}
				// proses JSON Object
				try {
					// Checks run in order: an error key wins even if users is also present, and
					// only the first user in the array is used. Each failure shows the same
					// invalid-link message with its own code from #4 to #8.
					if (smartContent.has("error")) {
						Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#4"), Toast.LENGTH_LONG).show();

					} else if (smartContent.has("users")) {
						JSONArray users = smartContent.getJSONArray("users");
						if (users.length() == 0) {
							Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#5"), Toast.LENGTH_LONG).show();
						} else {
							JSONObject userData = users.getJSONObject(0);
							if (userData.has("id")) {
								// getString turns a numeric id into text as well, and that text is
								// what the Users screen receives as userID.
								String id = userData.getString("id");

								Intent in = new Intent(context, Users.class);
								in.putExtra("userID", id);
								startActivity(in);
								overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

							} else {
								Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#6"), Toast.LENGTH_LONG).show();
							}
						}

					} else {
						Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#7"), Toast.LENGTH_LONG).show();
					}

				} catch (JSONException ex) {
					Toast.makeText(context, res.getString(R.string.main_invalid_url_transload, "#8"), Toast.LENGTH_LONG).show();
				}
			}
		});
		smartConnection.execute();
	}

	/**
	 * Asks for write storage, read storage and phone state together under one request code.
	 */
	private void requestPermition() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},REQUEST_WRITE_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
			case REQUEST_WRITE_STORAGE :
				// An empty result array means the request was interrupted, and nothing is shown
				// then.
				if (grantResults.length > 0) {
					// The first denied entry toasts and asks once more, unless the system no longer
					// shows the request for it (denied for good), so the prompt does not loop.
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
								requestPermition();
							}
							Toast.makeText(this, res.getString(R.string.permittionerror), Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Subscribes to six service actions, though onReceive below acts only on the update and
	 * stop-result actions.
	 */
	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.DOWNLOAD_UPDATE);
		filter.addAction(DownloadService.DOWNLOAD_LOAD_LIBRARY);
		filter.addAction(DownloadService.DOWNLOAD_STOP);
		filter.addAction(DownloadService.DOWNLOAD_START);
		filter.addAction(DownloadService.DOWNLOAD_FINISH);
		filter.addAction(DownloadService.DOWNLOAD_STOP_RESULT);

		registerReceiver(broadcastReceiver,filter);
	}

	/**
	 * Built when the field is initialised, so it exists before onCreate registers it. Broadcasts
	 * without a fileid extra are dropped. An update goes to downloadProgress, and a stop result
	 * goes to viewVideo together with its info text, each only if that static reference is set.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				String getAction = intent.getAction();

				String fileid = intent.getStringExtra("fileid");
				if (fileid != null) {
					if (StringUtils.equals(getAction, DownloadService.DOWNLOAD_UPDATE)) {
						// update download progress
						if (downloadProgress != null) {
							downloadProgress.setProgressUpdate(fileid);
						}
					}
					if (StringUtils.equals(getAction, DownloadService.DOWNLOAD_STOP_RESULT)) {
						// stop Download
						String info = intent.getStringExtra("info");
						if (viewVideo != null) {
							viewVideo.downloadStop(fileid, info);
						}
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before the window goes away. The receiver is
		// unregistered after super.onDestroy, which pairs the registration made in onCreate.
		if (progressInfo != null) {
			progressInfo.diss();
		}
		if (facebook != null) {
			facebook.destroy();
		}
		super.onDestroy();
		unregisterReceiver(broadcastReceiver); // stop update
	}

	@Override
	public void onBackPressed() {
		// Back does not call super, so it never finishes the screen directly; it closes any
		// progress dialog and opens the exit dialog from Menu.
		if (progressInfo != null) {
			progressInfo.diss();
		}
		exitApps();
	}
}
