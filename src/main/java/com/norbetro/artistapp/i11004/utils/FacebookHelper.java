package com.norbetro.artistapp.i11004.utils;

/**
 * Builds the fields of a Facebook post for a FacebookShareable.
 */
public class FacebookHelper {
}
