/*
 * Settings screen that shows the current download folder and the app's package name and version,
 * and lets the user pick a new folder. Everything except the no-connection panel is set up only
 * when online. The change button chooses a path. It opens the in-app DirectoryChooser, whose
 * result returns through onDirSelected or onDirCancel. When an external card is present but not
 * writable, it instead opens the system document-tree picker (request code 42), optionally after a
 * StorageFramework explanation dialog. onActivityResult turns the returned tree URI into a path
 * and stores it, together with the tree URI and a copy-file flag, in SmartPreferences.
 */
package com.downloader.vidio.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.fragment.DirectoryChooser;
import com.downloader.vidio.utils.FileUtils;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.SmartPreferences;
import com.downloader.vidio.utils.StorageFramework;

import org.apache.commons.lang3.StringUtils;

public class Setting extends Menu implements DirectoryChooser.DirectoryResult {

    /**
     * Holds this activity; used for the package manager lookup and for the content resolver that
     * persists URI permissions.
     */
    private Context context;
    private TextView pathsave;
    /**
     * Mirrors the path stored in SmartPreferences and shown in pathsave; every successful
     * selection updates all three together.
     */
    private String savePath;

    private Resources res;
    private FileUtils fileUtils;
    private SmartPreferences smartPreferences;
    private StorageFramework storageFramework;
    /**
     * Created only in the online branch, and registered with onResult(this) so selections come
     * back to this activity.
     */
    private DirectoryChooser directoryChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        context = this;
        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.setting_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        final GlobalUtils globalUtils = new GlobalUtils(this);
        fileUtils = new FileUtils(this);
        smartPreferences = new SmartPreferences(this);
        storageFramework = new StorageFramework();

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);

        pathsave = (TextView) findViewById(R.id.pathsave);
        pathsave.setTypeface(null, Typeface.ITALIC);

        Button buttonChange = (Button) findViewById(R.id.buttonChange);

        TextView aboutTitle = (TextView) findViewById(R.id.aboutTitle);
        TextView packageName = (TextView) findViewById(R.id.packageName);
        TextView appVersion = (TextView) findViewById(R.id.appVersion);

        if (!globalUtils.isOnline()) {
            // Tampilkan tidak ada koneksi internet.
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }

            savePath = smartPreferences.getSavePath();
            pathsave.setText(savePath);

            directoryChooser = new DirectoryChooser();
            directoryChooser.onResult(this);

            // Fallbacks if the package lookup fails: the version shows "0" and the package name is
            // empty.
            String version = "0";
            final String pkgNm;
            String pkgName = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                pkgName = pInfo.packageName;
            } catch (PackageManager.NameNotFoundException ignored) {

            }
            // Final copy of the package name so the anonymous click listener below can capture it.
            pkgNm = pkgName;

            aboutTitle.setText(res.getString(R.string.setting_abouttitle, res.getString(R.string.app_name)));
            packageName.setText(res.getString(R.string.setting_packagename, pkgName));
            packageName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tries the market: scheme first; if no app can handle it,
                    // ActivityNotFoundException makes the click open the store's web page for the
                    // same package.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgNm));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgNm));
                        startActivity(intent);
                    }
                }
            });
            appVersion.setText(res.getString(R.string.setting_appversion, version));

            buttonChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Folder-picker choice. Before KitKat, or with no external card, or with a
                    // writable card, the DirectoryChooser is used. Otherwise the document-tree
                    // picker is needed to get write access. The picker is launched behind the
                    // StorageFramework dialog when getSAFtutorial() is true, or directly when it
                    // is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String extSdCard = fileUtils.getExtSdCard();
                        if (extSdCard != null) {
                            if (fileUtils.extSdCardWritable()) {
                                // isAdded checks keep the same fragment from being shown twice
                                // when the button is tapped again.
                                if (!directoryChooser.isAdded()) {
                                    directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                }
                            } else {
                                if (smartPreferences.getSAFtutorial()) {
                                    if (storageFramework != null) {
                                        if (!storageFramework.isAdded()) {
                                            storageFramework.show(getFragmentManager(), "Storage Framework");
                                            // The continue callback is registered right after
                                            // show; pressing continue in the explanation dialog
                                            // launches the tree picker.
                                            storageFramework.onContinues(new StorageFramework.ContinueListener() {
                                                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                                @Override
                                                public void onContinues() {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        startActivityForResult(intent, 42);
                                                    } catch (Exception e) {
                                                        if (!directoryChooser.isAdded()) {
                                                            directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 42);
                                    } catch (Exception e) {
                                        if (!directoryChooser.isAdded()) {
                                            directoryChooser.show(getFragmentManager(), "Directory Chooser");
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!directoryChooser.isAdded()) {
                                directoryChooser.show(getFragmentManager(), "Directory Chooser");
                            }
                        }
                    } else {
                        if (!directoryChooser.isAdded()) {
                            directoryChooser.show(getFragmentManager(), "Directory Chooser");
                        }
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            final Uri treeUri = resultData.getData();

            final String[] split = Uri.decode(treeUri.toString()).split(":");
            final int splitsLen = split.length;

            // A "primary" volume maps to the internal storage root from getSdCard. The copy-file
            // flag is stored as false, and no persistable permission is taken in this branch.
            if (StringUtils.containsIgnoreCase(split[1], "primary")) {
                String sdCard = fileUtils.getSdCard();
                if (sdCard != null) {
                    smartPreferences.updateTreeUri(treeUri.toString());
                    smartPreferences.updateCopyFile(false);
                    if (splitsLen == 2) {
                        savePath = sdCard;
                    } else {
                        savePath = sdCard + "/" + split[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    pathsave.setText(savePath);
                } else {
                    Toast.makeText(this, res.getString(R.string.general_error, "SdCard Null"), Toast.LENGTH_LONG).show();
                }
            } else if (StringUtils.containsIgnoreCase(split[1], "com.android.externalstorage.documents")) {
                String extSdCard = fileUtils.getExtSdCard();
                if (extSdCard != null) {
                    int takeFlags = resultData.getFlags();
                    // Masks the result flags down to the read and write grant bits, so only
                    // permissions actually granted are requested for persistence.
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        // Persisting the grant keeps access to the tree after the app restarts.
                        context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }
                    smartPreferences.updateTreeUri(treeUri.toString());
                    smartPreferences.updateCopyFile(true);
                    if (splitsLen == 2) {
                        savePath = extSdCard;
                    } else {
                        savePath = extSdCard + "/" + split[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    pathsave.setText(savePath);
                } else {
                    Toast.makeText(this, res.getString(R.string.general_error, "extSdCard Null"), Toast.LENGTH_LONG).show();
                }
            } else {
                // An unrecognised URI is reported in a toast, and the picker is opened again so
                // the user can choose another folder.
                Toast.makeText(this, res.getString(R.string.general_error, "Unknow result " + treeUri.toString()), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 42);
            }
        }
    }

    /**
     * Callback from DirectoryChooser. It closes the dialog if it is still attached, then saves and
     * displays the directory unless it is null or empty, in which case the previous path is kept.
     */
    @Override
    public void onDirSelected(String dirSelected) {
        if (directoryChooser.isAdded()) {
            directoryChooser.dismiss();
        }
        if (dirSelected != null && !dirSelected.isEmpty()) {
            savePath = dirSelected;
            smartPreferences.updateSavePath(savePath);
            pathsave.setText(savePath);
        }
    }

    /**
     * The chooser was cancelled: close it and leave the saved path unchanged.
     */
    @Override
    public void onDirCancel() {
        if (directoryChooser.isAdded()) {
            directoryChooser.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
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
