// Stand-in for the AdColony SDK's AdColonyAdListener (an ad service that can't be had here).
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
