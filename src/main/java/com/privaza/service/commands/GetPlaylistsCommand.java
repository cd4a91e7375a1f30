package com.privaza.service.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.Playlist;
import com.privaza.utils.SQLUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Loads one page of playlists of a single type (featured, my or naxos) into the playlist table.
 * Each row is tagged with that type.
 */
public class GetPlaylistsCommand extends BaseCommand {

    private static final String TAG = GetPlaylistsCommand.class.getSimpleName();
    private int type;
    /**
     * -1 means no paging. offset and limit are sent only when both size and offset were given.
     */
    private int size = -1;
    private int offset = -1;

    public GetPlaylistsCommand() {
    }

    public GetPlaylistsCommand(int type) {
        this.type = type;
    }

    public GetPlaylistsCommand(int type, int offset, int size) {
        this.type = type;
        this.size = size;
        this.offset = offset;
    }

    private GetPlaylistsCommand(Parcel in) {
        type = in.readInt();
        size = in.readInt();
        offset = in.readInt();
    }

    @Override
    public void execute(Context context) throws MalformedURLException,
            IOException {
        UrlBuilder urlBuilder = buildUrlForActions(decideAction()).withParameter(
                "mode", "playlists");
        if (offset != -1 && size != -1) {
            urlBuilder.withParameter("offset", "" + offset);
            urlBuilder.withParameter("limit", "" + size);
        }

        HttpsURLConnection connection = (HttpsURLConnection) urlBuilder.build().openConnection();

        List<Playlist> playlists = new Gson().fromJson(new InputStreamReader(
                        connection.getInputStream()),
                new TypeToken<List<Playlist>>() {
                }.getType());
        ContentValues[] values = new ContentValues[playlists.size()];

        // Locale.US keeps the numeric pattern independent of the device locale. Parsed dates
        // become epoch milliseconds at midnight in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // All dates are parsed before anything is deleted. A single bad date calls notifyFailure
        // and leaves the existing rows of this type untouched.
        try {
            int i = 0;
            for (Playlist playlist : playlists) {
                ContentValues cv = new ContentValues();
                cv.put("public_playlist_id", playlist.getId());
                cv.put("title", playlist.getTitle());
                cv.put("description", playlist.getDescription());
                cv.put("duration", playlist.getDuration());
                // SQLite has no boolean, so the flag is stored as 1 or 0.
                cv.put("is_featured", playlist.isFeatured() ? 1 : 0);
                cv.put("member_alias", playlist.getMemberAlias());
                cv.put("last_modified_date", dateFormat.parse(playlist.getLastModifiedDate()).getTime());
                cv.put("type", type);
                Log.d("GetPlaylistCommand","=getLastModifiedDate()"+playlist.getLastModifiedDate() +"=LAST_MODIFIED_DATE="+dateFormat.parse(playlist.getLastModifiedDate()).getTime());

                values[i++] = cv;
            }
            // Only the first page (offset -1 or 0) clears this type's rows, so later pages append
            // to it. Other types are not touched.
            if (offset <= 0) {
                context.getContentResolver().delete(CAProvider.getNoNotifyContentUri("playlist"),
                        SQLUtils.concatSelections("type"),
                        SQLUtils.concatArgs(type));
            }

            // The delete above uses the no-notify URI, and this notifying insert gives observers a
            // single change for the refresh.
            context.getContentResolver().bulkInsert(CAProvider.getContentUri("playlist"), values);

            notifySuccess();
        } catch (ParseException e) {
            Log.e(TAG, "Failed parsing date", e);
            notifyFailure();
        }

    }

    private static final int TYPE_MY = 1;
    private static final int TYPE_NAXOS = 2;
    private static final int TYPE_FEATURE = 0;

    /**
     * Maps the type to the request action. Any unknown type falls through to featured.
     */
    private String decideAction() {
        switch (type) {
            case TYPE_MY:
                return "my";
            case TYPE_NAXOS:
                return "naxos";
            default:
            case TYPE_FEATURE:
                return "featured";

        }
    }

    public static final Parcelable.Creator<GetPlaylistsCommand> CREATOR =
            new Parcelable.Creator<GetPlaylistsCommand>() {

                @Override
                public GetPlaylistsCommand createFromParcel(Parcel source) {
                    return new GetPlaylistsCommand(source);
                }

                @Override
                public GetPlaylistsCommand[] newArray(int size) {
                    return new GetPlaylistsCommand[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order type, size, offset must match the reads in the Parcel constructor.
        dest.writeInt(type);
        dest.writeInt(size);
        dest.writeInt(offset);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
