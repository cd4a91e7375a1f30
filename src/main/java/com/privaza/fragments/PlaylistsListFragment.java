/*
 * Lists playlists of one type (0 for featured, 1 for personal, per its comments) from the
 * provider's "playlist" URI, filtered by the "type" column and sorted by title or by the provider
 * default. refresh asks the service helper for playlists. Every service callback restarts the
 * loader, and track-load and edit results also update the buffering indicator, the added flags,
 * the queue-full dialog or the edit progress dialog. A row tap queues the playlist's tracks, or in
 * chooser mode passes its id to AddToPlaylistActivity. Callbacks are received only while the page
 * is visible and started.
 */
package com.privaza.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.privaza.AddToPlaylistActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.LoginActivity;
import com.privaza.R;
import com.privaza.schema.CAProvider;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.EditPlaylistCommand;
import com.privaza.service.commands.GetTracksCommand;
import com.privaza.utils.SQLUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Fragment that displays a list of playlists, either featured or personal.
 */

public class PlaylistsListFragment extends BottomPaneListFragment 
                                   implements LoaderManager.LoaderCallbacks<Cursor>,
                                              ServiceHelper.SFServiceCallbackListener {

  /** Shows the playlist. */
  private static class PlaylistsCursorAdapter extends CursorAdapter {
    /**
     * Caches the row's child views, found once in newView, so bindView skips lookups.
     */
    private static class ViewHolder {
      TextView title, duration, description, createdBy;
      ProgressBar loadingProgress;
      ImageView performance_added_flag;
    }

    /**
     * Holds the public_playlist_id of playlists whose tracks loaded while the fragment was
     * started, and drives each row's added flag. It is emptied in onStop and after a failed load.
     */
    private HashSet<Long> added = new HashSet<Long>();
    
    public HashSet<Long> getAdded() {
        return added;
    }

    public PlaylistsCursorAdapter(Context context) {
      super(context, null, 0);
    }
    
    /**
     * Does not notify the list; onServiceCallback calls notifyDataSetChanged afterwards.
     */
    public void markAsAdded(long playlistId) {
        added.add(playlistId);
    }
    
    public void clearAdded() {
        added.clear();
        // Notifies the list so flags already shown disappear.
        notifyDataSetChanged();
    }
    
    public boolean isLoaded(long playlistId) {
        return added.contains(playlistId);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ViewHolder holder = (ViewHolder) view.getTag();
      holder.title.setText(cursor.getString(
              cursor.getColumnIndex("title")));
		StringBuilder sb = new StringBuilder();
		// The duration column is read as whole seconds and shown as h:m:s through formatDuration.
		String duration = formatDuration(cursor.getInt(cursor
				.getColumnIndex("duration")));
		// last_modified_date is parsed by getDate as epoch milliseconds.
		sb.append("[").append(duration).append(" - Last mod: ")
				.append(getDate(cursor.getString(cursor
						.getColumnIndex("last_modified_date"))))
				.append("]");
		holder.duration.setText(sb.toString());

      holder.createdBy.setText(cursor.getString(
              cursor.getColumnIndex("member_alias")));
      String description = cursor.getString(
              cursor.getColumnIndex("description"));
      // Null or empty descriptions hide the view. VISIBLE is set again because a recycled row may
      // have been hidden.
      if (TextUtils.isEmpty(description)) {
          holder.description.setVisibility(View.GONE);
      } else {
          holder.description.setText(description);
          holder.description.setVisibility(View.VISIBLE);
      }
      
      // Need to indicate a list is loading (e.g. when user clicks on a 
      // new one and we are retrieving tracks).
      int isLoading = cursor.getInt(cursor.getColumnIndex(
              "is_loading"));
      // Only the value 1 shows the spinner. Any other value hides it.
      holder.loadingProgress.setVisibility(isLoading == 1 
              ? View.VISIBLE : View.GONE);
      
      // Added playlists are tracked by public playlist id
      holder.performance_added_flag.setVisibility(isLoaded(cursor.getLong(cursor.getColumnIndex("public_playlist_id")))?View.VISIBLE:View.GONE);
      // Even positions use the light selector and odd positions the odd one.
      if (cursor.getPosition()%2 == 0){
    	  view.setBackgroundResource(R.drawable.list_selector_holo_light);  	  
      }else{
    	  view.setBackgroundResource(R.drawable.list_selector_odd_holo_light); 	  
      }
    }
    
    /**
     * Fields are not zero-padded. For example, 3725 gives ss = 5 and mins = 62, then hrs = 1 and
     * mins = 2, so the result is "1:2:5".
     */
    private String formatDuration(int duration) {
		int mins, hrs, ss;
		ss = duration % 60;
		mins = duration / 60;
		hrs = mins / 60;
		mins = mins % 60;
		return hrs + ":" + mins + ":" + ss;
	}
    
    /**
     * Reads a "yyyy-MM-dd" string and rewrites it as "dd MMM yyyy". On a ParseException it prints
     * the trace and returns the empty string.
     */
    private String formatDate(String timeStamp) {
		String date = "";
		SimpleDateFormat month_date = new SimpleDateFormat("yyyy-MM-dd");

		SimpleDateFormat dfDate = new SimpleDateFormat("dd MMM yyyy");
		try {
			java.util.Date modifiedDate = month_date.parse(timeStamp);
			date = dfDate.format(modifiedDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
    
    /**
     * The string is read as epoch milliseconds and formatted as MM-dd-yyyy in the default time
     * zone. Long.parseLong throws NumberFormatException on non-numeric or null text.
     */
    private String getDate(String time) {
		Log.d("PlaylistListFragment", "PlaylistListFragment=time==" + time
				+ "=long=" + Long.parseLong(time));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"MM-dd-yyyy");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(time));
		return simpleDateFormat.format(cal.getTime());
	}

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      final LayoutInflater inflater = LayoutInflater.from(context);
      // Inflated with parent but not attached, so the list can lay the row out and add it itself.
      View view = inflater.inflate(R.layout.playlist_item, parent, false);
      ViewHolder holder = new ViewHolder();
      holder.title = (TextView) view.findViewById(R.id.playlist_title);
      holder.duration = (TextView) view.findViewById(R.id.playlist_duration);
      holder.description = (TextView) view.findViewById(R.id.playlist_description);
      holder.createdBy = (TextView) view.findViewById(R.id.playlist_created_by);
      holder.loadingProgress = (ProgressBar) view.findViewById(R.id.playlist_loading);
      holder.performance_added_flag = (ImageView)view.findViewById(R.id.performance_added_flag);
      view.setTag(holder);
      return view;
    }
  }

  /**
   * Created in onActivityCreated. The loader callbacks and onServiceCallback use it.
   */
  private PlaylistsCursorAdapter adapter = null;
  /**
   * Read from the arguments. It selects the layout, the sign-in handling, the context menu and the
   * loader filter.
   */
  private int type;
  /**
   * True only for fragments made by asChooser, where a tap adds to a playlist instead of queuing
   * tracks.
   */
  private boolean isChooser = false;

  public static final String ARG_TYPE_ID = "arg_type_id";       // Type of playlist
  public static final String ARG_CHOOSER = "arg_chooser";       // Are we in "Add to playlist" dialog?
  private View notSignedIn;
  private Button signIn;
  /**
   * Passed as the loader's sort order. null uses the provider's default, and "title" sorts by
   * title.
   */
  private String sort = null;
  /**
   * The row last tapped or opened from the context menu. onServiceCallback uses it to mark which
   * playlist's tracks loaded.
   */
  private int position;
  private ProgressBar buffering_indicator;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle args = getArguments();
      // getArguments must be non-null, which newInstance and asChooser ensure.
      type = args.getInt(ARG_TYPE_ID);
      isChooser = args.getBoolean(ARG_CHOOSER, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getLoaderManager().initLoader(0, null, this);
    adapter = new PlaylistsCursorAdapter(getActivity());
    setListAdapter(adapter);
    registerForContextMenu(getListView());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {

		// Type 1 gets fragment_playlist, the layout in which refreshSighedInStatus looks for
		// not_logged_in_stub. Every other type gets fragment_list.
		if (type == 1) {
        // Personal playlist
		 return inflater.inflate(R.layout.fragment_playlist, container, false);
		}else{
			return inflater.inflate(R.layout.fragment_list, container, false);
		}
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      buffering_indicator = (ProgressBar)view.findViewById(R.id.buffering_indicator);
  }
  

  @Override
  public void onResume() {
    super.onResume();
    // Each resume checks the sign-in state for personal lists and requests fresh playlists.
    if (type == 1) refreshSighedInStatus();
    refresh();
  }

  /**
   * When signed in, the prompt is hidden and the list shown. When signed out, the list is hidden
   * and the prompt shown.
   */
  private void refreshSighedInStatus() {
    if (PrivaZaApplication.getApplication().getUserManager().isSignedIn()) {

      if (notSignedIn != null) notSignedIn.setVisibility(View.GONE);
      getListView().setVisibility(View.VISIBLE);

    } else {
      if (notSignedIn == null) {
        // A ViewStub can be inflated only once. The inflated view is kept in notSignedIn, and
        // later calls just toggle its visibility.
        notSignedIn = ((ViewStub) getView().findViewById(R.id.not_logged_in_stub)).inflate();
        signIn = (Button)getView().findViewById(R.id.button_signIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
      } else notSignedIn.setVisibility(View.VISIBLE);
      getListView().setVisibility(View.GONE);

    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      // Kept so a later GetTracksCommand callback can mark this row as added.
      this.position = position;
      addPlaylistToQueue(position);
      // The indicator stays up until a GetTracksCommand callback hides it.
      if(buffering_indicator != null)
      buffering_indicator.setVisibility(View.VISIBLE);
      
  }
  
  
  
  
  
  private void addPlaylistToQueue(int position) {
      Cursor cursor = (Cursor) adapter.getItem(position);

      // Do not add an already-loading playlist
      int isLoading = cursor.getInt(cursor.getColumnIndex(
              "is_loading"));
      // Rows already loading are skipped, so repeated taps do not send duplicate load requests.
      boolean alreadyLoading = isLoading == 1;

      // Add unloaded playlists
      if (!alreadyLoading) {
          long playlistId = cursor.getLong(cursor.getColumnIndex(
                  "public_playlist_id"));
          String memberAlias = cursor.getString(cursor.getColumnIndex(
                  "member_alias"));
          // Normal mode asks the service helper to load the playlist's tracks by member alias and
          // public id. Chooser mode casts the host to AddToPlaylistActivity and passes it the id.
          if (!isChooser) {
              PrivaZaApplication.getApplication().getServiceHelper()
                  .loadTracksToQueue(memberAlias, playlistId);
          } else {
              if(buffering_indicator != null)
        	  buffering_indicator.setVisibility(View.VISIBLE);
              ((AddToPlaylistActivity) getActivity()).addToPlaylist(playlistId);
          }
      }
  }

  /**
   * playlistId is the row id from the context menu info. Both it and the row's public id go to the
   * service helper.
   */
  private void deletePlaylist(long playlistId, int position) {
      Cursor cursor = (Cursor) adapter.getItem(position);
      long publicId = cursor.getLong(cursor.getColumnIndex(
              "public_playlist_id"));
      PrivaZaApplication.getApplication().getServiceHelper()
      .deletePlaylist(publicId, playlistId);

  }
  
  /**
   * Opens the edit dialog with both the public id and the row id, tagged "editor_dialog".
   */
  private void editPlaylist(long playlistId, int position) {
      Cursor cursor = (Cursor) adapter.getItem(position);
      long publicId = cursor.getLong(cursor.getColumnIndex(
              "public_playlist_id"));
      EditPlaylistDialog.newInstance(publicId, playlistId)
      .show(getFragmentManager(), "editor_dialog");

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.menu_playlist, menu);
      // If Featured Playlist, make sure we only have Sort options
    if (type == 0) {
    	Log.d("PlaylistListFragment","onContextItemSelected=type="+type);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
        menu.getItem(2).setVisible(false);
    } 
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
      // Featured lists handle only the two sort items. Any other item goes to super.
      if (type == 0) {
          switch (item.getItemId()) {
              case R.id.menu_item_sort_alpha:
            	    sort = "title";
                    refresh();
                  return true;
              case R.id.menu_item_sort_time:
            	    sort = null;
                    refresh();
                  return true;
          }
          return super.onContextItemSelected(item);
      }
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // Recorded so a queue action from the menu later marks the right playlist as added.
      position = info.position;
      switch (item.getItemId()) {
          case R.id.menu_item_delete_playlist:
              deletePlaylist(info.id, info.position);
              return true;
          case R.id.menu_item_edit_playlist:
              editPlaylist(info.id, info.position);
              return true;    
          case R.id.menu_item_add_to_queue:
              addPlaylistToQueue(info.position);
              return true;
          case R.id.menu_item_sort_alpha:
        	  sort = "title";
              refresh();
              return true;
          case R.id.menu_item_sort_time:
        	  sort = null;
              refresh();
              return true;
      }
      return super.onContextItemSelected(item);
  }
  
  
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      // The listener follows pager visibility, so a page off screen does not react to service
      // callbacks.
      if (isVisibleToUser) {
          PrivaZaApplication.getApplication().getServiceHelper()
                  .addListener(this);      
      } else {
          PrivaZaApplication.getApplication().getServiceHelper()
            .removeListener(this);
      }
  }
  
  @Override
  public void onStart() {
      super.onStart();
      // A restarted page registers again only if it is the visible one.
      if (getUserVisibleHint()) {
          PrivaZaApplication.getApplication().getServiceHelper()
                  .addListener(this);
      }
  }
  
  @Override
  public void onStop() {
      super.onStop();
      // Emptying the set on stop means the added flags only reflect loads made while the fragment
      // was started.
      adapter.clearAdded();
      PrivaZaApplication.getApplication().getServiceHelper()
        .removeListener(this);
  }

  @Override
public void onServiceCallback(int requestId, Intent intent, int resultCode,
		Bundle resultData) {
	Log.d("Play","onServiceCallback=requestId="+requestId+"=resultCode="+resultCode);
	    // Every callback reloads the cursor from the provider, whatever command finished.
	    getLoaderManager().restartLoader(0, null,this);
	    
	  // The command that produced the result is read from the intent's EXTRA_COMMAND extra.
	  if(intent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof GetTracksCommand){
		  Log.d("Play","onServiceCallback=requestId="+requestId+"=resultCode="+resultCode+"BaseComd=0");
		  if(buffering_indicator != null)
		  buffering_indicator.setVisibility(View.GONE);
		  if(resultCode == BaseCommand.RESULT_SUCCESS){
			  Log.d("Play","onServiceCallback=requestId="+requestId+"=resultCode="+resultCode);
			  if(getActivity() != null){
				  Log.d("Play","onServiceCallback=requestId="+requestId+"=resultCode="+resultCode);
				  Cursor cursor = adapter.getCursor();
				  // moveToPosition fails for a position outside the cursor, and then no playlist
				  // is marked.
				  if (cursor != null && cursor.moveToPosition(position))
					  adapter.markAsAdded(cursor.getLong(cursor.getColumnIndex("public_playlist_id")));
				  adapter.notifyDataSetChanged();
		          wakeBottomPanel();
		          // start playing something
		          AudioServiceCompat.startPlayingSomething(getActivity());
			  }
		  }else{
			  
			  // If This was because the queue was full, show up a dialog
		        if (getActivity() != null && resultData != null
		                && resultData.getBoolean(GetTracksCommand.QUEUE_FULL)) {
		            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		            adb.setTitle(R.string.queue_is_full);
		            adb.setMessage(R.string.queue_limit_message);
		            adb.setCancelable(true);
		            adb.setPositiveButton(android.R.string.ok, null);
		            adb.show();
		        } else if (getActivity() != null) {
		        	adapter.clearAdded();
		        	adapter.notifyDataSetChanged();
		            Toast.makeText(getActivity(), R.string.performance_load_error,
		                    Toast.LENGTH_LONG).show();
		        }
			  
		  }
		  
	  }
	  
	  
	  if(intent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof EditPlaylistCommand){
	
		   if (getActivity() != null) {
		        // The edit flow's progress dialog is found by its "progress" tag and dismissed if
		        // present. The list is then refreshed whatever the result.
		        EditPlaylistDialog.ProgressDialogFragment progressDialog 
		                = (EditPlaylistDialog.ProgressDialogFragment) getActivity()
		                .getSupportFragmentManager().findFragmentByTag("progress");
		        if (progressDialog != null) {
		        	progressDialog.dismiss();
		        }
		        
		        if(resultCode == BaseCommand.RESULT_SUCCESS){
		        	refresh();
		        }else{
		        	refresh();
		        }
		   }
	  }
}

@Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	Log.d("Play","onCreateLoader=sort="+sort);
      // Selection and arguments are built from the "type" column and this fragment's type, so each
      // page shows only its own playlists.
      String selection = SQLUtils.concatSelections("type");
      String[] selectionArgs = SQLUtils.concatArgs(type);
      return new CursorLoader(getActivity(),
              CAProvider.getContentUri("playlist"),
                  null, selection, selectionArgs ,sort);

  }
  
 @Override
  public void onDestroy() {
	super.onDestroy();
}

@Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
      adapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
      adapter.swapCursor(null);
  }
  
  /**
   * Leaves ARG_CHOOSER unset, so onCreate reads it as false.
   */
  public static PlaylistsListFragment newInstance(int type) {
      // Supply arguments to the bundle
      Bundle args = new Bundle();  
      args.putInt(ARG_TYPE_ID, type);        
      PlaylistsListFragment f = new PlaylistsListFragment();
      f.setArguments(args);
      return f;
  }
  
  /**
   * Creates a chooser page with type 1 and ARG_CHOOSER set to true.
   */
  public static PlaylistsListFragment asChooser() {
      // As a chooser, we force the type to be Personal
      Bundle args = new Bundle();  
      args.putInt(ARG_TYPE_ID, 1);
      args.putBoolean(ARG_CHOOSER, true);
      PlaylistsListFragment f = new PlaylistsListFragment();
      f.setArguments(args);
      return f;
  }
  
  /**
   * Results arrive through onServiceCallback, which restarts the loader to show them.
   */
  public void refresh() {
      if (type == 1) refreshSighedInStatus();
      PrivaZaApplication.getApplication().getServiceHelper()
          .getPlaylists(type);
  }
  

}
