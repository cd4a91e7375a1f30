/*
 * Holds a genre, period and composer id and carries them between Android components as a
 * Parcelable. writeToParcel writes the three longs in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.privaza.extras;

import android.os.Parcel;
import android.os.Parcelable;
import com.privaza.PrivaZaApplication;

public class SearchCriteria implements Parcelable {
	
	/**
	 * Key for passing these criteria as an intent or bundle extra, formed by appending the class
	 * name to the application package string.
	 */
	public static final String EXTRA_SEARCH_CRITERIA = PrivaZaApplication.PACKAGE.concat(".SearchCriteria");
	
	private long genreId;
	private long periodId;
	private long composerId;
	
	public SearchCriteria() {
	}
	
	public SearchCriteria(long genreId, long periodId, long composerId) {
		this.genreId = genreId;
		this.periodId = periodId;
		this.composerId = composerId;
	}
	
	public long getGenreId() {
		return genreId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public long getComposerId() {
		return composerId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in the Parcel constructor must match this write order exactly, or the ids
		// come back swapped.
		dest.writeLong(genreId);
		dest.writeLong(periodId);
		dest.writeLong(composerId);
	}
	
	private SearchCriteria(Parcel in) {
		this.genreId = in.readLong();
		this.periodId = in.readLong();
		this.composerId = in.readLong();
	}
	
	public static final Parcelable.Creator<SearchCriteria> CREATOR  
        = new Parcelable.Creator<SearchCriteria>() {  
    public SearchCriteria createFromParcel(Parcel in) {  
        return new SearchCriteria(in);  
    }  
  
    public SearchCriteria[] newArray(int size) {  
        return new SearchCriteria[size];  
    }  
}; 
}
