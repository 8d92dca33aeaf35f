/*
 * Shows one category's videos in a RecyclerView, fetched as JSON from the API host and added to
 * the adapter as maps of display fields. The arguments supply the category id and a tab position:
 * position 0 fetches newest at once, while position 1 uses popular and waits for loadData.
 * getDataServer builds the request URL, and its callback adds videos whose published and playable
 * flags are both true. For newest it also records the last publish date as date_before. Scrolling
 * to the bottom requests the next page while date_before is set and no request is running, and
 * failures on the first page replace the list with a message.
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

public class ListVideo extends Fragment {

    /**
     * hasLoaded marks that a request was started, and hasFinished that one returned at least one
     * video. loadData checks both, while scroll paging checks only onLoading.
     */
    private boolean hasLoaded = false;
    private boolean hasFinished = false;
    private boolean onLoading = false;

    private Resources res;

    private LinearLayout info;
    private TextView textinfo;
    private NestedScrollView nestedScroll;

    private VideoListAdapter adapter;
    private ProgressInfo progressInfo;

    /**
     * date_before is the paging cursor. When it is null or empty, scrolling requests nothing more.
     */
    private String catid,subcat,date_before;

    /**
     * Counts responses that returned videos. While it is 0, failures are shown through setError;
     * after that they only stop or pause paging.
     */
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_vidio, container, false);

        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(getActivity());
        progressInfo = new ProgressInfo(getActivity());

        info = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);

        nestedScroll = (NestedScrollView) view.findViewById(R.id.nestedScroll);

        Bundle bundle = getArguments();

        ArrayList<HashMap<String, String>> listitems = new ArrayList<>();

        Facebook facebook = new Facebook(getActivity());
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        // The device's default time zone and this formatter are built once and handed to the
        // adapter along with the items.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);

        adapter = new VideoListAdapter(getActivity(), listitems, res, globalUtils, facebook, formatter, timeZone);
        recyclerView.setAdapter(adapter);

        if(bundle != null) {
            catid = bundle.getString("catid");

            int position = bundle.getInt("position",0);

            // Tab 0 loads immediately. Tab 1 only records its subcategory here and is fetched
            // later through loadData.
            if(position == 0)
                subcat = "newest";

            if(position == 1)
                subcat = "popular";

            if (!hasLoaded && !hasFinished && position == 0)
                getDataServer();

            if (nestedScroll != null) {
                nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // The last child's bottom equals height plus scroll offset exactly at the
                        // end. For example, content bottom 2400, view height 800 and scrollY 1600
                        // give diff 0 and trigger the next page.
                        View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                        int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
                        if (diff == 0 && date_before != null && !date_before.isEmpty()) {
                            if (!onLoading) {
                                getDataServer();
                            }
                        }
                    }
                });
            }
        }else
            setError(res.getString(R.string.general_error,"Bundle Null"));
        return view;
    }

    /**
     * Used by tabs that load later. It does nothing once a request has started or a page has
     * arrived.
     */
    public void loadData(){
        if (!hasLoaded && !hasFinished){
            getDataServer();
        }
    }

    private void getDataServer() {
        // Set before the response arrives, so even a failed first request blocks later loadData
        // calls.
        hasLoaded = true;
        String vidUrl = ApiHost.get() + "/api/categories/"+catid+"/"+subcat;

        // For example, catid 12 on newest after one page gives the host followed by
        // /api/categories/12/newest?publish_date_before= and the last video's publish_date as
        // received.
        if(date_before != null && !date_before.isEmpty())
            vidUrl += "?publish_date_before="+date_before;

        SmartConnection smartConnection = new SmartConnection(getActivity(), vidUrl, null, new SmartConnection.SmartResponse() {
            @Override
            public void onStart() {
                // onLoading stays true until onFinish, which keeps the scroll listener from
                // starting a second request meanwhile.
                onLoading = true;
                if (progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onFinish(JSONObject smartContent) {

                if(progressInfo != null)
                    progressInfo.diss();

                onLoading = false;

                try {

                    // An error response carries its text in msg. After the first page it is
                    // ignored and date_before is kept, so the next bottom scroll retries.
                    if (smartContent.has("error")) {
                        String msg = smartContent.getString("msg");
                        if(page == 0)
                            setError(res.getString(R.string.general_error, msg));
                    } else if (smartContent.has("videos")) {
                        JSONArray videos = smartContent.getJSONArray("videos");
                        if (videos.length() > 0) {
                            page++;
                            for (int i = 0; i < videos.length(); i++) {
                                JSONObject data = videos.getJSONObject(i);
                                String id = data.getString("id");
                                String title = data.getString("title");
                                String duration = data.getString("duration");
                                String image_url_medium = data.getString("image_url_medium");
                                String publish_date = data.getString("publish_date");
                                String total_view_count = data.getString("total_view_count");
                                boolean published = data.getBoolean("published");
                                boolean playable = data.getBoolean("playable");

                                HashMap<String, String> map = new HashMap<>();
                                // Filtered-out videos create no row but still count toward page
                                // and the cursor, so a page where nothing is shown is not treated
                                // as empty.
                                if (published && playable) {
                                    map.put("data", "content");
                                    map.put("id", id);
                                    map.put("title", title);
                                    map.put("duration", duration);
                                    map.put("image_url_medium", image_url_medium);
                                    map.put("publish_date", publish_date);
                                    map.put("total_view_count", total_view_count);
                                    adapter.insertItem(map, id);
                                }
                                // Only newest advances the cursor, with every video, shown or
                                // not. Popular never sets date_before, so it never pages.
                                if(subcat.equals("newest"))
                                    date_before = publish_date;
                            }
                            // Set after any non-empty page, which turns later loadData calls into
                            // no-ops.
                            hasFinished = true;
                        }
                        else{
                            if(page == 0)
                                setError(res.getString(R.string.general_error, "Video is empty"));
                            else
                                date_before = null;
                        }

                    }else
                    {
                        if(page == 0)
                            setError(res.getString(R.string.general_error, "data video null"));
                        else
                            date_before = null;
                    }

                } catch (JSONException e) {
                    // A missing key or wrong type in any video stops processing the rest of that
                    // page. Items inserted before it stay, and page has already advanced.
                    if(page == 0)
                        setError(res.getString(R.string.general_error, e.getMessage()));
                }
            }
        });
        smartConnection.execute();
    }

    /**
     * Hides the whole scroll area and shows the info panel. Nothing here shows the list again, so
     * it is called only while page is 0 or when the arguments are missing.
     */
    private void setError(String msg) {
        if (progressInfo != null)
            progressInfo.diss();
        nestedScroll.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

}
