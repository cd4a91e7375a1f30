/*
 * Plays HLS streams in an Android service through one ExoPlayer instance, which reads media
 * through an on-disk cache that never evicts. Tracks come from the "track_queue" content provider
 * table: next() loads the lowest-_id row on a background task, deletes the rows up to it, and then
 * startPlayingTrack prepares its URL. The player listener drives the state. READY reports
 * "prepared" or starts playback, ENDED moves on through the queue, and an error pauses and keeps
 * the position so that a connectivity broadcast can restart the track. While playing, a handler
 * that schedules itself calls getCurrentPosition every CHECK_PERIOD ms.
 */
package com.privaza.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privaza.BaseActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.adapters.PerformancesAdapter;
import com.privaza.fragments.MustHaveResultsFragment;
import com.privaza.fragments.NowPlayingFragment;
import com.privaza.fragments.RadioFragment;
import com.privaza.fragments.WorkDetailFragment;
import com.privaza.receivers.SoundBecomesNoisyReceiver;
import com.privaza.schema.CAProvider;
import com.privaza.service.dto.Track;
import com.privaza.utils.HandyUtils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * AudioService
 * 
 * This is the main class used to play audio. It plays HLS streams through
 * a single ExoPlayer instance.
 */

public class AudioService extends BaseAudioService {


	private static final String TAG = "AudioService";
	
	
	/**
	 * Returned from every onBind; in-process clients cast it to LocalBinder and get this service
	 * as AudioServiceItf.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Delay in milliseconds between polling messages; the loop starts in play() and stops in
	 * pause() and onDestroy().
	 */
	private static final int CHECK_PERIOD = 2000;

	
	private SimpleExoPlayer mediaPlayer;
	/**
	 * Holds the source most recently built by getMediaSource; each prepareUrl or
	 * startPreparingTrack replaces it.
	 */
	private HlsMediaSource mediaSource;
	private UpdateHandler updateHandler;

	private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

	/**
	 * Created lazily by getDownloadCache and released in onDestroy and in resetAndClose. While it
	 * is null, the next source build opens a new SimpleCache on the same directory.
	 */
	private Cache downloadCache;
	private File downloadDirectory;



	/**
	 * Set by startPreparingTrack to the row that LoadNextItemInQueueTask peeked at.
	 */
	private Track nextTrack;

	private boolean loadingSecond = false;

	
	/**
	 * Set by onPlayerError and cleared when connectivity returns, at which point the current track
	 * is prepared again.
	 */
	private boolean stoppedByError = false;
	/**
	 * Only LoadNextItemInQueueTask sets this to true, when the queue table has no rows;
	 * STATE_ENDED then calls resetAndClose instead of next().
	 */
	private boolean queueEmpty = false;

	/**
	 * Position in milliseconds at the last player error; play() seeks there once and then zeroes
	 * it, so 0 means there is nothing to resume.
	 */
	private int timeWhenError;

	/**
	 * Stays -1 until LoadItemInQueueTask counts the queue rows; STATE_READY compares it with 1.
	 */
	private int queueSize = -1;

	public class LocalBinder extends Binder implements BinderItf {
		public AudioServiceItf getService() {
			return AudioService.this;
		}
	}

	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HandyUtils.logger(TAG, ": BroadcastReceiver: onReceive()");
			checkNetwork();
		}
	};


	/**
	 * Holds the service only through a WeakReference, so queued messages do not keep it reachable;
	 * once the service is collected, no further message is sent and the loop ends.
	 */
	private static class UpdateHandler extends Handler {

		private WeakReference<AudioService> serviceRef;

		public UpdateHandler(AudioService service) {
			this.serviceRef = new WeakReference<AudioService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			AudioService service = serviceRef.get();
			if (service != null) {
				service.getCurrentPosition();
				// Re-posts message 0 so the poll repeats every CHECK_PERIOD ms until
				// removeMessages(0) clears it.
				sendEmptyMessageDelayed(0, CHECK_PERIOD);
			}
		}
	}

	
	/**
	 * Assigns the shared state and then calls sendSync; resetAndClose writes state directly and so
	 * does not sync.
	 */
	private void updateStateAndSync(int newState) {
		HandyUtils.logger(TAG, ": updateStateAndSync(int " + newState + ")");
		state = newState;

	    sendSync();

	}

	/*
	 * Update service state based on network connection change
	 */
	private void onNetworkConnectionChange(boolean connected) {

		HandyUtils.logger(TAG,
				": onNetworkConnectionChange: onReceive()");
		// Only a reconnect that follows a player error does anything: the current track is
		// prepared from scratch, and play() later seeks back to timeWhenError.
		if (connected == true) {
			if (stoppedByError == true) {
				stoppedByError = false;
				if (currentTrack != null) {
					startPlayingTrack(currentTrack);
				}
			}
		}
	}

	/*
	 * Check if device has network connection
	 */
	private void checkNetwork() {
		HandyUtils.logger(TAG,
				": onNetworkConnectionChange: checkNetwork()");
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// disconnected.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			connected = true;
		}
		onNetworkConnectionChange(connected);
	}

	public void onCreate() {
		super.onCreate();
		HandyUtils.logger(TAG, ": onNetworkConnectionChange: onCreate()");

		// Created before any play() call, because play() and pause() post and remove its messages
		// without a null check.
		updateHandler = new UpdateHandler(this);

		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		DefaultLoadControl loadControl = new DefaultLoadControl();
		// The player is built once per service lifetime; destroyPlayer releases it and sets the
		// field to null.
		this.mediaPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(new DefaultTrackSelector(this))
				.setBandwidthMeter(bandwidthMeter).setLoadControl(loadControl).build();

		initPlayers();

		// Enables the noisy-audio receiver and registers the connectivity receiver; onDestroy
		// reverses both with toggleReceiver(false).
		toggleReceiver(true);
	}

	private void initPlayers() {
		HandyUtils.logger(TAG, ": initPlayers()");
		try {

			this.mediaPlayer.addListener(new Player.EventListener() {


				@Override
				public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

				}

				@Override
				public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

				}

				@Override
				public void onLoadingChanged(boolean isLoading) {
					Log.d(TAG, "onLoadingChanged:");
				}

				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

					Log.d(TAG, "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
							+ " playbackState = " + playbackState);

					switch (playbackState) {
						case Player.STATE_IDLE: {
							//The player does not have any media to play.
							Log.i(TAG, "ExoPlayer idle!");
							break;
						}case Player.STATE_BUFFERING: {
							//The player not able to immediately play from its current position.
							try {
								Log.i(TAG, "Playback buffering!");
								// Sends the buffered share as a 0–100 percentage under
								// BUFFERING_PERCENT, and only when a client callback is set.
								if (callback != null) {
									Bundle progress = new Bundle();
									progress.putInt(BaseAudioService.BUFFERING_PERCENT,
											mediaPlayer.getBufferedPercentage());
									callback.send(EVENT_BUFFERING, progress);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
						case Player.STATE_READY: {
							//The player is able to immediately play from its current position.

							if (state != STATE_PAUSED) {
								ready = true;
								if (callback != null) {
									callback.send(EVENT_PREPARED, null);
								} else {
									play();
								}
							}

							//Start downloading playlist
							if (queueSize == 1 && getCurrentTrack() != null && getCurrentTrack().getIsRadio() == 1) {
								Log.i(TAG,"STATE_READY=queueSize="+queueSize+"=isRadio="+getCurrentTrack().getIsRadio()+"=radioFrom="+HandyUtils.radioFrom);

								if (HandyUtils.radioFrom.equalsIgnoreCase(WorkDetailFragment.workDetailFragment)) {
									WorkDetailFragment.getInstance().getStream(HandyUtils.FROM_PLAYER);
								} else if (HandyUtils.radioFrom.equalsIgnoreCase(RadioFragment.radioFragment)) {
									RadioFragment.getInstance().getStream(HandyUtils.FROM_PLAYER);
								} else if (HandyUtils.radioFrom.equalsIgnoreCase(MustHaveResultsFragment.mustHaveResultsFragment)) {
									MustHaveResultsFragment.getInstance().getMustStream(HandyUtils.FROM_PLAYER);
								}

							}
							break;

						}
						case Player.STATE_ENDED: {

							Log.d(TAG, "STATE_ENDED: isLoading(): " + isLoading());

							//The player has finished playing the media.
							if (queueEmpty == false) {
								next();
								if (callback != null) {
									queueEmpty = false;
									callback.send(EVENT_END, null);
								}
							} else {
								resetAndClose();
							}
							break;
						}
					}

				}

				@Override
				public void onRepeatModeChanged(int repeatMode) {
					Log.d(TAG, "onRepeatModeChanged: ");
				}

				@Override
				public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
					Log.d(TAG, "onShuffleModeEnabledChanged: ");
				}

				@Override
				public void onPlayerError(ExoPlaybackException exception) {

					Log.d(TAG, "onPlayerError: ");

					// pause() acts only when state is STATE_PLAYING, and the flag and position are
					// kept either way for the reconnect path.
					stoppedByError = true;
					timeWhenError = (int) mediaPlayer.getCurrentPosition();
					pause();

				}


				@Override
				public void onPositionDiscontinuity(int reason) {

				}

				@Override
				public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

				}

				@Override
				public void onSeekProcessed() {

				}
			});

		} catch (Exception e ) {


		}
	};



	private void toggleReceiver(boolean bEnable) {
		HandyUtils.logger(TAG, ": toggleReceiver(enable " + bEnable + ")");
		// The noisy-audio receiver is switched at package level with DONT_KILL_APP. Calls must
		// alternate, because unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered.
		int newState = bEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName component = new ComponentName(getApplicationContext(),
				SoundBecomesNoisyReceiver.class);

		getPackageManager().setComponentEnabledSetting(component, newState,
				PackageManager.DONT_KILL_APP);

		
		if (bEnable) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mConnectivityReceiver, filter);
		} else {
			unregisterReceiver(mConnectivityReceiver);
		}
		
	}

	@Override
	public void prepareUrl(String url) {
		HandyUtils.logger(TAG, ": prepareUrl(url " + url + ")");
		try {

			// Clients hear EVENT_PREPARING before prepare starts. The state becomes STATE_LOADING
			// only if prepare did not throw; a thrown exception is logged and the state is left
			// unchanged.
			if (callback != null) {
				callback.send(EVENT_PREPARING, null);
			}
			mediaPlayer.prepare(getMediaSource(url));

			updateStateAndSync(STATE_LOADING);
		} catch (Exception e) {
			Log.e(TAG, "Failed preparing audio!", e);
		}
	}
	
	

	@Override
	public void play() {
		HandyUtils.logger(TAG, ": play()..bound==" + bound);
		// ready becomes true only in the STATE_READY listener branch and is cleared by
		// startPlayingTrack and resetAndClose, so play() does nothing between a track switch and
		// the player's next READY.
		if (!ready || state == STATE_PLAYING)
			return;
		
		if (mediaPlayer != null) {
			updateStateAndSync(STATE_PLAYING);
			updateHandler.sendEmptyMessageDelayed(0, CHECK_PERIOD);

			mediaPlayer.setPlayWhenReady(true);
			
			/*
			 * If we are coming back after error, seek to position where we left
			 */
			if (timeWhenError > 0) {
				mediaPlayer.seekTo(timeWhenError);
				timeWhenError = 0;
			}

			PrivaZaApplication.getApplication().setPlaying(true);
			// Call-state listening runs only while playing; pause() switches it off with
			// LISTEN_NONE.
			getTelephonyMgr().listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			
			// With no bound client, the notification is the only place playback state is shown.
			if (!bound) {
				updateNotification();
			}
		}
		
	}

	/*
	 * Returns the device telephony manager
	 */

	private TelephonyManager getTelephonyMgr() {
		HandyUtils.logger(TAG, ": TelephonyManager getTelephonyMgr()");
		return (TelephonyManager) getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
	}

	public void pause() 
	{
		HandyUtils.logger(TAG, ": TelephonyManager pause()");
		HandyUtils.logger(TAG, "State: " + state);
		// Only the PLAYING state can pause, so a repeated pause() call, or one made while loading,
		// changes nothing.
		if (state == STATE_PLAYING) 
		{
			HandyUtils.logger(TAG, "State: " + state);
			updateStateAndSync(STATE_PAUSED);
			updateHandler.removeMessages(0);
		
			if (mediaPlayer != null) {
				mediaPlayer.setPlayWhenReady(!mediaPlayer.getPlayWhenReady());
			}
			PrivaZaApplication.getApplication().setPlaying(false);
			getTelephonyMgr().listen(listener, PhoneStateListener.LISTEN_NONE);
			if (!bound) 
			{
				updateNotification();
			}
		}
	}
	
	public void next() {
		HandyUtils.logger(TAG, ": TelephonyManager pause()");
		// Returns before the track changes; LoadItemInQueueTask picks the row and starts it on the
		// main thread.
		new LoadItemInQueueTask().execute();
	}

	
	//Gets current Track info
	public Track getCurrentTrack() {
		HandyUtils.logger(TAG, ": getCurrentTrack()");
		return currentTrack;
	}
	
	@Override
	public int getCurrentPosition() {
		int position = (int) mediaPlayer.getCurrentPosition();
		return position;
	}


	//Get Track duration
	public int getDuration() {
		
		// Returns 0 whenever the player is released or isPlaying() is false, so a paused track
		// reports a duration of 0.
		if (mediaPlayer == null || !isPlaying()) {
			return 0;
		}
		int duration = (int) mediaPlayer.getDuration();
		return duration;
		
	}
	
	public boolean isReady() {
		HandyUtils.logger(TAG, ": isReady()");
		return ready ;
	}
	
	
	public void onDestroy() {
		super.onDestroy();
		HandyUtils.logger(TAG, ": onDestroy()");
		// Releases the player first, then stops polling, clears the app-wide playing flag,
		// unregisters the receivers and finally releases the cache.
		destroyPlayer();
		updateHandler.removeMessages(0);
		PrivaZaApplication.getApplication().setPlaying(false);
		toggleReceiver(false);
		try {
			if (downloadCache != null) {
				downloadCache.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroyPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		HandyUtils.logger(TAG, ": onBind()");
		bound = true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		HandyUtils.logger(TAG, ": onRebind()");
		bound = true;
		// A returning client takes over from the foreground notification; unqueueForDeletion
		// reverses the queueForDeletion made in onUnbind.
		if (state == STATE_PLAYING) {
			stopForeground(true);
		}
		unqueueForDeletion();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		HandyUtils.logger(TAG, ": onUnbind()");
		// The callback is dropped so that listener events are not sent to a client that has gone.
		// Returning true makes Android call onRebind on the next bind.
		bound = false;
		callback = null;
		if (state != STATE_PLAYING) {
			queueForDeletion();
		} else {
			updateNotification();
		}
		return true;
	}

	public void seekTo(int position) {
		// Resets NowPlayingFragment.previousSeekBarPosition to 0 before the player seeks to the
		// position in milliseconds.
		NowPlayingFragment.previousSeekBarPosition = 0;
		mediaPlayer.seekTo(position);
	}

	@Override
	public void startPlayingTrack(Track track) {
		HandyUtils.logger(TAG, ": startPlayingTrack(Track " + track + ")");
		// currentTrack is set first so that network recovery can restart it. Clearing ready makes
		// play() wait for this track's READY event.
		currentTrack = track;
		if (mediaPlayer != null && state == STATE_PLAYING) {
			mediaPlayer.stop();
		}

		if (ready) {
			ready = false;
		}
		prepareUrl(track.getUrl());
	}
	
	
	public void startPreparingTrack(Track track) {
		HandyUtils.logger(TAG, ": startPreparingTrack(Track " + track + ")");
 
		// Uses the same single player; prepare replaces its current source with the next URL, and
		// neither ready nor state is changed.
		nextTrack = track;
		String url = track.getUrl();
		try {
			
			mediaPlayer.prepare(getMediaSource(url));

			
		} catch (Exception e) {
			Log.e(TAG, "Failed preparing second audio!", e);
		}
		
	}
	
	public void resetAndClose() {
		HandyUtils.logger(TAG, ": resetAndClose()");
		// Clears the shared "added" lists, hides the player button and forgets the track in every
		// case. The player stop and cache release happen only when state was STATE_PLAYING.
		MustHaveResultsFragment.getAdded().clear();
		PerformancesAdapter.getAdded().clear();
        BaseActivity.hidePlayerButton();
		currentTrack = null;
		if (state == STATE_PLAYING) {
			mediaPlayer.stop();
			
			state = STATE_IDLE;
			PrivaZaApplication.getApplication().setPlaying(false);

			try {
				if (downloadCache != null) {
					downloadCache.release();
					downloadCache = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (ready) {
			ready = false;
		}

	}


	/**
	 * Starts the service with ACTION_START_PLAYING instead of binding to it, so the service runs
	 * with no client attached.
	 */
	public static void startPlayingSomething(Context context) {
		HandyUtils.logger(TAG, ": startPlayingSomething()");
		Intent intent = new Intent(context, AudioService.class);
		intent.setAction(ACTION_START_PLAYING);
		context.startService(intent);
	}

	private class PullQueueTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Deletes every queue row whose _id is at most the current track's id; with no current
			// track, nothing is deleted.
			HandyUtils.logger(TAG, ": PullQueueTask: doInBackground()");
			if (currentTrack != null) {
				getContentResolver().delete(
						CAProvider.getContentUri("track_queue"), "_id <= ?",
						HandyUtils.longsAsStringArray(Long
								.parseLong(currentTrack.getTrackId())));
			}
			return null;
		}

	};
	
	
	private class LoadNextItemInQueueTask extends AsyncTask<Void, Void, Track> {

		@Override
		protected Track doInBackground(Void... params) {
			HandyUtils.logger(TAG,
					": LoadNextItemInQueueTask: doInBackground()");
			// A limit of 1 with the "_id" sort returns the lowest row. Nothing is deleted, so this
			// only peeks at the queue head.
			Cursor queueCursor = getContentResolver().query(
					CAProvider.getContentWithLimitUri("track_queue", 1), null,
					null, null, "_id");
			Track track = null;
			if (queueCursor.moveToFirst()) {
				track = Track.from(queueCursor);
			}
			queueCursor.close();
			return track;
		}

		protected void onPostExecute(Track track) {
			HandyUtils
					.logger(TAG,
							": LoadNextItemInQueueTask: onPostExecute(Track "
									+ track + ")");
			if (track != null) {
				startPreparingTrack(track);
			} else {
				// An empty table marks the queue as done, and the next STATE_ENDED then resets
				// instead of advancing.
				queueEmpty = true;
			}
		}

	};
	
	private class LoadItemInQueueTask extends AsyncTask<Void, Void, Track> {

		@Override
		protected Track doInBackground(Void... params) {
			HandyUtils.logger(TAG, ": LoadItemInQueueTask: doInBackground()");
			Cursor queueCursor = getContentResolver().query(
					CAProvider.getContentWithLimitUri("track_queue", 1), null,
					null, null, "_id");

            Cursor mCursor = getContentResolver().query(
                    CAProvider.getContentUri("track_queue"), null,
                    null, null, "_id");

			// The count is taken before the delete below, so it includes the row being loaded:
			// rows 5 and 6 give 2, and row 5 alone gives 1.
			queueSize = mCursor.getCount();

			Track track = null;
			if (queueCursor.moveToFirst()) {
				track = Track.from(queueCursor);
			}
			queueCursor.close();
			mCursor.close();

			// Advances the head by deleting every row up to the loaded id; for example, an id of 7
			// removes _id 1 to 7. Long.parseLong throws NumberFormatException for an id that is
			// not numeric.
			if (track != null) {
				getContentResolver().delete(
						CAProvider.getContentUri("track_queue"), "_id <= ?",
						HandyUtils.longsAsStringArray(Long
								.parseLong(track.getTrackId())));
			}
			return track;
		}

		protected void onPostExecute(Track track) {
			HandyUtils.logger(TAG, ": LoadItemInQueueTask: onPostExecute(Track "
					+ track + ")");
			if (track != null) {
				startPlayingTrack(track);
				sendSync();
			} else {
				// An empty queue after the player ended clears the session; in every empty-queue
				// case, the foreground notification is dropped and an unbound service stops
				// itself.
				if (mediaPlayer.getPlaybackState() == Player.STATE_ENDED) {
					resetAndClose();
				}
				stopForeground(true);
				if (!bound) {
					stopSelf();
				}
			}
		}
	};

	@Override
	public void playIfNotPlayingAnything() {
		HandyUtils.logger(TAG, ": playIfNotPlayingAnything()");
		// Acts only when the service is idle and no track has reached READY, so a track that is
		// loading or paused is left alone.
		if (state == STATE_IDLE && !ready) {
			next();
		}
	}

	private HlsMediaSource getMediaSource(String url) {
		DataSource.Factory dataSourceFactory = buildDataSourceFactory();

		DefaultHlsPlaylistParserFactory playlistParser = new DefaultHlsPlaylistParserFactory();

		mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
				.setPlaylistParserFactory(playlistParser).createMediaSource(Uri.parse(url));

		return mediaSource;
	}

	private DataSource.Factory buildDataSourceFactory() {
		DefaultDataSourceFactory upstreamFactory =
				new DefaultDataSourceFactory(this, Util.getUserAgent(this, "com.privaza"));
		// The upstream factory fetches over the network with the app's user agent; the cache
		// wrapper sits in front of it.
		return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
	}

	private static CacheDataSourceFactory buildReadOnlyCacheDataSource(DefaultDataSourceFactory upstreamFactory,
	                                                                   Cache cache) {
		// The null data sink factory means nothing is written to the cache: reads use cached data
		// when it is present and otherwise go upstream, and FLAG_IGNORE_CACHE_ON_ERROR falls back
		// to upstream when a cache read fails.
		return new CacheDataSourceFactory(cache, upstreamFactory, new FileDataSourceFactory(), null,
				CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
	}


	/**
	 * Synchronized lazy creation. SimpleCache allows one instance per directory at a time, so an
	 * open instance must be released before another one is made.
	 */
	private synchronized Cache getDownloadCache() {
		if (downloadCache == null) {
			File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
			downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
		}
		return downloadCache;
	}

	private File getDownloadDirectory() {
		if (downloadDirectory == null) {
			// getExternalFilesDir returns null when external storage is unavailable; in that case
			// internal storage is used.
			downloadDirectory = getExternalFilesDir(null);
			if (downloadDirectory == null) {
				downloadDirectory = getFilesDir();
			}
		}
		return downloadDirectory;
	}
}
