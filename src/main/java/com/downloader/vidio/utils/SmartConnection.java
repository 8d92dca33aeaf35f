/*
 * Runs one HTTP request on a background thread and delivers the response body, parsed as a
 * JSONObject, to a SmartResponse callback. onStart runs on the UI thread before the request and
 * onFinish after it. POST is used when postData is non-empty and GET otherwise, and the same fixed
 * headers and timeouts go on every request. Failures are not thrown to the caller. A non-2xx
 * status, an empty body, a bad URL, an I/O error or unparsable JSON each become an object of the
 * form {"error":true,"msg":...}, so callers should check the error key before reading data.
 */
package com.downloader.vidio.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;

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
import org.json.JSONException;
import org.json.JSONObject;

public class SmartConnection extends AsyncTask<String, String, JSONObject> {

    private final Context context;
    private final String vidUrl;
    private final String postData;
    private final SmartResponse smartResponse;
    /**
     * Decided once in the constructor: null or "" means GET, any other text is sent as the POST
     * body.
     */
    private boolean methodPost = false;

    public SmartConnection(Context context, String vidUrl, String postData, SmartResponse smartResponse) {
        this.context = context;
        this.vidUrl = vidUrl;
        this.postData = postData;
        this.smartResponse = smartResponse;
        if (postData != null && !postData.isEmpty()) {
            this.methodPost = true;
        }
    }

    @Override
    protected void onPreExecute() {
        smartResponse.onStart();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject jsonObject = null;

        try {

            URL url = new URL(vidUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            String UserAgent = "okhttp/2.7.0";
            String XApiAuth = "YOUR_API_AUTH_KEY";
            String XApiPlatform = "android";
            String XApiAppInfo = "android/4.4.2/2.1.11-3187235";

            conn.setRequestProperty("User-Agent", UserAgent);
            conn.setRequestProperty("X-API-Auth", XApiAuth);
            conn.setRequestProperty("X-API-Platform", XApiPlatform);
            conn.setRequestProperty("X-API-App-Info", XApiAppInfo);

            // Reads stalling for more than 10 s or connects taking more than 15 s throw a
            // SocketTimeoutException. That is an IOException, so it ends up as an error object.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            // Both branches give UTF-8; the constant is used only from API 19, where
            // StandardCharsets exists.
            Charset setCharset = Charset.forName("UTF-8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setCharset = StandardCharsets.UTF_8;
            }

            if (methodPost) {

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written as-is, with no encoding added. Opening the output stream
                // starts the request, so method and headers must already be set by this point.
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

            // Any status whose decimal text begins with "20" counts as success, e.g. 200 and 204
            // pass, while 304 gives "HTTP CODE error : 304".
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, setCharset), 8192);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing "\n" back, so a one-line body {"a":1} becomes
                    // {"a":1} plus a newline. JSONObject accepts the trailing whitespace.
                    sb.append(line + "\n");
                }

                is.close();
                String strContent = sb.toString();

                // sb.toString() is never null, so only a body with no lines at all reaches the
                // empty-content error.
                if (strContent != null && !strContent.isEmpty()) {
                    jsonObject = new JSONObject(strContent);
                } else {
                    jsonObject = jsonError("Data Content Null or empty");
                }

            } else {
                jsonObject = jsonError("HTTP CODE error : " + httpCode);
            }

        } catch (MalformedURLException e) {
            jsonObject = jsonError(e.toString());
        } catch (IOException e) {
            jsonObject = jsonError(e.toString());
        } catch (JSONException e) {
            jsonObject = jsonError(e.toString());
        }

        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        smartResponse.onFinish(jsonObject);
    }

    /**
     * Builds the error object. Null is returned only if put itself throws, which would reach
     * onFinish as a null object.
     */
    @Nullable
    private JSONObject jsonError(String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error", true);
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Both callbacks run on the UI thread; onFinish gets either parsed data or an error object.
     */
    public interface SmartResponse {
        void onStart();

        void onFinish(JSONObject jsonObject);
    }
}
