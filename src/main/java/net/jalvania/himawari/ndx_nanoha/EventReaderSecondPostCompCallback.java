/*
 * Ends the reader's main-image processing and completes its refresh when run, with no hash check,
 * unlike the completion callback that compares latestHash.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.EventReader;

class EventReaderSecondPostCompCallback implements Runnable {
	final EventReader reader;

	EventReaderSecondPostCompCallback(final EventReader reader) {
		this.reader = reader;
	}
	@Override
	public void run() {
		reader.processingMainImage = false;
		reader.refreshComplete();
	}
}
