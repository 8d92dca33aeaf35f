/*
 * Downloads an image from a URL on a background thread and hands the decoded Bitmap, or null, to
 * an onBitmapResponse callback on the UI thread. The constructor reads a user agent from
 * GlobalUtils and records an error message up front when context or link is missing. In that case
 * doInBackground skips the request entirely. Otherwise each failing step overwrites errorMsg with
 * its own numbered reason, and onPostExecute passes the bitmap and that message on together.
 */
package com.downloader.vidio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SmartBitmap extends AsyncTask<Bitmap, Void, Bitmap> {

    private Context context;
    private String link;
    private onBitmapResponse bitmapResponse;
    private String TAG = getClass().getSimpleName();
    private String ua;
    private String errorMsg;

    public SmartBitmap(Context context, String link, onBitmapResponse bitmapResponse) {

        this.context = context;
        this.link = link;
        this.bitmapResponse = bitmapResponse;
        // GlobalUtils is created with the context before the null check below runs.
        GlobalUtils globalUtils = new GlobalUtils(context);
        ua = globalUtils.getUA();

        if (context == null || link == null || link.isEmpty()) {
            errorMsg = "#1 context or link null";
        }

    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {

        Bitmap bitmap = null;

        if (context != null && link != null && !link.isEmpty()) {

            URL url;
            HttpURLConnection connection;

            try {

                url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", ua);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.connect();

                int status = connection.getResponseCode();
                InputStream in = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, and in that case no error
                // message is set.
                if (status == 200 && in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                } else {
                    errorMsg = "#2 stream null or status " + status;
                }

            } catch (MalformedURLException me) {
                errorMsg = "#3 " + me.getMessage();
            } catch (IOException ie) {
                errorMsg = "#4 " + ie.getMessage();
            }

        }

        return bitmap;

    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The message is the class name, a space and errorMsg. When no step set errorMsg, the text
        // after the space is "null".
        bitmapResponse.onBitmapComplete(bitmap, TAG + " " + errorMsg);
    }


    /**
     * Implemented by callers to receive the result, which runs on the UI thread after the download
     * finishes.
     */
    public interface onBitmapResponse {
        void onBitmapComplete(Bitmap bitmap, String errorMsg);
    }

}
