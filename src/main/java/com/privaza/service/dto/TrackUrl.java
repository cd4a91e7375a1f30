/*
 * Joins a streamer base and a file name into playback addresses: streamer "s" and file "f" give
 * "s/f" from getRtmpUrl and "s/f/playlist.m3u8" from getHlsUrl; a null part is joined as the text
 * "null".
 */
package com.privaza.service.dto;

public class TrackUrl {

    private String streamer;
    private String file;
    private static final String PLAYLIST_M3U8 = "/playlist.m3u8";

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getStreamer() {
        return streamer;
    }

    public void setStreamer(String streamer) {
        this.streamer = streamer;
    }

    public String getRtmpUrl() {
        return this.streamer + "/" + this.file;
    }

    public String getHlsUrl() {
        return this.streamer + "/" + this.file + PLAYLIST_M3U8;
    }
}
