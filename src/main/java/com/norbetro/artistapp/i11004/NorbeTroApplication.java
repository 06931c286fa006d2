package com.norbetro.artistapp.i11004;

import android.app.Application;

import com.norbetro.artistapp.i11004.models.SongList.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The app; keeps the playlist that the player last loaded for the screens.
 */
public class NorbeTroApplication extends Application {
	/**
	 * Set in onCreate; null before the Application exists, so every static caller must run after
	 * that.
	 */
	private static NorbeTroApplication instance;

	/**
	 * Empty until replaced; HomeActivity maps list-row positions straight onto this list.
	 */
	private List<Song> playlist = new ArrayList<Song>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static NorbeTroApplication getInstance() {
		return instance;
	}

	public List<Song> getPlaylist() {
		return playlist;
	}

	public void setPlaylist(List<Song> playlist) {
		this.playlist = playlist;
	}
}
