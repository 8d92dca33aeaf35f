package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer r1's DataSource: opens a URI for reading.
 */
public interface DataSource {

    /** Opens the URI; the caller closes the stream. */
    InputStream open(String uri) throws IOException;

    /** The URI last opened, after any redirect; null before the first open. */
    String getUri();
}
