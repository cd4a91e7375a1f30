/*
 * Shows one composer's name as "Last, First" and, when an image path exists, the composer's
 * picture. newInstance stores the composer id in the arguments, and onViewCreated finds the views.
 * onActivityCreated then queries the content provider for that composer on the calling thread,
 * fills the views and closes the cursor.
 */
package com.privaza.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.utils.CaPicasso;

public class ComposerBioFragment extends Fragment {

	private static final String ARG_COMPOSER_ID="composer_id";
	private ImageView composerImage;
	private TextView composerName;

	/**
	 * The id goes into the arguments, not a field, so it survives fragment recreation;
	 * onActivityCreated reads it from there.
	 */
	public static ComposerBioFragment newInstance(long id){
		Bundle args=new Bundle();
		args.putLong(ARG_COMPOSER_ID,id);
		ComposerBioFragment res=new ComposerBioFragment();
		res.setArguments(args);
		return res;
	}
	public ComposerBioFragment() {
		// Required empty public constructor
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_composer_bio, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		composerImage = (ImageView) view.findViewById(R.id.composer_picture);
		composerName = (TextView) view.findViewById(R.id.composer_name);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Converts 512 dp to pixels at the current density, for example 1024 px at density 2.0;
		// the image is resized to this square.
		int defaultFullImageMeasurement=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 512, getActivity().getResources().getDisplayMetrics());
		long composerId = getArguments().getLong(ARG_COMPOSER_ID);

		Cursor composerData = getActivity().getContentResolver().query(
				CAProvider.getContentUri("composer", composerId),
				null, null, null, null);

		// With no matching row, the views keep their layout defaults; the cursor is closed in both
		// cases.
		if (composerData.moveToFirst()) {
			String lastName = composerData.getString(composerData
					.getColumnIndex("last_name"));
			String firstName = composerData.getString(composerData
					.getColumnIndex("first_name"));
			String imageUrl = composerData.getString(composerData
					.getColumnIndex("image_url"));
			composerName.setText(lastName + ", " + firstName);
			// image_url is relative and is appended to BASE_PATH. The default album drawable shows
			// while the image loads and if loading fails.
			if (imageUrl!=null)
				CaPicasso.with(getActivity()).load(PrivaZaApplication.BASE_PATH.concat(imageUrl)).resize(defaultFullImageMeasurement, defaultFullImageMeasurement).centerCrop().
						placeholder(R.drawable.default_album).
						error(R.drawable.default_album).
						into(composerImage);
		}
		composerData.close();
	}



}
