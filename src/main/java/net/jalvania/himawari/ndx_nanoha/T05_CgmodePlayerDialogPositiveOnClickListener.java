/*
 * Listener for the dialog's positive button that leaves the gallery. It sets RESULT_CANCELED as
 * the activity result and then calls the activity's fade-out-and-finish, so the result is already
 * in place when the activity finishes.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * T05_CgmodePlayer 内クラスDialog内クラス
 * ダイアログのPositiveボタン押下時のリスナクラス
 */

class T05_CgmodePlayerDialogPositiveOnClickListener implements DialogInterface.OnClickListener
{
	final T05_CgmodePlayer.Dialog dialog;
	private final T05_CgmodePlayer parent;

	T05_CgmodePlayerDialogPositiveOnClickListener( T05_CgmodePlayer.Dialog dialog, T05_CgmodePlayer parent )
	{
		this.dialog = dialog;
		this.parent = parent;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		parent.setResult( Activity.RESULT_CANCELED );
		parent.fadeOutAndFinish();
	}
}
