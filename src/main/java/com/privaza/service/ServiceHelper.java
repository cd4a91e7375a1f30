/*
 * Client-side front end for NetworkAccessService. Each request method wraps one command in a start
 * intent with a ResultReceiver, records the intent under a fresh request id, starts the service
 * and returns the id. When the service reports back, the receiver runs on mHandler's thread, drops
 * the pending entry and passes the id, original intent, result code and data to every registered
 * listener. Listeners pick out their own requests by id, and isPending tells whether a request is
 * still waiting for its result.
 */
package com.privaza.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import com.privaza.service.commands.AddToPlaylistCommand;
import com.privaza.service.commands.BaseCommand;
import com.privaza.service.commands.CleanPlaylistItemsCommand;
import com.privaza.service.commands.CleanQueueCommand;
import com.privaza.service.commands.DeletePlaylistCommand;
import com.privaza.service.commands.EditPlaylistCommand;
import com.privaza.service.commands.FavoriteAlbumCommand;
import com.privaza.service.commands.FavoriteTrackCommand;
import com.privaza.service.commands.GetCategoryDataCommand;
import com.privaza.service.commands.GetPerformancesCommand;
import com.privaza.service.commands.GetPlaylistItemsCommand;
import com.privaza.service.commands.GetPlaylistsCommand;
import com.privaza.service.commands.GetTracksCommand;
import com.privaza.service.commands.LibraryComposersCommand;
import com.privaza.service.commands.LoadAlbumDataCommand;
import com.privaza.service.commands.LoginCommand;
import com.privaza.service.commands.LogoutCommand;
import com.privaza.service.commands.MustHaveCommand;
import com.privaza.service.commands.RemoveTrackCommand;
import com.privaza.service.commands.SearchPerformersCommand;
import com.privaza.service.commands.UpdateAliasCommand;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceHelper {
    /**
     * Application context used to build intents and start the service.
     */
    private Context app;
    /**
     * Every listener gets every result; the HashSet keeps one copy of each listener and iterates
     * in no fixed order.
     */
    private HashSet<SFServiceCallbackListener> currentListeners;
    private AtomicInteger idCounter;
    /**
     * Maps request id to the intent that started it, from runRequest until the first result for
     * that id arrives.
     */
    private SparseArray<Intent> pendingActivities;
    /**
     * Initialised on the thread that constructs this helper, which must have a looper; all result
     * callbacks run on that thread.
     */
    Handler mHandler = new Handler();

    /**
     * origIntent carries the command that was sent, so a listener can see what a request id
     * referred to.
     */
    public interface SFServiceCallbackListener {
        void onServiceCallback(int requestId, Intent origIntent, int resultCode, Bundle data);
    }

    public ServiceHelper(Application app) {
        currentListeners = new HashSet<SFServiceCallbackListener>();
        this.idCounter = new AtomicInteger();
        this.pendingActivities = new SparseArray<Intent>();
        this.app = app;
    }

    public void addListener(SFServiceCallbackListener listener) {
        currentListeners.add(listener);
    }

    public void removeListener(SFServiceCallbackListener listener) {
        currentListeners.remove(listener);
    }

    /**
     * Every request method follows this pattern: a new id, an intent built around a new command,
     * then runRequest, which returns the same id.
     */
    public int refreshMustHaveData() {
        int requestId = createId();
        Intent mustHaveIntent = assembleIntent(new MustHaveCommand(), requestId);
        return runRequest(requestId, mustHaveIntent);
    }

    public int loadLibraryData() {
        int requestId = createId();
        Intent libraryIntent = assembleIntent(new LibraryComposersCommand(), requestId);
        return runRequest(requestId, libraryIntent);
    }

    public int getWorks(long composerId, long categoryId) {
        int requestId = createId();
        Intent categoryDataIntent = assembleIntent(new GetCategoryDataCommand(composerId, categoryId), requestId);
        return runRequest(requestId, categoryDataIntent);
    }

    public int getPlaylistItems(long playlistId) {
        int requestId = createId();
        Intent getPlaylistItemsIntent = assembleIntent(new GetPlaylistItemsCommand(playlistId), requestId);
        return runRequest(requestId, getPlaylistItemsIntent);
    }

    public int cleanPlaylistItems() {
        int requestId = createId();
        Intent cleanPlaylistItemsIntent = assembleIntent(new CleanPlaylistItemsCommand(), requestId);
        return runRequest(requestId, cleanPlaylistItemsIntent);
    }

    public int addPerformanceToPlaylist(final long performanceId,
                                        final long playlistId,
                                        final int quantity) {
        int requestId = createId();
        Intent addToPlaylistIntent = assembleIntent(new AddToPlaylistCommand(performanceId,
                playlistId,
                quantity), requestId);
        return runRequest(requestId, addToPlaylistIntent);
    }

    public int deletePlaylist(final long playlistId, final long internalId) {
        int requestId = createId();
        // The command receives internalId before playlistId, the reverse of this method's
        // parameter order.
        Intent deletePlaylistIntent = assembleIntent(new DeletePlaylistCommand(internalId,
                playlistId), requestId);
        return runRequest(requestId, deletePlaylistIntent);
    }

    public int updatePlaylist(final long playlistId,
                              final long[] performances,
                              final long internalId) {
        int requestId = createId();
        Intent updatePlaylistIntent = assembleIntent(new EditPlaylistCommand(performances,
                playlistId, internalId), requestId);
        return runRequest(requestId, updatePlaylistIntent);
    }

    public int searchPerformers(String query, String sessionId) {
        int requestId = createId();
        Intent searchIntent = assembleIntent(new SearchPerformersCommand(query, sessionId), requestId);
        return runRequest(requestId, searchIntent);
    }

    public int addPerformanceToNewPlaylist(String name, long performanceId, int quantity) {
        int requestId = createId();
        Intent addNewPlaylistIntent = assembleIntent(new AddToPlaylistCommand(name, performanceId, quantity), requestId);
        return runRequest(requestId, addNewPlaylistIntent);

    }

    public int createNewAlias(String name) {
        int requestId = createId();
        Intent newAliasIntent = assembleIntent(new UpdateAliasCommand(name), requestId);
        return runRequest(requestId, newAliasIntent);
    }

    /**
     * @param playlistType The type of playlist to fetch
     */
    public int getPlaylists(int playlistType) {
        int requestId = createId();
        Intent playlistsIntent = assembleIntent(new GetPlaylistsCommand(playlistType), requestId);
        return runRequest(requestId, playlistsIntent);
    }

    /**
     * Same as the one-argument form, but passes offset and size to the command.
     */
    public int getPlaylists(int playlistType, int offset, int size) {
        int requestId = createId();
        Intent playlistsIntent = assembleIntent(new GetPlaylistsCommand(playlistType, offset, size), requestId);
        return runRequest(requestId, playlistsIntent);
    }

    public int getPerformances(long workId) {
        int requestId = createId();
        Intent performanceIntent = assembleIntent(new GetPerformancesCommand(workId), requestId);
        return runRequest(requestId, performanceIntent);

    }

    public int getPerformances(String performerId) {
        int requestId = createId();
        Intent performanceIntent = assembleIntent(new GetPerformancesCommand(performerId), requestId);
        return runRequest(requestId, performanceIntent);
    }

    /**
     * Returns no id, unlike most request methods; listeners still receive the result and can
     * recognise it from origIntent.
     */
    public void getFavorites() {
        int requestId = createId();
        Intent favoriteTrackCommandIntent = assembleIntent(new FavoriteTrackCommand(), requestId);
        runRequest(requestId, favoriteTrackCommandIntent);
        Log.e("Favorite  getFavorites", "" + requestId);
    }

    public void getFavoritesAlbum() {
        int requestId = createId();
        Intent favoriteAlbumCommandIntent = assembleIntent(new FavoriteAlbumCommand(), requestId);
        runRequest(requestId, favoriteAlbumCommandIntent);
        Log.e("Favorite Alb requestId", "" + requestId);
    }

    public int loadTracksToQueue(long performanceId) {
        // Shorthand for the overload with clean set to false.
        return loadTracksToQueue(performanceId, false);
    }

    public int loadAlbumToQueue(long id) {
        int requestId = createId();
        // The album, album-performance and album-track loaders each pass false as the command's
        // second argument.
        Intent intent = assembleIntent(GetTracksCommand.forAlbum(id, false), requestId);
        return runRequest(requestId, intent);
    }

    public int loadAlbumPerformanceToQueue(long id) {
        int requestId = createId();
        Intent insertPerformancesToQueueIntent = assembleIntent(GetTracksCommand.forAlbumPerformance(id, false), requestId);
        return runRequest(requestId, insertPerformancesToQueueIntent);
    }

    public int loadAlbumTrackToQueue(long id) {
        int requestId = createId();
        Intent insertTracksToQueueIntent = assembleIntent(GetTracksCommand.forAlbumTrack(id, false), requestId);
        return runRequest(requestId, insertTracksToQueueIntent);
    }

    public int loadTracksToQueue(String type, long id) {
        int requestId = createId();
        // Joins type and id with a slash, e.g. type "t" and id 42 give "t/42".
        String fullId = type + "/" + id;
        Intent insertTracksToQueueIntent = assembleIntent(GetTracksCommand.forPlaylist(fullId, false), requestId);
        return runRequest(requestId, insertTracksToQueueIntent);
    }

    public int loadTracksToQueue(long performanceId, boolean clean) {
        int requestId = createId();
        Intent insertPerformancesToQueueIntent = assembleIntent(new GetTracksCommand(performanceId, clean), requestId);
        return runRequest(requestId, insertPerformancesToQueueIntent);
    }

    public int loadAlbum(long whichAlbum) {
        int requestId = createId();
        Intent loadAlbumIntent = assembleIntent(new LoadAlbumDataCommand(whichAlbum), requestId);
        return runRequest(requestId, loadAlbumIntent);
    }

    public int cleanQueue(long queueId) {
        int requestId = createId();
        Intent cleanQueueIntent = assembleIntent(new CleanQueueCommand(queueId), requestId);
        return runRequest(requestId, cleanQueueIntent);
    }

    public int removeTrack(long trackId) {
        int requestId = createId();
        Intent removeTrackIntent = assembleIntent(new RemoveTrackCommand(trackId), requestId);
        return runRequest(requestId, removeTrackIntent);
    }

    public int login(String email, String password) {
        int requestId = createId();
        Intent loginIntent = assembleIntent(new LoginCommand(email, password), requestId);
        return runRequest(requestId, loginIntent);
    }

    public int logout() {
        int requestId = createId();
        Intent logoutIntent = assembleIntent(new LogoutCommand(), requestId);
        return runRequest(requestId, logoutIntent);
    }

    public boolean isPending(int requestId) {
        // True from runRequest until the first result for this id; ids never issued or already
        // answered give false.
        return pendingActivities.get(requestId) != null;
    }

    /**
     * @return A new id representing a specific request that you can then use to check for pending
     * requests.
     */
    private int createId() {
        // Ids count up from 0 (0, 1, 2, ...); after Integer.MAX_VALUE the counter wraps to
        // Integer.MIN_VALUE.
        return idCounter.getAndIncrement();
    }

    private int runRequest(int requestId, Intent intent) {
        // Recorded before startService, so the entry is already there whenever the result arrives;
        // append is a fast path in SparseArray for keys arriving in increasing order, as ids from
        // createId do.
        pendingActivities.append(requestId, intent);
        app.startService(intent);
        return requestId;
    }

    private Intent assembleIntent(BaseCommand command, final int requestId) {
        // Explicit intent to NetworkAccessService; the command and the receiver travel as
        // parcelable extras.
        Intent intent = new Intent(app, NetworkAccessService.class);
        intent.setAction(NetworkAccessService.ACTION_EXECUTE_COMMAND);
        intent.putExtra(NetworkAccessService.EXTRA_COMMAND, command);
        // The receiver captures requestId, which is how a result is matched back to its pending
        // entry.
        intent.putExtra(NetworkAccessService.EXTRA_RESULT_RECEIVER, new ResultReceiver(mHandler) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Intent originalIntent = pendingActivities.get(requestId);
                // Only the first result for an id reaches listeners: it removes the entry, and any
                // later result for the same id finds isPending false and is dropped.
                boolean isValidPending = isPending(requestId);
                if (isValidPending) {
                    pendingActivities.remove(requestId);
                    for (SFServiceCallbackListener listener : currentListeners) {
                        // Null listeners are skipped; a HashSet can hold one null element.
                        if (listener != null) {
                            listener.onServiceCallback(requestId, originalIntent, resultCode, resultData);
                        }
                    }
                }
            }
        });
        return intent;
    }

}
