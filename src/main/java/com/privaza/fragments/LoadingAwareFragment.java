/*
 * Serves as a base for screens built around a ViewPager that can be covered by a loading overlay
 * showing either a progress spinner or a network error with a retry button. The overlay is
 * inflated from a ViewStub on first use, and showProgressState, showRetryMode and
 * hideProgressState toggle it against the pager. Each onResume asks the subclass to load data
 * through loadLibraryIfRequired and may jump once to a requested page. Between onStart and onStop
 * the fragment is registered as a listener with the application's ServiceHelper, and a tap on
 * retry calls the subclass's retryFailedOperation.
 */
package com.privaza.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.service.ServiceHelper;
import com.privaza.utils.AnimationAdapter;

public abstract class LoadingAwareFragment
        extends Fragment
        implements ServiceHelper.SFServiceCallbackListener {

    public static final String SUBSCREEN_ARG = "SUBSCREEN_ARG";
    private View loadingOverlay;
    private Button retryButton;
    private TextView networkErrorText;
    protected ViewPager viewPager;
    protected boolean isLoading = false;
    private ProgressBar progressBar;
    private TextView progressText;
    private InputMethodManager imm;
    private EditText searchField;
    private View currentView;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View currentView, Bundle savedInstanceState) {
        super.onViewCreated(currentView, savedInstanceState);
        this.currentView = currentView;
        viewPager = (ViewPager) currentView.findViewById(R.id.pager);
        // A newly created view has a fresh, uninflated stub, so the old overlay reference is
        // dropped and initViewStub inflates it again on demand.
        loadingOverlay = null;

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Touching the pager clears the search field and hides the keyboard. Returning false lets
        // the pager still handle swipes.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboardOff();
                return false;
            }
        });
    }

    /**
     * Looks for a search field in this fragment's layout; when there is none nothing happens.
     * Unlike a plain hide, this also clears the typed text.
     */
    private void keyboardOff() {
        searchField = (EditText) currentView.findViewById(R.id.search_field);
        if (searchField != null) {
            searchField.setText("");
            searchField.clearFocus();
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    /**
     * initViewStub must run first because the overlay's child views stay null until the stub is
     * inflated.
     */
    protected void showProgressState() {
        isLoading = true;
        initViewStub();
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        networkErrorText.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    protected abstract void retryFailedOperation();

    protected void showRetryMode() {
        isLoading = false;
        initViewStub();
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        networkErrorText.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    protected void hideProgressState(boolean shouldAnimate) {
        // This only acts if the overlay was inflated and is currently visible; otherwise isLoading
        // and visibility are left untouched.
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
            isLoading = false;
            viewPager.setVisibility(View.VISIBLE);
            viewPager.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            // With animation, the pager fades in while the overlay fades out, and the overlay is
            // marked GONE only when its fade-out ends.
            if (shouldAnimate) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingOverlay.setVisibility(View.GONE);
                    }
                });
                loadingOverlay.startAnimation(fadeOutAnimation);
            } else {
                loadingOverlay.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        loadLibraryIfRequired();
        tryOpenSubpage();
    }

    protected abstract void loadLibraryIfRequired();

    /**
     * Jumps without animation to the page index stored under SUBSCREEN_ARG, where -1 means none.
     * The argument is removed afterwards, so a value of 2 opens page 2 on the first resume only.
     */
    protected void tryOpenSubpage() {
        if (getArguments() != null) {
            int position = getArguments().getInt(SUBSCREEN_ARG, -1);
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
            getArguments().remove(SUBSCREEN_ARG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with removal in onStop, so service callbacks arrive only
        // while the fragment is started.
        PrivaZaApplication.getApplication().getServiceHelper().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrivaZaApplication.getApplication().getServiceHelper().removeListener(this);
    }

    /**
     * A ViewStub can be inflated only once, so the null check keeps later calls reusing the
     * overlay and its looked-up child views.
     */
    private void initViewStub() {
        if (loadingOverlay == null) {
            ViewStub overlayStub = (ViewStub) getView().findViewById(R.id.loading_progress_overlay_ref);
            loadingOverlay = overlayStub.inflate();
            progressBar = (ProgressBar) loadingOverlay.findViewById(R.id.loading_progress);
            progressText = (TextView) loadingOverlay.findViewById(R.id.loading_text);
            retryButton = (Button) loadingOverlay.findViewById(R.id.try_again);
            networkErrorText = (TextView) loadingOverlay.findViewById(R.id.network_error_text);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryFailedOperation();
                }
            });
        }
    }
}
