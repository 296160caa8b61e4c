/*
 * Menu-item action that dismisses the title screen dialog it was built with.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * T03_TitleScreen 内クラスDialog内クラス
 * ボタン押下時イベントの後処理用クラス
 */

class T03_TitleScreenDialogItemContinueGameRunnable implements Runnable
{
	final T03_TitleScreen.Dialog dialog;

	T03_TitleScreenDialogItemContinueGameRunnable( T03_TitleScreen.Dialog dialog )
	{ this.dialog = dialog; }

	@Override
	public void run(){ dialog.dismiss(); }
}
