/*
 * Lets the user add one performance to a playlist, either an existing one picked from the chooser
 * fragment or a new one named in a dialog. Each request goes through the shared ServiceHelper,
 * which returns a request id that is stored in requestId; onServiceCallback ignores any result
 * whose id differs. If an add fails with the missing-alias error, the activity stays open and asks
 * for a member alias. It then sends an alias request behind a blocking progress dialog, and on
 * success refreshes the playlists so the user can pick again. Any other add result shows a toast
 * and closes the activity.
 */
package com.privaza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.privaza.fragments.PlaylistsListFragment;
import com.privaza.service.NetworkAccessService;
import com.privaza.service.ServiceHelper;
import com.privaza.service.commands.AddToPlaylistCommand;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.UpdateAliasCommand;

public class AddToPlaylistActivity extends BaseActivity implements ServiceHelper.SFServiceCallbackListener {

    /**
     * Intent extra keys made by appending a suffix to the package name; callers must put the id as
     * a long and the type as an int, since onCreate reads them with getLongExtra and getIntExtra.
     */
    public static final String EXTRA_PERFORMANCE_ID = PrivaZaApplication.PACKAGE.concat(".EXTRA_PLAYLIST_ID");
    public static final String EXTRA_PERFORMANCE_TYPE = PrivaZaApplication.PACKAGE.concat(".EXTRA_PERFORMANCE_TYPE");

    private ServiceHelper serviceHelper;
    /**
     * Set to -1 in onCreate when the launching intent has no id extra.
     */
    private long performanceId;
    private int type = AddToPlaylistCommand.PERF_TYPE_PERFORMANCE;
    /**
     * Only the latest request is tracked, so starting a new request makes callbacks for any
     * earlier one be dropped.
     */
    private int requestId;

    /**
     * Matched case-insensitively against the error text of a failed add to choose between
     * prompting for an alias and closing.
     */
    private static final String MISSING_MEMBER_ALIAS_ERR = "Missing member alias";
    /**
     * The same tag is used to show the progress dialog and to find it again for dismissal when the
     * alias result arrives.
     */
    private static final String ALIAS_UPDATE = "alias-update";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_generic);

        serviceHelper = PrivaZaApplication.getApplication().getServiceHelper();
        performanceId = getIntent().getLongExtra(EXTRA_PERFORMANCE_ID, -1);
        type = getIntent().getIntExtra(EXTRA_PERFORMANCE_TYPE, AddToPlaylistCommand.PERF_TYPE_PERFORMANCE);

        initDrawer();toolbarTv.setText(R.string.add_to_playlist);


        // Adds the chooser only on first creation; after recreation the fragment manager restores
        // the existing one, and adding again would stack a second fragment.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    PlaylistsListFragment.asChooser()).commit();
        }
    }

    public void addToPlaylist(long playlistId)
    {
        // No progress UI here; the outcome arrives later through onServiceCallback.
        requestId = serviceHelper.addPerformanceToPlaylist(playlistId, performanceId, type);
    }

    public void addToNewPlaylist(String playlistName)
    {
        requestId = serviceHelper.addPerformanceToNewPlaylist(playlistName, performanceId, type);
    }

    protected void updateAlias(String alias)
    {
        requestId = serviceHelper.createNewAlias(alias);
        new ProgressDialogFragment().show(getSupportFragmentManager(), ALIAS_UPDATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceHelper.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceHelper.removeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_add_to_playlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.menu_new_playlist) {
            return super.onOptionsItemSelected(item);
        }
        showPlaylistNamePrompt();
        return true;
    }

    private void showPlaylistNamePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_playlist);
        // The playlist_prompt layout's root must be an EditText for this cast to succeed.
        final EditText name = (EditText)getLayoutInflater().inflate(R.layout.playlist_prompt, null);
        builder.setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The text is passed exactly as typed, including an empty string; nothing
                        // is checked here.
                        addToNewPlaylist(name.getText().toString());
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle resultData) {
        // Callbacks for other requests, including older ones from this screen, fall through
        // without any effect.
        if(requestId != this.requestId) {
            return;
        }

        boolean finish = true;
        //Update Alias Response
        if (intent.getParcelableExtra(NetworkAccessService.EXTRA_COMMAND) instanceof UpdateAliasCommand){
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ALIAS_UPDATE);
            if(dialog != null) {
                dialog.dismiss();
            }

            if (resultCode == BaseCommand.RESULT_SUCCESS){
                Toast.makeText(this, R.string.alias_created, Toast.LENGTH_LONG).show();
                // After a new alias succeeds, the activity stays open with a reloaded list so the
                // user can choose a playlist again.
                refreshPlaylists();
            }else {
                // Failed results carry their message in resultData under the "error" key.
                String message = resultData.getString("error");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // Prompting again after a failed alias lets the user try a different alias without
                // leaving the screen.
                showCreateAliasPrompt();
            }

        }else {


            // Add to playlist/new playlist Response
            if(resultCode == BaseCommand.RESULT_SUCCESS) {
                Toast.makeText(this, R.string.add_to_playlist_success, Toast.LENGTH_LONG).show();
                finish = true;
            }else{
                String message = resultData.getString("error");
                // For example, an error of "missing member alias" matches, so the screen stays and
                // the alias prompt opens; any other message still shows a toast but closes the
                // screen.
                if(MISSING_MEMBER_ALIAS_ERR.equalsIgnoreCase(message)) {
                    finish = false;
                    showCreateAliasPrompt();
                }else {
                    finish = true;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

            if(finish) {
                finish();
            }
        }
    }

    private void refreshPlaylists(){
        // Relies on the fragment in content_frame being the PlaylistsListFragment added in
        // onCreate.
        PlaylistsListFragment fragment = (PlaylistsListFragment)
                getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.refresh();
    }

    private void showCreateAliasPrompt(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.create_member_alias);
        final EditText name = (EditText) getLayoutInflater().inflate(R.layout.playlist_prompt, null);
        name.setHint(R.string.member_alias);
        builder.setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateAlias(name.getText().toString());
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }

    /**
     * Public and static so the fragment manager can recreate it; it is not cancelable, so it stays
     * until the alias callback dismisses it by tag.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Creating alias");
            dialog.setMessage("Please wait");
            dialog.setCancelable(false);
            return dialog;
        }

    }

}
