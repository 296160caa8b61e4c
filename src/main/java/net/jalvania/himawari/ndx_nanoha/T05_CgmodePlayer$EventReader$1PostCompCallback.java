package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスEventReader内クラス
 * コールバッククラス
 */

class T05_CgmodePlayer$EventReader$1PostCompCallback implements Runnable
{
	final T05_CgmodePlayer.EventReader reader;
	
	T05_CgmodePlayer$EventReader$1PostCompCallback( T05_CgmodePlayer.EventReader reader )
	{ this.reader = reader; }
	
	@Override
	public void run()
	{
		reader.processingCgmodeImage = false;
		reader.refreshComplete();
	}
}
