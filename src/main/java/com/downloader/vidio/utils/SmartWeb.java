/*
 * Sends one HTTP request on a background thread and returns the raw response body as text to a
 * WebResponse callback. onStart and onFinish are called before and after the request on the UI
 * thread. Request building matches SmartConnection: POST when postData is non-empty, else GET,
 * with the same headers, timeouts and UTF-8 reader. Unlike SmartConnection it gives no reason for
 * failure. A non-2xx status, a bad URL or an I/O error all end in onFinish(null), after any
 * exception's stack trace is printed.
 */
package com.downloader.vidio.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class SmartWeb extends AsyncTask<String, String, String> {

    private final Context context;
    private final String webUrl;
    private final String postData;
    private final WebResponse webResponse;
    /**
     * Set in the constructor when postData holds any text; otherwise the request is a GET.
     */
    private boolean methodPost = false;

    public SmartWeb(Context context, String webUrl, String postData, WebResponse webResponse) {
        this.context = context;
        this.webUrl = webUrl;
        this.postData = postData;
        this.webResponse = webResponse;
        if (postData != null && !postData.isEmpty()) {
            this.methodPost = true;
        }
    }

    @Override
    protected void onPreExecute() {
        webResponse.onStart();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {

            URL url = new URL(webUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            String UserAgent = "okhttp/2.7.0";
            String XApiAuth = "YOUR_API_AUTH_KEY";
            String XApiPlatform = "android";
            String XApiAppInfo = "android/4.4.2/2.1.11-3187235";

            conn.setRequestProperty("User-Agent", UserAgent);
            conn.setRequestProperty("X-API-Auth", XApiAuth);
            conn.setRequestProperty("X-API-Platform", XApiPlatform);
            conn.setRequestProperty("X-API-App-Info", XApiAppInfo);

            // Timeouts of 10 s for reads and 15 s for connecting. Exceeding either throws an
            // IOException and leads to a null result.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            Charset setCharset = Charset.forName("UTF-8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setCharset = StandardCharsets.UTF_8;
            }

            if (methodPost) {

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Writing the body opens the connection, so method and headers are fixed before
                // this point.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, setCharset));
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();

            } else {
                conn.setRequestMethod("GET");
            }

            conn.connect();

            int httpCode = conn.getResponseCode();

            // Statuses whose text starts with "20", such as 200 or 206, return the body. Any other
            // status, e.g. 404, falls through to the null return.
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, setCharset), 8192);
                StringBuilder sb = new StringBuilder();

                String line;

                // Lines are re-joined with "\n", so the returned text always ends with a newline
                // when the body is not empty.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();
                return sb.toString();

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after any non-2xx status or caught exception; the caller sees only null.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        webResponse.onFinish(s);
    }


    /**
     * onFinish receives the body text, or null on any failure, on the UI thread.
     */
    public interface WebResponse {
        void onStart();

        void onFinish(String response);
    }
}
