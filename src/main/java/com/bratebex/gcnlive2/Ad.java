package com.bratebex.gcnlive2;

/**
 * One ad: the image shown in the ad button and the page a tap opens.
 */
public class Ad extends GCNViewable {
	
	private String imageUrl;
	private String linkUrl;
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getLinkUrl() {
		return linkUrl;
	}
	
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
