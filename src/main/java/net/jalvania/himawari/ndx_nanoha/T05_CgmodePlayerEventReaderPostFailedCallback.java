/*
 * Runnable for a failed refresh: it clears the reader's busy flag and shows the dialog's
 * activity-refresh error, with no check of which load failed.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスEventReader内クラス
 * コールバッククラス
 */

class T05_CgmodePlayerEventReaderPostFailedCallback implements Runnable
{
	final T05_CgmodePlayer.EventReader reader;
	
	private final T05_CgmodePlayer.Dialog dialog;
	
	T05_CgmodePlayerEventReaderPostFailedCallback( T05_CgmodePlayer.EventReader reader, T05_CgmodePlayer.Dialog dialog )
	{
		this.reader = reader;
		this.dialog = dialog;
	}
	
	@Override
	public void run()
	{
		reader.processingCgmodeImage = false;
		dialog.showActivityRefreshError();
	}
}
