/*
 * Sends one form post to songs/progress.json off the main thread, with song_id taken from the
 * first argument and progress from the second, under the API's required headers. The server's
 * answer is only logged, so the caller never learns whether the post failed.
 */
package com.norbetro.artistapp.i11004.api.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.norbetro.artistapp.i11004.NorbeTroApplication;
import com.norbetro.artistapp.i11004.api.NorbeTroApi;
import com.roobit.restkit.RestClient;
import com.roobit.restkit.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts how far (percent) the listener got into a song: execute(songId, percent).
 */
public class PostSongProgressApiTask extends AsyncTask<Integer, Void, Void> {
	private static final String TAG = "PostSongProgressApiTask";

	@Override
	protected Void doInBackground(Integer... params) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("song_id", String.valueOf(params[0]));
		parameters.put("progress", String.valueOf(params[1]));
		// The base URL is rebuilt from the settings on each run, so a changed api_address applies
		// to the next post.
		RestClient rc = RestClient.getClientWithBaseUrl(NorbeTroApi.getBaseUrl(NorbeTroApi.getBaseUrl()));
		Result result = rc.post(NorbeTroApi.getInstance().getRequiredHeaderParameters(NorbeTroApplication.getInstance()), parameters)
			.setResource("songs/progress.json")
			.synchronousExecute();
		Log.v(TAG, "Posted progress " + params[1] + " of song " + params[0] + ": " + result.getResponse());
		return null;
	}
}
