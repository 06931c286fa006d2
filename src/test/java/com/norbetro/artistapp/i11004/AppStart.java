package com.norbetro.artistapp.i11004;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetro.artistapp.i11004.activities.HomeActivity;
import com.norbetro.artistapp.i11004.api.ApiServerStub;
import com.norbetro.artistapp.i11004.api.NorbeTroApi;
import com.norbetro.artistapp.i11004.services.AudioPlayerService;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, not a test (it asserts nothing): runs the app in Robolectric against the API
 * server stand-in with the song list in stubs/, waits until the first song plays, lets it play
 * five seconds, and prints the home screen and what the server received.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ApiServerStub server = new ApiServerStub(Paths.get("stubs/songs.json"));
		// Points the app at the local server before anything reads the setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NorbeTroApi.API_ADDRESS_KEY, server.getAddress()).commit();
		// The device: every song URL decodes to 20 seconds of sound.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				return new MediaInfo(20000, 0);
			}
		});
		// setup() runs onCreate, which only records the service start; Robolectric does not run
		// it, so the next line creates that service.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService()).create();
		// Waits (ten seconds at the most) until the first song plays, then lets it play five seconds.
		for (int i = 0; i < 1000 && !AudioPlayerService.getPlayer().isPlaying(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 100 rounds of 50 ms on the looper clock give 5000 ms of playback. The sleeps give the
		// progress posts time to reach the server.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("Title:      " + ((TextView) home.findViewById(R.id.title)).getText());
		System.out.println("Progress:   " + ((TextView) home.findViewById(R.id.progress)).getText());
		System.out.println("Play/Pause: " + ((TextView) home.findViewById(R.id.play_pause)).getText());
		ListView songs = (ListView) home.findViewById(R.id.songs);
		for (int i = 0; i < songs.getCount(); i++) {
			System.out.println("Song:       " + songs.getItemAtPosition(i));
		}
		System.out.println("Server handed out tokens " + server.tokens + " and received progress posts " + server.progressPosts);
		server.stop();
	}
}
