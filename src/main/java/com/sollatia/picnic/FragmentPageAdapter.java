/*
 * Supplies the two pages of a fragment pager. Position 0 is the private photos tab and position 1
 * is the private videos tab, and each page is titled with the matching localized string from ctx.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentPageAdapter extends FragmentPagerAdapter {
    private Context ctx;

    public FragmentPageAdapter(android.support.v4.app.FragmentManager fm, Context mContext) {
        super(fm);
        ctx = mContext;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch(position) {
            case 0:
                fragment = new PrivatePhotosTab();
                break;
            case 1:
                fragment = new PrivateVideosTab();
                break;
            // Any position past 1 yields null. getCount returns 2, which keeps the pager within
            // positions 0 and 1.
            default:
                break;
        }
        return fragment;
    }

    @Override
    public String getPageTitle(int position) {
        String title = null;

        switch(position) {
            case 0:
                title = ctx.getResources().getString(R.string.photos);
                break;
            case 1:
                title = ctx.getResources().getString(R.string.videos);
                break;
            default:
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
