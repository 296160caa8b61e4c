/*
 * Runnable that starts the activity's progress image animation; the progress-close callback stops
 * it, and the interrupted callback cancels it.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスEventReader内クラス
 * コールバッククラス
 */

class T05_CgmodePlayerEventReaderProgOpenCallback implements Runnable
{
	final T05_CgmodePlayer.EventReader reader;
	
	private final T05_CgmodePlayer parent;
	
	T05_CgmodePlayerEventReaderProgOpenCallback( T05_CgmodePlayer.EventReader reader, T05_CgmodePlayer parent )
	{
		this.reader = reader;
		this.parent = parent;
	}
	
	@Override
	public void run(){ parent.progressImageAnimStart(); }
}
