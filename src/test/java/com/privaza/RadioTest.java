package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.privaza.fragments.DrawerFragment;
import com.privaza.fragments.RadioFragment;
import com.privaza.schema.CAProvider;
import com.privaza.utils.HandyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Job 12: the Radio section lists the stations, a station plays, and the player asks it for more. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private MusicService service;
    private HomeActivity home;

    /** The Radio section as the drawer's Radio entry opens it, with Bach Radio picked from its list. */
    @Before
    public void setUp() {
        service = AppHost.start();
        HandyUtils.radioFrom = "";
        Intent radio = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(DrawerFragment.TARGET_EXTRA, 4).putExtra(DrawerFragment.SUBSCREEN_EXTRA, -1);
        home = Robolectric.buildActivity(HomeActivity.class, radio).setup().get();
        ListView stations = ((RadioFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        AppHost.waitUntil("the stations listed", () -> stations.getAdapter().getCount() > 0);
        assertEquals(List.of("Bach Radio", "Mozart Radio", "Baroque", "Classical", "Romantic", "Orchestral", "Choral"),
                names(stations));
        stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, 0);
        AppHost.waitUntil("the station playing", () -> AppHost.audioService() != null && AppHost.audioService().isPlaying());
    }

    @After
    public void tearDown() {
        AppHost.stopAudioService();
    }

    @Test
    public void stationQueuesItsStreamAndPlays() {
        assertTrue(service.requests().toString(), service.requests().contains("action=get_stream&radio_id=r1&sp=5&verbose=1"));
        assertEquals(RadioFragment.radioFragment, HandyUtils.radioFrom);
        assertEquals(1, AppHost.audioService().getCurrentTrack().getIsRadio());
        assertEquals("Bach, Johann Sebastian", AppHost.audioService().getCurrentTrack().getComposer());
        assertEquals(List.of("112 Bach, Johann Sebastian 1", "113 Bach, Johann Sebastian 1"), queue());
        assertEquals(home.getString(R.string.play_radio_streaming), ((TextView) home.findViewById(R.id.bottom_text)).getText().toString());
    }

    @Test
    public void refillWhenOneRadioTrackIsLeftAddsTracksOfTheSameStation() {
        AppHost.waitUntil("the last radio track playing", () -> "113".equals(AppHost.audioService().getCurrentTrack().getTrackMainId()));
        AppHost.waitUntil("more tracks of the station", () -> queue().size() == 3);
        assertEquals(List.of("114 Bach, Johann Sebastian 1", "121 Bach, Johann Sebastian 1", "122 Bach, Johann Sebastian 1"), queue());
        assertEquals(2, service.requests().stream().filter(r -> r.startsWith("action=get_stream&radio_id=r1&")).count());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /** The queued tracks: recording id, composer, is_radio. */
    private static List<String> queue() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                CAProvider.getContentUri("track_queue"), null, null, null, "_id");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getLong(cursor.getColumnIndex("_track_main_id")) + " " + cursor.getString(cursor.getColumnIndex("composer"))
                    + " " + cursor.getInt(cursor.getColumnIndex("is_radio")));
        }
        cursor.close();
        return rows;
    }
}
