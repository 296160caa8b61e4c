/*
 * Negative-button counterpart of the cancel listener: resets HgeStatic with clear, sets the
 * selector's currentEventType to 200 and calls startEvent, in that order, so the event starts from
 * cleared state.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.DialogInterface;

// [action] ゲーム選択へ戻る

class T02_GameSelectorReaderFailedCallbackDialogNegative implements DialogInterface.OnClickListener {
	
	final T02_GameSelector.GameinfoReader.ReaderFailedCallback owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorReaderFailedCallbackDialogNegative(T02_GameSelector.GameinfoReader.ReaderFailedCallback owner,
	        		T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	
	public void onClick(DialogInterface dialog, int which) {
		
		HgeStatic.clear();
		
		parent.currentEventType = 200;
		parent.startEvent();
		
	}
}
