/*
 * Shows one album's details: viewAlbum starts this activity with the album id as a long extra, and
 * onCreate reads it back, using -1 if absent, and adds an AlbumDetailsFragment for that id under
 * the tag "ALBUM_FRAGMENT".
 */
package com.privaza;

import android.content.Context;
import android.os.Bundle;

import com.privaza.fragments.AlbumDetailsFragment;
import com.privaza.utils.IntentBuilder;

public class AlbumDetailsActivity extends BaseActivity {

    private static final String EXTRA_ALBUM_ID = PrivaZaApplication.PACKAGE.concat(".EXTRA_ALBUM_ID");
    private long albumId;

    public static void viewAlbum(Context context, long albumId) {
        context.startActivity(IntentBuilder.newIntent(context, AlbumDetailsActivity.class)
                .extra(EXTRA_ALBUM_ID, albumId).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_generic);
        albumId = getIntent().getLongExtra(EXTRA_ALBUM_ID, -1);

        initDrawer();
        toolbarTv.setText(R.string.app_name);
        // Only on first creation; on recreation the fragment manager restores the fragment already
        // added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, AlbumDetailsFragment.newIstance(albumId), "ALBUM_FRAGMENT").commit();
        }
    }
}
