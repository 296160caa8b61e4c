/*
 * Handles cancelling of the game selector dialog by finishing the activity without setting a
 * result, the same outcome as the negative button.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.DialogInterface;

/**
 * Cancel-Event Class.<br />
 * 取消イベントクラス
 * 
 * 
 */
class T02_GameSelectorDialogOnCancelListener implements DialogInterface.OnCancelListener {
	
	final T02_GameSelector.Dialog owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorDialogOnCancelListener(T02_GameSelector.Dialog owner, T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	
	public void onCancel(DialogInterface dialog) {
		
		parent.finish();
	}
	
}
