/*
 * Downloads the full composer library and replaces the local composer table with it, skipping the
 * work when the server reports no change. execute sends a "comp" request in library mode with the
 * stored checksum as If-None-Match. On a new body, storeData parses the JSON array, then in one
 * provider batch deletes all composers, inserts the new rows and stores the response Etag as the
 * checksum. Success and failure callbacks come only from storeData.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.privaza.ApplicationConfigManager;
import com.privaza.PrivaZaApplication;
import com.privaza.schema.CAProvider;
import com.privaza.service.dto.ComposerJson;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class LibraryComposersCommand extends BaseCommand {

  private static final String TAG = "LibraryComposersCommand";

  public LibraryComposersCommand() {
  }

  /**
   * Nothing is parceled, so the command carries no state across.
   */
  private LibraryComposersCommand(Parcel in) {
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
  }

  @Override
  public void execute(Context context) throws MalformedURLException, IOException {
    HttpsURLConnection conn = (HttpsURLConnection) buildUrlForActions("comp")
        .withParameter("mode", "library")
        .build()
        .openConnection();
    // The checksum is the Etag saved by an earlier storeData.
    String savedChecksum = PrivaZaApplication.getApplication().getConfigManager().getLibraryChecksum();
    // An empty or missing checksum sends an unconditional request, so a first load always
    // downloads.
    if (!TextUtils.isEmpty(savedChecksum)) {
      conn.addRequestProperty("If-None-Match", savedChecksum);
    }
    InputStream data = conn.getInputStream();
    // A 304 response means the local table already matches; nothing is written and no callback is
    // sent.
    if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
      Log.d(TAG, "Library data not modified");
    }
    else {
      // The Etag header becomes the checksum for the next request, and is null if the server omits
      // it.
      storeData(data, conn.getHeaderField("Etag"), context);
    }
    conn.disconnect();
  }

  protected void storeData(InputStream in, String checksum, Context context) throws IOException {
    Log.d(TAG, "Started parsing JSON");
    long start = System.currentTimeMillis();
    // parse all goodies
    List<ComposerJson> goodies = new Gson().fromJson(new InputStreamReader(in),
        new TypeToken<List<ComposerJson>>() {
        }.getType());
    Log.d(TAG, "Json parsed in: " + (System.currentTimeMillis() - start));
    // prepare list
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    // The delete comes first in the batch, so afterwards the table holds just the parsed
    // composers.
    operations.add(ContentProviderOperation.newDelete(CAProvider.getContentUri("composer")).build());
    for (ComposerJson composer : goodies) {
      // add composer
      ContentValues values = new ContentValues();
      values.put("_id", composer.getId());
      values.put("first_name", composer.getFirstName());
      values.put("last_name", composer.getLastName());
      values.put("last_name_unc", composer.getLastNameStripped());
      values.put("is_great", composer.getIsGreat());
      values.put("is_notable", composer.getIsNotable());
      values.put("image_url", composer.getImageUrl());
      // ord is 0 for every composer.
      values.put("ord", 0);
      operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("composer")).withValues(values).build());
    }
    // add checksum
    ContentValues record = new ContentValues();
    record.put("name", ApplicationConfigManager.LIBRARY_CHECKSUM);
    record.put("value", checksum);
    // The checksum row goes into config in the same batch as the composer rows.
    operations.add(ContentProviderOperation.newInsert(CAProvider.getContentUri("config")).withValues(record).build());
    // apply them all
    try {
      ContentResolver resolver = context.getContentResolver();
      resolver.applyBatch(CAProvider.AUTHORITY, operations);
      resolver.notifyChange(CAProvider.getContentUri("composer"), null);
      // The loaded flag is set only after applyBatch returns without throwing.
      PrivaZaApplication.getApplication(context).getConfigManager().setLibraryLoaded(true);
      notifySuccess();
    } catch (Exception e) {
      // Batch failures are logged and reported here; parsing errors above propagate out of execute
      // instead.
      Log.e(TAG, "Failed saving data!", e);
      notifyFailure();
    }
  }

  public static final Parcelable.Creator<LibraryComposersCommand> CREATOR = new Parcelable.Creator<LibraryComposersCommand>() {
    @Override public LibraryComposersCommand createFromParcel(Parcel source) {
      return new LibraryComposersCommand(source);
    }

    @Override public LibraryComposersCommand[] newArray(int i) {
      return new LibraryComposersCommand[i];
    }
  };
}
