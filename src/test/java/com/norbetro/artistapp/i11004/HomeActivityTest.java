/*
 * Runs the whole app under Robolectric against ApiServerStub and checks playback end to end. setUp
 * points the api_address setting at the stub, makes every MediaPlayer report 20 seconds, records
 * each player created and queues AsyncTask work instead of running it. Each test calls launch,
 * then play or click to run the queued API requests in order and advance the main looper's clock.
 * Assertions read the views, the last MediaPlayer, the service's foreground notification and what
 * the stub recorded. tearDown destroys the service if a player remains and stops the stub.
 */
package com.norbetro.artistapp.i11004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetro.artistapp.i11004.activities.HomeActivity;
import com.norbetro.artistapp.i11004.api.ApiServerStub;
import com.norbetro.artistapp.i11004.api.NorbeTroApi;
import com.norbetro.artistapp.i11004.services.AudioPlayerService;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's jobs from its start: HomeActivity starts AudioPlayerService, which creates the player
 * and loads the songs from the API server stand-in. Every song plays 20 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every MediaPlayer created, oldest first; playing() checks the last one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * AsyncTask bodies waiting to run. Only play drains them, so no request reaches the stub until
	 * a test calls play or click.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private ApiServerStub server;
	private ServiceController<AudioPlayerService> service;
	private HomeActivity home;

	@Before
	public void setUp() throws IOException {
		server = new ApiServerStub(Paths.get("stubs/songs.json"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NorbeTroApi.API_ADDRESS_KEY, server.getAddress()).commit();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				// A 20000 ms duration, so a song ends after 20 s of play and its total shows as
				// 00:20.
				return new MediaInfo(20000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// The AsyncTasks' API requests wait for play(), which runs them in order.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				tasks.add(command);
			}
		});
	}

	@After
	public void tearDown() {
		// A test that already destroyed the service leaves no player, so the second destroy is
		// skipped.
		if (AudioPlayerService.getPlayer() != null) {
			service.destroy();
		}
		server.stop();
	}

	/** Launches HomeActivity and creates the service that it started, as Android would. */
	private void launch() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The service is built from the intent the activity passed to startService, so it is
		// created after the activity's setup, as a real start would do.
		service = Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService()).create();
	}

	/**
	 * Runs the waiting API requests and what follows them, lets the device play for that long,
	 * then runs the requests made meanwhile.
	 */
	private void play(long millis) {
		// This makes two passes. The first runs the queue with no time passing. The second
		// advances the clock by millis, then runs the requests made during playback, such as
		// progress posts.
		for (long wait : new long[] {0, millis}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
			while (!tasks.isEmpty()) {
				// Each task runs on this thread, then the main looper is idled. That lets its
				// onPostExecute and any follow-on work finish before the next task, which keeps
				// requests in order.
				tasks.remove(0).run();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private void click(int id) {
		home.findViewById(id).performClick();
		// play(0) runs whatever requests the click queued, such as a token fetch.
		play(0);
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** @return the address of the song file that the last player was given */
	private String playing() {
		MediaPlayer player = players.get(players.size() - 1);
		// Also asserts that the last player is playing, so any test using this checks playback
		// too.
		assertTrue(player.isPlaying());
		return shadowOf(player).getSourceUri().toString();
	}

	private String songUrl(int songId, int tokenIndex) {
		// tokenIndex picks the nth token the stub handed out. Each new song start fetches a fresh
		// token, so index 2 means the third fetch.
		return server.getAddress() + "/api/songs/" + songId + ".mp3?file_token=" + server.tokens.get(tokenIndex);
	}

	private Notification notification() {
		// Returns null once the service has left the foreground, so tests can assert that a paused
		// or failed player shows no notification.
		return shadowOf(service.get()).isForegroundStopped() ? null : shadowOf(service.get()).getLastForegroundNotification();
	}

	@Test
	public void launchListsTheSongsAndPlaysTheFirst() {
		launch();
		// One pass delivers the song list, the first token and the first progress post, "1:0",
		// before any time passes.
		play(0);
		ListView songs = (ListView) home.findViewById(R.id.songs);
		assertEquals(3, songs.getAdapter().getCount());
		assertEquals("Harbour Lights", songs.getAdapter().getItem(2));
		assertEquals("Morning Light", text(R.id.title));
		assertEquals("Pause", text(R.id.play_pause));
		assertEquals(songUrl(1, 0), playing());
		assertEquals(Arrays.asList("1:0"), server.progressPosts);
		Notification notification = notification();
		assertEquals("Playing Morning Light", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Music by NorbeTro", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification opens the screen again, which shows the song that plays.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		// After 3.5 s the progress shows whole seconds, 00:03. The activity opened from the
		// notification's intent reads this in onResume.
		play(3500);
		home = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
		assertEquals("Morning Light", text(R.id.title));
		assertEquals("00:03 / 00:20", text(R.id.progress));
		assertEquals("Pause", text(R.id.play_pause));
	}

	@Test
	public void withAutoplayOffTheLoadedListWaitsForPlay() {
		launch();
		// Autoplay is switched off before the songs load, so the loaded list fetches no token and
		// creates no player.
		click(R.id.autoplay);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoplay", true));
		play(1000);
		assertEquals(3, ((ListView) home.findViewById(R.id.songs)).getAdapter().getCount());
		assertTrue(server.tokens.isEmpty());
		assertTrue(players.isEmpty());

		click(R.id.play_pause);
		assertEquals(songUrl(1, 0), playing());
		click(R.id.autoplay);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoplay", false));
	}

	@Test
	public void nextBeforeTheSongsLoadDoesNothing() {
		launch();
		// The click comes while the player is not ready and is dropped, so the first song still
		// plays with the first token.
		click(R.id.next);
		assertEquals(songUrl(1, 0), playing());
	}

	@Test
	public void playPausePausesAndResumesWithNoNewToken() {
		launch();
		play(3500);
		// Pausing at 3.5 s posts 15, since 3 s of 20 is 15 percent. It follows the 0 posted at the
		// start and the 10 posted at the 2 s mark.
		click(R.id.play_pause);
		assertEquals("Play", text(R.id.play_pause));
		assertNull(notification());
		assertEquals(Arrays.asList("1:0", "1:10", "1:15"), server.progressPosts);
		assertTrue(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener() != null);

		click(R.id.play_pause);
		assertEquals("Pause", text(R.id.play_pause));
		assertEquals(songUrl(1, 0), playing());
		// Resuming keeps the same source and token, so the stub still counts only one token.
		assertEquals(1, server.tokens.size());
		assertEquals("Playing Morning Light", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void nextAndPrevPlayTheNeighbourWhilePlayingAndOnlySelectItWhilePaused() {
		launch();
		play(3500);
		// Prev from the first song wraps to the last, Harbour Lights, which plays with the second
		// token. The song left behind posts 15 (3 s of 20).
		click(R.id.prev);
		assertEquals("Harbour Lights", text(R.id.title));
		assertEquals(songUrl(3, 1), playing());
		assertEquals("1:15", server.progressPosts.get(2));

		play(3500);
		click(R.id.next);
		assertEquals(songUrl(1, 2), playing());
		// The post just before the new song's start belongs to the song left: song 3 at 3 s posts
		// 15.
		assertEquals("3:15", server.progressPosts.get(server.progressPosts.size() - 2));

		click(R.id.play_pause);
		// Next while paused only selects Second Wind. No token is fetched, so the count stays at
		// 3, and nothing plays until play_pause.
		click(R.id.next);
		assertEquals("Second Wind", text(R.id.title));
		assertEquals("Play", text(R.id.play_pause));
		assertEquals(3, server.tokens.size());
		click(R.id.play_pause);
		assertEquals(songUrl(2, 3), playing());

		// A second skip while the first one's token is still being fetched plays the song it chose.
		home.findViewById(R.id.next).performClick();
		home.findViewById(R.id.next).performClick();
		play(0);
		assertEquals("Morning Light", text(R.id.title));
		assertEquals(songUrl(1, 4), playing());
	}

	@Test
	public void tappingASongPlaysIt() {
		launch();
		play(0);
		ListView songs = (ListView) home.findViewById(R.id.songs);
		// Position 1 is the second row, Second Wind (song id 2), which plays with the second
		// token.
		songs.performItemClick(null, 1, 1);
		play(0);
		assertEquals("Second Wind", text(R.id.title));
		assertEquals(songUrl(2, 1), playing());
	}

	@Test
	public void progressIsShownAndTenAndFiftyPercentArePostedOnce() {
		launch();
		// By 11.5 s the 10 and 50 percent marks (2 s and 10 s of 20) have each been posted once.
		// By 16.5 s no further post has followed.
		play(11500);
		assertEquals("00:11 / 00:20", text(R.id.progress));
		assertEquals(Arrays.asList("1:0", "1:10", "1:50"), server.progressPosts);
		play(5000);
		assertEquals("00:16 / 00:20", text(R.id.progress));
		assertEquals(3, server.progressPosts.size());
	}

	@Test
	public void theEndOfTheLastSongPostsAHundredAndPlaysTheFirst() {
		launch();
		play(0);
		((ListView) home.findViewById(R.id.songs)).performItemClick(null, 2, 2);
		// The last song, id 3, runs its full 20 s. Its end posts 100 and playback wraps to Morning
		// Light with the third token.
		play(20500);
		assertTrue(server.progressPosts.contains("3:100"));
		assertEquals("Morning Light", text(R.id.title));
		assertEquals(songUrl(1, 2), playing());
	}

	@Test
	public void errorsShowAProblemAndAFailedTokenFetchStartsNothing() {
		launch();
		play(0);
		// An error from the first MediaPlayer shows a toast, drops the notification and resets the
		// button to Play.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play(0);
		assertEquals("Music connection problem.", ShadowToast.getTextOfLatestToast());
		assertNull(notification());
		assertEquals("Play", text(R.id.play_pause));

		// With the stub stopped the token fetch fails, and play creates no second MediaPlayer and
		// no notification.
		server.stop();
		click(R.id.play_pause);
		assertEquals(1, players.size());
		assertNull(notification());
	}

	@Test
	public void playbackWaitsForAudioFocusAndDucksOnATransientLoss() {
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With focus refused, the token was still fetched but no player was created. The next play
		// fetches another token, index 1.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		launch();
		play(0);
		assertEquals(1, server.tokens.size());
		assertTrue(players.isEmpty());

		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		click(R.id.play_pause);
		assertEquals(songUrl(1, 1), playing());
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A duckable transient loss lowers the music stream to a tenth of its maximum. Gaining
		// focus back restores the 5 set before.
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		play(3500);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The song plays on where it was.
		assertEquals(1, players.size());
		// 3.5 s of play gives a position of 3 in whole seconds, on the same player as before the
		// loss.
		assertEquals(3, players.get(0).getCurrentPosition() / 1000);

		// A lasting loss pauses playback and gives the focus up.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		play(0);
		assertFalse(players.get(0).isPlaying());
		assertEquals("Play", text(R.id.play_pause));
		assertEquals(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void destroyingTheServiceReleasesThePlayer() {
		launch();
		play(3500);
		// The service is destroyed at 3.5 s. The next 10 s post nothing, so the 50 percent mark is
		// never reached, and the progress text stays at 00:03.
		service.destroy();
		play(10000);
		assertNull(notification());
		assertEquals(Arrays.asList("1:0", "1:10"), server.progressPosts);
		assertEquals("00:03 / 00:20", text(R.id.progress));
	}
}
