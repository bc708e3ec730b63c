// Stand-in for the AdColony SDK's AdColonyAd: one attempt to show a zone's ad.
package com.jirbo.adcolony;

public abstract class AdColonyAd {
	final String zoneId;
	AdColonyAdListener listener;
	boolean shown = false;
	boolean skipped = false;

	AdColonyAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public String getZoneID() {
		return zoneId;
	}

	public boolean shown() {
		return shown;
	}

	public boolean skipped() {
		return skipped;
	}
}
