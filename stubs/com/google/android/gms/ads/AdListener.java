// Stand-in for Google Mobile Ads' AdListener: an ad service is not rebuilt here, so no callback is
// ever made by the stand-in ads.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
