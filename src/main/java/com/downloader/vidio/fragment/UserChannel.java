/*
 * Shows a user's channels as a vertical list that is fetched from the API one page at a time and
 * appended to a ChannelVideoAdapter. onCreateView reads userID, name, count and position from the
 * arguments. A count of 0 shows a message instead of the list, position 0 starts the first request
 * at once, and any other position waits for loadData(). getDataServer requests the current page,
 * sets onLoading while the request runs, inserts each channel into the adapter and advances page.
 * Scrolling to the exact bottom fetches the next page while date_before is non-empty and nothing
 * is loading; setError swaps the list for a message panel.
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
import com.downloader.vidio.adapter.ChannelVideoAdapter;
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

public class UserChannel extends Fragment {

    private Resources res;
    private ProgressInfo progressInfo;

    private LinearLayout info;
    private TextView textinfo;

    private NestedScrollView nestedScroll;

    private ChannelVideoAdapter adapter;

    /**
     * Read from the arguments and placed in the request path, so the URL reads "null" when the key
     * is absent.
     */
    private String userID;
    private String userName;
    /**
     * Holds the updated_at of the last channel inserted. Here it only acts as the gate for scroll
     * loading: non-empty means more pages may follow, and it is cleared once a later page comes
     * back empty or without a channels array.
     */
    private String date_before;

    /**
     * hasLoaded is set as soon as a request starts, so loadData() and onCreateView never start the
     * first load twice; hasFinished is set once any non-empty page arrives or the count is 0.
     */
    private boolean hasLoaded = false, hasFinished = false;
    /**
     * True from onStart until onFinish of a request, so reaching the bottom again while a page is
     * still in flight does not start a second request.
     */
    private boolean onLoading = false;
    /**
     * Next page number to request, starting at 1. While it is still 1 in the callback no page has
     * been loaded yet, so failures are shown full-screen only in that state.
     */
    private int page =1;

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_users_channel, container, false);

        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(getActivity());
        progressInfo = new ProgressInfo(getActivity());

        info = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // The RecyclerView does not scroll by itself; it is laid out inside the NestedScrollView,
        // and bottom detection below measures that outer view.
        recyclerView.setNestedScrollingEnabled(false);

        nestedScroll = (NestedScrollView) view.findViewById(R.id.nestedScroll);

        Bundle bundle = getArguments();
        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();
        Facebook facebook = new Facebook(getActivity());
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        // listitems starts empty and is handed to the adapter, and rows are added later through
        // insertItem.
        adapter = new ChannelVideoAdapter(getActivity(), listitems , res, globalUtils, facebook, formatter, timeZone);
        recyclerView.setAdapter(adapter);

        if(bundle != null){
            userID = bundle.getString("userID");
            userName = bundle.getString("name");
            // Bundle.getInt returns 0 for a missing key, so arguments without "count" also take
            // the empty-channel branch.
            int channel_count = bundle.getInt("count");
            int position = bundle.getInt("position", 0);

            // With no channels, no request is made and hasFinished blocks loadData(), so the
            // message stays.
            if(channel_count==0){
                setError(res.getString(R.string.users_channel_count_0, userName));
                hasFinished = true;
            }else{
                if(!hasLoaded && !hasFinished) {
                    // Only the fragment at position 0 loads eagerly; the others defer their first
                    // request to loadData().
                    if (position == 0) {
                        getDataServer();
                    }
                }
                if(nestedScroll != null) {
                    nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            View view = v.getChildAt(v.getChildCount() - 1);
                            // Distance from the viewport bottom to the bottom of the last child.
                            // For example, a child bottom of 2000, a height of 800 and scrollY
                            // 1200 give 0. Only an exact 0 counts as reaching the end.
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
     * Entry point for the deferred first load. It does nothing once any request has started or
     * when the count was 0.
     */
    public void loadData(){
        if(!hasLoaded && !hasFinished) {
            getDataServer();
        }
    }

    private void getDataServer() {
        // Set before the request is sent, so calling loadData() again while this one is pending
        // does not start a duplicate.
        hasLoaded = true;
        // For userID "42" on page 3 this gives ApiHost.get() + "/api/users/42/channels?page=3".
        String vidUrl = ApiHost.get() + "/api/users/" + userID + "/channels?page=" + page;

        SmartConnection smartConnection = new SmartConnection(getActivity(), vidUrl, null, new SmartConnection.SmartResponse() {
            @Override
            public void onStart() {
                onLoading = true;
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onFinish(JSONObject smartContent) {
                onLoading = false;
                if (progressInfo != null) {
                    progressInfo.diss();
                }
                try {
                    // A server error only shows full-screen before the first page. Later it leaves
                    // the list and date_before as they are, so reaching the bottom again retries
                    // the same page.
                    if (smartContent.has("error")) {
                        String msg = smartContent.getString("msg");
                        if (page == 1) {
                            setError(res.getString(R.string.general_error, msg));
                        }
                    } else if (smartContent.has("channels")) {
                        JSONArray channels = smartContent.getJSONArray("channels");
                        if (channels.length() > 0) {
                            // page is advanced only for a non-empty batch, so an empty or failed
                            // request keeps asking for the same number.
                            page = page + 1;
                            for (int i = 0; i < channels.length(); i++) {
                                JSONObject jsonChannel = channels.getJSONObject(i);

                                String id = jsonChannel.getString("id");
                                String name = jsonChannel.getString("name");
                                String updated_at = jsonChannel.getString("updated_at");
                                String image_url_medium = jsonChannel.getString("image_url_medium");
                                int total_videos_published = jsonChannel.getInt("total_videos_published");

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("data", "content");
                                map.put("id", id);
                                map.put("name", name);
                                map.put("updated_at", updated_at);
                                map.put("image_url_medium", image_url_medium);
                                map.put("total_videos_published", String.valueOf(total_videos_published));
                                // Overwritten on every channel, so after the loop it holds the
                                // last one's updated_at and keeps scroll loading enabled.
                                date_before = updated_at;

                                adapter.insertItem(map, id);
                            }
                            // After the first non-empty page, loadData() no longer fetches. Loads
                            // from scrolling ignore this flag.
                            hasFinished = true;
                        } else {
                            if (page == 1) {
                                setError(res.getString(R.string.general_error, "Video is empty"));
                            } else {
                                // An empty later page means the end of the list. Clearing
                                // date_before makes the scroll listener stop asking for more.
                                date_before = null;
                            }
                        }
                    } else {
                        if (page == 1) {
                            setError(res.getString(R.string.general_error, "data channel null"));
                        } else {
                            date_before = null;
                        }
                    }

                } catch (JSONException e) {
                    // Raised when a channel object lacks one of the keys read above or has a
                    // non-integer total_videos_published. It only surfaces before the first page.
                    if (page == 1) {
                        setError(res.getString(R.string.general_error, e.getMessage()));
                    }
                }

            }
        });
        smartConnection.execute();
    }

    /**
     * Hides the whole scroll view, including any rows already loaded, and shows the text in the
     * info panel. It also closes the progress display in case it is still showing.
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
