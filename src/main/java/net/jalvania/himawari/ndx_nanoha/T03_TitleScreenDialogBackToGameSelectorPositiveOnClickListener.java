/*
 * Positive-button handler that sets RESULT_OK with an Intent extra keyed by
 * app_intentExtra_changeActivity whose value is the string resource app_activity_T02_GameSelector,
 * then calls fadeOutAndFinish; the result is set first so it is delivered on finish.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * T03_TitleScreen 内クラスDialog内クラス
 * ダイアログのPositiveボタン押下時のリスナクラス
 */

class T03_TitleScreenDialogBackToGameSelectorPositiveOnClickListener implements DialogInterface.OnClickListener
{
	final T03_TitleScreen.Dialog dialog;
	private final T03_TitleScreen parent;

	T03_TitleScreenDialogBackToGameSelectorPositiveOnClickListener( T03_TitleScreen.Dialog dialog, T03_TitleScreen parent )
	{
		this.dialog = dialog;
		this.parent = parent;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		Intent extra = new Intent();
		extra.putExtra( parent.getString( R.string.app_intentExtra_changeActivity ), parent.getString( R.string.app_activity_T02_GameSelector ) );
		parent.setResult( Activity.RESULT_OK, extra );
		parent.fadeOutAndFinish();
	}
}
