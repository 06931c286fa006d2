package com.norbetro.artistapp.i11004.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The file token that songs/file_tokens.json returns; a song's file is fetched with it.
 */
public class FileToken {
	@JsonProperty
	private String token;

	@Override
	public String toString() {
		// SongHelper puts this into the file URL as is, so it must stay the bare token.
		return token;
	}
}
