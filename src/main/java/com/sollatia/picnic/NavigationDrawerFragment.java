package com.sollatia.picnic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The drawer of every BaseActivity screen. It is declared in the screen's layout as the
 * fragment nav_drawer, so its rows are in the activity's view tree right after setContentView.
 * The rows call BaseActivity's handlers through android:onClick, which resolves on the
 * hosting activity because the fragment is inflated in the activity's context.
 */
public class NavigationDrawerFragment extends Fragment {

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The screens recolour the other rows for the dark theme; these two are recoloured here.
        boolean theme = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("theme", true);
        if (!theme) {
            ImageView img_dropbox = (ImageView) view.findViewById(R.id.nav_drawer_dropbox_img);
            ImageView img_drive = (ImageView) view.findViewById(R.id.nav_drawer_drive_img);
            TextView text_dropbox = (TextView) view.findViewById(R.id.nav_drawer_dropbox_text);
            TextView text_drive = (TextView) view.findViewById(R.id.nav_drawer_drive_text);
            img_dropbox.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dark_icon));
            img_drive.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dark_icon));
            text_dropbox.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            text_drive.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        }
        return view;
    }

    /**
     * Ties the drawer to the toolbar's home button. Without a DrawerLayout there is nothing to
     * open, so the toolbar is left as it is.
     */
    public void setUp(final DrawerLayout drawerLayout, Toolbar toolbar) {
        if (drawerLayout == null)
            return;

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // The hamburger icon is drawn once the drawer state is known.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }
}
