/*
 * Cancels the player's progress-image animation when run, without checking any request hash or
 * changing the reader's flags.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.EventReader;

class EventReaderInterruptedCallback implements Runnable {
	private final T07_ScenarioPlayer player;
	final EventReader reader;

	EventReaderInterruptedCallback(final EventReader reader, final T07_ScenarioPlayer player) {
		this.reader = reader;
		this.player = player;
	}
	@Override
	public void run() {
		player.progressImageAnimCancel();
	}
}
