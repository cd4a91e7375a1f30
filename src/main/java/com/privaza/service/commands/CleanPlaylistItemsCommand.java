/*
 * Removes every row under the playlist_item content URI through the content resolver, with no
 * network call and no message to a receiver. The command holds no state, so its parcel methods
 * write and read nothing.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privaza.schema.CAProvider;

import java.io.IOException;
import java.net.MalformedURLException;

public class CleanPlaylistItemsCommand extends BaseCommand {

	public CleanPlaylistItemsCommand() {
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		// Passing null for both selection and arguments makes the delete cover all rows.
		context.getContentResolver().delete(CAProvider.getContentUri("playlist_item"), null, null);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
	
	public static final Parcelable.Creator<CleanPlaylistItemsCommand> CREATOR
    = new Parcelable.Creator<CleanPlaylistItemsCommand>() {
        public CleanPlaylistItemsCommand createFromParcel(Parcel in) {
            return new CleanPlaylistItemsCommand(in);
        }
        
        public CleanPlaylistItemsCommand[] newArray(int size) {
            return new CleanPlaylistItemsCommand[size];
        }
    };
	
	private CleanPlaylistItemsCommand(Parcel in) {
		
	}
}
