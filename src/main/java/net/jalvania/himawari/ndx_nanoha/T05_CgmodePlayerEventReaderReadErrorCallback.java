/*
 * Runnable for a content file that could not be read. Only while its hash still equals the
 * reader's latestHash does it clear the busy flag and show the file-read error dialog.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスEventReader内クラス
 * コールバッククラス
 */

class T05_CgmodePlayerEventReaderReadErrorCallback implements Runnable
{
	final T05_CgmodePlayer.EventReader reader;
	
	private final int procHash;
	private final T05_CgmodePlayer.Dialog dialog;
	
	T05_CgmodePlayerEventReaderReadErrorCallback( T05_CgmodePlayer.EventReader reader, int procHash, T05_CgmodePlayer.Dialog dialog )
	{
		this.reader = reader;
		this.procHash = procHash;
		this.dialog = dialog;
	}
	
	@Override
	public void run()
	{
		if ( procHash == reader.latestHash )
		{
			reader.processingCgmodeImage = false;
			dialog.showContentFileReadError();
		}
	}
}
