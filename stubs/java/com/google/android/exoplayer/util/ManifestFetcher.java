package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer r1's ManifestFetcher: singleLoad fetches the manifest URI once through its
 * data source on a background thread, parses it, and answers onSingleManifest (or
 * onSingleManifestError when the fetch or the parse fails) on the given looper.
 */
public class ManifestFetcher<T> {

    /** Turns the fetched bytes into a manifest; connectionUrl is the URI read, after redirects. */
    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DataSource dataSource;
    private final Parser<T> parser;

    public ManifestFetcher(String manifestUri, DataSource dataSource, Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T manifest;
                    InputStream in = dataSource.open(manifestUri);
                    try {
                        manifest = parser.parse(dataSource.getUri(), in);
                    } finally {
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }, "ManifestFetcher").start();
    }
}
