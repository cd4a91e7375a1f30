/*
 * Shared base for the app's playback services: it keeps the current track and a playback state,
 * and turns that state into a foreground notification whose play/pause and next buttons send
 * intents back to the concrete service class. Those intents, and ACTION_START_PLAYING, arrive in
 * onStartCommand and are dispatched to pause, play, next or playIfNotPlayingAnything. Before
 * Android O the notification also shows cover art. The art is looked up in an in-memory LruCache;
 * on a miss while online, an AsyncTask downloads it, fills the cache and rebuilds the
 * notification. A delayed handler message stops the service five seconds after queueForDeletion
 * unless unqueueForDeletion removes it first.
 */
package com.privaza.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privaza.PrivaZaApplication;
import com.privaza.NowPlayingActivity;
import com.privaza.R;
import com.privaza.service.dto.Track;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class BaseAudioService extends Service implements AudioServiceItf {
    /**
     * Playback states held in state; this class only ever assigns STATE_IDLE, and isLoading,
     * isPlaying and updateNotification compare against the others.
     */
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_LOADING = 1;
    protected static final int STATE_LOADED = 2;
    protected static final int STATE_PLAYING = 3;
    protected static final int STATE_PAUSED = 4;
    /**
     * Result codes for callback.send; within this class only EVENT_SYNC is sent, from sendSync.
     */
    public static final int EVENT_BUFFERING = 1;
    public static final int EVENT_PREPARING = 2;
    public static final int EVENT_SYNC = 3;
    public static final int EVENT_END = 4;
    public static final int EVENT_PREPARED = 0;
    /**
     * Intent actions handled by onStartCommand, each prefixed with PrivaZaApplication.PACKAGE;
     * pause, start and next are attached to the notification buttons.
     */
    public static final String ACTION_PAUSE = PrivaZaApplication.PACKAGE + ".ACTION_PAUSE";
    public static final String ACTION_START = PrivaZaApplication.PACKAGE + ".ACTION_START";
    public static final String ACTION_NEXT = PrivaZaApplication.PACKAGE + ".ACTION_NEXT";
    public static final String ACTION_START_PLAYING = PrivaZaApplication.PACKAGE + ".ACTION_START_PLAYING";
    public static final String BUFFERING_PERCENT = PrivaZaApplication.PACKAGE + ".BUFFERING_PERCENT";
    /**
     * Name of the local broadcast sent by sendSync.
     */
    public static final String AUDIO_SYNC = PrivaZaApplication.PACKAGE + ".AUDIO_SYNC";
    /**
     * Fixed id given to every startForeground call, so each update replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 10;

    protected Track currentTrack;
    /**
     * One of the STATE_* values; it decides whether the notification offers a pause or a play
     * button.
     */
    protected int state;
    protected boolean ready;
    protected boolean bound;
    /**
     * Receiver for EVENT_* codes, set through setCallback; it may be null, in which case sendSync
     * only broadcasts.
     */
    protected ResultReceiver callback;
    /**
     * Cover bitmaps keyed by the cover art URL exactly as getCoverArtUrl returns it, before
     * ImageLoader rewrites it for download.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Created in onCreate, so queueForDeletion and unqueueForDeletion must not run before
     * onCreate.
     */
    private DestroyHandler destroyHandler;

    /**
     * Fields start idle, not ready and not bound; the cache and handler are set up later in
     * onCreate.
     */
    protected BaseAudioService() {
        state = STATE_IDLE;
        ready = false;
        bound = false;
    }

    public void onCreate() {
        super.onCreate();
        // With no looper argument the Handler attaches to the looper of the thread running
        // onCreate, so the delayed stopSelf runs on that thread.
        destroyHandler = new DestroyHandler(this);

        // Cache size in kilobytes, matching sizeOf below.
        final int cacheSize = 1024;

        // Capacity is 1024 units and sizeOf counts kilobytes, so the cache holds about 1 MB of
        // bitmaps before least recently used entries are evicted.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int sizeOfBitmapBytes = getBitmapSize(bitmap);
                int sizeOfBitmapKB = sizeOfBitmapBytes / 1024;
                // Sizes that round down to 0 KB are charged as 1 so every entry counts; e.g. a
                // 10x10 bitmap at 4 bytes per pixel is 400 bytes, 400 / 1024 = 0, charged as 1.
                if (sizeOfBitmapKB == 0) {
                    sizeOfBitmapKB = 1;
                }
                return sizeOfBitmapKB;
            }
        };
    }

    /**
     * Row stride times height; a 300x300 bitmap at 4 bytes per pixel gives 1200 * 300 = 360000
     * bytes, which sizeOf charges as 351 KB.
     */
    private static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public Track getCurrentTrack() {
        return currentTrack;
    }

    @Override
    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    @Override
    public void setCallback(ResultReceiver listener) {
        this.callback = listener;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Reports a state change two ways: through the bound client's ResultReceiver when one is set,
     * and as a local AUDIO_SYNC broadcast for receivers in this process.
     */
    protected void sendSync() {
        if (callback != null) {
            callback.send(EVENT_SYNC, null);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AUDIO_SYNC));
    }

    /**
     * On a cache miss while online, this build goes out without a large icon and a background
     * download is started; its completion calls updateNotification again, which then finds the
     * bitmap in the cache. Callers reach this only with a non-null currentTrack.
     */
    private void setLargeIconIfPossible(NotificationCompat.Builder notification, Bitmap largeIcon) {
        if (largeIcon != null) {
            notification.setLargeIcon(largeIcon);
        } else if (PrivaZaApplication.getApplication().isOnline()) {
            new ImageLoader().execute(currentTrack.getCoverArtUrl());
        }
    }

    /**
     * Rebuilds the whole notification from currentTrack and state and posts it through
     * startForeground, so it must be called after every change to either. Both branches build the
     * same text, pause/play action and next action; only the pre-O branch adds cover art.
     */
    protected void updateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating a channel again with an
            // existing id does not add a second one, so this runs on every update.
            String NOTIFICATION_CHANNEL_ID = "com.privaza.service";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "ForegroundService", NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Notification.Builder notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            // With no current track the notification still appears, with icon and buttons but no
            // title or text.
            if (currentTrack != null) {
                notification.setContentTitle(currentTrack.getComposer());
                // Text joins title and subtitle, e.g. title "Sonata" and subtitle "Allegro" give
                // "Sonata, Allegro".
                notification.setContentText(currentTrack.getTitle() + ", " + currentTrack.getSubtitle());
            }
            notification.setOngoing(true);
            notification.setSmallIcon(R.drawable.ic_stat_playing);
            // Tapping the notification body opens NowPlayingActivity.
            notification.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), NowPlayingActivity.class),
                    0)
            );

            // Targets getClass(), the concrete subclass, so the button's intent comes back to this
            // same service's onStartCommand.
            Intent pauseIntent = new Intent(getApplicationContext(), getClass());
            // The button does the opposite of the current state: while STATE_PLAYING it sends
            // ACTION_PAUSE with the pause icon and label, and in any other state, including
            // loading or idle, it sends ACTION_START with play.
            String actionPauseKey = state == BaseAudioService.STATE_PLAYING ? ACTION_PAUSE : ACTION_START;
            pauseIntent.setAction(actionPauseKey);
            notification.addAction(
                    state == BaseAudioService.STATE_PLAYING ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play,
                    state == BaseAudioService.STATE_PLAYING ? getString(R.string.pause) : getString(R.string.play),
                    PendingIntent.getService(getApplicationContext(),
                            0,
                            pauseIntent,
                            0)
            );

            // Both action PendingIntents use request code 0, but their intents differ in action,
            // so the system keeps them as separate PendingIntents.
            Intent nextIntent = new Intent(getApplicationContext(), getClass());
            nextIntent.setAction(ACTION_NEXT);
            notification.addAction(
                    R.drawable.ic_stat_next,
                    getString(R.string.next),
                    PendingIntent.getService(getApplicationContext(),
                            0,
                            nextIntent,
                            0)
            );
            startForeground(NOTIFICATION_ID, notification.build());
        } else {
            // Before O the compat builder is used, with no channel.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());

            if (currentTrack != null) {
                notification.setContentTitle(currentTrack.getComposer());
                notification.setContentText(currentTrack.getTitle() + ", " + currentTrack.getSubtitle());
                // The lookup key is the unrewritten cover art URL, the same key ImageLoader stores
                // under.
                setLargeIconIfPossible(notification, mMemoryCache.get(currentTrack.getCoverArtUrl()));
            }
            notification.setOngoing(true);
            notification.setSmallIcon(R.drawable.ic_stat_playing);
            notification.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), NowPlayingActivity.class),
                    0)
            );

            Intent pauseIntent = new Intent(getApplicationContext(), getClass());
            String actionPauseKey = state == BaseAudioService.STATE_PLAYING ? ACTION_PAUSE : ACTION_START;
            pauseIntent.setAction(actionPauseKey);
            notification.addAction(
                    state == BaseAudioService.STATE_PLAYING ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play,
                    state == BaseAudioService.STATE_PLAYING ? getString(R.string.pause) : getString(R.string.play),
                    PendingIntent.getService(getApplicationContext(),
                            0,
                            pauseIntent,
                            0)
            );

            Intent nextIntent = new Intent(getApplicationContext(), getClass());
            nextIntent.setAction(ACTION_NEXT);
            notification.addAction(
                    R.drawable.ic_stat_next,
                    getString(R.string.next),
                    PendingIntent.getService(getApplicationContext(),
                            0,
                            nextIntent,
                            0)
            );
            startForeground(NOTIFICATION_ID, notification.build());
        }
    }

    /**
     * Blocks the calling thread on the network, so it must run off the main thread, as ImageLoader
     * does. It returns null when the URL is malformed, the connection or read fails, or the bytes
     * cannot be decoded as an image.
     */
    @Override
    public Bitmap downloadBitmapFromUrl(String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("BaseAudioService", "Error in downloadBitmap - " + e);
        } finally {
            // Cleanup runs after both success and failure; an error while closing is ignored
            // because the bitmap, if any, is already decoded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {

                }
            }
        }


        return bitmap;

    }

    /**
     * Fetches cover art on a background thread, then rebuilds the notification on the main thread
     * through onPostExecute.
     */
    private class ImageLoader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urlString) {
            // cache key is the original cover art path
            String cacheKey = urlString[0];
            // request the 100px variant of the cover art
            String largeArtKey = cacheKey.replace("300.jpg", "100.jpg");
            // The path gets "300.jpg" replaced by "100.jpg" and is made absolute against a fixed
            // host; e.g. a key ending "/a/300.jpg" is fetched as "/a/100.jpg" but cached under the
            // original key so updateNotification finds it.
            String absoluteImageUrl = "https://www.music-library.example" + largeArtKey;
            Bitmap bitmap = downloadBitmapFromUrl(absoluteImageUrl);
            if (bitmap != null) {
                mMemoryCache.put(cacheKey, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only a successful download triggers a rebuild, so a failed fetch does not start
            // another ImageLoader on its own.
            if (result != null) {
                updateNotification();
            }
        }

    }

    /**
     * The four checks are separate ifs, but the actions are distinct strings, so at most one
     * branch runs per intent. START_NOT_STICKY means the system will not recreate the service
     * after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_PAUSE.equals(intent.getAction())) {
            pause();
        }
        if (ACTION_START.equals(intent.getAction())) {
            play();
        }
        if (ACTION_NEXT.equals(intent.getAction())) {
            next();
        }
        if (ACTION_START_PLAYING.equals(intent.getAction())) {
            playIfNotPlayingAnything();
        }
        return START_NOT_STICKY;
    }

    /**
     * Pauses only on CALL_STATE_RINGING; the idle and off-hook states do nothing, so playback does
     * not resume when a call ends.
     */
    protected PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Here state is the call-state parameter, which shadows the playback state field.
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // pause playback, cause an incoming call is ringing
                pause();
            }
        }
    };

    /**
     * Cancels a stop scheduled by queueForDeletion; nothing happens if none is queued.
     */
    protected void unqueueForDeletion() {
        destroyHandler.removeMessages(0);
    }

    protected void queueForDeletion() {
        // Schedules stopSelf in 5000 ms; two calls queue two messages, and one unqueueForDeletion
        // removes both, since removeMessages drops every message with what 0.
        destroyHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Holds the service weakly so a queued message does not keep a destroyed service reachable; if
     * it has been collected the message does nothing.
     */
    private static class DestroyHandler extends Handler {
        private WeakReference<BaseAudioService> serviceRef;

        public DestroyHandler(BaseAudioService serviceRef) {
            this.serviceRef = new WeakReference<>(serviceRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseAudioService service = serviceRef.get();
            if (service != null) {
                service.stopSelf();
            }
        }
    }

}
