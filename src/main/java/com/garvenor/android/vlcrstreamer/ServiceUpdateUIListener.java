/*
 * Callback that receives a current position to show.
 */
package com.garvenor.android.vlcrstreamer;

public interface ServiceUpdateUIListener {
	public void updateUI(int currentPosition);
}
