/*
 * Lists composers in one of two modes chosen by the factory argument. In greats mode it shows
 * composer rows where is_great = 1, sorted by last_name; in must-know mode it shows
 * must_know_composer rows sorted by ord. A CursorLoader feeds the cursor to an adapter, which also
 * builds an alphabet index used for fast scrolling and for inline letter separators. A tap opens
 * the must-have search or the composer's categories, depending on the mode. The mode is saved with
 * the instance state and overrides the argument on restore.
 */
package com.privaza.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.LibraryCategoryActivity;
import com.privaza.MustHaveActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.utils.CaPicasso;
import com.squareup.picasso.RequestCreator;

public class ComposerListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public final static String TAG="ComposerListFragment";

	public ComposerListFragment() {
	}

	public interface ComposerListCallbacks {
	}

	/**
	 * Loader id for the composer query.
	 */
	private static final int LOADER_COMPOSER=2;

	private final static String ARG_TYPE="arg_type";

	private static final int TYPE_GREATS=1;

	private static final int TYPE_MUST_KNOW=0;
	private int type=TYPE_MUST_KNOW; //default type when opened is the must know type of lister

	/**
	 * Mode travels in the arguments so it survives recreation.
	 */
	public static ComposerListFragment newGreatsFragment() {
		ComposerListFragment res = new ComposerListFragment();
		Bundle args=new Bundle();
		args.putInt(ARG_TYPE,TYPE_GREATS);
		res.setArguments(args);
		return res;
	}

	public static ComposerListFragment newMustKnowFragment(){
		ComposerListFragment res = new ComposerListFragment();
		Bundle args=new Bundle();
		args.putInt(ARG_TYPE,TYPE_MUST_KNOW);
		res.setArguments(args);
		return res;
	}

	private ComposerListCursorAdapter composersAdapter;
	private ProgressBar buffering_indicator;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		buffering_indicator = (ProgressBar) view.findViewById(R.id.buffering_indicator);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// id is the row id that CursorAdapter takes from the cursor's _id column.
				if(type==TYPE_MUST_KNOW){
					MustHaveActivity.startSearch(getActivity(), id);
				}else{
					// In greats mode, the row at the tapped position supplies the last_name passed
					// along with the id.
					Cursor c = (Cursor) getListView().getItemAtPosition(position);
					LibraryCategoryActivity.showComposerCategories(
							getActivity(),
							id,
							c.getString(c.getColumnIndex("last_name"))
					);
				}
			}
		});

		// The fast-scroll thumb gets its letters from the adapter's SectionIndexer.
		getListView().setFastScrollEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_must_know_composer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		composersAdapter = new ComposerListCursorAdapter(getActivity());
		setListAdapter(composersAdapter);
		// The argument is read first and saved state overrides it. Both must be set before
		// restartLoader, because onCreateLoader and bindView read type.
		Bundle argsBundle = getArguments();
		if(argsBundle!=null){
			type = argsBundle.getInt(ARG_TYPE);
		}
		if(savedInstanceState!=null){
			type = savedInstanceState.getInt(ARG_TYPE);
		}
		// restartLoader replaces any loader already under this id, so the query matches the
		// current mode; the empty bundle is not read.
		getLoaderManager().restartLoader(LOADER_COMPOSER,new Bundle(),this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_TYPE,type);
	}

	@Override
	public void onResume() {
		super.onResume();
		composersAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection=null;
		String orderBy=null;
		String contentUri=null;
		// Shown while the query runs and hidden again in onLoadFinished.
		if (buffering_indicator!=null)buffering_indicator.setVisibility(View.VISIBLE);
		// Greats mode filters the composer table; must-know mode reads every must_know_composer
		// row.
		if(type==TYPE_GREATS){
			selection="is_great = 1";
			orderBy = "last_name";
			contentUri = "composer";
		}else{
			orderBy = "ord";
			contentUri = "must_know_composer";
		}

		return new CursorLoader(getActivity(), CAProvider.getContentUri(contentUri), null, selection,
				null, orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The overridden swapCursor rebuilds the index before handing over the cursor, which the
		// loader continues to own.
		composersAdapter.swapCursor(data);
		if (buffering_indicator!=null)buffering_indicator.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		composersAdapter.swapCursor(null);
	}

	private class ComposerListCursorAdapter extends CursorAdapter implements SectionIndexer {

		/**
		 * sections maps the list position of each section's first row to its letter; bindView
		 * shows a separator only at those positions.
		 */
		private AlphabetIndexer indexer;
		private SparseArray<String> sections = new SparseArray<String>();
		int thumbnailDimensions;

		public ComposerListCursorAdapter(Context context) {
			super(context, null, 0);
			// Pixel size from a dimension resource, used for both the width and the height of each
			// thumbnail.
			thumbnailDimensions=getResources().getDimensionPixelSize(R.dimen.image_dimensions_in_list);
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			if(c!=null) {
				// The index key is last_name in greats mode and name in must-know mode; the
				// letters come from the alphabet string resource.
				int keyColIndex = c.getColumnIndex((type == TYPE_GREATS) ? "last_name" : "name");
				indexer = new AlphabetIndexer(c, keyColIndex, getContext().getString(R.string.alphabet));
			}
			// When c is null, the indexer from the previous cursor stays in place.
			if(indexer != null) {
				sections.clear();
				Object[] headers = indexer.getSections();
				// A letter with no rows gets the start of the next letter that has rows, and the
				// later put replaces the earlier one. For example, if no name starts with C and D
				// starts at row 10, both map to 10 and the separator shows D.
				for (int i = 0; i < headers.length; i++) {
					int sectionStartAt = indexer.getPositionForSection(i);
					sections.put(sectionStartAt, headers[i].toString());
				}
			}
			return super.swapCursor(c);
		}

		/**
		 * These three delegate to the indexer, which exists only after the first non-null cursor.
		 */
		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return indexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			String header = sections.get(cursor.getPosition());
			if(header != null){
				holder.separator.setVisibility(View.VISIBLE);
				holder.separator.setText(header);
			}else{
				holder.separator.setVisibility(View.GONE);
			}
			// Rows alternate between two selector backgrounds by position, with even rows using
			// the base one.
			if(cursor.getPosition() % 2 == 0){
				view.setBackgroundResource(R.drawable.list_selector_holo_light);
			}else{
				view.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
			}

			if(type ==TYPE_MUST_KNOW) {
				holder.composerName.setText(cursor.getString(cursor.getColumnIndex("name")));
			}else{
				holder.composerName.setText(cursor.getString(cursor.getColumnIndex("last_name")) + ", " 
						+ cursor.getString(cursor.getColumnIndex("first_name")));
			}

			String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
			// Both an empty value and the literal string "null" count as no image.
			if(TextUtils.isEmpty(imageUrl) || "null".equals(imageUrl)){
				holder.composerImage.setImageResource(R.drawable.default_composer);
			}else{
				RequestCreator creator = CaPicasso.with(context).load(PrivaZaApplication.BASE_PATH.concat(imageUrl));
				creator.resize(thumbnailDimensions, thumbnailDimensions)
                        .centerCrop()
						.placeholder(R.drawable.default_composer).error(R.drawable.default_composer).into(holder.composerImage);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			// Rows are recycled, so the view lookups and the crop scale type are set once here and
			// kept in the ViewHolder tag.
			View v = inflater.inflate(R.layout.must_have_search_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.composerName = (TextView) v.findViewById(R.id.composer_name);
			holder.separator = (TextView) v.findViewById(R.id.separator);
			holder.composerImage = (ImageView) v.findViewById(R.id.composer_picture);
			holder.composerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v.setTag(holder);
			return v;
		}
	}

	private static class ViewHolder{
		ImageView composerImage;
		TextView composerName;
		TextView separator;
	}


}
