/*
 * Gives static entry points that start AudioService playing, or that build an explicit Intent
 * aimed at it, so callers need not name the service class; each one logs before acting.
 */
package com.privaza.service;

import android.content.Context;
import android.content.Intent;

import com.privaza.utils.HandyUtils;

/**
 * AudioServiceCompat
 * 
 *  AudioServiceCompat has static calls to AudioService.
 */
public class AudioServiceCompat {
	
	public static void startPlayingSomething(Context context) {
		HandyUtils.logger("AudioServiceCompat", "AudioService: ");
		AudioService.startPlayingSomething(context);
	}
	
	public static Intent newAudioServiceIntent(Context context) {
		HandyUtils.logger("AudioServiceCompat", "Calling: AudioService");
		return new Intent(context, AudioService.class);
	}
}
