/*
 * Logs a device in: execute sends email and password to the register_device action, parses the
 * JSON reply with Gson into LoginResult and, when it holds a non-empty access_token, clears
 * track_queue, stores the token, signals success and asks for library and must-have data to
 * reload. The two strings travel through a Parcel so the command can be queued and run later.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.privaza.PrivaZaApplication;
import com.privaza.schema.CAProvider;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

public class LoginCommand extends BaseCommand {

	private String email;
	private String password;
	
	public LoginCommand() {
		;
	}
	
	public LoginCommand(String email, String password) {
		this.email = email;
		this.password = password;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("register_device")
				.withParameter("eml", email)
				.withParameter("pwd", password)
				.build().openConnection();
		// A status other than 200 ends the command before the body is read, so nothing is stored
		// and the queue is left as it was.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			notifyFailure();
			return;
		}
		LoginResult result = new Gson().fromJson(new InputStreamReader(connection.getInputStream()), LoginResult.class);
		connection.disconnect();
		// A body that parses to null, lacks access_token or carries it as an empty string counts
		// as a failed login.
		if (result == null || TextUtils.isEmpty(result.getAccessToken())) {
			notifyFailure();
		} else {
			context.getContentResolver().delete(CAProvider.getNoNotifyContentUri("track_queue"), null, null);
			PrivaZaApplication.getApplication().getUserManager().setAccessToken(result.getAccessToken());
			// Success is reported before the library and must-have reload requests are made.
			notifySuccess();
			PrivaZaApplication.getApplication().getServiceHelper().loadLibraryData();
			PrivaZaApplication.getApplication().getServiceHelper().refreshMustHaveData();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(email);
		dest.writeString(password);
	}

	/**
	 * Reads in the order writeToParcel wrote, email then password; changing one order without the
	 * other swaps the two values.
	 */
	private LoginCommand(Parcel in) {
		email = in.readString();
		password = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<LoginCommand> CREATOR = new Parcelable.Creator<LoginCommand>() {

		@Override
		public LoginCommand createFromParcel(Parcel source) {
			return new LoginCommand(source);
		}

		@Override
		public LoginCommand[] newArray(int size) {
			return new LoginCommand[size];
		}
	};
	
	public static class LoginResult {
		
		@SerializedName("access_token")
		private String accessToken;

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
	}

}
