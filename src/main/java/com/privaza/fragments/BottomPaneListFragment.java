/*
 * Shows a bottom pane with a jump-to-player button on top of a list and hides it again after a
 * pause. Subclasses call wakeBottomPanel or wakeBottomPanelRadio. Each call inflates the pane from
 * a ViewStub on first use, slides it in if it is hidden, and restarts a 5-second timer. The timer
 * runs on a Handler that holds only a weak reference to the fragment, and when it fires,
 * hideBottomPane slides the pane out and resets the wake counter. Pane visibility and the counter
 * are saved with the instance state, and onActivityCreated shows the pane again with a fresh
 * timer.
 */
package com.privaza.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.privaza.NowPlayingActivity;
import com.privaza.R;

import java.lang.ref.WeakReference;

public abstract class BottomPaneListFragment extends ListFragment {

	public final static String ARG_PROGRESS_SUPPORTED="arg_progress_supported";

	private static final String STATE_BOTTOM_VISIBLE = "state_bottom_visible";
	private static final String STATE_PERFORMANCES_ADDED = "state_performances_added";

	/**
	 * Time in milliseconds that the pane stays up after the most recent wake, so 5000 means 5
	 * seconds.
	 */
	private static final int BOTTOM_PANE_LIFE = 5000;
	private View bottomPane;
	private TextView performancesLoadedText;
	/**
	 * Counts wakes since the pane last hid. It rises by one per wake, returns to 0 when the hide
	 * animation ends, and is saved and restored with the instance state.
	 */
	private int bottomPaneCounter=0;
	private Button goToPlayerButton;
	/**
	 * Created on the first call to enqueueBottomPaneFadeOut; message code 0 is the only one it
	 * handles, and it means hide.
	 */
	private BottomPanelHandler bottomPaneHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Drops any hide still queued. Clearing the pane reference makes the next initBottomPane
		// look up the stub in the current view instead of reusing an earlier pane.
		cancelBottomPaneFadeOut();
		bottomPane = null;


		if(savedInstanceState!=null){
			// The pane is rebuilt only if it was visible when the state was saved; otherwise it
			// stays uninflated until the next wake.
			if(savedInstanceState.getBoolean(STATE_BOTTOM_VISIBLE)) {
				restoreSavedBottomPane(savedInstanceState);
			}
		}


	}

	/**
	 * Shows the pane directly, without the emerge animation, and the timer starts again from the
	 * full 5 seconds. The text shown is always performances_added, because the radio text is not
	 * part of the saved state.
	 */
	private void restoreSavedBottomPane(Bundle savedInstanceState) {
		bottomPaneCounter = savedInstanceState.getInt(STATE_PERFORMANCES_ADDED);
		initBottomPane();
		performancesLoadedText.setText(getResources().getString(R.string.performances_added));
		bottomPane.setVisibility(View.VISIBLE);
		goToPlayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBottomPaneClicked();
			}
		});
		enqueueBottomPaneFadeOut();
	}

	/**
	 * Default click action; subclasses may override it.
	 */
	protected void onBottomPaneClicked() {
		startActivity(new Intent(getActivity(), NowPlayingActivity.class));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as false when the pane was never inflated.
		outState.putBoolean(STATE_BOTTOM_VISIBLE, bottomPane != null && bottomPane.getVisibility()==View.VISIBLE);
		outState.putInt(STATE_PERFORMANCES_ADDED, bottomPaneCounter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending hide so the handler does not act on the fragment after it is
		// destroyed.
		cancelBottomPaneFadeOut();
	}

	/**
	 * Must run after the view exists, since initBottomPane calls getView(). The emerge animation
	 * and the click listener are applied only when the pane is GONE; a wake while the pane is
	 * visible only updates the text and extends the timer. For example, wakes at 0 s and 3 s hide
	 * the pane at 8 s.
	 */
	protected void wakeBottomPanel(){
		initBottomPane();
		bottomPaneCounter ++;
		performancesLoadedText.setText(getResources().getString(R.string.performances_added));

		if(bottomPane.getVisibility() == View.GONE){
			bottomPane.setVisibility(View.VISIBLE);

			bottomPane.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.emerge_from_bottom));
			goToPlayerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBottomPaneClicked();
				}
			});
		}
		enqueueBottomPaneFadeOut();
	}

	/**
	 * Same flow as wakeBottomPanel, but the pane shows the radio streaming text.
	 */
	protected void wakeBottomPanelRadio(){
		initBottomPane();
		bottomPaneCounter ++;
		performancesLoadedText.setText(getResources().getString(R.string.play_radio_streaming));

		if(bottomPane.getVisibility() == View.GONE){
			bottomPane.setVisibility(View.VISIBLE);

			bottomPane.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.emerge_from_bottom));
			goToPlayerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBottomPaneClicked();
				}
			});
		}
		enqueueBottomPaneFadeOut();
	}

	/**
	 * A ViewStub can be inflated only once, so the null check keeps this from running a second
	 * time. The new pane starts GONE so that the wake methods animate it in.
	 */
	private void initBottomPane() {
		if(bottomPane==null) {
			View parentView = getView();
			ViewStub stub = (ViewStub) parentView.findViewById(R.id.bottom_panel_view_stub);
			bottomPane = stub.inflate();

			performancesLoadedText = (TextView) bottomPane.findViewById(R.id.bottom_text);
			goToPlayerButton = (Button) bottomPane.findViewById(R.id.bottom_to_player);
			bottomPane.setVisibility(View.GONE);
		}
	}

	protected void cancelBottomPaneFadeOut() {
		if(bottomPaneHandler!=null){
			bottomPaneHandler.removeMessages(0);
		}
	}

	protected boolean isBottomPaneVisible() {
		return bottomPane != null && bottomPane.getVisibility() == View.VISIBLE;

	}

	/**
	 * Removing first leaves at most one hide pending, so every call restarts the full delay.
	 */
	protected void enqueueBottomPaneFadeOut(){
		if(bottomPaneHandler == null){
			bottomPaneHandler = new BottomPanelHandler(this);
		}
		bottomPaneHandler.removeMessages(0);
		bottomPaneHandler.sendEmptyMessageDelayed(0, BOTTOM_PANE_LIFE);
	}

	/**
	 * Expects the pane to be inflated already. Setting it GONE and resetting the counter wait for
	 * the end of the animation so the pane stays drawn while it slides out, but the click listener
	 * is removed at once.
	 */
	protected void hideBottomPane() {
		if(bottomPane.getVisibility() == View.VISIBLE){

			Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.remove_to_bottom);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomPane.setVisibility(View.GONE);
					bottomPaneCounter = 0;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			bottomPane.startAnimation(hideAnimation);
			goToPlayerButton.setOnClickListener(null);
		}
	}

	/**
	 * Static, with a weak reference, so a queued delayed message does not keep the fragment alive;
	 * if the fragment has been collected, the message is ignored.
	 */
	private static class BottomPanelHandler extends Handler {

		private WeakReference<BottomPaneListFragment> fragmentRef;

		public BottomPanelHandler(BottomPaneListFragment fragment ){
			fragmentRef = new WeakReference<BottomPaneListFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			BottomPaneListFragment fragment = fragmentRef.get();
			if(fragment!=null){
				fragment.hideBottomPane();
			}
		}
	}


}
