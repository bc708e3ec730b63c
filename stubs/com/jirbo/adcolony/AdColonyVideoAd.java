// Stand-in for the AdColony SDK's AdColonyVideoAd: a video ad, played by the stand-in AdColony.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
	public AdColonyVideoAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		AdColony.play(this);
	}
}
