/*
 * The context and bandwidth meter are ignored here, unlike ExoPlayer, which reads asset and
 * content URIs through the context and reports each transfer to the meter.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for ExoPlayer r1's DefaultUriDataSource: opens http(s) URIs with its user agent and
 * follows redirects; any other URL (such as file://) is opened as it is.
 */
public class DefaultUriDataSource implements DataSource {

    private final String userAgent;
    private String uri;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(String uri) throws IOException {
        URL url = new URL(uri);
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("User-Agent", userAgent);
            http.setConnectTimeout(8000);
            http.setReadTimeout(8000);
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                http.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
        }
        InputStream in = connection.getInputStream();
        this.uri = connection.getURL().toString();
        return in;
    }

    @Override
    public String getUri() {
        return uri;
    }
}
