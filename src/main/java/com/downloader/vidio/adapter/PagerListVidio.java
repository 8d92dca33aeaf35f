package com.downloader.vidio.adapter;

import android.support.v4.app.FragmentManager;

import com.downloader.vidio.fragment.ListVideo;

import java.util.ArrayList;

/**
 * The pages of VideoList: one ListVideo a tab, in list order.
 */
public class PagerListVidio extends PagerUsers {

    public PagerListVidio(FragmentManager fm, ArrayList<ListVideo> listFragment) {
        super(fm, listFragment);
    }
}
