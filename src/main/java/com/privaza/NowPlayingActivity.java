/*
 * Hosts the player fragment in content_frame and the queue fragment in the end drawer, and relays
 * between them. The queue fragment's callbacks open the drawer, start the tapped track in the
 * player, and pass size changes to both the player and the application. The player fragment calls
 * the setTtile methods to set the toolbar title to the playback state.
 */
package com.privaza;

import android.os.Bundle;

import androidx.core.view.GravityCompat;

import com.privaza.fragments.NowPlayingFragment;
import com.privaza.fragments.PlayerQueueFragment;
import com.privaza.service.dto.Track;

/**
 * The player, with the queue in the end drawer.
 */
public class NowPlayingActivity extends BaseActivity implements NowPlayingFragment.Callbacks,
        PlayerQueueFragment.QueueCallbacks {

    public static final String EXTRA_FORCE_FIRST_IN_QUEUE = PrivaZaApplication.PACKAGE.concat(".EXTRA_FORCE_FIRST_IN_QUEUE");
    private static final String NOW_PLAYING_TAG = "fragment_now_playing";

    private NowPlayingFragment nowPlayingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_now_playing);

        initDrawer();
        setToolbarTitle(R.string.title_activity_now_playing);
        if (savedInstanceState == null) {
            nowPlayingFragment = new NowPlayingFragment();
            // Every launch extra, EXTRA_FORCE_FIRST_IN_QUEUE included, reaches the player fragment
            // as its arguments.
            nowPlayingFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, nowPlayingFragment, NOW_PLAYING_TAG)
                    .add(R.id.queue_frame, new PlayerQueueFragment())
                    .commit();
        } else {
            // After recreation the field is empty, so the restored player fragment is found by its
            // tag; the callbacks below use this reference.
            nowPlayingFragment = (NowPlayingFragment) getSupportFragmentManager().findFragmentByTag(NOW_PLAYING_TAG);
        }
    }

    @Override
    public void showQueue() {
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onQueueItemClicked(Track track) {
        nowPlayingFragment.startPlayingTrack(track);
        closeDrawer();
    }

    @Override
    public void onQueueSizeChange(int size) {
        nowPlayingFragment.setQueueSize(size);
        // The application keeps its own copy of the queue size as well.
        PrivaZaApplication.getApplication().setQueueSize(size);
    }

    public void setTtileNowPlaying() {
        setToolbarTitle(R.string.title_activity_now_playing);
    }

    public void setTtilePaused() {
        setToolbarTitle(R.string.paused);
    }

    public void setTtileBuffering() {
        setToolbarTitle(R.string.buffering);
    }

    private void setToolbarTitle(int resId) {
        // title is stored as well as shown, so it holds the last title set here.
        title = getString(resId);
        toolbarTv.setText(title);
    }
}
