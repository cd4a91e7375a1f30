/*
 * Removes one row from track_queue by its _id, locally through the content resolver with no
 * network call. The id is written to and read from a Parcel as a long, so the command can be
 * queued and run later.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.utils.HandyUtils;

import java.io.IOException;
import java.net.MalformedURLException;

public class RemoveTrackCommand extends BaseCommand {

    private long trackId;

    public RemoveTrackCommand() { }

    public RemoveTrackCommand(long trackId) {
    	Log.d("removeTrack", "RemoveTrackCommand: " + trackId);
    	this.trackId = trackId;
    }

	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		// The id becomes a one-element string array for the _id = ? selection; if no row matches,
		// nothing is deleted and no outcome is signalled.
		context.getContentResolver().delete(CAProvider.getContentUri("track_queue"),
				"_id = ?", HandyUtils.longsAsStringArray(trackId));
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(trackId);
    }

    private RemoveTrackCommand(Parcel in) {
    	trackId = in.readLong();
    }

    public static final Parcelable.Creator<RemoveTrackCommand> CREATOR = new Parcelable.Creator<RemoveTrackCommand>() {

		@Override
		public RemoveTrackCommand createFromParcel(Parcel source) {
			return new RemoveTrackCommand(source);
		}

		@Override
		public RemoveTrackCommand[] newArray(int size) {
			return new RemoveTrackCommand[size];
		}
	};
}
