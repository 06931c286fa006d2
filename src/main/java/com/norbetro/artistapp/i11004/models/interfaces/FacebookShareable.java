/*
 * Defines the contract a shareable model meets to supply the caption, link, name, picture and
 * source strings for a Facebook share, each built with a caller-supplied FacebookHelper.
 */
package com.norbetro.artistapp.i11004.models.interfaces;

import com.norbetro.artistapp.i11004.utils.FacebookHelper;

/**
 * Every method receives the FacebookHelper as a parameter, so an implementer need not store one
 * itself.
 */
public interface FacebookShareable {
	/* Facebook Caption */
	public String getFacebookCaption(FacebookHelper facebookHelper);
	/* Facebook Link */
	public String getFacebookLink(FacebookHelper facebookHelper);
	/* Facebook Name */
	public String getFacebookName(FacebookHelper facebookHelper);
	/* Facebook Picture */
	public String getFacebookPicture(FacebookHelper facebookHelper);
	/* Facebook Source */
	public String getFacebookSource(FacebookHelper facebookHelper);
}
