/*
 * Lets the system choose the title screen's orientation via SCREEN_ORIENTATION_UNSPECIFIED; the
 * same constant goes to both calls, so the saved setting and the live activity never differ.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.pm.ActivityInfo;

/**
 * T03_TitleScreen 内クラスDialog内クラス
 * ボタン押下時イベントの後処理用クラス
 */

class T03_TitleScreenDialogItemUseAndroidSettingRunnable implements Runnable
{
	final T03_TitleScreen.Dialog dialog;
	private final T03_TitleScreen parent;

	T03_TitleScreenDialogItemUseAndroidSettingRunnable( T03_TitleScreen.Dialog dialog, T03_TitleScreen parent )
	{
		this.dialog = dialog;
		this.parent = parent;
	}

	@Override
	public void run()
	{
		AppMain.setScreenOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ); // AppMainにDialog選択値を保持
		parent.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ); // Activityにも適用させる
	}
}
