/*
 * Turns HLS master playlist text into a JSONArray of stream entries. Each line matching
 * RESOLUTION=...,NAME="..." is read as a stream info line, and the line after it as that stream's
 * URL. Each entry gets a stream id and a download file name built from the stream name, video
 * title and video id. Lines that do not match, URL lines included, add nothing, and null or empty
 * input gives an empty array.
 */
package com.downloader.vidio.utils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private final Context context;

    public JsonUtils(Context context) {
        this.context = context;
    }

    public JSONArray parseM3u8(String m3u8, String videoId, String videoTitle) {
        JSONArray jsonArray = new JSONArray();

        if (m3u8 != null && !m3u8.isEmpty()) {
            String[] linesManifest = m3u8.split("\\r?\\n");

            if (linesManifest.length > 0) {
                for (int i = 0; i < linesManifest.length; i++) {
                    String data = linesManifest[i];

                    if (data != null && !data.isEmpty()) {
                        // Both groups are lazy, so RESOLUTION stops at the first comma and NAME at
                        // the next quote. Example: RESOLUTION=1280x720,NAME="720p" gives group 1
                        // "1280x720" and group 2 "720p".
                        Pattern pattern = Pattern.compile("RESOLUTION=(.*?),NAME=\"(.*?)\"");
                        Matcher matcher = pattern.matcher(data);
                        // An info line with no line after it, as in a cut-off playlist, names no
                        // stream and is skipped.
                        if (matcher.find() && i + 1 < linesManifest.length) {
                            String resolution = matcher.group(1);
                            // The resolution must contain an x; for 1280x720, width is "1280" and
                            // height is "720", both kept as strings.
                            String[] screen = resolution.split("x");
                            String width = screen[0];
                            String height = screen[1];
                            String name = matcher.group(2);
                            // the stream URL follows its info line
                            String streamUrl = linesManifest[i + 1];

                            JSONObject object = new JSONObject();
                            try {
                                String fname = name + " " + videoTitle;
                                // Name plus title is cut to 120 characters before sanitizing, then
                                // every character other than letters, digits, dot and hyphen,
                                // spaces included, becomes an underscore. Example: name "720p",
                                // title "My Clip!" and id "abc" give "720p_My_Clip__abc.mp4".
                                if (fname.length() > 120) {
                                    fname = fname.substring(0, 120);
                                }
                                fname = fname.replaceAll("[^a-zA-Z0-9.-]", "_");
                                fname = fname + "_" + videoId + ".mp4";

                                // Uses the raw name with only spaces replaced, so the example
                                // above gives "abc_720p".
                                String streamId = videoId + "_" + name.replace(" ", "_");

                                object.put("streamId", streamId);
                                object.put("filename", fname);
                                object.put("streamName", name);
                                object.put("streamWidth", width);
                                object.put("streamHeight", height);
                                object.put("streamUrl", streamUrl);

                                jsonArray.put(object);
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            }
        }

        return jsonArray;
    }

}
