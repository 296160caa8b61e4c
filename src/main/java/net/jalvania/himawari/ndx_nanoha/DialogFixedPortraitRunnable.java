/*
 * Locks the screen to portrait when run, setting it through AppMain and also requesting it on the
 * player.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.pm.ActivityInfo;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.Dialog;

class DialogFixedPortraitRunnable implements Runnable {
	private final T07_ScenarioPlayer player;
	final Dialog dialog;

	DialogFixedPortraitRunnable(final Dialog dialog, final T07_ScenarioPlayer player) {
		this.dialog = dialog;
		this.player = player;
	}
	@Override
	public void run() {
		// The shared setting is updated first, then the player is asked for the same portrait
		// constant.
		AppMain.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
