/*
 * Runnable that ends a refresh without any hash check: it clears the reader's busy flag, then
 * calls the reader's refreshComplete.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスEventReader内クラス
 * コールバッククラス
 */

class T05_CgmodePlayerEventReaderPostCompCallback implements Runnable
{
	final T05_CgmodePlayer.EventReader reader;
	
	T05_CgmodePlayerEventReaderPostCompCallback( T05_CgmodePlayer.EventReader reader )
	{ this.reader = reader; }
	
	@Override
	public void run()
	{
		reader.processingCgmodeImage = false;
		reader.refreshComplete();
	}
}
