/*
 * Shows a user's newest videos as a vertical list, fetched in batches from the API and appended to
 * a VideoListAdapter. onCreateView reads userID, name, count and position from the arguments. A
 * count of 0 shows a message, position 0 loads at once, and other positions wait for loadData().
 * Paging follows a publish-date cursor: each reply sets date_before to the last video's
 * publish_date, and the next request sends it as publish_date_before. Scrolling to the exact
 * bottom fetches the next batch while the cursor is non-empty and no request is running; setError
 * replaces the list with a message panel.
 */
package com.downloader.vidio.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.downloader.vidio.adapter.VideoListAdapter;
import com.downloader.vidio.utils.ApiHost;
import com.downloader.vidio.utils.Facebook;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.ProgressInfo;
import com.downloader.vidio.utils.SmartConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersVideo extends Fragment {

    private Resources res;
    private ProgressInfo progressInfo;

    private LinearLayout info;
    private TextView textinfo;

    private NestedScrollView nestedScroll;

    private VideoListAdapter adapter;

    private String userID;
    /**
     * Cursor for the next request. When it is null or empty the first batch is requested with no
     * date filter; after a batch it holds the last video's publish_date; after an empty later
     * reply it is cleared to end paging.
     */
    private String date_before;

    /**
     * hasLoaded marks that a request has started, and hasFinished is set by a count of 0 or by the
     * first non-empty batch. Either one makes loadData() a no-op.
     */
    private boolean hasLoaded = false, hasFinished = false;
    /**
     * True from onStart until onFinish, so the scroll listener cannot send a second request while
     * one is pending.
     */
    private boolean onLoading = false;
    /**
     * Counts the non-empty batches received. It does not appear in the URL; 0 only means nothing
     * is loaded yet, which decides whether failures replace the screen.
     */
    private int page =0;

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_users_video, container, false);

        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(getActivity());
        progressInfo = new ProgressInfo(getActivity());

        info = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // Scrolling is left to the surrounding NestedScrollView, whose position the bottom check
        // below uses.
        recyclerView.setNestedScrollingEnabled(false);

        nestedScroll = (NestedScrollView) view.findViewById(R.id.nestedScroll);

        Bundle bundle = getArguments();
        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();
        Facebook facebook = new Facebook(getActivity());
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        // The adapter receives an empty list, and rows arrive through insertItem as batches are
        // parsed.
        adapter = new VideoListAdapter(getActivity(), listitems , res, globalUtils, facebook, formatter, timeZone);
        recyclerView.setAdapter(adapter);

        if(bundle != null){
            userID = bundle.getString("userID");
            String userName = bundle.getString("name");
            // A missing "count" reads as 0 and takes the empty-video branch, so no request is
            // made.
            int videoCount = bundle.getInt("count");
            int position = bundle.getInt("position", 0);

            if(videoCount==0){
                setError(res.getString(R.string.users_video_count_0, userName));
                hasFinished = true;
            }else{
                if(!hasLoaded && !hasFinished) {
                    if (position == 0) {
                        getDataServer();
                    }
                }
                if(nestedScroll != null) {
                    nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            View view = v.getChildAt(v.getChildCount() - 1);
                            // For example, a last child bottom of 3000, a height of 900 and
                            // scrollY 2100 give 0, which is the bottom. Any other value, even a
                            // negative one, is ignored.
                            int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                            if (diff == 0) {
                                // reached the bottom: load the next page
                                if (date_before != null && !date_before.isEmpty() && !onLoading) {
                                    getDataServer();
                                }
                            }
                        }
                    });
                }
            }
        }else{
            setError(res.getString(R.string.general_error, "Bundle Null"));
        }

        return view;
    }

    /**
     * Starts the deferred first load for fragments not at position 0. It is skipped once a request
     * has started or the count was 0.
     */
    public void loadData(){
        if(!hasLoaded && !hasFinished) {
            getDataServer();
        }
    }

    private void getDataServer(){
        // Marked before sending, so calls to loadData() while the request is pending are skipped.
        hasLoaded=true;
        // For userID "42" the first request is ApiHost.get() + "/api/users/42/newest". Once
        // date_before holds a value X, it becomes ".../newest?publish_date_before=X".
        String vidUrl = ApiHost.get() + "/api/users/" + userID + "/newest";
        if(date_before != null && !date_before.isEmpty()){
            vidUrl += "?publish_date_before="+date_before;
        }
        SmartConnection smartConnection = new SmartConnection(getActivity(), vidUrl, null, new SmartConnection.SmartResponse() {
            @Override
            public void onStart() {
                onLoading = true;
                if(progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onFinish(JSONObject smartContent) {
                onLoading = false;
                if(progressInfo != null){
                    progressInfo.diss();
                }
                try {
                    // An error reply shows full-screen only while page is 0. Later it leaves the
                    // cursor unchanged, so scrolling to the bottom again repeats the same request.
                    if (smartContent.has("error")) {
                        String msg = smartContent.getString("msg");
                        if(page == 0){
                            setError(res.getString(R.string.general_error, msg));
                        }
                    } else if (smartContent.has("videos")) {
                        JSONArray videos = smartContent.getJSONArray("videos");
                        if(videos.length() > 0){
                            // page advances per non-empty batch, even if the filter below shows
                            // none of its videos.
                            page = page + 1;
                            for(int i=0; i< videos.length();i++){
                                JSONObject data = videos.getJSONObject(i);

                                String id = data.getString("id");
                                String title = data.getString("title");
                                String duration = data.getString("duration");
                                String image_url_medium = data.getString("image_url_medium");
                                String publish_date = data.getString("publish_date");
                                String total_view_count = data.getString("total_view_count");
                                // getBoolean throws JSONException when either flag is missing,
                                // which ends parsing of the rest of the batch.
                                boolean published = data.getBoolean("published");
                                boolean playable = data.getBoolean("playable");

                                // A map is built for every video but filled and inserted only when
                                // the check below passes.
                                HashMap<String, String> map = new HashMap<String, String>();
                                // Only videos both published and playable are shown; the others
                                // are skipped.
                                if(published && playable){
                                    map.put("data", "content");
                                    map.put("id", id);
                                    map.put("title", title);
                                    map.put("duration", duration);
                                    map.put("image_url_medium", image_url_medium);
                                    map.put("publish_date", publish_date);
                                    map.put("total_view_count", total_view_count);
                                    adapter.insertItem(map, id);
                                }
                                // The cursor becomes the last video's publish date, shown or not,
                                // so the order of the response decides the next page, and a batch
                                // that is all filtered out still moves it on.
                                date_before = publish_date;

                            }
                            // After the first non-empty batch, loadData() stops fetching. Scroll
                            // loads do not check this flag.
                            hasFinished = true;
                        }else{
                            if(page == 0){
                                setError(res.getString(R.string.general_error, "Video is empty"));
                            }else{
                                // An empty later batch means there are no older videos. Clearing
                                // the cursor stops the scroll listener from asking again.
                                date_before = null;
                            }
                        }
                    }else{
                        if(page == 0){
                            // Reached when the reply has neither "error" nor "videos". Before any
                            // batch it shows a message; afterwards it ends paging like an empty
                            // batch.
                            setError(res.getString(R.string.general_error, "data video null"));
                        }else{
                            date_before = null;
                        }
                    }

                } catch (JSONException e) {
                    // Parse failures are reported only before the first batch. Later they leave
                    // the list and the cursor as they were.
                    if(page == 0){
                        setError(res.getString(R.string.general_error, e.getMessage()));
                    }
                }

            }
        });
        smartConnection.execute();
    }

    /**
     * Closes any progress display, hides the scroll view along with rows already shown, and puts
     * the message in the info panel.
     */
    private void setError(String msg){
        if (progressInfo != null) {
            progressInfo.diss();
        }
        nestedScroll.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }
}
