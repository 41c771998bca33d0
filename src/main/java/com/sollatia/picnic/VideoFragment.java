/*
 * Plays one video, chosen by index from an array of file paths, as a page of a ViewPager. It shows
 * a seek bar, elapsed and total time labels and a play/pause button, and a tap shows or hides
 * these controls. init packs the paths and index into arguments, and onCreate reads them back
 * together with the saved playback offset and the "loop" preference. Once the player is prepared,
 * the time labels are filled and the seek bar gets the duration as its maximum. A 10 ms runnable
 * then keeps the bar in step with playback, and drags on the bar become seeks. Show and hide post
 * competing runnables on one shared Handler, each cancelling the other's pending post, and the
 * visible flag records which was last requested.
 */
package com.sollatia.picnic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoFragment extends Fragment {

    /**
     * Paths of every video in the pager; only the entry at position is played by this fragment.
     */
    private String[] files_list;
    private int position;
    private VideoView videoView;
    private SeekBar time_sb;
    private TextView current_time, duration_time;
    private ImageButton pause_btn;
    private LinearLayout timeline, bottom_ctrl;
    private ViewPager mViewPager;
    /**
     * visible records whether the controls were last asked to show, and toggle reads it; loop
     * comes from preferences and is applied to the player on prepare.
     */
    private boolean visible, loop;
    /**
     * Playback offset in milliseconds, passed to seekTo in onCreateView and onResume and refreshed
     * by onPause.
     */
    private int cur_pos;

    /**
     * Stores pos and files under the keys onCreate reads back, so the fragment must be built here
     * to find its video.
     */
    static Fragment init(String[] files, int pos) {
        VideoFragment truitonFrag = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putStringArray("files", files);
        truitonFrag.setArguments(args);
        return truitonFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, position falls back to 1 and files_list to null.
        position = getArguments() != null ? getArguments().getInt("pos") : 1;
        files_list = getArguments() != null ? getArguments().getStringArray("files") : null;
        // In the saved bundle, "pos" holds the playback offset written by onSaveInstanceState, not
        // the list index that the argument of the same name holds.
        if (savedInstanceState != null) {
            cur_pos = savedInstanceState.getInt("pos");
        } else {
            // A fresh fragment starts 100 ms into the video.
            cur_pos = 100;
        }

        // Looping stays on unless the preference turns it off.
        loop = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("loop", true);
        visible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View imageViewContainer = inflater.inflate(R.layout.video_view, null);

        timeline = (LinearLayout) imageViewContainer.findViewById(R.id.timeline);
        time_sb = (SeekBar) imageViewContainer.findViewById(R.id.seekbar);
        current_time = (TextView) imageViewContainer.findViewById(R.id.current_time);
        duration_time = (TextView) imageViewContainer.findViewById(R.id.duration_time);
        videoView = (VideoView) imageViewContainer.findViewById(R.id.video_window);
        // The seek and listeners below act on this path, so it must be set first.
        videoView.setVideoPath(files_list[position]);
        videoView.requestFocus();

        videoView.seekTo(cur_pos);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggle();
                // Returning false lets the VideoView's own touch handling run as well.
                return false;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // For example, 3754000 ms gives 3754 s, which is 62 min 34 s, or 1 h 2 min 34 s,
                // shown as "1:02:34".
                int second = mp.getCurrentPosition() / 1000, minute = 0, hour = 0;
                // Minutes and hours are split out only from 60 s upward; below that both stay 0,
                // e.g. 7 s gives minute 0, second 7.
                if(second/60>0){
                    minute = second / 60;
                    second = second % 60;
                    hour= minute / 60;
                    minute = minute % 60;
                }
                // With hours, minutes and seconds are both padded to two digits; without hours
                // only seconds are padded, e.g. 5 min 3 s shows "5:03".
                if(hour>0){
                    if(minute>9)
                        current_time.setText(hour+":"+minute+":"+(second>9 ? "" : "0")+second);
                    else
                        current_time.setText(hour+":0"+minute+":"+(second>9 ? "" : "0")+second);
                }else{
                    if(second>9)
                        current_time.setText(minute+":"+second);
                    else
                        current_time.setText(minute+":0"+second);
                }

                // The same conversion, applied to the total length for the duration label.
                second = mp.getDuration() / 1000;
                hour=0;
                minute=0;
                if(second/60>0){
                    minute = second / 60;
                    second = second % 60;
                    hour= minute / 60;
                    minute = minute % 60;
                }
                if(hour>0){
                    if(minute>9)
                        duration_time.setText(hour+":"+minute+":"+(second>9 ? "" : "0")+second);
                    else
                        duration_time.setText(hour+":0"+minute+":"+(second>9 ? "" : "0")+second);
                }else{
                    if(second>9)
                        duration_time.setText(minute+":"+second);
                    else
                        duration_time.setText(minute+":0"+second);
                }
                // The bar counts in milliseconds, so its progress can be passed straight to
                // seekTo.
                time_sb.setMax(videoView.getDuration());
                // Starts the update loop only once the duration is known.
                time_sb.postDelayed(onEveryCent, 10);
                time_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, because setProgress from the update loop also
                        // lands here; seeking on those calls would jump playback every 10 ms.
                        if (fromUser) {
                            videoView.seekTo(progress);
                        }
                        // Reads the bar's progress, so the label follows both drags and the update
                        // loop.
                        int second = seekBar.getProgress()/1000, minute = 0, hour = 0;
                        if(second/60>0){
                            minute = second / 60;
                            second = second % 60;
                            hour= minute / 60;
                            minute = minute % 60;
                        }
                        if(hour>0) {
                            if(minute>9)
                                current_time.setText(hour+":"+minute+":"+(second>9 ? "" : "0")+second);
                            else
                                current_time.setText(hour+":0"+minute+":"+(second>9 ? "" : "0")+second);
                        }else{
                            if(second>9)
                                current_time.setText(minute+":"+second);
                            else
                                current_time.setText(minute+":0"+second);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Looping is set again from the preference each time the player is prepared.
                mp.setLooping(loop);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With looping on, completion leaves the screen as it is; otherwise the button
                // shows the play icon and visible is forced false so that toggle calls show.
                if (!mp.isLooping()) {
                    pause_btn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    visible = false;
                    toggle();
                }
            }
        });

        // The listeners above use pause_btn only when they fire, which happens after this
        // assignment.
        pause_btn = (ImageButton) imageViewContainer.findViewById(R.id.pause_btn);
        pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseToggle(v);
            }
        });

        return imageViewContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // cur_pos is the restored or initial position, or where onPause left playback.
        videoView.seekTo(cur_pos);
        // hard_key is -1 when unset; only 0 takes the bottom-margin-only branch.
        int hard_key = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("hard_key", -1);
        boolean landscape = false;
        // Looked up in the activity, since the pager and bottom bar belong to the host layout
        // rather than this fragment's view.
        mViewPager = (ViewPager) getActivity().findViewById(R.id.view_pager);
        bottom_ctrl = (LinearLayout) getActivity().findViewById(R.id.bottom_ctrl);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        // Margins are in sp. hard_key 0 gives a 48 bottom margin, a phone in landscape gets 48
        // right and 48 bottom, a tablet in landscape gets 48 right and 96 bottom, and portrait
        // otherwise keeps the layout's own margins.
        if (hard_key == 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeline.getLayoutParams();
            params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, getResources().getDisplayMetrics()));
            timeline.setLayoutParams(params);
        } else {
            if (!checkIsTablet() && landscape) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeline.getLayoutParams();
                params.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, getResources().getDisplayMetrics()));
                timeline.setLayoutParams(params);
            } else {
                if (checkIsTablet() && landscape) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeline.getLayoutParams();
                    params.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, getResources().getDisplayMetrics()),
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 96, getResources().getDisplayMetrics()));
                    timeline.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the offset so onResume can seek back to it.
        cur_pos = videoView.getCurrentPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the playback offset in milliseconds for onCreate to restore.
        outState.putInt("pos", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // videoView is null before onCreateView, so earlier calls only reach the superclass.
        // Leaving the page pauses playback and resets the icon, and returning to it does not
        // restart playback.
        if (videoView != null && !isVisibleToUser) {
            videoView.pause();
            pause_btn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
    }

    // Keeps the seek bar in step with playback, rescheduling itself every 10 ms
    private Runnable onEveryCent =new Runnable() {
        @Override
        public void run() {
            if(time_sb!=null) {
                time_sb.setProgress(videoView.getCurrentPosition());
            }
            time_sb.postDelayed(onEveryCent, 10);
        }
    };

    /**
     * Used by the button's click listener; v is cast, so it must be an ImageButton. The icon
     * always shows the action the next press will take.
     */
    public void pauseToggle(View v) {
        ImageButton btn = (ImageButton) v;
        if (videoView.isPlaying()) {
            videoView.pause();
            btn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        } else {
            videoView.start();
            btn.setImageResource(R.drawable.ic_pause_white_48dp);
        }
    }

    /**
     * Decides from visible, which show and hide change at once rather than when their runnables
     * run.
     */
    public void toggle() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Lets the layout extend behind the navigation bar while the bars come back.
        mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        visible = true;
        // Cancelling a pending hide stops a quick double tap from running both.
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, 0);
    }

    /**
     * Created when the fragment is constructed and shared by show and hide so that each can remove
     * the other's runnable.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Clearing every flag brings back the status and navigation bars. The controls follow
            // 160 ms later through a separate Handler, which removeCallbacks on mHideHandler does
            // not cancel.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actionBar != null) {
                        actionBar.show();
                    }
                    pause_btn.setVisibility(View.VISIBLE);
                    bottom_ctrl.setVisibility(View.VISIBLE);
                    timeline.setVisibility(View.VISIBLE);
                }
            }, 160);
        }
    };

    /**
     * Mirror of show: the flag changes at once and any pending show is cancelled.
     */
    private void hide() {
        visible = false;
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, 0);
    }

    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            pause_btn.setVisibility(View.GONE);
            bottom_ctrl.setVisibility(View.GONE);
            timeline.setVisibility(View.GONE);
            // With immersive sticky, a swipe reveals the system bars only briefly and they hide
            // again on their own.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Returns true when the physical diagonal is at least 7 inches, from pixels divided by dpi on
     * each axis; e.g. 1200×1920 px at 213 dpi gives about 5.6 by 9.0 inches, a 10.6-inch diagonal,
     * so true.
     */
    private boolean checkIsTablet() {
        boolean istablet = false;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Mesurements in inch.
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float yInches = metrics.heightPixels/metrics.ydpi;
        float xInches = metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt((double) xInches*xInches + (double) yInches*yInches);
        if (diagonalInches>=7.0){
            //Tablet
            istablet = true;
        }
        return istablet;
    }
}
