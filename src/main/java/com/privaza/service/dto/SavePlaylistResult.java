package com.privaza.service.dto;

/** The answer to adding an item to a playlist. */
public class SavePlaylistResult extends PlaylistCallResult {
}
