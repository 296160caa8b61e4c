/*
 * Reports a content-file read failure when run: the busy flag is cleared and the player's error
 * dialog shown only if the captured hash still matches reader.latestHash.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.EventReader;

class EventReaderReadErrorCallback implements Runnable {
	private final int procHash;
	private final T07_ScenarioPlayer player;
	final EventReader reader;

	EventReaderReadErrorCallback(final EventReader reader, final int procHash, final T07_ScenarioPlayer player) {
		this.reader = reader;
		this.procHash = procHash;
		this.player = player;
	}
	@Override
	public void run() {
		// errors of superseded requests are ignored
		if( procHash == reader.latestHash ) {
			// Cleared first, so the reader is no longer marked as processing once the error dialog
			// appears.
			reader.processingMainImage = false;
			player.dialog.showContentFileReadError();
		}
	}
}
