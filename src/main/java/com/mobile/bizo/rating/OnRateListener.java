package com.mobile.bizo.rating;

/**
 * Told the star rating the user chose in the rate dialog, before the dialog acts on it.
 */
public interface OnRateListener {
	public void onRate(int rate, boolean finishActivity);
}
