/*
 * Collects static helpers for turning ids into strings, formatting durations and performer lists
 * for display, logging, and reading or writing boolean flags in one private SharedPreferences
 * file. It also holds mutable static state, radioFrom and isCrossClick, that any class can read or
 * change.
 */
package com.privaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privaza.service.dto.PerformerJson;

import java.util.List;

public class HandyUtils {

	public static String radioFrom = "";
	public static final String FROM_PLAYER = "FROM_PLAYER";
	public static final String FROM_LIST = "FROM_LIST";
	public static boolean isCrossClick = false;

	/**
	 * Converts each id in order, so (3, 10) gives {"3", "10"}, and no ids give an empty array.
	 */
	public static String[] longsAsStringArray(long... ids) {
		final String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = String.valueOf(ids[i]);
		}
		return values;
	}

	public static <T> T[] asArray(T... ids) {
		return ids;
	}

	public static int[] asIntArray(int... ids) {
		return ids;
	}

	/** Formats a duration given in seconds as [h:]mm:ss. */
	public static String formatDuration(final int duration) {
		// For 3725 seconds: seconds 5, minutes 2, hours 1, printed as "1:02:05"; 65 gives "01:05"
		// because the hour part is left out when zero.
		final int seconds = duration % 60;
		final int minutes = (duration / 60) % 60;
		final int hours = (duration / 60) / 60;
		final StringBuilder buff = new StringBuilder();
		if (hours > 0) {
			buff.append(hours);
			buff.append(':');
		}
		if (minutes < 10) {
			buff.append('0');
		}
		buff.append(minutes);
		buff.append(':');
		if (seconds < 10) {
			buff.append('0');
		}
		buff.append(seconds);
		return buff.toString();
	}

	/**
	 * Builds an HTML fragment with each performer as a bold, coloured name, a space and its type,
	 * joined by ", "; a null or empty list gives "".
	 */
	public static String formatPerformers(final List<PerformerJson> performers){
		final StringBuilder sb = new StringBuilder();

		if (performers != null) {
			final String strTag_open1 = "<font color='#323232'>";
			final String strTag_open2 = "<b>";
			final String strTag_close1 = "</b>";
			final String strTag_close2 = "</font>";

			for (PerformerJson performer : performers) {
				sb.append(strTag_open1).append(strTag_open2).append(performer.getName()).append(strTag_close1).append(strTag_close2).append(" ");
				sb.append(performer.getType());
				sb.append(", ");
			}

			// Drops the trailing ", " left by the last entry; the check keeps an empty list from
			// cutting a negative length.
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 2);
			}
		}
		return sb.toString();
	}

	public static void logger(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * For Preferences
	 * */
	public static String PREFS_ROOT = "PREFS_ClassicalArchive";

	public static boolean getPreferenceValues(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_ROOT, Context.MODE_PRIVATE);
		// A key that was never saved reads as false.
		return settings.getBoolean(key, false);
	}

	public static void savePreferenceValues(Context context, String key,
			boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_ROOT, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		// commit saves before returning, unlike apply.
		editor.commit();
	}

}
