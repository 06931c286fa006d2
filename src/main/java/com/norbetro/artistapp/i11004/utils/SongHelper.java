package com.norbetro.artistapp.i11004.utils;

import com.norbetro.artistapp.i11004.api.NorbeTroApi;
import com.norbetro.artistapp.i11004.models.FileToken;
import com.norbetro.artistapp.i11004.models.SongList.Song;

/**
 * Knows where the API server keeps each song's file.
 */
public class SongHelper {
	/**
	 * @return the URL of the song's file, which the token opens
	 */
	public String createSongUrl(Song song, FileToken token) {
		// E.g. song 3 with token t gives <base>/api/songs/3.mp3?file_token=t, with the token not
		// URL-encoded.
		return NorbeTroApi.getBaseUrl(NorbeTroApi.getBaseUrl()) + "songs/" + song.getId() + ".mp3?file_token=" + token;
	}
}
