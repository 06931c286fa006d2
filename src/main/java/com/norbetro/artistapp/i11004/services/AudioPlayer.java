package com.norbetro.artistapp.i11004.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.norbetro.artistapp.i11004.R;
import com.norbetro.artistapp.i11004.NorbeTroApplication;
import com.norbetro.artistapp.i11004.activities.HomeActivity;
import com.norbetro.artistapp.i11004.api.NorbeTroApi;
import com.norbetro.artistapp.i11004.api.tasks.PostSongProgressApiTask;
import com.norbetro.artistapp.i11004.models.FileToken;
import com.norbetro.artistapp.i11004.models.SongList.Song;
import com.norbetro.artistapp.i11004.utils.AudioFocusWrapper;
import com.norbetro.artistapp.i11004.utils.SongHelper;
import com.roobit.restkit.RestClient;
import com.roobit.restkit.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Wraps one MediaPlayer for a Service: fetches a fresh file token before every song, drives a
 * STOPPED/READY/PREPARING/PLAYING/PAUSED state machine, and reports changes as REVERB_MEDIA_ACTION
 * broadcasts whose "event" extra is a MusicActionEvent ordinal.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	/** Time interval to post progress to broadcast and API*/
	protected static final long PROGRESS_TICK_MS = 150L;
	/** 
	 * The broadcast intent with which this class communicates music actions.
	 * val = com.norbetro.artistapp.REVERB_MEDIA_ACTION
	 */
	public static final String REVERB_MEDIA_ACTION = "com.norbetro.artistapp.REVERB_MEDIA_ACTION";
	/** 
	 * Message code for progress update handler
	 */
	private static final int UPDATE_PLAYER_PROGRESS_MSG = 1;

	static AudioPlayer instance;
	
	/** A helper class that knows how to create song URLs */
	private final SongHelper songHelper;
	/** The context/wrapper this class uses the service as */
	private Service service;
	/** The android media player class for playing the music */
	private MediaPlayer mediaPlayer;
	/** The notification for showing play status */
	private Notification notification;
	
	/** The current playing state of this application */
	private State state;
	/** Progress update handler for playing music */
	private Handler handler;
	/** The current offset into the song */
	private long progressSeconds;
	private long durationSeconds;
	/** Flag to indicate a progress API update occurred at 10% */
	private boolean postedProgress10;
	/** Flag to indicate a progress API update occurred at 50% */
	private boolean postedProgress50;
	/** Codes for broadcast events for play status */
	public enum MusicActionEvent { 
		/**
		 * Receivers decode "event" by ordinal, so reordering or inserting constants changes the
		 * meaning of every broadcast.
		 */
		MUSIC_READY_EVENT, 
		SONG_READY_EVENT, 
		SONG_PREPARING_EVENT, 
		SONG_PLAYING_EVENT, 
		SONG_PAUSED_EVENT, 
		SONG_ENDED_EVENT, 
		UPDATE_PROGRESS_EVENT, 
		UNDEFINED_EVENT 
	};
	/** The auth token for fetching songs */
	private FileToken token;
	
	/** The list of songs in this player */
	private List<Song> playlist = new ArrayList<Song>();
	/** The current song actually loaded into the phone */
	private int currentSong = NO_SONGS_YET;
	/** The current song which is selected or being played with all of its UI */
	private int requestedSong = 0;
	
	/** State machine for music player */
	private enum State {
		STOPPED, READY, PREPARING, PLAYING, PAUSED
	}
	/** Audio notification ID */
	private static final int NOTIFICATION_ID = 1;
	/** Constant if we haven't yet set songs in the player */
	private static final int NO_SONGS_YET = -1;
	
	private AudioFocusWrapper audioFocusWrapper;
	private AudioManager audioManager;
	private boolean isDucking;
	private int oldVolume = -1;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;

	/**
	 * Decided once per class load in the static block below and shared by all instances.
	 */
	private static boolean isAudioFocusAvailable;
	/** The task object which retrieves the token */
	private AsyncTask<Void, Void, FileToken> tokenFetchTask;
	
	/**
	 * The progress timer starts ticking here, before any playlist exists; updateProgress does
	 * nothing until the state is PLAYING.
	 */
	public AudioPlayer(Service service) {
		state = State.STOPPED;
		this.songHelper = new SongHelper();
		this.service = service;
		progressSeconds = 0;
		durationSeconds = 0;
		setupTimer();
	}
	
	static {
		// Test for audio focus availability only once
		try {
			// Any Throwable, including a linkage error when the audio focus API is absent on the
			// device, makes focus requests be treated as always granted.
			AudioFocusWrapper.isAvailable();
			isAudioFocusAvailable = true;
		}
		catch (Throwable t) {
			isAudioFocusAvailable = false;
		}
	}
	
	/**
	 * Download a song from our service and play it
	 */
	private void startMediaPlayer(String url) {
		// Each song gets a new MediaPlayer; the old one is reset and released first so its
		// listeners and wake lock do not outlive it.
		releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.v(TAG, "Media Player Prepared");
				progressSeconds = 0;
				// Duration is truncated to whole seconds, e.g. 215900 ms becomes 215.
				durationSeconds = mediaPlayer.getDuration() / 1000;
				mp.start();
				state = State.PLAYING;
				broadcast(MusicActionEvent.SONG_PLAYING_EVENT);
				notifyPlaying();
				// Posts the start percent, which is 0 here because progressSeconds was just
				// cleared.
				updateProgressApiNow();
			}
        });
        mediaPlayer.setOnErrorListener(new OnErrorListener() {
        	/** (non-Javadoc)
        	 * Set the media player to the ready state on error
        	 */
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "MediaPlayer Error: " + what + " : " + extra);
				// Returning true marks the error handled, so the completion listener is not also
				// invoked and the next song does not start.
				mp.reset();
				state = State.READY;
				broadcastSongReady(currentSong);
				broadcast(MusicActionEvent.SONG_ENDED_EVENT);
				Toast.makeText(service.getApplicationContext(), "Music connection problem.", Toast.LENGTH_LONG).show();
				cancelNotify();
				return true;
			}
        });
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer mp) {
				Log.v(TAG, "Media Player Completion");
				state = State.READY;
				broadcast(MusicActionEvent.SONG_ENDED_EVENT);
				// Then advances with wraparound: after the last song playback continues with index
				// 0.
				updateProgressApi(100);
				startPlaying(getNextSongIndex(currentSong));
			}
        });
        mediaPlayer.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "MediaPlayer Info: " + what + " : " + extra);
				return true;
			}
        });
        mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
        });
	    try {
	    	mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mediaPlayer.setDataSource(service.getApplicationContext(), Uri.parse(url));
	        // PREPARING is set before prepareAsync so that a play request in the meantime restarts
	        // the fetch instead of calling start on an unprepared player.
	        state = State.PREPARING;
	        broadcastPreparing();
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void releaseMediaPlayer() {
		resetMediaPlayer();
        // The released reference is kept, so a later reset or release hits a released player;
        // startMediaPlayer replaces it right after.
        if (mediaPlayer != null) {
        	mediaPlayer.release();
		}
	}
	
	private void resetMediaPlayer() {
		if (mediaPlayer != null) {
        	try {
        		mediaPlayer.reset();
	        }
	        catch (IllegalStateException e) { /* Ignore if it's not ready which it shouldn't be here */ }
		}
	}
	
	/**
	 * @return true if autoplay is enabled
	 */
	public boolean isAutoplayEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
		boolean isEnabled = prefs.getBoolean("autoplay", true);
		Log.v(TAG, "Autoplay is enabled");
		return isEnabled;
	}
	
	protected void notifyPlaying() {
		String artistName = service.getString(R.string.artist_name);
		if (notification == null) {
			int icon = R.drawable.ic_launcher;
			long when = System.currentTimeMillis();
			// Created once and reused; only its text and intent are refreshed per song.
			notification = new Notification(icon, artistName, when);
		}
		String expandedTitle = "Playing " + getCurrentSong().getName();
		String expandedText = "Music by " + artistName;

		Intent intent = new Intent(Intent.ACTION_VIEW).setClass(service.getApplicationContext(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT reuses the same pending intent slot and replaces its extras on each
		// song.
		PendingIntent pIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(service, expandedTitle, expandedText, pIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Runs the service in the foreground so it is not killed while audio plays.
		service.startForeground(NOTIFICATION_ID, notification);
	}
	
	protected void cancelNotify() {
		service.stopForeground(true);
	}


	/**
	 * Creates the timer for the progress bar updates.
	 */
	private void setupTimer()
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == UPDATE_PLAYER_PROGRESS_MSG) {
					updateProgress();
				}
			}
		};

		// Every tick reschedules itself, so the loop runs until release removes pending messages.
		handler.sendEmptyMessageDelayed(UPDATE_PLAYER_PROGRESS_MSG, PROGRESS_TICK_MS);
	}
	
	/* Broadcasts progress (and duration when it changed) while playing,
	 * then schedules the next tick.
	 */
	protected void updateProgress() {
		if (this.isPlaying()) {
			long progress = mediaPlayer.getCurrentPosition() / 1000;
			long duration = mediaPlayer.getDuration() / 1000;
			// Only forward movement in whole seconds triggers a broadcast, so at most one per
			// second reaches receivers although the tick is 150 ms.
			if (progress > progressSeconds) {
				progressSeconds = progress;
				// The duration extra is sent only when it changed, sparing receivers a redundant
				// value.
				if (duration != durationSeconds) {
					durationSeconds = duration;
					broadcastProgress(progress, duration);
				}
				else {
					broadcastProgress(progress);
				}
				updateProgressApi();
			}
		}
		handler.sendEmptyMessageDelayed(UPDATE_PLAYER_PROGRESS_MSG, PROGRESS_TICK_MS);
	}
	
	/**
	 * @return true if the player is currently playing a song.
	 */
	public boolean isPlaying() {
		try {
			// The state is checked before asking the player, and an IllegalStateException from a
			// released or reset player counts as not playing.
			return state == State.PLAYING && mediaPlayer != null && mediaPlayer.isPlaying();
		}
		catch (IllegalStateException e) {
			return false;
		}
	}
	
	/**
	 * Used when skipping mid-song: posts the partial percent before the song changes, then clears
	 * counters for the next one.
	 */
	private void updateProgressIfNotZeroThenReset() {
		int complete = getCompletionProgress();
		if (complete != 0) {
			updateProgressApi(complete);
			resetProgress();
		}
	}
	
	/**
	 * Posts the current completion progress of the song to the API.
	 */
	private void updateProgressApiNow() {
		updateProgressApi(getCompletionProgress());
	}
	
	/**
	 * Posts 10% and 50% progress of the song to the API, once each.
	 */
	private void updateProgressApi() {
		if (this.isPlaying()) {
		    long complete = getCompletionProgress();
			// Strictly greater, so exactly 10% does not post; each threshold posts once per song
			// until resetProgress clears the flags.
			if (complete > 10 && !postedProgress10) {
				updateProgressApi(10);
				postedProgress10 = true;
			}
			if (complete > 50 && !postedProgress50) {
				updateProgressApi(50);
				postedProgress50 = true;
			}
		}
	}  
	
	private void updateProgressApi(int progress) {
		updateProgressApi(getCurrentSongId(), progress);
	}
	
	private void updateProgressApi(int songId, int progress) {
		new PostSongProgressApiTask().execute(songId, progress);
	}
	
	/**
	 * @return whole number percent complete between 0 and 100
	 */
	private int getCompletionProgress() {
		// Integer math on whole seconds, e.g. 37 of 215 seconds gives 3700/215 = 17; zero duration
		// yields 0 instead of dividing by zero.
		return (int) (durationSeconds > 0 ? 100 * progressSeconds / durationSeconds : 0);
	}
	
	public long getProgressSeconds() {
		return progressSeconds;
	}
	
	public long getDurationSeconds() {
		return durationSeconds;
	}
	
	/**
	 * Turns autoplay setting on or off and persists it to the shared preferences
	 * @param isAutoplayEnabled
	 */
	public void setAutoplayEnabled(boolean isAutoplayEnabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("autoplay", isAutoplayEnabled);
		edit.commit();
	}
	
	/**
	 * Wraps past the end to 0; with an empty playlist it also returns 0.
	 */
	private int getNextSongIndex(int index) {
		index++; 
		if (index >= playlist.size()) {
			index = 0;
		}
		return index;
	}
	
	/**
	 * With an empty playlist this returns -1.
	 */
	private int getPreviousSongIndex(int index) {
		index--; 
		if (index < 0) {
			index = playlist.size() - 1;
		}
		return index;
	}

	/**
	 * Loads a fresh file token from the API and stores it.  We must play in the async task callback
	 */
	public void startPlaying(Song song) {
		Log.v(TAG, "Start playing " + song.getName());
		// A song not in the playlist gives index -1, which fails later in playlist.get.
		startPlaying(playlist.indexOf(song));
	}
	/**
	 * Loads a fresh file token from the API and stores it.  We must play in the async task callback
	 */
	private void startPlaying(int songIndex) {
		// Only the index is stored here; the token callback reads requestedSong, so the latest
		// selection wins if the user skips during the fetch.
		requestedSong = songIndex;
		// Stops the current audio immediately while the new token loads.
		resetMediaPlayer();
		broadcastPreparing(songIndex);
		fetchFreshToken();
	}
	
	private void fetchFreshToken() {
		// A running fetch is not duplicated; its result will start whatever requestedSong is when
		// it finishes. A cancelled one still reports RUNNING until onCancelled, so it is replaced.
		if (tokenFetchTask == null || tokenFetchTask.getStatus() != Status.RUNNING || tokenFetchTask.isCancelled()) {
			tokenFetchTask = new AsyncTask<Void, Void, FileToken>() {
				@Override
				protected FileToken doInBackground(Void... params) {
					FileToken token = null;
					if (!isCancelled()) {
						NorbeTroApi api = NorbeTroApi.getInstance();
						RestClient rc = RestClient.getClientWithBaseUrl(NorbeTroApi.getBaseUrl(NorbeTroApi.getBaseUrl()));
						Result result = rc.get(api.getRequiredHeaderParameters(service))
							.setResource("songs/file_tokens.json")
							.synchronousExecute();
						// Checked again after the blocking request so a cancelled fetch skips
						// parsing.
						if (!isCancelled()) {
							ObjectMapper objMapper = RestClient.getObjectMapper();
							try {
								token = objMapper.readValue(result.getResponse(), FileToken.class);
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return token;
				}
				
				@Override
				protected void onPostExecute(FileToken token) {
					Log.v(TAG, "Finished getting token");
					tokenFetchTask = null;
					// A failed or unparsable fetch leaves the player reset and the requested song
					// ready to play.
					if (token != null) {
						startPlaying(requestedSong, token);
					}
					else {
						state = State.READY;
						setCurrentSong(requestedSong);
					}
				}
				
				@Override
				protected void onCancelled() {
					Log.v(TAG, "Cancelled token fetch");
					resetMediaPlayer();
					if (tokenFetchTask == this) {
						tokenFetchTask = null;
					}
				}
			}.execute();
		}
	}
	
	private void startPlaying(int songIndex, FileToken token) {
		Log.v(TAG, "startPlaying index " + songIndex + " for token " + token.toString());
		Song song = playlist.get(songIndex);

		// Current song and token are stored before requesting focus, since the focus gain callback
		// builds its URL from them.
		setCurrentSong(songIndex);
		setToken(token);
		if (requestAudioFocus()) {
			startMediaPlayer(songHelper.createSongUrl(song, token));
		}
	}
	
	private void setToken(FileToken token) {
		this.token = token;
	}
	
	/**
	 * Gets the player ready for playing without actually playing.  
	 */
	private void initializePlayer() {
		broadcast(MusicActionEvent.MUSIC_READY_EVENT);
		// Assumes a non-empty playlist; resetProgress reads song 0.
		setCurrentSong(0);
		/* We may already be done with a media player initialized, so just set the state.
		 * User still has to actually click play
		 */
		if (state == State.STOPPED) {
			state = State.READY;
		}
	}
	
	/**
	 * @return the song information that is showing currently in the UI as well as the next song to be played
	 */
	public Song getCurrentSong() {
		return playlist.get(currentSong);
	}
	
	/**
	 * @return the ID for the currently selected song
	 */
	private int getCurrentSongId() {
		Song song = getCurrentSong();
		// getCurrentSong throws on an out-of-range index instead of returning null.
		return song != null ? song.getId() : 0;
	}
	
	public void playOrPause() {
		Log.v(TAG, "playOrPause:" + state.toString());
		switch(state) {
			case PLAYING: 
				this.pause(); 
    			break;
    		case STOPPED: 
    			break;
    		case PREPARING: 
    			this.play(); 
    			break;
    		// READY and PAUSED fall here; STOPPED is ignored because no playlist has been set.
    		default: this.play();
		}
	}
	
	public void play() {
		Log.v(TAG, "play:" + state.toString());
		switch(state) {
	    	case PREPARING:
	    	case READY: 
	    		this.startPlaying(requestedSong);
	    		break;
	    	case PAUSED: 
	    		Log.v(TAG, "play:paused");
	    		if (requestAudioFocus()) {
	    			state = State.PLAYING;
	    			// Resumes the existing prepared player without a new token fetch.
	    			mediaPlayer.start(); 
	    			broadcast(MusicActionEvent.SONG_PLAYING_EVENT); 
	    			notifyPlaying();
	    		}
	    		break;
    		default:
    	}
	}
	
	public void pause() {
		Log.v(TAG, "pause:" + state.toString());
		// Assumes a player exists; calling this before any song started throws.
		mediaPlayer.pause(); 
		state = State.PAUSED;
		cancelNotify();
		updateProgressApiNow();
		// Focus is released on pause so other apps may play; resuming requests it again.
		abandonAudioFocus();
	}
	
	public void playRequest() {
		Log.d(TAG, "playRequest");
		switch(state) {
			// Playing or preparing states restart with the new selection, after posting partial
			// progress of the song being left.
			case PLAYING: // user clicked next/prev while playing
	    	case PREPARING:
	    		updateProgressIfNotZeroThenReset();
	    		this.startPlaying(requestedSong);
	    		break;
	    	case READY: 
	    		setCurrentSong(requestedSong);
    			break;
			case PAUSED:
				// A paused player is dropped so the next play fetches a fresh token for the new
				// song.
				resetMediaPlayer();
				state = State.READY;
				setCurrentSong(requestedSong);
				break;
    		default:
    	}
	}
	
	private void setCurrentSong(int songIndex) {
		currentSong = songIndex;
		// Keeps requested and current aligned so later next or previous moves start from the
		// loaded song.
		requestedSong = currentSong;
		resetProgress();
		broadcastSongReady();
	}
		
	private void resetProgress() {
		progressSeconds = 0L;
		// Seeds duration from the song metadata until the player reports its own.
		durationSeconds = getCurrentSong().getLength();
		postedProgress10 = false;
		postedProgress50 = false;
	}
	
	public void setPlaylist(List<Song> songs) {
		// The list is stored as given, not copied.
		playlist = songs;
		initializePlayer();
		if (isAutoplayEnabled()) {
			play();
		}
		NorbeTroApplication app = NorbeTroApplication.getInstance();
		app.setPlaylist(playlist);
	}
	
	public List<Song> getPlaylist() {
		return playlist;
	}
	
	/**
	 * Release all references to the user resources so the program can exit gracefully.
	 */
	public void release() {
		// Stops the self-rescheduling progress loop before releasing the player.
		handler.removeMessages(UPDATE_PLAYER_PROGRESS_MSG);
		cancelNotify();
		releaseMediaPlayer();
	}
	
	private void broadcast(MusicActionEvent musicAction) {
		// Broadcast the music action event
		Intent broadcastIntent = new Intent(REVERB_MEDIA_ACTION);
		broadcastIntent.putExtra("event", musicAction.ordinal());
		service.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast to the UI (and potentially elsewhere) that the song is preparing to play.
	 * This does not change the view to match the current song (because we're changing songs)
	 */
	private void broadcastPreparing() {
		broadcastPreparing(currentSong);
	}
	
	private void broadcastPreparing(int songIndex) {
		broadcastEverything(songIndex, MusicActionEvent.SONG_PREPARING_EVENT.ordinal());
	}
	
	/**
	 * Broadcast to the UI (and potentially elsewhere) that the song is ready to play
	 */
	private void broadcastSongReady() {
		broadcastSongReady(currentSong);
	}
	
	private void broadcastSongReady(int songIndex) {
		broadcastEverything(songIndex, MusicActionEvent.SONG_READY_EVENT.ordinal());
	}

	private void broadcastEverything(int songIndex, int event) {
		Song song = playlist.get(songIndex);
		// Broadcast the event together with the song title and timing
		Intent broadcastIntent = new Intent(REVERB_MEDIA_ACTION);
		broadcastIntent.putExtra("event", event);
		broadcastIntent.putExtra("title", song.getName());
		// Progress is always 0 here because these events mark the start of a song.
		broadcastIntent.putExtra("progress", 0L);
		broadcastIntent.putExtra("duration", durationSeconds);
		
		service.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastProgress(long progression) {
		Intent broadcastIntent = new Intent(REVERB_MEDIA_ACTION);
		broadcastIntent.putExtra("event", MusicActionEvent.UPDATE_PROGRESS_EVENT.ordinal());
		broadcastIntent.putExtra("progress", progression);
		service.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastProgress(long progression, long duration) {
		Intent broadcastIntent = new Intent(REVERB_MEDIA_ACTION);
		broadcastIntent.putExtra("event", MusicActionEvent.UPDATE_PROGRESS_EVENT.ordinal());
		broadcastIntent.putExtra("progress", progression);
		broadcastIntent.putExtra("duration", duration);
		service.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return true once the player has been initialized with a playlist
	 */
	public boolean isReady() {
		return state != State.STOPPED;
	}
	/**
	 * @return true once songs have been set in the player
	 */
	public boolean hasSongs() {
		return currentSong != NO_SONGS_YET;
	}

	/**
	 *	When the user hits play/pause, broadcast the resulting playing state.
	 */
	public void hintPlayOrPause() {
		/* When asking for play/pause, give the state AFTER this event has toggled it.
		 * For instance, if it was paused and user pressed play, the new state is PLAYING
		 */
		broadcast(this.isPlaying() ? 
				MusicActionEvent.SONG_PAUSED_EVENT : 
				MusicActionEvent.SONG_PLAYING_EVENT);
	}

	/**
	 *	When the user hits next, set it to preparing the next song.
	 */
	public void hintNextSong() {
		// A pending fetch is cancelled so it cannot start the previous selection; the skip itself
		// only moves requestedSong and broadcasts, leaving playRequest to load it.
		cancelTokenFetch();
		// if we're paused or ready, don't set player to "preparing"
		if (state == State.READY || state == State.PAUSED) {
			broadcastSongReady(getNextRequestedSong());
		}
		else {
			broadcastPreparing(getNextRequestedSong());
		}
	}

	/**
	 *	When the user hits prev, set it to preparing the prev song.
	 */
	public void hintPrevSong() {
		cancelTokenFetch();
		// if we're paused or ready, don't set player to "preparing"
		if (state == State.READY || state == State.PAUSED) {
			broadcastSongReady(getPreviousRequestedSong());
		}
		else {
			broadcastPreparing(getPreviousRequestedSong());
		}
	}
	
	private void cancelTokenFetch() {
		if (tokenFetchTask != null && tokenFetchTask.getStatus() != Status.FINISHED) {
			Log.v(TAG, "Cancelling token fetch");
			tokenFetchTask.cancel(true);
		}
	}
	
	private int getNextRequestedSong() {
		requestedSong = getNextSongIndex(requestedSong);
		return requestedSong;
	}
	
	private int getPreviousRequestedSong() {
		requestedSong = getPreviousSongIndex(requestedSong);
		return requestedSong; 
	}
	
	private boolean requestAudioFocus() {
		boolean isFocusRequestSuccessful = false;
		if (!isAudioFocusAvailable) {
			Log.v(TAG, "Requesting non-existant audio focus");
			isFocusRequestSuccessful = true;
		}
		else {
			if (afChangeListener == null) {
				afChangeListener = new OnAudioFocusChangeListener() {
				    @Override
				    public void onAudioFocusChange(int focusChange) {
				        switch(focusChange)
				        {
				            case AudioManager.AUDIOFOCUS_GAIN:
				            	Log.v(TAG, "Audio focus gain");
				            	unduckVolume();
				            	// Restarts the stream from the beginning of the current song with
				            	// the stored token on focus gain, unless the song played on.
				            	if (!isPlaying()) {
				            		startMediaPlayer(songHelper.createSongUrl(getCurrentSong(), token));
				            	}
				                break;
				            case AudioManager.AUDIOFOCUS_LOSS:
				            	Log.v(TAG, "Audio focus loss");
				            	// Pausing also gives the focus up; the user's play asks for it again.
				            	if (isPlaying()) {
				            		pause();
				            		broadcast(MusicActionEvent.SONG_PAUSED_EVENT);
				            	}
				            	break;
				            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				            	Log.v(TAG, "Audio focus transient loss can duck");
				            	duckVolume();
				                break;
				            default:
				            	Log.v(TAG, "Received unhandled focus change: " + focusChange);
		        			break;
				        }
				    }
				};
			}
			Log.v(TAG, "Requesting audio focus");
			AudioFocusWrapper afw = getAudioFocusWrapper();
			int result = afw.requestAudioFocus(getAudioManager(), 
					afChangeListener, 
					AudioManager.STREAM_MUSIC, 
					AudioManager.AUDIOFOCUS_GAIN);
			Log.v(TAG, "Audio focus request result: " + result);
			// Only AUDIOFOCUS_REQUEST_GRANTED counts; a delayed or failed grant leaves playback
			// unstarted.
			isFocusRequestSuccessful = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
		return isFocusRequestSuccessful;
	}
	
	private AudioFocusWrapper getAudioFocusWrapper() {
		if (audioFocusWrapper == null) {
			audioFocusWrapper = new AudioFocusWrapper();
		}
		return audioFocusWrapper;
	}
	
	protected void duckVolume() {
		if (isDucking) {
			Log.v(TAG, "Refusing to duck volume because we're already ducking");
		}
		else {
			Log.v(TAG, "Ducking volume");
			oldVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			Log.v(TAG, "Current volume is" + oldVolume);
			// At zero volume nothing is ducked and isDucking stays false.
			if (oldVolume > 0) {
				int maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				Log.v(TAG, "Max volume is" + maxVolume);
				if (maxVolume > 0) {
					Log.v(TAG, "Setting volume to" + (maxVolume / 10));
					// Ducks to a tenth of maximum, e.g. max 15 gives 1; a maximum below 10 gives
					// 0.
					getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume/10, 0);
					isDucking = true;
			    }
			}
		}
	}
	
	protected void unduckVolume() {
		if (!isDucking) {
			Log.v(TAG, "Refusing to unduck volume because we're not ducking");
		}
		else {
			Log.v(TAG, "Unducking volume");
			// Volume is restored only if it was above zero; isDucking is cleared only then.
			if (oldVolume > 0) {
				Log.v(TAG, "Returning volume to" + oldVolume);
				getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
				isDucking = false;
			}
		}
	}
	
	private boolean abandonAudioFocus() {
		boolean isAbandonFocusSuccessful =false;
		if (!isAudioFocusAvailable) {
			Log.v(TAG, "Abandoning non-existent audio focus");
			isAbandonFocusSuccessful = true;
		}
		else if (afChangeListener == null) {
			Log.v(TAG, "Abandoning null audio focus listener");
			isAbandonFocusSuccessful = true;
		}
		else {
			Log.v(TAG, "Abandoning audio focus");
			AudioFocusWrapper afw = getAudioFocusWrapper();
			int result = afw.abandonAudioFocus(getAudioManager(), afChangeListener);
			// The result is compared with AUDIOFOCUS_GAIN, not the request-granted code.
			isAbandonFocusSuccessful = (result == AudioManager.AUDIOFOCUS_GAIN);
		}
		return isAbandonFocusSuccessful;
	}

	private AudioManager getAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}
}
