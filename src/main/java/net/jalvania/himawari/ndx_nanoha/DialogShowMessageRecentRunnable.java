/*
 * Shows the dialog's recent-message view when run, always passing the fixed value 1.0F as its only
 * argument.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.Dialog;

class DialogShowMessageRecentRunnable implements Runnable {
	final Dialog dialog;

	DialogShowMessageRecentRunnable(final Dialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void run() {
		dialog.showMessageRecentDialog(1.0F);
	}
}
