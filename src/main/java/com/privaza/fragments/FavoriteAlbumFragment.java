/*
 * Shows the user's favourite albums from the provider's favorite_album table, sorted by label, in
 * a list whose rows open AlbumDetailsActivity. A CursorLoader feeds the cursor to the adapter,
 * while refresh asks the service helper to fetch the favourites. onServiceCallback reacts only to
 * FavoriteAlbumCommand results: it hides the progress bar and, on success, marks an entry and
 * starts playback. Instances should come from newInstance, because onCreate reads the type from
 * the arguments, and that type selects the layout and the signed-in check.
 */
package com.privaza.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.AlbumDetailsActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.LoginActivity;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.FavoriteAlbumCommand;
import com.privaza.utils.CaPicasso;

import java.util.HashSet;

public class FavoriteAlbumFragment extends BottomPaneListFragment implements
LoaderManager.LoaderCallbacks<Cursor>,  ServiceHelper.SFServiceCallbackListener {
	
	/**
	 * Key for the album id extra, built on the application package name.
	 */
	private static final String EXTRA_ALBUM_ID = PrivaZaApplication.PACKAGE.concat(".EXTRA_ALBUM_ID");
	

	  public static final String ARG_CHOOSER = "arg_chooser";
	  public static final String ARG_TYPE_ID = "arg_type_id";
	private ProgressBar buffering_indicator;
	private int position;
	
	private Button signIn;
	private int type;
	private FavlistsAlbumCursorAdapter albumAdapter = null;
	private boolean isChooser = false;
    private View notSignedIn;
	/**
	 * The type value written by newInstance; only this value selects the playlist layout, the
	 * context menu and the signed-out overlay.
	 */
	private static final int FAVORITE_ALBUM = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, so the fragment has to be created with arguments,
		// as newInstance does.
		type = getArguments().getInt(ARG_TYPE_ID);
		isChooser = getArguments().getBoolean(ARG_CHOOSER, false);
		Log.e("FavoriteAlbumFragment", "onCreate");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getLoaderManager().initLoader(0, null, this);
		
		albumAdapter = new FavlistsAlbumCursorAdapter(getActivity());
		setListAdapter(albumAdapter);
		if (type == FAVORITE_ALBUM) {
			registerForContextMenu(getListView());
		}
		Log.e("FavoriteAlbumFragment", "onActivityCreated");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// This layout holds the not-signed-in stub that refreshSighedInStatus inflates. type is
		// already set here because onCreate runs before onCreateView.
		if (type == FAVORITE_ALBUM) {
			return inflater.inflate(R.layout.fragment_playlist, container, false);
		}
		Log.e("FavoriteAlbumFragment", "onCreateView");
		
		return inflater.inflate(R.layout.fragment_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		buffering_indicator = (ProgressBar) view.findViewById(R.id.buffering_indicator);
		Log.e("FavoriteAlbumFragment", "onViewCreated");
	}
	
	  public static FavoriteAlbumFragment newInstance(){
		  
		Bundle args = new Bundle();
	    args.putInt(ARG_TYPE_ID, FAVORITE_ALBUM);
		FavoriteAlbumFragment frag = new FavoriteAlbumFragment();
	    frag.setArguments(args);
	    return frag;
		  
	  }
	  
	@Override
	public void onStart() {
		super.onStart();
		// The added ids are cleared at both start and stop, so a mark lasts only while the
		// fragment is visible.
		albumAdapter.clearAdded();
		Log.e("FavoriteAlbumFragment", "onStart");
	}

    @Override
    public void onResume() {
    	super.onResume();
        if (type == FAVORITE_ALBUM) {
            // refresh repeats this check, so the second pass only changes visibility.
            refreshSighedInStatus();
        }
		refresh();
		Log.e("FavoriteAlbumFragment", "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		albumAdapter.clearAdded();
		Log.e("FavoriteAlbumFragment", "onStop");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        albumAdapter.swapCursor(null);
    }

    public void refresh() {
        Log.e("Favorite Album Fragment", "refresh");
        if (type == FAVORITE_ALBUM)
            refreshSighedInStatus();
        final ServiceHelper helper = PrivaZaApplication.getApplication().getServiceHelper();
        // The fetch result comes back later through onServiceCallback, not as a return value.
        helper.getFavoritesAlbum();
    }

    private void refreshSighedInStatus() {
        if (!PrivaZaApplication.getApplication().getUserManager().isSignedIn()) {
            // A ViewStub can be inflated only once, because it replaces itself in the view
            // hierarchy. Later calls reuse the inflated view and only change its visibility; the
            // list stays hidden while the user is signed out.
            if (notSignedIn == null) {
                notSignedIn = ((ViewStub) getView().findViewById(R.id.not_logged_in_stub)).inflate();
                signIn = (Button) getView().findViewById(R.id.button_signIn);
                signIn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                });
            }else{
                notSignedIn.setVisibility(View.VISIBLE);
            }
            getListView().setVisibility(View.GONE);
        }else{
            if(notSignedIn!= null)
                notSignedIn.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onServiceCallback(int requestId, Intent intent, int resultCode,
			Bundle data) {
		Log.e("Favorite Album Fragment", "onServiceCall");
		// Callbacks for other commands are ignored; the command is read back from the request
		// intent's EXTRA_COMMAND parcelable.
		if (intent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof FavoriteAlbumCommand) {
			Log.e("Favorite Album Fragment", "onServiceCallback");
			if (buffering_indicator != null) {
				buffering_indicator.setVisibility(View.GONE);
			}
			if (resultCode == BaseCommand.RESULT_SUCCESS) {
				// The fragment may already be detached when the result arrives, and
				// startPlayingSomething needs a live activity.
				if (getActivity()==null) {
					return;
				}
				
				albumAdapter.markAsAdded(position);
				albumAdapter.notifyDataSetChanged();
				AudioServiceCompat.startPlayingSomething(getActivity());
				
			}else{
				Toast.makeText(getContext(), "Something error in FavAlbum serviceCallback", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries every column and row of favorite_album ordered by label; bindView reads label,
		// img and a_id from the result.
		return new CursorLoader(getActivity(),
				CAProvider.getContentUri("favorite_album"), 
				null,
                null,
                null, 
				"label");
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor returns the old cursor without closing it; the loader owns and closes its
		// cursors.
		albumAdapter.swapCursor(data);
	}
	
	public class FavlistsAlbumCursorAdapter extends CursorAdapter {
		int thumbnailDimensions = getResources().getDimensionPixelSize(R.dimen.image_dimensions_in_list);
		
		/**
		 * Album ids marked through markAsAdded. Because of Long boxing, markAsAdded(5) and
		 * isLoaded(5) refer to the same entry.
		 */
		private HashSet<Long> added = new HashSet<Long>();
		public FavlistsAlbumCursorAdapter(Context context) {
			super(context, null, 0);
		}
		
		public  HashSet<Long> getAdded(){
			return added;
		}
		
		
		public void markAsAdded(long id) {
			added.add(id);
		}
		
		public void clearAdded(){
			added.clear();
			notifyDataSetChanged();
		}
		
		public boolean isLoaded(long id) {
			return added.contains(id);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View albumView = LayoutInflater.from(context).inflate(
					R.layout.fav_album_item, parent, false);

			// The holder caches the row's child views so that bindView skips repeated lookups when
			// CursorAdapter reuses the row.
			Album_ViewHolder holder = new Album_ViewHolder();
			holder.album_label = (TextView) albumView
					.findViewById(R.id.album_label_fav);

			holder.album_performer_name = (TextView) albumView
					.findViewById(R.id.album_performer_name);
			holder.album_performer_type = (TextView) albumView
					.findViewById(R.id.album_performer_type);
			holder.viewParent = (RelativeLayout) albumView
					.findViewById(R.id.favorite_album_list_row);
			holder.album_image_view = (ImageView) albumView
					.findViewById(R.id.fav_album_picture);

			
			albumView.setTag(holder);
			return albumView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Album_ViewHolder holder = (Album_ViewHolder) view.getTag();
			holder.album_label.setText(cursor.getString(cursor
					.getColumnIndex("label")));
			
			String imagePath = cursor
					.getString(cursor
							.getColumnIndex("img"));
			// An empty path or the literal text "null" falls back to the default image. Any other
			// path is appended to the catalogue host, and the picture is resized and
			// centre-cropped to the list thumbnail size.
			if (!TextUtils.isEmpty(imagePath) && !"null".equals(imagePath)) {
				CaPicasso.with(context)
						.load("https://www.music-catalog.example".concat(imagePath))
						.resize(thumbnailDimensions, thumbnailDimensions).centerCrop()
						.placeholder(R.drawable.default_composer).error(R.drawable.default_composer).into(holder.album_image_view);
			} else {
				holder.album_image_view
						.setImageResource(R.drawable.default_composer);
			}

			// Even cursor positions (0, 2, ...) get the plain selector and odd ones the alternate,
			// which stripes the rows.
			if (cursor.getPosition() % 2 == 0) {
				view.setBackgroundResource(R.drawable.list_selector_holo_light);
			} else {
				view.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
			}
			
			// Read once per bind and captured by the listener. Since the listener is replaced on
			// every bind, a reused row never opens the album it showed before. a_id must hold a
			// decimal number, or Long.parseLong throws when the row is tapped.
			final String albumId = cursor.getString(cursor.getColumnIndex("a_id"));
			final String album_label = cursor.getString(cursor.getColumnIndex("label"));
			
			holder.viewParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("album id is:", albumId);
					Intent intent = new Intent(getActivity(), AlbumDetailsActivity.class);
					Bundle b = new Bundle();
					b.putLong(EXTRA_ALBUM_ID, Long.parseLong((albumId)));
					b.putString("heading", album_label);
					intent.putExtras(b);
					startActivity(intent);				
				}
			});
		}
	}
	
    /**
     * Holds a row's child views; newView attaches it with setTag and bindView reads it back with
     * getTag.
     */
    public static class Album_ViewHolder {
        TextView album_label;
        ImageView album_image_view;
        TextView album_performer_name;
        TextView album_performer_type;
        RelativeLayout viewParent;
    }

}
