/*
 * Returns the shared Picasso singleton, ignoring the passed context.
 */
package com.privaza.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

public final class CaPicasso {

    private CaPicasso() {
    }

    public static Picasso with(Context context) {

        return Picasso.get();
    }
}
