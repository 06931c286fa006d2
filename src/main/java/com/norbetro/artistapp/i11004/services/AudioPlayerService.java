package com.norbetro.artistapp.i11004.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.norbetro.artistapp.i11004.api.NorbeTroApi;
import com.norbetro.artistapp.i11004.models.SongList;
import com.roobit.restkit.RestClient;
import com.roobit.restkit.Result;

import java.io.IOException;

/**
 * Holds the app's one AudioPlayer and gives it the artist's songs from the API.
 */
public class AudioPlayerService extends Service {
	private static final String TAG = "AudioPlayerService";

	/**
	 * @return the player of the service, or null while no service runs
	 */
	public static AudioPlayer getPlayer() {
		// Static, so it is set by the service's onCreate and cleared by onDestroy; callers must
		// check for null.
		return AudioPlayer.instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final AudioPlayer player = new AudioPlayer(this);
		// Published before the songs load, so callers need isReady, not just a non-null player.
		AudioPlayer.instance = player;
		new AsyncTask<Void, Void, SongList>() {
			@Override
			protected SongList doInBackground(Void... params) {
				RestClient rc = RestClient.getClientWithBaseUrl(NorbeTroApi.getBaseUrl(NorbeTroApi.getBaseUrl()));
				Result result = rc.get(NorbeTroApi.getInstance().getRequiredHeaderParameters(AudioPlayerService.this))
					.setResource("songs.json")
					.synchronousExecute();
				try {
					// A response that isn't a song list lands in the catch and leaves the player
					// with no songs; nothing retries.
					return RestClient.getObjectMapper().readValue(result.getResponse(), SongList.class);
				} catch (IOException e) {
					Log.e(TAG, "Could not load the songs", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(SongList songList) {
				// Runs on the main thread, so the playlist is handed over there.
				if (songList != null) {
					player.setPlaylist(songList.getSongs());
				}
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		// Released while the field still points at it.
		AudioPlayer.instance.release();
		// The screen's controls do nothing without a player, rather than drive a released one.
		AudioPlayer.instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
