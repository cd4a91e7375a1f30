/*
 * Logs a device out: execute calls the unregister_device action and, only on HTTP 200, clears
 * track_queue, signs the user out, requests library and must-have reloads and then signals
 * success. Any other status signals failure and leaves local state untouched. The command carries
 * no fields, so its Parcel methods write and read nothing.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privaza.PrivaZaApplication;
import com.privaza.schema.CAProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

public class LogoutCommand extends BaseCommand {
	
	public LogoutCommand() {
		
	}

	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		HttpsURLConnection connection = (HttpsURLConnection)buildUrlForActions("unregister_device").build().openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			notifyFailure();
			return;
		}
		context.getContentResolver().delete(CAProvider.getNoNotifyContentUri("track_queue"), null, null);
		PrivaZaApplication.getApplication().getUserManager().signOut();
		PrivaZaApplication.getApplication().getServiceHelper().loadLibraryData();
		PrivaZaApplication.getApplication().getServiceHelper().refreshMustHaveData();
		// Unlike login, success is reported after the reload requests.
		notifySuccess();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	private LogoutCommand(Parcel in) {
	}
	
	public static final Parcelable.Creator<LogoutCommand> CREATOR = new Parcelable.Creator<LogoutCommand>() {

		@Override
		public LogoutCommand createFromParcel(Parcel source) {
			return new LogoutCommand(source);
		}

		@Override
		public LogoutCommand[] newArray(int size) {
			return new LogoutCommand[size];
		}
	};
}
