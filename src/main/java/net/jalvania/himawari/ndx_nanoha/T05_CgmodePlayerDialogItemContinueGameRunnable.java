/*
 * Menu-item action that closes the T05_CgmodePlayer dialog it was built with by calling dismiss.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T05_CgmodePlayer 内クラスDialog内クラス
 * ボタン押下時イベントの後処理用クラス
 */

class T05_CgmodePlayerDialogItemContinueGameRunnable implements Runnable
{
	final T05_CgmodePlayer.Dialog dialog;
	
	T05_CgmodePlayerDialogItemContinueGameRunnable( T05_CgmodePlayer.Dialog dialog )
	{ this.dialog = dialog; }

	@Override
	public void run(){ dialog.dismiss(); }
}
