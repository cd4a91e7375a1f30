/*
 * Shows a cover image at full size in a dialog that closes when the image is tapped. newInstance
 * stores the cover art path in the arguments, and onCreateDialog builds the dialog and finds the
 * ImageView. onActivityCreated runs after that and loads the image through CaPicasso.
 */
package com.privaza.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.privaza.R;
import com.privaza.utils.CaPicasso;

public class ImageDialogFragment extends DialogFragment {

    private ImageView imageView;

    public static ImageDialogFragment newInstance(String coverArt) {
        ImageDialogFragment fragment = new ImageDialogFragment();
        Bundle args = new Bundle();
        args.putString("cover_art", coverArt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CoverArtDialog);
        dialog.setContentView(R.layout.fragment_image);
        // Kept in a field so onActivityCreated, which runs after the dialog is built, can load
        // into it.
        imageView = (ImageView) dialog.findViewById(R.id.album_image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String cover_art = getArguments().getString("cover_art");
        // The path is appended to a fixed host, and "300.jpg" in the result is replaced with
        // "700.jpg" to request the larger image. Paths without that text load unchanged.
        CaPicasso.with(getActivity()).load("https://www.cover-host.example".concat(cover_art)
                .replace("300.jpg", "700.jpg")).into(imageView);
    }
}
