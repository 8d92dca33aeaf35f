package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stand-in for ExoPlayer r1's HlsPlaylistParser: reads an M3U8 playlist up to its first line that
 * is not blank; input that does not start with #EXTM3U is refused with an IOException.
 */
public class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        if (line == null || !line.replace("\uFEFF", "").trim().equals("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + connectionUrl);
        }
        return new HlsPlaylist();
    }
}
