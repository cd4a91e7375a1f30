/*
 * Clears the track_queue content URI, either completely or up to a given row id, and sends nothing
 * to a receiver. The single trackId field is the only state it carries through a Parcel.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privaza.schema.CAProvider;
import com.privaza.utils.HandyUtils;

import java.io.IOException;
import java.net.MalformedURLException;

public class CleanQueueCommand extends BaseCommand {
	
	public static final Parcelable.Creator<CleanQueueCommand> CREATOR
    = new Parcelable.Creator<CleanQueueCommand>() {
        public CleanQueueCommand createFromParcel(Parcel in) {
            return new CleanQueueCommand(in);
        }
        
        public CleanQueueCommand[] newArray(int size) {
            return new CleanQueueCommand[size];
        }
    };
    
	private long trackId;

	/**
	 * The value -1 means clear the whole queue.
	 */
	public CleanQueueCommand() {
		this(-1L);
	}

	public CleanQueueCommand(long trackId) {
		this.trackId 			= trackId;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		// For example, trackId 7 deletes every row whose _id is 7 or less, and -1 deletes every
		// row.
		if(trackId != -1L) {
			context.getContentResolver().delete(CAProvider.getContentUri("track_queue"), 
					"_id <= ?", HandyUtils.longsAsStringArray(trackId));
		} else {
			context.getContentResolver().delete(CAProvider.getContentUri("track_queue"), 
					null, null);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(trackId);
	}
	
	private CleanQueueCommand(Parcel in) {
	    this.trackId = in.readLong();
	}

}
