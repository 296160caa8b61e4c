/*
 * Asks the held scenario-player dialog to show its back-to-title inquiry whenever this task is
 * run.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.Dialog;

class DialogBackToTitleRunnable implements Runnable {
	final Dialog dialog;

	DialogBackToTitleRunnable(final Dialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void run() {
		dialog.showInquireBackToTitle();
	}
}
