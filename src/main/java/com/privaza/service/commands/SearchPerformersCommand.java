/*
 * Runs a library-mode performer search on the server and caches the results in the
 * performer_search table under a session id. execute parses the JSON array into PerformerJson
 * objects, then builds one batch that first deletes that session's rows and then inserts one row
 * per performer. Each search therefore replaces the earlier results for the same session and
 * leaves other sessions' rows alone. A change notification is sent only after the batch applies.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.PerformerJson;
import com.privaza.utils.HandyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class SearchPerformersCommand extends BaseCommand {

	private String sessionId;
	private String searchString;
	
	public SearchPerformersCommand() {
		;
	}
	
	public SearchPerformersCommand(String searchString, String sessionId) {
		this.sessionId = sessionId;
		this.searchString = searchString;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("performer_search")
				.withParameter("search", searchString)
				.withParameter("mode", "library")
				.build().openConnection(); 
		List<PerformerJson> data = new Gson().fromJson(new InputStreamReader(connection.getInputStream()), new TypeToken<List<PerformerJson>>() {}.getType());
		connection.disconnect();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		//delete old data
		ops.add(ContentProviderOperation.newDelete(CAProvider.getNoNotifyContentUri("performer_search"))
				.withSelection("S_id = ?", HandyUtils.asArray(new String[]{sessionId})).build());
		ContentValues[] cvs = new ContentValues[data.size()];
		int c = 0;
		for (PerformerJson performerJson: data) {
			ContentValues values = new ContentValues();
			values.put("p_id", performerJson.getId());
			values.put("S_id", sessionId);
			values.put("name", performerJson.getName());
			// notable is stored as 1 or 0, and ord is the performer's position in the server's
			// array starting at 0; for three performers the rows get ord 0, 1 and 2.
			values.put("notable", performerJson.isNotable() ? 1 : 0);
			values.put("ord", c);
			cvs[c++] = values;
            ops.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("performer_search"))
					.withValues(values).build());
		}
        // A failed batch is only logged, and neither notifySuccess nor notifyFailure is called in
        // either case.
        try {
            context.getContentResolver().applyBatch(CAProvider.AUTHORITY, ops);
            context.getContentResolver().notifyChange(CAProvider.getContentUri("performer_search"), null);
        } catch (Exception e) {
            Log.e("SearchPerformersCommand", "Failed loading performances", e);
        }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sessionId);
		dest.writeString(searchString);
	}

	/**
	 * Reads sessionId before searchString, matching writeToParcel; the public constructor takes
	 * them in the opposite order.
	 */
	private SearchPerformersCommand(Parcel in) {
		sessionId = in.readString();
		searchString = in.readString();
	}

	public static final Parcelable.Creator<SearchPerformersCommand> CREATOR = new Parcelable.Creator<SearchPerformersCommand>() {

		@Override
		public SearchPerformersCommand createFromParcel(Parcel source) {
			return new SearchPerformersCommand(source);
		}

		@Override
		public SearchPerformersCommand[] newArray(int size) {
			return new SearchPerformersCommand[size];
		}
	};
}
