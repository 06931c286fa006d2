package com.norbetro.artistapp.i11004.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.norbetro.artistapp.i11004.NorbeTroApplication;
import com.norbetro.artistapp.i11004.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the app's API server is and what every request to it carries.
 */
public class NorbeTroApi {
	/** Settings key of the API server's address, e.g. http://127.0.0.1:8080 */
	public static final String API_ADDRESS_KEY = "api_address";

	/**
	 * Created on first use; it holds no state of its own.
	 */
	private static NorbeTroApi instance;

	public static NorbeTroApi getInstance() {
		if (instance == null) {
			instance = new NorbeTroApi();
		}
		return instance;
	}

	/**
	 * @return the API server's address from the settings, or the app's default one
	 */
	public static String getBaseUrl() {
		// Read on every call, so a changed setting applies to the next request. Needs the
		// Application to have been created.
		Context context = NorbeTroApplication.getInstance();
		return PreferenceManager.getDefaultSharedPreferences(context).getString(API_ADDRESS_KEY, context.getString(R.string.api_address));
	}

	/**
	 * @return the base URL of the API on the server at that address
	 */
	public static String getBaseUrl(String address) {
		return address + "/api/";
	}

	/**
	 * @return the headers that every API request carries
	 */
	public Map<String, String> getRequiredHeaderParameters(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		// ApiServerStub answers 401 to a request without this header.
		headers.put("X-App-Package", context.getPackageName());
		return headers;
	}
}
