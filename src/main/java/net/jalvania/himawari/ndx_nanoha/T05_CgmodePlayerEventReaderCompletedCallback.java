/*
 * Completion callback for one image load, tagged with the hash of that load; it ends the reader's
 * refresh only for the load the reader still counts as latest.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスEventReader内クラス
 * コールバッククラス
 */

class T05_CgmodePlayerEventReaderCompletedCallback implements Runnable
{
	final T05_CgmodePlayer.EventReader reader;
	
	private final int procHash;
	
	T05_CgmodePlayerEventReaderCompletedCallback( T05_CgmodePlayer.EventReader reader, int procHash )
	{
		this.reader = reader;
		this.procHash = procHash;
	}
	
	@Override
	public void run()
	{
		// A different latestHash means a newer load has begun, so a stale completion changes
		// nothing.
		if ( procHash == reader.latestHash )
		{
			reader.processingCgmodeImage = false;
			reader.refreshComplete();
		}
	}
}
