/*
 * Menu-item action for the game selector dialog that closes that dialog by calling dismiss on the
 * owner it was built with.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * Runnable class.<br />
 * 独自実行可能オブジェクトクラス
 * 
 * 
 */
class T02_GameSelectorDialogItemContinueGameSelectRunnable implements Runnable {
	
	final T02_GameSelector.Dialog owner;
	
	        T02_GameSelectorDialogItemContinueGameSelectRunnable(T02_GameSelector.Dialog owner) { this.owner = owner; }
	
	// [public method] [override] [method: Runnable]
	public void run() {
		
		owner.dismiss();
	}
	
}
