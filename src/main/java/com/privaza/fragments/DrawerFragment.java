/*
 * Builds the navigation drawer: a list of sections, each followed by indented sub-entries, plus an
 * optional now-playing row, a sign-in/log-out button and an info button. A click on a list row is
 * routed by the row's id to openScreen, which restarts HomeActivity with a target tab and
 * sub-screen in its extras. While started, the fragment binds to the audio service if the
 * application reports playback, so the now-playing row can show the current track. It also listens
 * for local AUDIO_SYNC broadcasts to rebuild the list. onActivityCreated must run before onResume
 * and before the receiver fires, since both use the adapter it creates.
 */
package com.privaza.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privaza.BaseActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.HomeActivity;
import com.privaza.LoginActivity;
import com.privaza.MustHaveActivity;
import com.privaza.NowPlayingActivity;
import com.privaza.R;
import com.privaza.WorkDetailsActivity;
import com.privaza.WorkSearchActivity;
import com.privaza.service.AudioService;
import com.privaza.service.AudioServiceCompat;
import com.privaza.service.AudioServiceItf;
import com.privaza.service.BinderItf;
import com.privaza.service.dto.Track;

import java.util.ArrayList;

/**
 * It's code for showing Drawer menu.
 *
 */
public class DrawerFragment extends Fragment {
	
    /**
     * Extras read by HomeActivity: TARGET_EXTRA carries the tab number picked by openScreen (0 to
     * 4), and SUBSCREEN_EXTRA carries the entry's subscreen, or -1 for a section header.
     */
    public final static String TARGET_EXTRA = "com.privaza.TARGET_EXTRA";
    public final static String SUBSCREEN_EXTRA = "com.privaza.SUBSCREEN_EXTRA";	
    
    /**
     * Row kinds, used in two roles. An entry's type picks its layout and whether it can be
     * clicked, while its id picks the action in the item-click switch, and the two need not match.
     * As a type, TYPE_MK marks a separator and TYPE_PLAYLISTS marks an indented sub-item of any
     * section.
     */
    public static final int TYPE_NOW_PLAYING = 0;
    public static final int TYPE_LIB = 1;
    public static final int TYPE_MK = 2;
    public static final int TYPE_PLAYLISTS = 3;
    public static final int TYPE_LOGIN = 4;
    public static final int TYPE_LOGOUT = 5;
    public static final int TYPE_FAVORITE = 6;
    public static final int TYPE_RADIO = 7;
    
    private String TAG = DrawerFragment.class.getSimpleName();
	private ListView mListView;
	private DrawerAdapter mAdapter;
	/**
	 * Holds the value last passed to setSignedIn; it decides whether the button logs out or opens
	 * login.
	 */
	private boolean signedIn;
	private Button signButton;
	private BroadcastReceiver mReceiver;
	private AudioServiceItf audioService;
	/**
	 * bound is true only between onServiceConnected and a disconnect or onStop; bindRequested
	 * records that some bindService call succeeded, so onStop unbinds exactly when needed.
	 */
	private boolean bound;
	private boolean bindRequested;
	/**
	 * Points at the subtitle of the most recently inflated now-playing row.
	 */
	private TextView nowPlayingText;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
        return inflater.inflate(R.layout.fragment_drawer, container, false);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Rebuilding the entries puts the now-playing row back each time the fragment returns to
        // the foreground; the sign-in state is re-read so the button reflects a login finished
        // while the fragment was paused.
        mAdapter.setShowNowPlaying(true);
        setSignedIn(PrivaZaApplication.getApplication().getUserManager().isSignedIn());
        mAdapter.notifyDataSetChanged();
    }
	
    private void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
        signButton.setText(signedIn ? R.string.log_out : R.string.sign_in);
    }	
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Binds only while the application reports playback; otherwise the now-playing row hides
        // its subtitle. The return value is kept so that onStop knows whether to unbind.
        if (PrivaZaApplication.getApplication().isPlaying()) {
        	Intent intent = AudioServiceCompat.newAudioServiceIntent(this.getActivity());
        	bindRequested = this.getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        
        // Any AUDIO_SYNC broadcast rebuilds the entries, which also calls notifyDataSetChanged, so
        // the now-playing row is redrawn with the current track.
        mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		        mAdapter.setShowNowPlaying(true);
			}
		};
		
		// register to receive sync broadcasts
		LocalBroadcastManager.getInstance(getActivity()).
			registerReceiver(mReceiver, new IntentFilter(AudioService.AUDIO_SYNC));
		
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login is started through the host activity, so its result goes to the activity rather
        // than here; this method only logs.
        Log.d(TAG, "requestCode="+ requestCode+"=resultCode="+resultCode+"=data="+data);
    }   
    
    @Override
    public void onStop() {
    	super.onStop();
        // Unbind from the service
        if (bindRequested) {
			// Unbinds only after a successful bindService, because unbinding a connection that was
			// never bound throws IllegalArgumentException.
			this.getActivity().unbindService(connection);
			bound = false;
			bindRequested = false;
        }
        // unregister to sync
		LocalBroadcastManager.getInstance(getActivity()).
			unregisterReceiver(mReceiver);
        
    }
    
    /**
     * Defines callbacks for service binding, passed to bindService(). 
     */
    private ServiceConnection connection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) { 
            // We've bound to the service, cast the IBinder and get the service instance
            BinderItf binder = (BinderItf) service;
            // The cast requires the service's binder to implement BinderItf. Redrawing the list
            // lets getNowPlayingView, which checks bound, fill in the current track.
            audioService = binder.getService();
            bound = true;
	        mAdapter.notifyDataSetChanged();

	    }
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // audioService stays set, but getNowPlayingView reads it only while bound is true.
	        bound = false;
	    }
	};      	
	    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The views are looked up here, after onCreateView, so getView() is non-null.
		mListView = (ListView) getView().findViewById(R.id.content);
		signButton = (Button) getView().findViewById(R.id.login_logout);
		signButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // Logging out clears the session and flips the button, then the route home
				  // depends on the host. Must-have and search screens are finished and
				  // HomeActivity is started. A work-details screen is finished and HomeActivity is
				  // started; if a now-playing fragment is attached, that fragment is also exited
				  // and HomeActivity is started once more. Any other host changes only if it holds
				  // a now-playing fragment.
				  if (signedIn) {
					  PrivaZaApplication.getApplication().getServiceHelper().logout();
					  setSignedIn(false);
						if(getActivity() instanceof  MustHaveActivity|| getActivity() instanceof WorkSearchActivity){
		                      getActivity().finish();
							  Intent intent = new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        startActivity(intent);
		                       
						}else if(getActivity() instanceof WorkDetailsActivity){
							getActivity().finish();
							Intent homeIntent = new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(homeIntent);
							Fragment nowPlayingFragment = getActivity().getSupportFragmentManager().findFragmentByTag("fragment_now_playing");
						    if (nowPlayingFragment instanceof NowPlayingFragment) {
						    	((NowPlayingFragment)nowPlayingFragment).exit();
						    	getActivity().finish();
			                  
			                  Intent intent = new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                  startActivity(intent);
						    	
						    }
							
						}else{
						    Fragment nowPlayingFragment = getActivity().getSupportFragmentManager().findFragmentByTag("fragment_now_playing");
						    if (nowPlayingFragment instanceof NowPlayingFragment) {
						    	((NowPlayingFragment)nowPlayingFragment).exit();
						    	getActivity().finish();
			                  
			                  Intent intent = new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                  startActivity(intent);
						    }							
						}

				  } else {
					  // Uses request code 1. The new sign-in state is picked up in onResume when
					  // the user comes back.
					  getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
				  }

			}
		});
		
		getView().findViewById(R.id.drawer_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new InfoDialogFragment().show(getFragmentManager(), "info");
				close();
			}
		});

		mAdapter = new DrawerAdapter();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DrawerAdapter.Entry e = (DrawerAdapter.Entry) mAdapter.getItem(position);
				
				// Dispatches on the row id, not its type, so sub-items share their section's
				// action and differ only by subscreen. For example, the row built from
				// R.string.search (id TYPE_LIB, subscreen 1) opens tab 0 with sub-screen 1.
				// Separators are disabled, and ids without a case do nothing.
				switch ((int) id) {
				case TYPE_NOW_PLAYING:
					startActivity(new Intent(getActivity(), NowPlayingActivity.class));
					close();
					break;
				case TYPE_LIB:
					openLib(e.subscreen);
					close();
					break;
				case TYPE_MK:
					openMustKnow(e.subscreen);
					close();
					break;
				case TYPE_PLAYLISTS:
					openPlaylists(e.subscreen);
					close();
					break;
				case TYPE_FAVORITE:
					openFavorite(e.subscreen);
					close();
					break;
				case TYPE_RADIO:
					openRadio(e.subscreen);
					close();
					break;
				}
			}
		});
	}

	private void close() {
		// Only BaseActivity hosts own a drawer; any other host is left as it is.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).closeDrawer();
		}
	}
	
	/**
	 * Tab numbers passed to HomeActivity: 0 library, 1 must-have, 2 playlists, 3 favorites, 4
	 * radio.
	 */
	private void openPlaylists(int id) {
		openScreen(id, 2);
	}

	private void openMustKnow(int id) {
		openScreen(id, 1);
	}

	private void openLib(int id) {
		openScreen(id, 0);
	}

	private void openRadio(int id) {
		openScreen(id, 4);
	}

	private void openFavorite(int id) {
		openScreen(id, 3);
	}

	private void openScreen(int id, int screen) {
		// A NowPlayingActivity host is finished first, so it is not left behind. CLEAR_TOP then
		// removes the activities above an existing HomeActivity; setFlags replaces any earlier
		// flags.
		if (getActivity() instanceof NowPlayingActivity) {
			getActivity().finish();
		}
		
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		intent.putExtra(TARGET_EXTRA, screen);
		intent.putExtra(SUBSCREEN_EXTRA, id);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}

	/**
	 * Keeps a flat list of entries that reconfigure rebuilds from scratch. getView inflates a
	 * fresh view for every row and ignores convertView, so layouts of different types are never
	 * mixed up.
	 */
	private class DrawerAdapter extends BaseAdapter {
		class Entry {
			String text;
			int type;
			long id;
			/**
			 * -1 marks a section header; sub-items use 0 or 1 to choose the sub-screen.
			 */
			int subscreen = -1;
			
			private Entry(String t, int tp, long i) {
				text = t;
				type = tp;
				id = i;
			}

			Entry(String t, int tp, long i, int s) {
				id = i;
				type = tp;
				subscreen = s;
				text = t;
			}
		}

		private ArrayList<Entry> entries = new ArrayList<Entry>();
		private boolean showNowPlaying;
		
		/**
		 * Every call rebuilds the whole list, even when the value is unchanged.
		 */
		public void setShowNowPlaying(boolean showNowPlaying) {
			this.showNowPlaying = showNowPlaying;
			reconfigure();
		}
		
		private void reconfigure() {
			entries.clear();
			// The separator has type TYPE_MK, so isEnabled rejects it and getView draws a divider;
			// its null text is never shown.
			if (showNowPlaying) {
				entries.add(new Entry(getString(R.string.title_activity_now_playing), TYPE_NOW_PLAYING, TYPE_NOW_PLAYING));
				entries.add(new Entry(null, TYPE_MK, 0L));
			}
			// Each section is a header (type TYPE_LIB, id = section) followed by sub-items (type
			// TYPE_PLAYLISTS, same id, subscreen 0 or 1). With the now-playing rows the list has
			// 15 entries, and 13 without them.
			entries.add(new Entry(getString(R.string.tab_label_library), TYPE_LIB, TYPE_LIB));
			entries.add(new Entry(getString(R.string.the_greats), TYPE_PLAYLISTS, TYPE_LIB, 0));
			entries.add(new Entry(getString(R.string.search), TYPE_PLAYLISTS, TYPE_LIB, 1));

			entries.add(new Entry(getString(R.string.tab_label_must_have), TYPE_LIB, TYPE_MK));
			entries.add(new Entry(getString(R.string.by_composer), TYPE_PLAYLISTS, TYPE_MK, 0));
			entries.add(new Entry(getString(R.string.by_period_genre), TYPE_PLAYLISTS, TYPE_MK, 1));

			entries.add(new Entry(getString(R.string.tab_label_playlists), TYPE_LIB, TYPE_PLAYLISTS));
			entries.add(new Entry(getString(R.string.featured), TYPE_PLAYLISTS, TYPE_PLAYLISTS, 0));
			entries.add(new Entry(getString(R.string.mine), TYPE_PLAYLISTS, TYPE_PLAYLISTS, 1));

			entries.add(new Entry(getString(R.string.tab_label_favorites), TYPE_LIB, TYPE_FAVORITE));
			entries.add(new Entry(getString(R.string.favorite_track), TYPE_PLAYLISTS, TYPE_FAVORITE, 0));
			entries.add(new Entry(getString(R.string.favorite_album), TYPE_PLAYLISTS, TYPE_FAVORITE, 1));
			// The radio row has type TYPE_LOGOUT, which getView draws as a plain item; its id
			// TYPE_RADIO leads to openRadio with subscreen -1.
			entries.add(new Entry(getString(R.string.tab_label_radio), TYPE_LOGOUT, TYPE_RADIO));
			
			PrivaZaApplication.getApplication().getUserManager().isSignedIn();
			
			notifyDataSetChanged();
			
		}
		
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return entries.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			
			return entries.get(position).type;
		}
		
		@Override
		public int getViewTypeCount() {

			// Must be greater than every type that getItemViewType returns; the types in use are
			// 0, 1, 2, 3 and 5.
			return 6;
		}

		@Override
		public boolean isEnabled(int position) {
			return entries.get(position).type != TYPE_MK;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entry e = entries.get(position);
			if (e.type == TYPE_MK) {
				View v =  LayoutInflater.from(getActivity()).inflate(R.layout.drawer_list_separator, parent,false);
				return v;
			}
			
			if (e.type == TYPE_NOW_PLAYING) {
				return getNowPlayingView(parent);
			}
			
			if(e.type == TYPE_PLAYLISTS){
				View v = LayoutInflater.from(getActivity()).inflate(R.layout.drawer_list_subitem, parent ,false);
				((TextView)v.findViewById(R.id.text1)).setText(e.text);
				return v;
			}

			View v = LayoutInflater.from(getActivity()).inflate(R.layout.drawer_list_item, parent,false);
			((TextView)v.findViewById(R.id.text1)).setText(e.text);
			return v;
		}

		/**
		 * Inflates a new row on each call and, while playback is reported, tries to bind again.
		 * The result is OR-ed into bindRequested so an earlier successful request is not
		 * forgotten. Until bound is true the subtitle stays hidden. Once bound, a track with
		 * composer C and title T shows as "C - T", and a null track hides the line.
		 */
		private View getNowPlayingView(ViewGroup parent) {
			View v =  LayoutInflater.from(getActivity()).inflate(R.layout.drawer_list_now_playing, parent,false);
			nowPlayingText = (TextView) v.findViewById(R.id.text2);

			if (PrivaZaApplication.getApplication().isPlaying()) {
	        	Intent intent = AudioServiceCompat.newAudioServiceIntent(getActivity());
	            bindRequested |= getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
	        
			if(bound){
				Track currentTrack = audioService.getCurrentTrack();
				if(currentTrack == null){
					nowPlayingText.setVisibility(View.GONE);
					}else{
						nowPlayingText.setVisibility(View.VISIBLE);
						nowPlayingText.setText(currentTrack.getComposer()+ " - " + currentTrack.getTitle());
					}
				}else{
					nowPlayingText.setVisibility(View.GONE);
				}
			
			return v;
		}
	}

}
