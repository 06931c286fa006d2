package com.norbetro.artistapp.i11004.utils;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

/**
 * Hands audio focus requests on to the AudioManager, where the device has the focus API.
 */
public class AudioFocusWrapper {
	/**
	 * Throws when the device's AudioManager has no audio focus API.
	 */
	public static void isAvailable() throws NoSuchMethodException {
		// Reflection probe: a device without the method makes getMethod throw
		// NoSuchMethodException, which callers must catch before using this class.
		AudioManager.class.getMethod("requestAudioFocus", OnAudioFocusChangeListener.class, int.class, int.class);
	}

	public int requestAudioFocus(AudioManager audioManager, OnAudioFocusChangeListener listener, int streamType, int durationHint) {
		// Hands back the AudioManager's result code unchanged, e.g. AUDIOFOCUS_REQUEST_GRANTED.
		return audioManager.requestAudioFocus(listener, streamType, durationHint);
	}

	public int abandonAudioFocus(AudioManager audioManager, OnAudioFocusChangeListener listener) {
		return audioManager.abandonAudioFocus(listener);
	}
}
