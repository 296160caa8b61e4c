/*
 * Dismisses the held scenario-player dialog when run, so closing it can be queued anywhere a plain
 * Runnable fits.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.Dialog;

class DialogContinueGameRunnable implements Runnable {
	final Dialog dialog;

	DialogContinueGameRunnable(final Dialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void run() {
		dialog.dismiss();
	}
}
