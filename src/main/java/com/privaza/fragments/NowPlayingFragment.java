/*
 * Runs the now-playing screen for an audio service that it starts and binds in onStart and unbinds
 * in onStop. When the connection arrives it stores the service API, hands it the ResultReceiver
 * built in onActivityCreated, mirrors the service state into the views, and then either skips to
 * the next queued item or resumes playback. Service events come back through that receiver to
 * update the seek bar, start playback, refresh the title or close the screen, while a Handler loop
 * refreshes the time labels once a second during playback. A connectivity broadcast toggles a
 * reconnecting badge, and queue size changes pushed in by the host can advance playback when
 * nothing is loaded.
 */
package com.privaza.fragments;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privaza.PrivaZaApplication;
import com.privaza.NowPlayingActivity;
import com.privaza.R;
import com.privaza.add_to_favorite.FavoriteTrack;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioService;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.AudioServiceItf;
import com.privaza.service.BinderItf;
import com.privaza.service.dto.Track;
import com.privaza.utils.CaPicasso;
import com.privaza.utils.HandyUtils;

import java.lang.ref.WeakReference;

public class NowPlayingFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance; onResume sets it true and onPause sets it false.
	 */
	public static boolean activityVisible = false;

	public static boolean isActivityVisible() {
		return activityVisible;
	}
	
	/**
	 * Delay in milliseconds between time-label refreshes.
	 */
	private static final int ONE_SECOND = 1000;


	// the audio service API
	private AudioServiceItf audioService;

	// callback from audio service
	private ResultReceiver serviceCallback;

	// views
	private TextView timeLabel;
	private TextView durationLabel;
	private SeekBar seekBar;
	private ProgressBar bufferingBar;
	private Button playButton;
	private Button nextButton;
	private Button queueButton;
	private View reconnectingBadge;
	private TextView queueSizeIndicator;

	private TextView composerLabel;
	private TextView workLabel;
	private TextView performersLabel;
	private ImageView albumImage;
	private TextView message_queueEmpty;
	private String trackId;
	/*
	 * State
	 */
	// flag for when the user is DRAGGING the seek bar
	private boolean scrolling = false;
	public static int counter;
	/**
	 * Reset to 0 when a seek-bar drag ends and when the player exits.
	 */
	public static  int previousSeekBarPosition;

	// handler for updating the time indicator on ui thread
	private UpdateHandler updateHandler;

	/**
	 * Holds the fragment weakly, so delayed messages waiting in the queue do not keep a discarded
	 * fragment reachable; when the reference is cleared the message is dropped.
	 */
	private static class UpdateHandler extends Handler {
		private WeakReference<NowPlayingFragment> fragmentRef;

		public UpdateHandler(NowPlayingFragment fragment) {
			HandyUtils.logger("trackingPlayer", "NowPlayingFragment: UpdateHandler extends Handler");
			this.fragmentRef = new WeakReference<NowPlayingFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			HandyUtils.logger("trackingPlayer", "NowPlayingFragment: UpdateHandler: handleMessage");
			NowPlayingFragment f = fragmentRef.get();
			if (f != null) {
				// The loop reschedules itself only while the service reports playback, so it stops
				// on its own once playback ends; pause() also removes any pending message.
				if (f.audioService.isPlaying()) {
					f.updateTimers();
					sendEmptyMessageDelayed(0, ONE_SECOND);
				}
			}
		}
	}

	/**
	 * Used only for the asynchronous queue delete in startPlayingTrack; no completion callback is
	 * overridden, so the delete result is not observed.
	 */
	private static class QueueUpdateHandler extends AsyncQueryHandler {
		public QueueUpdateHandler(ContentResolver cr, NowPlayingFragment fragment) {
			super(cr);
			HandyUtils.logger("trackingPlayer",
					"NowPlayingFragment: QueueUpdateHandler extends AsyncQueryHandler");
		}
	}

	private QueueUpdateHandler queueUpdateHandler;

	/**
	 * Last value given to setQueueSize; EVENT_END closes the player only when this is 0.
	 */
	private int queueSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_now_playing, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// set up update handler
		updateHandler = new UpdateHandler(this);
		queueUpdateHandler = new QueueUpdateHandler(getActivity().getContentResolver(), this);

		message_queueEmpty = (TextView) view.findViewById(R.id.message_queueEmpty);
		// times
		timeLabel = (TextView) view.findViewById(R.id.time_label);
		durationLabel = (TextView) view.findViewById(R.id.duration_label);
		seekBar = (SeekBar) view.findViewById(R.id.now_playing_seekbar);
		bufferingBar = (ProgressBar) view.findViewById(R.id.buffering_indicator);

		queueButton = (Button) view.findViewById(R.id.queue_button);
		reconnectingBadge = view.findViewById(R.id.reconnecting_badge);
		queueSizeIndicator = (TextView) view.findViewById(R.id.queue_size_indicator);
		nextButton = (Button) view.findViewById(R.id.next_button);

		playButton = (Button) view.findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPlayButtonClicked(v);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextButtonClicked(v);
			}
		});

		queueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Callbacks) getActivity()).showQueue();
			}
		});

		// Arguments are read only on a first creation and then cleared, so a later onViewCreated
		// on this retained instance does not force a skip again.
		if (savedInstanceState == null && getArguments() != null) {
			firstForced = getArguments().getBoolean(NowPlayingActivity.EXTRA_FORCE_FIRST_IN_QUEUE, false);
			getArguments().clear();
		}

		composerLabel = (TextView) view.findViewById(R.id.label_composer);
		workLabel = (TextView) view.findViewById(R.id.label_piece);
		performersLabel = (TextView) view.findViewById(R.id.label_performed_by);
		Token = PrivaZaApplication.getApplication().getUserManager().getAccessToken();

		albumImage = (ImageView) view.findViewById(R.id.now_playing_image);
		albumImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		albumImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cover dialog opens only when a service is bound and has a current track; any
				// failure while showing it is printed and ignored.
				if (audioService != null && audioService.getCurrentTrack() != null) {
					try {
						ImageDialogFragment.newInstance(audioService.getCurrentTrack().getCoverArtUrl())
								.show(getFragmentManager(), "cover_art_window");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Attached to the queue-size label between onStart and onStop. Each change to that text
		// while the service has no current track clears the forced-skip flag, hides the spinner
		// and asks the service for the next track.
		textWatcher =  new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (audioService != null && audioService.getCurrentTrack() == null) {
					firstForced = false;
					hideBuffering();
					onNextButtonClicked(view);
				}
			}

		};
	}

	protected void onNextButtonClicked(View v) {
		if (audioService != null) {
			audioService.next();
		}
	}

	/**
	 * Skipped while the user drags, so the thumb is not pulled away from the finger. Progress is a
	 * percentage: 45000 ms into 180000 ms gives 0.25 * 100 = 25. With a zero duration the quotient
	 * is NaN (or infinity when the position is nonzero), and the int cast gives 0 or
	 * Integer.MAX_VALUE.
	 */
	private void updateTimers() {
		int currentTime = 0;
		int duration = 0;
		if (!scrolling) {
			if (audioService != null) {
				duration = audioService.getDuration();
				currentTime = audioService.getCurrentPosition();
				updateTimers(currentTime);
				seekBar.setProgress((int) (((double) currentTime / (double) duration) * 100));
			}
		}
	}

	/**
	 * Fetches the duration from the service so only the current position needs to be passed in, as
	 * during a seek-bar drag.
	 */
	private void updateTimers(int currentTime) {
		if (audioService != null) {
			int duration = audioService.getDuration();
			updateTimers(currentTime, duration);
		}
	}

	private void updateTimers(int currentTime, int duration) {
		timeLabel.setText(format(currentTime));
		durationLabel.setText(format(duration));
	}

	/**
	 * Turns milliseconds into m:ss and drops the leftover milliseconds: 125400 gives 125 seconds,
	 * which is 2:05. Minutes are not wrapped into hours, so 3725000 gives 62:05.
	 */
	private String format(int duration) {
		int total = duration / 1000;
		int minutes = total / 60;
		int seconds = total % 60;
		String secondsLabel = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);
		return String.valueOf(minutes) + ":" + secondsLabel;
	}

	/**
	 * The host activity must implement this, because the queue button casts getActivity() to it.
	 */
	public static interface Callbacks {
		void showQueue();
	}

	private boolean firstForced = false;
	private String Token=null;
	private Track currentTrack = null;

	/**
	 * The track is stored even when no service is bound, but playback, the UI update and the queue
	 * cleanup happen only with a service. The cleanup deletes every queue row whose _id is at or
	 * below the numeric track id, so getTrackId() must parse as a long.
	 */
	public void startPlayingTrack(Track track) {
		this.currentTrack = track ;
		if (audioService != null) {
			audioService.startPlayingTrack(track);
			setTrackUi(track);
			queueUpdateHandler.startDelete(0, null, CAProvider.getContentUri("track_queue"),
					"_id <= ?", HandyUtils.longsAsStringArray(Long
							.parseLong(track.getTrackId())));
		}
	}

	private TextWatcher textWatcher;

	/**
	 * Acts only when hosted by NowPlayingActivity. A null track blanks the labels, hides the cover
	 * and clip notice, zeroes the timers and shows the empty-queue message.
	 */
	private void setTrackUi(Track track) {
		if (getActivity() instanceof NowPlayingActivity) {

			if (track != null) {
				composerLabel.setText(track.getComposer());
				workLabel.setText(track.getTitle() + ", " + track.getSubtitle());
				performersLabel.setText(getString(R.string.performed_by, track.getArtist()));
				trackId = track.getTrackMainId();
				Log.e("NowPlaying TrackId", String.valueOf(trackId));
				View clip_notification = getView().findViewById(R.id.clip_notification);
				if (track.getIsClip()) {
					// Fades in only on the change to visible, so repeated syncs for the same clip
					// do not replay the animation.
					if (clip_notification.getVisibility() != View.VISIBLE) {
						clip_notification.setVisibility(View.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
						clip_notification.startAnimation(anim);
					}

				} else {
					clip_notification.setVisibility(View.GONE);
				}

				clip_notification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SubscribeDialogFragment subscribeDialogFragment = new SubscribeDialogFragment();
						subscribeDialogFragment.show(getFragmentManager(), "subscription");
					}
				});

				albumImage.setVisibility(View.VISIBLE);
				// load the larger variant of the cover art
				String largeCoverArtUrl = "https://www.media-host.example".concat(track.getCoverArtUrl()).replace("300.jpg", "700.jpg");

				CaPicasso.with(getActivity()).load(largeCoverArtUrl).placeholder(R.drawable.default_album).error(R.drawable.default_album)
						.into(albumImage);

				if(trackId!=null) {
					Log.d("Track id: ", trackId);
					// Starts a favourite lookup for the track's main id.
					new FavoriteTrack.checkFavoriteData(trackId).execute();
				}
			} else {
				composerLabel.setText("");
				workLabel.setText("");
				performersLabel.setText("");
				getView().findViewById(R.id.clip_notification).setVisibility(View.GONE);
				albumImage.setVisibility(View.GONE);
				updateTimers(0, 0);
				if (message_queueEmpty != null) {
					message_queueEmpty.setVisibility(View.VISIBLE);
				}

				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						Cursor c = getActivity().getContentResolver().query(
								com.privaza.schema.CAProvider.getContentUri("track_queue"), null,
								null, null, null);
						int count = c.getCount();
						c.close();
						return count;
					}

					@Override
					protected void onPostExecute(Integer count) {
					}
				}.execute();
			}
		}
	}

	/**
	 * Does nothing unless the service is ready and idle. The first timer tick is delayed by one
	 * second, and the screen is kept on while playing.
	 */
	private void play() {
		if (audioService != null && audioService.isReady() && !audioService.isPlaying()) {
			if (getActivity() instanceof NowPlayingActivity) {
				((NowPlayingActivity) getActivity()).setTtileNowPlaying();
			}
			audioService.play();
			playButton.setBackgroundResource(R.drawable.pause_btn_selector);
			updateHandler.sendEmptyMessageDelayed(0, ONE_SECOND);
			albumImage.setKeepScreenOn(true);
		}

	}

	/**
	 * Removing the queued tick stops the once-a-second timer loop together with playback.
	 */
	private void pause() {
		if (audioService != null && audioService.isPlaying()) {
			if (getActivity() instanceof NowPlayingActivity) {
				((NowPlayingActivity) getActivity()).setTtilePaused();
			}
			playButton.setBackgroundResource(R.drawable.play_btn_selector);
			audioService.pause();
			updateHandler.removeMessages(0);
			albumImage.setKeepScreenOn(false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives activity recreation, so the bound service, flags and handlers
		// carry over to the new activity.
		setRetainInstance(true);
	}

	private boolean bound = false;
	private boolean isConnected;
	/**
	 * Re-checks connectivity on every connectivity broadcast while registered between onStart and
	 * onStop.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			checkNetwork(ctxt);
		}
	};

	/**
	 * Shows or hides the reconnecting badge for the connection state.
	 */
	private void onNetworkConnectionChange(boolean isConnected) {
		if (this.isConnected != isConnected) {
			this.isConnected = isConnected;
		}
		// The badge shows when there is no active connected network and hides otherwise, even when
		// the state has not changed.
		reconnectingBadge.setVisibility(isConnected ? View.GONE : View.VISIBLE);
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HandyUtils.logger("trackingPlayer", "NowPlayingFragment: ServiceConnection(): onServiceConnected()");
			bound = true;
			// The binder must implement BinderItf; the callback is attached before the first sync
			// so later service events reach this fragment.
			audioService = ((BinderItf) service).getService();
			audioService.setCallback(serviceCallback);
			syncUiStateWithService();

			// A forced start skips to the next queued item once; clearing the flag keeps later
			// reconnects from skipping again.
			if (firstForced) {
				firstForced = false;
				audioService.next();
			} else {
				audioService.playIfNotPlayingAnything();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			HandyUtils.logger("trackingPlayer", "NowPlayingFragment: ServiceConnection(): onServiceDisconnected()");
			bound = false;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here because the seek bar is found in onViewCreated, which runs first.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (audioService != null) {
					previousSeekBarPosition = 0;
					scrolling = false;
					// Turns the percentage back into milliseconds: a 200000 ms track at progress
					// 30 seeks to 60000 ms.
					int position = (int) ((double) audioService.getDuration() * ((double) seekBar
							.getProgress() / 100));
					HandyUtils.logger("trackingPlayer",
							"NowPlayingFragment: updateTimers: seekBar.onSeekBarChangeListener: position "
									+ position);
					audioService.seekTo(position);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				scrolling = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags made during playback preview the time label; updateTimers() is paused
				// by the scrolling flag, so the label follows the finger until release.
				if (audioService != null && audioService.isPlaying() && fromUser) {
					HandyUtils.logger("trackingPlayer", "NowPlayingFragment: updateTimers: seekBar.onProgressChanged: progress " + progress);
					updateTimers((int) ((double) audioService.getDuration() * ((double) progress / 100)));

				}
			}
		});

		// Built with a Handler on the calling thread, so results reach the UI thread. It must
		// exist before onStart binds, because onServiceConnected passes it to the service.
		serviceCallback = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					case AudioService.EVENT_PREPARED:
						seekBar.setProgress(0);

						HandyUtils.logger("trackingPlayer", "NowPlayingFragment: onReceiveResult: EVENT_PREPARED");
						play();
						if (getActivity() instanceof NowPlayingActivity) {
							((NowPlayingActivity) getActivity()).setTtileNowPlaying();
						}
						break;
					case AudioService.EVENT_BUFFERING:
						// The service's buffering percentage shows as the seek bar's secondary
						// progress.
						seekBar.setSecondaryProgress(resultData.getInt(AudioService.BUFFERING_PERCENT));
						HandyUtils.logger("trackingPlayer", "NowPlayingFragment: onReceiveResult: EVENT_BUFFERING");
						if (getActivity() instanceof NowPlayingActivity) {
							((NowPlayingActivity) getActivity()).setTtileBuffering();
						}
						break;
					case AudioService.EVENT_SYNC:
						HandyUtils.logger("trackingPlayer", "NowPlayingFragment: onReceiveResult: EVENT_SYNC");
						syncUiStateWithService();
						break;
					case AudioService.EVENT_END:
						HandyUtils.logger("trackingPlayer", "NowPlayingFragment: onReceiveResult: EVENT_END");
						// The end of a track closes the player only when the last known queue size
						// is 0.
						if (queueSize == 0) {
							exit();
						}
				}
				super.onReceiveResult(resultCode, resultData);
			}
		};

		// this fragment has menu items to contribute
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_now_playing, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_exit:
				exit();
				return true;
			case R.id.back_button:
				getActivity().onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The service is reset only if still bound. The queue cleanup and the not-playing flag are
	 * applied either way, and the activity is finished only when it is a NowPlayingActivity.
	 */
	public void exit() {
		if (bound) {
			getActivity().unbindService(connection);
			bound = false;
			previousSeekBarPosition = 0;
			audioService.resetAndClose();
		}
		PrivaZaApplication.getApplication().getServiceHelper().cleanQueue(-1);
		PrivaZaApplication.getApplication().setPlaying(false);
		if (getActivity() instanceof NowPlayingActivity) {
			getActivity().finish();
			HandyUtils.isCrossClick=true;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		activityVisible = true;
	};

	@Override
	public void onPause() {
		super.onPause();
		activityVisible = false;
	};

	/**
	 * Starting the service before binding keeps it running after onStop unbinds, until something
	 * stops it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Intent intent = AudioServiceCompat.newAudioServiceIntent(getActivity());
		HandyUtils.logger("NowPlayingFragment", "tracking vitamio: onStart: " + intent);
		getActivity().startService(intent);
		HandyUtils.logger("NowPlayingFragment",
				"tracking vitamio: After: getActivity().startService(intent)");
		getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
		HandyUtils
				.logger(
						"NowPlayingFragment",
						"tracking vitamio: After: getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);");
		// Checks at once so the badge is right before the first broadcast arrives.
		checkNetwork(getActivity());
		getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		queueSizeIndicator.addTextChangedListener(textWatcher);
	}

	/**
	 * Undoes each registration from onStart and stops the timer loop so no ticks arrive while the
	 * fragment is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (bound) {
			getActivity().unbindService(connection);
			bound = false;
		}
		updateHandler.removeMessages(0);
		getActivity().unregisterReceiver(mConnectivityReceiver);
		queueSizeIndicator.removeTextChangedListener(textWatcher);
	}

	/**
	 * Toggles between pause and play; taps are ignored until the service is bound and ready.
	 */
	private void onPlayButtonClicked(View v) {
		if (audioService == null || !audioService.isReady()) return;
		if (audioService.isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	/**
	 * Needs a bound service. It is called on connection and on EVENT_SYNC to match the button
	 * icon, screen-on flag, timer loop, track labels and buffering spinner to the service.
	 */
	private void syncUiStateWithService() {
		boolean playing = audioService.isPlaying();
		playButton.setBackgroundResource(playing ? R.drawable.pause_btn_selector : R.drawable.play_btn_selector);
		albumImage.setKeepScreenOn(playing);
		if (message_queueEmpty != null) {
			message_queueEmpty.setVisibility(View.GONE);
		}
		if (playing) {
			// The first tick runs immediately here, unlike play(), which waits one second.
			updateHandler.sendEmptyMessage(0);
		}
		setTrackUi(audioService.getCurrentTrack());
		if (audioService.isLoading()) {
			showBuffering();
		} else {
			hideBuffering();
		}
	}

	private void showBuffering() {
		bufferingBar.setVisibility(View.VISIBLE);
	}

	private void hideBuffering() {
		bufferingBar.setVisibility(View.GONE);
	}

	/**
	 * Changing the label text fires the text watcher while the fragment is started, so a new size
	 * can trigger a skip when no track is loaded. A size of 0 disables the next button and hides
	 * the count but keeps the queue button as it is.
	 */
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
		nextButton.setEnabled(queueSize > 0);
		queueSizeIndicator.setText(String.valueOf(queueSize));
		if (queueSize == 0) {
			queueSizeIndicator.setVisibility(View.INVISIBLE);
		} else {
			queueButton.setVisibility(View.VISIBLE);
			queueSizeIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts as connected only when an active network exists and reports itself connected.
	 */
	private void checkNetwork(Context ctxt) {
		ConnectivityManager cm = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetwork != null && activeNetwork.isConnected()) {
			isConnected = true;
		}
		onNetworkConnectionChange(isConnected);
	}


}
