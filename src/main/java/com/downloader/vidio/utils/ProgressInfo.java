/*
 * Wraps a single ProgressDialog that cannot be cancelled and has no progress value; setMsg,
 * showing and diss all act on that one dialog. Repeated show or dismiss calls do nothing.
 */
package com.downloader.vidio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The modal "please wait" indicator shown while a network call runs.
 */
public class ProgressInfo {

    private final Context context;
    private final ProgressDialog progressDialog;

    public ProgressInfo(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    public void setMsg(String msg) {
        progressDialog.setMessage(msg);
    }

    public void showing() {
        // Showing a dialog on an Activity that is finishing would fail, so in that case the call
        // returns without showing anything.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void diss() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
