package com.bratebex.gcnlive2;

/**
 * A live channel: a program plus its 1-based position in the feed.
 */
public class LiveChannel extends OnDemandProgram {
	
	private String channelNumber;
	
	public String getChannelNumber() {
		return channelNumber;
	}
	
	public void setChannelNumber(String channelNumber) {
		this.channelNumber = channelNumber;
	}
}
