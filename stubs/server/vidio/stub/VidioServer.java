/*
 * Stand-in for the vidio.com API, used by the tests and the start in place of the real server.
 * It listens on 127.0.0.1 at a free port and answers the routes the app calls from the catalog in
 * catalog.json beside this file: lists are filtered, sorted and paged from that data. Image URLs
 * serve solid-colour PNGs made here; the HLS streams are real media that ffmpeg makes once from its
 * lavfi test sources.
 */
package vidio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VidioServer {

    private static final int PAGE_SIZE = 5;
    private static final int CATEGORIES = 11;
    private static final int SECONDS = 3;
    // name, resolution, video bitrate
    private static final String[][] RENDITIONS = {{"360p", "640x360", "300k"}, {"720p", "1280x720", "800k"}};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File hls;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> channels = new ArrayList<>();
    private final List<JSONObject> videos = new ArrayList<>();

    private VidioServer(JSONObject catalog, File hls) throws IOException, JSONException {
        this.hls = hls;
        addAll(users, catalog.getJSONArray("users"));
        addAll(channels, catalog.getJSONArray("channels"));
        addAll(videos, catalog.getJSONArray("videos"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "vidio-stub");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (IllegalArgumentException | DateTimeException e) {
                    send(exchange, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    /** Makes the media if needed, loads the catalog and starts listening. */
    public static VidioServer start() throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try {
            return new VidioServer(new JSONObject(readCatalog()), makeHls());
        } catch (JSONException e) {
            throw new IOException("bad catalog.json", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Matcher m;
        if (!"GET".equals(ex.getRequestMethod())) {
            notFound(ex);
        } else if ((m = match("/api/users/by_username/([^/]+)", path)) != null) {
            String username = URLDecoder.decode(m.group(1), "UTF-8");
            JSONObject user = null;
            for (JSONObject u : users) {
                if (u.getString("username").equalsIgnoreCase(username)) {
                    user = u;
                }
            }
            sendJson(ex, new JSONObject().put("users", userArray(user)));
        } else if ((m = match("/api/users/(\\d+)", path)) != null) {
            sendJson(ex, new JSONObject().put("users", userArray(find(users, m.group(1)))));
        } else if ((m = match("/api/users/(\\d+)/newest", path)) != null && find(users, m.group(1)) != null) {
            sendVideos(ex, videosWhere("user_id", m.group(1)), false, before(query), 1);
        } else if ((m = match("/api/users/(\\d+)/channels", path)) != null && find(users, m.group(1)) != null) {
            List<JSONObject> own = channelsOf(m.group(1));
            Collections.sort(own, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return date(b.optString("updated_at")).compareTo(date(a.optString("updated_at")));
                }
            });
            JSONArray list = new JSONArray();
            for (JSONObject c : page(own, page(query))) {
                list.put(channel(c));
            }
            sendJson(ex, new JSONObject().put("channels", list));
        } else if ((m = match("/api/channels/(\\d+)/videos", path)) != null && find(channels, m.group(1)) != null) {
            sendVideos(ex, videosWhere("channel_id", m.group(1)), false, before(query), 1);
        } else if ((m = match("/api/categories/(\\d+)/(newest|popular)", path)) != null
                && Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(1)) <= CATEGORIES) {
            sendVideos(ex, videosWhere("category_id", m.group(1)), m.group(2).equals("popular"), before(query), 1);
        } else if (match("/api/search/videos", path) != null && query.get("q") != null) {
            String word = URLDecoder.decode(query.get("q"), "UTF-8").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject v : videos) {
                if (v.getString("title").toLowerCase(Locale.ROOT).contains(word)) {
                    found.add(v);
                }
            }
            sendVideos(ex, found, false, null, page(query));
        } else if ((m = match("/api/videos/(\\d+)", path)) != null && find(videos, m.group(1)) != null) {
            JSONObject v = find(videos, m.group(1));
            JSONObject data = video(v).put("description", v.getString("description"));
            sendJson(ex, new JSONObject().put("videos", new JSONArray().put(data))
                    .put("users", userArray(find(users, v.getString("user_id")))));
        } else if ((m = match("/api/videos/(\\d+)/related", path)) != null && find(videos, m.group(1)) != null) {
            String seen = query.get("seen_video_ids") == null ? "" : URLDecoder.decode(query.get("seen_video_ids"), "UTF-8");
            List<String> skip = new ArrayList<>(Arrays.asList(seen.replaceAll("[\\[\\]\" ]", "").split(",")));
            skip.add(m.group(1));
            List<JSONObject> related = new ArrayList<>();
            for (JSONObject v : videosWhere("category_id", find(videos, m.group(1)).getString("category_id"))) {
                if (!skip.contains(v.getString("id"))) {
                    related.add(v);
                }
            }
            sendVideos(ex, related, false, null, 1);
        } else if ((m = match("/videos/(\\d+)/playlist\\.m3u8", path)) != null && streams(m.group(1))) {
            StringBuilder master = new StringBuilder("#EXTM3U\n");
            for (String[] r : RENDITIONS) {
                long bytes = 0;
                for (File f : hls.listFiles()) {
                    if (f.getName().startsWith(r[0] + "_") && f.getName().endsWith(".ts")) {
                        bytes += f.length();
                    }
                }
                master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(bytes * 8 / SECONDS)
                        .append(",RESOLUTION=").append(r[1]).append(",NAME=\"").append(r[0]).append("\"\n")
                        .append(url()).append("/videos/").append(m.group(1)).append('/').append(r[0]).append(".m3u8\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", master.toString().getBytes(StandardCharsets.UTF_8));
        } else if ((m = match("/videos/(\\d+)/(\\w+\\.(m3u8|ts))", path)) != null && streams(m.group(1))
                && new File(hls, m.group(2)).isFile()) {
            String type = m.group(3).equals("ts") ? "video/mp2t" : "application/vnd.apple.mpegurl";
            send(ex, 200, type, Files.readAllBytes(new File(hls, m.group(2)).toPath()));
        } else if ((m = match("/images/(user|avatar|channel|video)/(\\d+)\\.png", path)) != null) {
            List<JSONObject> list = m.group(1).equals("channel") ? channels : m.group(1).equals("video") ? videos : users;
            JSONObject item = find(list, m.group(2));
            if (item == null) {
                notFound(ex);
            } else {
                // each image gets its own hue, spread by the golden ratio over kind and position
                int kind = Arrays.asList("user", "avatar", "channel", "video").indexOf(m.group(1));
                float hue = ((kind * 40 + list.indexOf(item)) * 0.618034f) % 1f;
                boolean small = m.group(1).equals("avatar");
                send(ex, 200, "image/png", png(small ? 64 : 320, small ? 64 : 180, Color.HSBtoRGB(hue, 0.6f, 0.85f)));
            }
        } else {
            notFound(ex);
        }
    }

    private void sendVideos(HttpExchange ex, List<JSONObject> list, boolean popular, final Instant before, int page)
            throws IOException, JSONException {
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject v : list) {
            if (before == null || date(v.getString("publish_date")).isBefore(before)) {
                chosen.add(v);
            }
        }
        Comparator<JSONObject> newest = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = date(b.optString("publish_date")).compareTo(date(a.optString("publish_date")));
                return c != 0 ? c : b.optInt("id") - a.optInt("id");
            }
        };
        Collections.sort(chosen, newest);
        if (popular) {
            Collections.sort(chosen, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(b.optLong("total_view_count"), a.optLong("total_view_count"));
                }
            });
        }
        JSONArray array = new JSONArray();
        for (JSONObject v : page(chosen, page)) {
            array.put(video(v));
        }
        sendJson(ex, new JSONObject().put("videos", array));
    }

    private List<JSONObject> videosWhere(String key, String id) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : videos) {
            if (!v.isNull(key) && v.optString(key).equals(id)) {
                list.add(v);
            }
        }
        return list;
    }

    private int published(String key, String id) {
        int count = 0;
        for (JSONObject v : videosWhere(key, id)) {
            if (v.optBoolean("published")) {
                count++;
            }
        }
        return count;
    }

    private boolean streams(String id) {
        JSONObject v = find(videos, id);
        return v != null && v.optBoolean("published") && v.optBoolean("playable");
    }

    private JSONObject video(JSONObject v) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"id", "title", "duration", "publish_date", "total_view_count", "published", "playable"}) {
            o.put(key, v.get(key));
        }
        return o.put("image_url_medium", url() + "/images/video/" + v.getString("id") + ".png");
    }

    private JSONArray userArray(JSONObject u) throws JSONException {
        JSONArray array = new JSONArray();
        if (u != null) {
            String id = u.getString("id");
            array.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                    .put("username", u.getString("username")).put("channels_count", channelsOf(id).size())
                    .put("total_videos_published", published("user_id", id))
                    .put("cover_url", url() + "/images/user/" + id + ".png")
                    .put("woi_avatar_url", url() + "/images/avatar/" + id + ".png"));
        }
        return array;
    }

    private List<JSONObject> channelsOf(String userId) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject c : channels) {
            if (c.getString("user_id").equals(userId)) {
                own.add(c);
            }
        }
        return own;
    }

    private JSONObject channel(JSONObject c) throws JSONException {
        String id = c.getString("id");
        return new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                .put("updated_at", c.getString("updated_at"))
                .put("image_url_medium", url() + "/images/channel/" + id + ".png")
                .put("total_videos_published", published("channel_id", id));
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject o : list) {
            if (o.optString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> list, int page) {
        if (page < 1) {
            throw new IllegalArgumentException("page " + page);
        }
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static int page(Map<String, String> query) {
        return query.get("page") == null ? 1 : Integer.parseInt(query.get("page"));
    }

    /** The cursor may arrive raw, so a '+' in it is an offset sign and not a space. */
    private static Instant before(Map<String, String> query) throws IOException {
        String raw = query.get("publish_date_before");
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        return date(URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8").trim());
    }

    /** ISO-8601 with 'Z' or an offset, with or without millis; no offset means UTC. */
    private static Instant date(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeException e) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Beside this source in the project. */
    private static String readCatalog() throws IOException {
        InputStream in = new FileInputStream(new File(System.getProperty("basedir", "."), "stubs/server/vidio/stub/catalog.json"));
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Encodes the renditions once per JVM (the folder is remembered in a system property, which
     * every class loader sees): H.264 + AAC from testsrc and sine, as HLS with 1 s segments.
     */
    private static synchronized File makeHls() throws IOException {
        String made = System.getProperty("vidio.stub.hls");
        if (made != null && new File(made, RENDITIONS[RENDITIONS.length - 1][0] + ".m3u8").isFile()) {
            return new File(made);
        }
        File dir = Files.createTempDirectory("vidio-stub-hls").toFile();
        for (String[] r : RENDITIONS) {
            File log = new File(dir, r[0] + ".log");
            ProcessBuilder builder = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y",
                    "-f", "lavfi", "-i", "testsrc=size=" + r[1] + ":rate=25:duration=" + SECONDS,
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=" + SECONDS,
                    "-c:v", "libx264", "-preset", "veryfast", "-b:v", r[2], "-g", "25", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "64k", "-shortest",
                    "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "-hls_playlist_type", "vod",
                    "-hls_segment_filename", new File(dir, r[0] + "_%d.ts").getPath(),
                    new File(dir, r[0] + ".m3u8").getPath());
            builder.redirectErrorStream(true).redirectOutput(log);
            try {
                if (builder.start().waitFor() != 0) {
                    throw new IOException("ffmpeg failed, see " + log);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while making the HLS media", e);
            }
        }
        System.setProperty("vidio.stub.hls", dir.getPath());
        return dir;
    }
}
