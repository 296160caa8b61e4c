/*
 * Runnable for the orientation choice that hands rotation back to the system. It first stores
 * SCREEN_ORIENTATION_UNSPECIFIED as AppMain's saved orientation. It then applies the same value to
 * the gallery activity, so the choice takes effect at once and is not only saved.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.pm.ActivityInfo;

/**
 * T05_CgmodePlayer 内クラスDialog内クラス
 * ボタン押下時イベントの後処理用クラス
 */

class T05_CgmodePlayerDialogItemUseAndroidSettingRunnable implements Runnable
{
	final T05_CgmodePlayer.Dialog dialog;
	private final T05_CgmodePlayer parent;

	T05_CgmodePlayerDialogItemUseAndroidSettingRunnable( T05_CgmodePlayer.Dialog dialog, T05_CgmodePlayer parent )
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
