/*
 * Holds the song list bound by Jackson. The songs field and each Song's id, name and length in
 * seconds are filled from the JSON keys of the same names.
 */
package com.norbetro.artistapp.i11004.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The artist's songs as songs.json returns them.
 */
public class SongList {
	@JsonProperty
	private List<Song> songs;

	public List<Song> getSongs() {
		return songs;
	}

	public static class Song {
		@JsonProperty
		private int id;
		@JsonProperty
		private String name;
		/** Length in seconds */
		@JsonProperty
		private long length;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public long getLength() {
			return length;
		}
	}
}
