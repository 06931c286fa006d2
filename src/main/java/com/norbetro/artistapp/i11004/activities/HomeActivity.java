/*
 * Drives the player screen: onCreate finds the views, wires play/pause, prev, next, the autoplay
 * box and the song list to the AudioPlayer held by AudioPlayerService, and starts that service.
 * While the screen is resumed, a broadcast receiver follows the player's REVERB_MEDIA_ACTION
 * intents and updates the title, progress, song list and button label. Because the receiver is
 * unregistered while paused, onResume fills the same views straight from the player.
 * durationSeconds is shared by the receiver, onResume and showProgress, so a duration must arrive
 * before progress is formatted against it.
 */
package com.norbetro.artistapp.i11004.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetro.artistapp.i11004.NorbeTroApplication;
import com.norbetro.artistapp.i11004.R;
import com.norbetro.artistapp.i11004.models.SongList.Song;
import com.norbetro.artistapp.i11004.services.AudioPlayer;
import com.norbetro.artistapp.i11004.services.AudioPlayer.MusicActionEvent;
import com.norbetro.artistapp.i11004.services.AudioPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current song and its progress, play/pause, prev, next, autoplay and the
 * song list. It starts the AudioPlayerService and follows the player's broadcasts.
 */
public class HomeActivity extends Activity {
	private TextView titleView;
	private TextView progressView;
	private Button playPauseButton;
	private CheckBox autoplayBox;
	private ListView songsView;
	/**
	 * Length of the current song in seconds, taken from the last duration extra or from the player
	 * in onResume. It starts at 0, so progress shown before any duration arrives reads like 00:05
	 * / 00:00.
	 */
	private long durationSeconds;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every extra is optional, so one broadcast can carry any mix of title, duration,
			// progress and event.
			if (intent.hasExtra("title")) {
				titleView.setText(intent.getStringExtra("title"));
			}
			// Duration is read before progress, so a broadcast carrying both formats the progress
			// against the new length.
			if (intent.hasExtra("duration")) {
				durationSeconds = intent.getLongExtra("duration", 0L);
			}
			if (intent.hasExtra("progress")) {
				showProgress(intent.getLongExtra("progress", 0L));
			}
			// The event extra is a MusicActionEvent ordinal, and the sender must put a valid one.
			// A broadcast without it maps to UNDEFINED_EVENT and changes nothing here.
			switch (MusicActionEvent.values()[intent.getIntExtra("event", MusicActionEvent.UNDEFINED_EVENT.ordinal())]) {
				case MUSIC_READY_EVENT:
					showSongs();
					break;
				case SONG_PLAYING_EVENT:
					playPauseButton.setText(R.string.pause);
					break;
				case SONG_PAUSED_EVENT:
				// A paused song and an ended song both leave the button offering play.
				case SONG_ENDED_EVENT:
					playPauseButton.setText(R.string.play);
					break;
				default:
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		titleView = (TextView) findViewById(R.id.title);
		progressView = (TextView) findViewById(R.id.progress);
		playPauseButton = (Button) findViewById(R.id.play_pause);
		autoplayBox = (CheckBox) findViewById(R.id.autoplay);
		songsView = (ListView) findViewById(R.id.songs);

		View.OnClickListener controls = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks made before the player has its songs are dropped.
				AudioPlayer player = getReadyPlayer();
				if (player == null) {
					return;
				}
				if (view.getId() == R.id.play_pause) {
					// Each button pairs a hint call with an action call on the same player, hint
					// first. Which song then plays is decided inside AudioPlayer.
					player.hintPlayOrPause();
					player.playOrPause();
				} else if (view.getId() == R.id.prev) {
					player.hintPrevSong();
					player.playRequest();
				} else {
					player.hintNextSong();
					player.playRequest();
				}
			}
		};
		playPauseButton.setOnClickListener(controls);
		findViewById(R.id.prev).setOnClickListener(controls);
		findViewById(R.id.next).setOnClickListener(controls);
		autoplayBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the other controls, this needs only a player, not a ready one, so
				// autoplay can be switched before the songs load.
				AudioPlayer player = AudioPlayerService.getPlayer();
				if (player != null) {
					player.setAutoplayEnabled(autoplayBox.isChecked());
				}
			}
		});
		songsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioPlayer player = getReadyPlayer();
				if (player != null) {
					// The row position indexes the app-wide playlist. It matches the rows because
					// showSongs builds the adapter from that same list, in the same order.
					player.startPlaying(NorbeTroApplication.getInstance().getPlaylist().get(position));
				}
			}
		});
		// The service creates the player and loads the songs. Until it has, getPlayer finds no
		// player and the controls do nothing.
		startService(new Intent(this, AudioPlayerService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only from here to onPause, so broadcasts reach the views only
		// while the screen is in front.
		registerReceiver(receiver, new IntentFilter(AudioPlayer.REVERB_MEDIA_ACTION));
		AudioPlayer player = AudioPlayerService.getPlayer();
		// Only a player that has songs is read. Otherwise the views keep their layout defaults
		// until broadcasts arrive.
		if (player != null && player.hasSongs()) {
			showSongs();
			titleView.setText(player.getCurrentSong().getName());
			durationSeconds = player.getDurationSeconds();
			showProgress(player.getProgressSeconds());
			playPauseButton.setText(player.isPlaying() ? R.string.pause : R.string.play);
		}
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause pairs with the register call in onResume.
		unregisterReceiver(receiver);
		super.onPause();
	}

	/**
	 * @return the player once it has songs, else null: the controls wait for it
	 */
	private AudioPlayer getReadyPlayer() {
		AudioPlayer player = AudioPlayerService.getPlayer();
		return player != null && player.isReady() ? player : null;
	}

	private void showProgress(long progressSeconds) {
		// formatElapsedTime gives mm:ss, so progress 3 with duration 20 shows 00:03 / 00:20.
		progressView.setText(DateUtils.formatElapsedTime(progressSeconds) + " / " + DateUtils.formatElapsedTime(durationSeconds));
	}

	/**
	 * Lists the names of the player's songs and shows its autoplay setting.
	 */
	private void showSongs() {
		List<String> names = new ArrayList<String>();
		// The rows come from the application's playlist, the same list that item clicks index
		// into.
		for (Song song : NorbeTroApplication.getInstance().getPlaylist()) {
			names.add(song.getName());
		}
		songsView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		// This assumes a player exists; onResume checks for one before calling here.
		autoplayBox.setChecked(AudioPlayerService.getPlayer().isAutoplayEnabled());
	}
}
