// Stand-in for the offer-wall SDK com.uucun.adsdk, which no registry serves: it keeps the points
// balance in the app's preferences and shows no offers, as none can be taken here.
package com.uucun.adsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UUAppConnect {
	private static final String TAG = "UUAppConnect";
	private static final String UNIT = "金币";
	private static final String POINTS = "points";

	private final SharedPreferences mPrefs;

	private UUAppConnect(Context context) {
		mPrefs = context.getSharedPreferences("uucun_adsdk", Context.MODE_PRIVATE);
	}

	public static UUAppConnect getInstance(Context context) {
		return new UUAppConnect(context);
	}

	public void initSdk() {
		Log.i(TAG, "initSdk");
	}

	public void getPoints(UpdatePointListener listener) {
		listener.onSuccess(UNIT, mPrefs.getInt(POINTS, 0));
	}

	public void spendPoints(int points, UpdatePointListener listener) {
		int total = mPrefs.getInt(POINTS, 0) - points;
		if (total < 0) {
			listener.onError("not enough points");
			return;
		}
		mPrefs.edit().putInt(POINTS, total).commit();
		listener.onSuccess(UNIT, total);
	}

	public void showOffers() {
		Log.i(TAG, "showOffers");
	}

	public void exitSdk() {
		Log.i(TAG, "exitSdk");
	}
}
