/*
 * Wraps one Intent aimed at a class so long and int extras can be chained; build returns that same
 * Intent, not a copy, so later extra calls still change it.
 */
package com.privaza.utils;

import android.content.Context;
import android.content.Intent;

public class IntentBuilder {

    private Intent intent;

    private IntentBuilder(Context context, Class<?> clz) {
        this.intent = new Intent(context, clz);
    }

    public static IntentBuilder newIntent(Context context, Class<?> clz) {
        return new IntentBuilder(context, clz);
    }

    public IntentBuilder extra(String key, long value) {
        intent.putExtra(key, value);
        return this;
    }

    public IntentBuilder extra(String key, int value) {
        intent.putExtra(key, value);
        return this;
    }

    public Intent build() {
        return intent;
    }

}
