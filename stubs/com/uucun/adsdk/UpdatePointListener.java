// Stand-in for the offer-wall SDK com.uucun.adsdk, which no registry serves.
package com.uucun.adsdk;

public interface UpdatePointListener {
	void onSuccess(String unit, int total);

	void onError(String msg);
}
