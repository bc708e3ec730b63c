// Stand-in for the AdColony SDK's AdColonyV4VCAd: a rewarded video ad. The dialogs are only
// recorded; the stand-in's viewer always accepts.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyVideoAd {
	boolean confirmationDialog = false;
	boolean resultsDialog = false;

	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withConfirmationDialog() {
		confirmationDialog = true;
		return this;
	}

	public AdColonyV4VCAd withResultsDialog() {
		resultsDialog = true;
		return this;
	}
}
