package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer r1's HlsPlaylistParser: reads an M3U8 playlist; a playlist with
 * #EXT-X-STREAM-INF tags is a master playlist, any other a media playlist. Input that does not
 * start with #EXTM3U is refused with an IOException.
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
        boolean master = false;
        List<String> uris = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    uris.add(URI.create(connectionUrl).resolve(line).toString());
                } catch (IllegalArgumentException e) {
                    throw new IOException("bad URI in playlist: " + line, e);
                }
            }
        }
        return new HlsPlaylist(connectionUrl, master ? HlsPlaylist.TYPE_MASTER : HlsPlaylist.TYPE_MEDIA, uris);
    }
}
