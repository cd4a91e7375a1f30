/*
 * Downloads genres, periods, creators and works in one request and replaces the local tables with
 * them. execute sends the stored checksum as If-None-Match; a 304 reply keeps the tables, any
 * other reply goes to storeData with the response's Etag. storeData builds one ContentResolver
 * batch that empties the four tables, inserts fresh rows plus an All entry for periods and genres,
 * and saves the Etag under MN_CHECKSUM for the next request to match. Change notifications and the
 * loaded flag follow only once the batch succeeds.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.privaza.ApplicationConfigManager;
import com.privaza.PrivaZaApplication;
import com.privaza.schema.CAProvider;
import com.privaza.service.dto.ApiDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class MustHaveCommand extends BaseCommand {

	private static final String TAG = "MustHaveCommand";
	
	public MustHaveCommand() {
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("genres", "periods", "creators", "works")
				.build().openConnection(); 
		String checksum = PrivaZaApplication.getApplication().getConfigManager().getMustKnowChecksum();
		// With no saved checksum, or an empty one, the header is left off and the request is
		// unconditional.
		if (!TextUtils.isEmpty(checksum)) {
			connection.addRequestProperty("If-None-Match", checksum);
		}
		InputStream data = connection.getInputStream();
        // A 304 means the data behind the stored Etag is still current; no table or flag is
        // touched and neither notifySuccess nor notifyFailure is called.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Log.d(TAG, "Must Know data not modified");
        } else {
            storeData(data, connection.getHeaderField("Etag"), context);
        }
        connection.disconnect();
	}
	
	protected void storeData(InputStream data, String etag, Context context) {
        ApiDto dto = new Gson().fromJson(new InputStreamReader(data), ApiDto.class);
        // Deletes come first in the list so the inserts below refill emptied tables, and every
        // operation goes through a single applyBatch call.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        //delete
        ops.add(ContentProviderOperation.newDelete(CAProvider.getContentUri("period")).build());
        ops.add(ContentProviderOperation.newDelete(CAProvider.getContentUri("genre")).build());
        ops.add(ContentProviderOperation.newDelete(CAProvider.getContentUri("must_know_composer")).build());
        ops.add(ContentProviderOperation.newDelete(CAProvider.getContentUri("work")).build());
        //insert
        //periods 
        Uri noNotifyUri = CAProvider.getNoNotifyContentUri("period");
        // A placeholder row with _id -1 and title All goes in ahead of the server's periods;
        // genres get the same row below.
        ContentValues dummyValues = new ContentValues();
        dummyValues.put("_id", -1);
        dummyValues.put("title", "All");
        dummyValues.put("image_url", "");
        ops.add(ContentProviderOperation.newInsert(noNotifyUri).withValues(dummyValues).build());
        for (ContentValues values : dto.getPeriodsAsContentValues()) {
            ops.add(ContentProviderOperation.newInsert(noNotifyUri).withValues(values).build());
        }
        //genres 
        noNotifyUri = CAProvider.getNoNotifyContentUri("genre");
        dummyValues = new ContentValues();
        dummyValues.put("_id", -1);
        dummyValues.put("title", "All");
        dummyValues.put("image_url", "");
        ops.add(ContentProviderOperation.newInsert(noNotifyUri).withValues(dummyValues).build());
        for (ContentValues values : dto.getGenresAsContentValues()) {
            ops.add(ContentProviderOperation.newInsert(noNotifyUri).withValues(values).build());
        }
        //composers 
        noNotifyUri = CAProvider.getNoNotifyContentUri("must_know_composer");
        // ord records list position, 0, 1, 2 and so on, so creators can be read back in the order
        // received; works restart their own count at 0.
        int ord = 0;
        for (ContentValues values : dto.getCreatorsAsContentValues()) {
            values.put("ord", ord++);
            ops.add(ContentProviderOperation.newInsert(noNotifyUri).withValues(values).build());
        }
        //works 
        noNotifyUri = CAProvider.getNoNotifyContentUri("work");
        ord = 0;
        for (ContentValues values : dto.getWorksAsContentValues()) {
            values.put("ord", ord++);
            ops.add(ContentProviderOperation.newInsert(noNotifyUri).withValues(values).build());
        }
        //update etag
        ContentValues config = new ContentValues();
        // The new Etag is part of the same batch as the data it describes.
        config.put("name", ApplicationConfigManager.MN_CHECKSUM);
        config.put("value", etag);
        ops.add(ContentProviderOperation.newInsert(CAProvider.getContentUri("config")).withValues(config).build());
        
        // On any exception from the batch the failure is logged and reported, and no notifications
        // or loaded flag follow.
        try {
            context.getContentResolver().applyBatch(CAProvider.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(TAG, "Failed saving data!", e);
            notifyFailure();
            return;
        }

        // Notifications go to the normal URIs after the batch because the inserts used no-notify
        // URIs.
        context.getContentResolver().notifyChange(CAProvider.getContentUri("period"), null);
        context.getContentResolver().notifyChange(CAProvider.getContentUri("genre"), null);
        context.getContentResolver().notifyChange(CAProvider.getContentUri("must_know_composer"), null);
		//set flag
		PrivaZaApplication.getApplication(context).getConfigManager().setMustKnowLoaded(true);
		notifySuccess();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
    private MustHaveCommand(Parcel in) {
    	
    }
    
    public static final Parcelable.Creator<MustHaveCommand> CREATOR = new Parcelable.Creator<MustHaveCommand>() {

		@Override
		public MustHaveCommand createFromParcel(Parcel source) {
			return new MustHaveCommand(source);
		}

		@Override
		public MustHaveCommand[] newArray(int size) {
			return new MustHaveCommand[size];
		}
	};
	
}
