/*
 * Shows a dialog in the SubscriptionDialog style with the subscription_required text and a close
 * button that dismisses it; the dialog is built entirely in onCreateDialog.
 */
package com.privaza.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privaza.R;

/**
 * Tells the user that the full track and adding to playlists need a subscription.
 */
public class SubscribeDialogFragment extends DialogFragment {

    public SubscribeDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SubscriptionDialog);
        dialog.setContentView(R.layout.fragment_subscribe);

        // These lookups only find views after setContentView above has inflated the layout; before
        // it they return null and setText would throw.
        TextView subscribeText = (TextView) dialog.findViewById(R.id.subscribe_text);
        subscribeText.setText(R.string.subscription_required);

        Button button = (Button) dialog.findViewById(R.id.button_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return dialog;
    }
}
