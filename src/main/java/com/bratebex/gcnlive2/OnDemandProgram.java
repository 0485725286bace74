/*
 * Holds what is known of one program: its name, host name, image URL, playlist URL and archives
 * URL. Every member is a plain getter or setter. The downloaded picture itself is cached in the
 * inherited image field.
 */
package com.bratebex.gcnlive2;

/**
 * One program, as a list row shows it and PlayerActivity plays it.
 */
public class OnDemandProgram extends GCNViewable {
	
	private String programName;
	private String programHostName;
	/**
	 * Only the address of the host image; the Drawable fetched from it goes into the inherited
	 * image field.
	 */
	private String imageUrl;
	private String playlistUrl;
	private String archivesUrl;
	
	public String getProgramName() {
		return programName;
	}
	
	public void setProgramName(String programName) {
		this.programName = programName;
	}
	
	public String getProgramHostName() {
		return programHostName;
	}
	
	public void setProgramHostName(String programHostName) {
		this.programHostName = programHostName;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getPlaylistUrl() {
		return playlistUrl;
	}
	
	public void setPlaylistUrl(String playlistUrl) {
		this.playlistUrl = playlistUrl;
	}
	
	public String getArchivesUrl() {
		return archivesUrl;
	}
	
	public void setArchivesUrl(String archivesUrl) {
		this.archivesUrl = archivesUrl;
	}
}
