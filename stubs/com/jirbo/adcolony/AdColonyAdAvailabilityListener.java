// Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener: hears a zone fill or empty.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
