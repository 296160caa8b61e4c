/*
 * Negative-button handler that finishes the game selector activity without setting a result, so
 * the caller receives whatever result was set earlier, or RESULT_CANCELED if none was.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.DialogInterface;

/**
 * Click-Event Class.<br />
 * クリックイベントクラス
 * 
 * 
 */
class T02_GameSelectorDialogNegativeOnClickListener implements DialogInterface.OnClickListener {
	
	final T02_GameSelector.Dialog owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorDialogNegativeOnClickListener(T02_GameSelector.Dialog owner, T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	public void onClick(DialogInterface dialog, int which) {
		
		parent.finish();
	}
	
}
