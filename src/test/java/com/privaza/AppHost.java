package com.privaza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privaza.schema.CAProvider;
import com.privaza.service.AudioService;
import com.privaza.service.NetworkAccessService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import example.musicservice.MusicService;

/**
 * Plays the device's part for the tests: runs the services the app starts (Robolectric only records
 * startService), lets the main looper and the app's worker threads run, and starts the stand-in service.
 */
public final class AppHost {

    /**
     * The Application the cached services below were built for. Each test gets a new Application,
     * so a mismatch means they belong to an earlier test and are dropped.
     */
    private static Application servicesOf;
    private static NetworkAccessService network;
    private static ServiceController<AudioService> audio;
    /**
     * Shared by both services and never reset, so every onStartCommand gets a start id no earlier
     * call has used.
     */
    private static int startId;

    private AppHost() {
    }

    /**
     * Starts what the device has before the app runs: the content providers of the manifest that
     * Robolectric only creates on first use (Picasso's), and the stand-in music service, back in its
     * catalog state.
     */
    public static MusicService start() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.privaza.com.squareup.picasso");
        MusicService service = MusicService.start();
        // Reset each time so tokens, favourites and recorded requests from an earlier test cannot
        // leak into this test's assertions.
        service.reset();
        return service;
    }

    /** The running AudioService, or null when the app has not started it. */
    public static AudioService audioService() {
        return audio == null ? null : audio.get();
    }

    /** Runs every service the app has started since the last call. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Identity check, not equals: a new Application must never reuse services created for the
        // previous one.
        if (servicesOf != app) {
            servicesOf = app;
            network = null;
            audio = null;
        }
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Polls until the queue is empty, so a service started while another one runs is also run
        // in this call.
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(NetworkAccessService.class.getName())) {
                // One instance per Application. Later starts go to the running instance, as on a
                // device, and it is not created a second time.
                if (network == null) {
                    network = Robolectric.buildService(NetworkAccessService.class).create().get();
                }
                network.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioService.class.getName())) {
                if (audio == null) {
                    // Built from the first intent only. Each later start passes its own intent
                    // through withIntent below.
                    audio = Robolectric.buildService(AudioService.class, intent).create();
                    // After this, the app's bindService for this component gets this service's
                    // binder. BindServiceOnce depends on this being registered before the bind is
                    // answered.
                    shadow.setComponentNameAndServiceForBindService(intent.getComponent(), audio.get().onBind(intent));
                }
                audio.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * Ends the AudioService the app started, as the device does when the app is gone: it releases its
     * player and its cache folder, which a process can open only once.
     */
    public static void stopAudioService() {
        // An AudioService left from an earlier Application is not destroyed here.
        // runStartedServices drops it when the Application changes.
        if (servicesOf == RuntimeEnvironment.getApplication() && audio != null) {
            audio.destroy();
            audio = null;
        }
    }

    /** The recordings in the play queue, in order. */
    public static List<Long> queue() {
        List<Long> recordings = new ArrayList<>();
        // Sorted by _id, which gives queue order. The result is the _track_main_id of each row.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CAProvider.getContentUri("track_queue"), null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                recordings.add(cursor.getLong(cursor.getColumnIndex("_track_main_id")));
            }
        }
        return recordings;
    }

    /** The visible text of each row of a list. */
    public static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // A null adapter gives an empty list. Passing a null convertView inflates a fresh row each
        // time, so no recycled view is read.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The visible text of a view, its children's joined by " | ". */
    public static String text(View view) {
        if (view instanceof TextView) {
            // Visibility is checked only on TextViews. A hidden ViewGroup's children are still
            // read.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // Empty children are skipped so separators never double. For example, "A", "" and "B"
            // give "A | B".
            if (!child.isEmpty()) {
                all.append(all.length() > 0 ? " | " : "").append(child);
            }
        }
        return all.toString();
    }

    /** Taps the drawer entry with the label; the activity (singleTop) gets the intent it starts. */
    public static void chooseFromDrawer(ActivityController<? extends BaseActivity> controller, String label) {
        ListView drawer = controller.get().findViewById(R.id.content);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Rows without a text1 view never match and are passed over.
            TextView text = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.text1);
            if (text != null && text.getText().toString().equals(label)) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
                // The click only records the started intent. Handing it to the running activity
                // through newIntent mirrors singleTop delivery instead of building a second
                // activity.
                controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** The context menu's item as a long press on the row gives it. */
    public static RoboMenuItem contextItem(int id, ListView list, int position) {
        // The fragment reads the position and id from getMenuInfo, so they must match the adapter
        // row a long press would report.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Lets the app run (services, main looper, worker threads) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        // 20 s of real time. Each round below advances the looper clock 10 ms but sleeps only 2
        // ms, so delayed posts run ahead of real time.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < deadline) {
                // Services are run first in every round, so a service the app started is running
                // before the condition is checked.
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) {
                    return;
                }
                // Real sleep gives the app's worker threads time to run.
                Thread.sleep(2);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper and the app's worker threads run, the started services not yet, until the condition holds. */
    public static void waitBeforeServices(String what, Callable<Boolean> condition) {
        // Started services stay queued here, so the state before any service reply can be
        // observed. The condition is checked before the first idle.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    // fail throws an AssertionError, which the catch below does not wrap.
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(2);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Lets the app run for a while with nothing to wait for. */
    public static void settle() {
        // 300 ms of real time with no exit condition. It always takes the full time.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Delivers a ResultReceiver's result through its Handler, as the device does (Robolectric's own
     * shadow calls onReceiveResult on the sending thread). Registered in robolectric.properties.
     */
    @Implements(ResultReceiver.class)
    public static class ResultReceiverOnHandler {

        @RealObject
        private ResultReceiver receiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // Looked up by field name. A null handler means the receiver was built without one,
            // and the result is then delivered directly, as on a device.
            Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
            Runnable delivery = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            if (handler != null) {
                // The result runs later on the handler's looper, for the main looper inside
                // waitUntil or settle, not on the thread that sent it.
                handler.post(delivery);
            } else {
                delivery.run();
            }
        }
    }

    /**
     * Binds as the device does: the service started before the bind is running when the bind is
     * answered, and a connection that is already bound gets no second onServiceConnected (Robolectric's
     * own shadow calls it on every bindService). Registered in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindServiceOnce extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            // Returning true keeps the caller's success path while giving no second
            // onServiceConnected.
            if (shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)) {
                return true;
            }
            // Runs queued starts so the AudioService binder is registered before super answers the
            // bind.
            runStartedServices();
            return super.bindService(service, connection, flags);
        }
    }
}
