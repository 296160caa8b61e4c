/*
 * Completes an event reader's main-image refresh when run, provided the hash captured at
 * construction still equals reader.latestHash; a callback built with 5 does nothing once
 * latestHash is 7.
 */
package net.jalvania.himawari.ndx_nanoha;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.EventReader;

class EventReaderCompletedCallback implements Runnable {
	private final int procHash;
	final EventReader reader;
	
	EventReaderCompletedCallback(final EventReader reader, final int procHash) {
		this.reader = reader;
		this.procHash = procHash;
	}
	@Override
	public void run() {
		// only the most recent request may finish the refresh
		if( procHash == reader.latestHash ) {
			reader.processingMainImage = false;
			reader.refreshComplete();
		}
	}
}
