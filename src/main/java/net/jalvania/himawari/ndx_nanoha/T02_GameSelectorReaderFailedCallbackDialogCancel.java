/*
 * When the dialog owned by ReaderFailedCallback is cancelled, resets HgeStatic with clear, sets
 * the selector's currentEventType to 200 and calls startEvent, so the new event begins from
 * cleared state.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.DialogInterface;

// [action] ゲーム選択へ戻る

class T02_GameSelectorReaderFailedCallbackDialogCancel implements DialogInterface.OnCancelListener {
	
	final T02_GameSelector.GameinfoReader.ReaderFailedCallback owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorReaderFailedCallbackDialogCancel(T02_GameSelector.GameinfoReader.ReaderFailedCallback owner,
	        		T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	
	public void onCancel(DialogInterface dialog) {
		
		HgeStatic.clear();
		
		parent.currentEventType = 200;
		parent.startEvent();
		
	}
}
