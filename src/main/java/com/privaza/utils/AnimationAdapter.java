package com.privaza.utils;

import android.view.animation.Animation;

/** An {@link Animation.AnimationListener} with empty methods, override only the ones needed. */
public abstract class AnimationAdapter implements Animation.AnimationListener {

    /**
     * Empty on purpose. Subclasses override only the callbacks they need.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
