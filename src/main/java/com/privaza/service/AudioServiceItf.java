/*
 * Lists the operations a bound client calls on the playback service, which LocalBinder.getService
 * returns as this type. In AudioService, play() does nothing until the player is ready, next()
 * loads the queue head asynchronously, and getDuration() returns 0 unless isPlaying() is true.
 */
package com.privaza.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.privaza.service.dto.Track;

public interface AudioServiceItf {
	public IBinder onBind(Intent intent);
	public void setCallback(ResultReceiver receiver);
	public void prepareUrl(String url);
	public void play();
	public void pause();
	public void next();
	public Track getCurrentTrack();
	public int getCurrentPosition();
	public int getDuration();
	public boolean isLoading();
	public boolean isReady();
	public boolean isPlaying();
	public int getState();
	public void startPlayingTrack(Track track);
	public void seekTo(int ms);
	public Bitmap downloadBitmapFromUrl(String url);
	public void resetAndClose();
    void playIfNotPlayingAnything();
}
