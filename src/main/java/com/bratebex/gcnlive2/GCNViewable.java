package com.bratebex.gcnlive2;

import android.graphics.drawable.Drawable;

/**
 * An item whose image DownloadImageTask downloads once and caches here.
 */
public class GCNViewable {
	
	private Drawable image;
	
	public Drawable getImage() {
		return image;
	}
	
	public void setImage(Drawable image) {
		this.image = image;
	}
}
