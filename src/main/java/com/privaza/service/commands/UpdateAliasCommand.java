/*
 * Sets the member's alias through the set_member_alias action and reports the outcome from the
 * JSON reply, which Gson parses into PlaylistCallResult. The alias is the only state and is
 * carried through a Parcel.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.privaza.service.dto.PlaylistCallResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

public class UpdateAliasCommand extends BaseCommand {

	private String alias;
	
	public UpdateAliasCommand() {
		;
	}
	
	public UpdateAliasCommand(String alias) {
		this.alias = alias;
	}
	
	@Override
	public void execute(Context context) throws MalformedURLException, IOException {
		HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("set_member_alias")
				.withParameter("member_alias", alias)
				.build().openConnection(); 
		PlaylistCallResult result = new Gson().fromJson(new InputStreamReader(connection.getInputStream()), PlaylistCallResult.class);
		connection.disconnect();
		// Only a result equal to OK counts as success; any other value, null included, sends
		// failure with the reply's error text under the error key.
		if ("OK".equals(result.getResult())) {
			notifySuccess();
		} else {
			Bundle extras = new Bundle();
			extras.putString("error", result.getError());
			notifyFailure(extras);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(alias);
	}

	private UpdateAliasCommand(Parcel in) {
		alias = in.readString();
	}

	public static final Parcelable.Creator<UpdateAliasCommand> CREATOR = new Parcelable.Creator<UpdateAliasCommand>() {

		@Override
		public UpdateAliasCommand createFromParcel(Parcel source) {
			return new UpdateAliasCommand(source);
		}

		@Override
		public UpdateAliasCommand[] newArray(int size) {
			return new UpdateAliasCommand[size];
		}
	};
}
