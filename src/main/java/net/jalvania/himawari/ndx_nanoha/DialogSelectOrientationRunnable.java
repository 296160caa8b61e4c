/*
 * Asks the held scenario-player dialog to show its orientation selection, deferring that call
 * until whoever holds this task runs it.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.Dialog;

class DialogSelectOrientationRunnable implements Runnable {
	final Dialog dialog;

	DialogSelectOrientationRunnable(final Dialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void run() {
		dialog.showSelectOrientation();
	}
}
