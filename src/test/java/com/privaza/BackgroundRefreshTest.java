package com.privaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privaza.schema.CAProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import example.musicservice.MusicService;

/** Background refresh: the charger plugged in on Wi-Fi reloads the library and Must Know, at most once per three hours. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    /**
     * The request strings one refresh is expected to log. They are kept in natural sort order so
     * they can be compared with sorted(requests), whichever reload is sent first.
     */
    private static final List<String> RELOADS = List.of("action=comp&mode=library", "action=genres,periods,creators,works");

    private MusicService service;

    @Before
    public void setUp() {
        service = AppHost.start();
    }

    @Test
    public void powerConnectedOnWifiReloadsTheLibraryAndMustKnow() {
        // Wi-Fi is the network type for which a refresh is expected;
        // onMobileDataNothingIsRequested covers the other case.
        connect(ConnectivityManager.TYPE_WIFI);
        powerConnected();
        // Waits on the provider's data rather than the request log: three Greats rows mean the
        // library reload has been stored, not only requested.
        AppHost.waitUntil("the library from the service", () -> greats().size() == 3);
        assertEquals(List.of("Bach", "Beethoven", "Mozart"), greats());
        // Waiting for exactly two requests and then comparing the sorted list checks both reloads
        // without depending on their order.
        AppHost.waitUntil("both reloads", () -> service.requests().size() == 2);
        assertEquals(RELOADS, sorted(service.requests()));
    }

    @Test
    public void aSecondBroadcastWithinThreeHoursRequestsNothing() {
        connect(ConnectivityManager.TYPE_WIFI);
        powerConnected();
        AppHost.waitUntil("both reloads", () -> service.requests().size() == 2);
        // The second broadcast follows the first refresh at once, well inside three hours. settle
        // runs services and the looper for about 300 ms, so any new request would have time to be
        // logged, and the count must still be 2.
        powerConnected();
        AppHost.settle();
        assertEquals(2, service.requests().size());
    }

    @Test
    public void onMobileDataNothingIsRequested() {
        // With mobile data and the charger plugged in, the log must stay empty after settle.
        connect(ConnectivityManager.TYPE_MOBILE);
        powerConnected();
        AppHost.settle();
        assertEquals(List.of(), service.requests());
    }

    /**
     * Replaces the active network with a connected, available one of the given ConnectivityManager
     * type, with subtype 0.
     */
    private static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static void powerConnected() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    }

    /**
     * Sorts a copy, so the list passed in keeps its order; a null comparator means natural String
     * order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    /**
     * Last names of composers with is_great = 1, sorted by last name. They are read straight from
     * the provider, so the check needs no screen to be open.
     */
    private static List<String> greats() {
        List<String> names = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CAProvider.getContentUri("composer"),
                new String[]{"last_name"}, "is_great = 1", null, "last_name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
