/*
 * Locks the game selector to portrait: the choice is stored through AppMain.setScreenOrientation,
 * then applied at once to the selector activity with setRequestedOrientation, so both hold the
 * same value.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.pm.ActivityInfo;

/**
 * Runnable class.<br />
 * 独自実行可能オブジェクトクラス
 * 
 * 
 */
class T02_GameSelectorDialogItemFixedPortraitRunnable implements Runnable {
	
	final T02_GameSelector.Dialog owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorDialogItemFixedPortraitRunnable(T02_GameSelector.Dialog owner, T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	
	// [public method] [override] [method: Runnable]
	public void run() {
		
		AppMain.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
}
