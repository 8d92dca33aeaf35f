/*
 * Bundles small helpers around one Context: network and keyboard checks, random numbers and
 * colours, time and size formatting, package lookup and an install prompt. The dialog method
 * builds an AlertDialog on the stored context, so that context should be an Activity whenever
 * dialogInstall is called. The other methods only read services or resources from the context, and
 * randInt and randomColor share one Random.
 */
package com.downloader.vidio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.downloader.vidio.R;

import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the screens: connectivity, keyboard, formatting, installed apps and the
 * install dialog for a missing share target.
 */
public class GlobalUtils {

    private final Context context;
    /**
     * One generator is shared by randInt and randomColor, so calls in quick succession do not
     * reseed.
     */
    private final Random random = new Random();

    public GlobalUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as offline rather than
        // throwing.
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && netInfo.isConnected();
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens without an input method service or a view, because the window token is
        // taken from the view.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The range includes both ends: randInt(1, 6) calls nextInt(6), which gives 0 to 5, and adding
     * 1 gives 1 to 6. When max is less than min, the bound is not positive and nextInt throws
     * IllegalArgumentException.
     */
    public int randInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    public String ConvertSecondToHHMMString(int seconds) {
        // Hours are not wrapped at 24: 3725 gives "01:02:05" and 360000 gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public String readableFileSize(long size) {
        // Zero and negative sizes both return "0 Kb", which also keeps log10 away from values it
        // cannot take.
        if (size <= 0) {
            return "0 Kb";
        }
        String[] units = new String[]{"B", "Kb", "Mb", "Gb"};
        // The unit index is the whole number of base-1024 powers in the size, capped at the last
        // unit. For example, 100 gives 0, printed as "100.0 B", and 1536 gives 1, printed as "1.5
        // Kb". Anything from 1024 Gb upward stays in Gb.
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, group), units[group]);
    }

    public boolean isPackageInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The positive button opens the store page for pkg. If no app handles the market: scheme, it
     * opens the same page over https instead. Both buttons dismiss the dialog first.
     */
    public void dialogInstall(final String pkg, String appName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.install_app_msg, appName));
        builder.setPositiveButton(context.getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                }
            }
        });
        builder.setNeutralButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public int randomColor() {
        // Each channel is drawn from 0 to 255 and the alpha is full, so the colour is always
        // opaque.
        return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public String getUA() {
        // The platform's http.agent property is used when it is set; the fixed Mozilla string is
        // used only when it is absent.
        return System.getProperty("http.agent", "Mozilla/5.0 (Linux; Android)");
    }
}
