/*
 * Menu-item action that hands control back to the owning game selector dialog by calling its
 * showSelectOrientation; no orientation changes here.
 */
package net.jalvania.himawari.ndx_nanoha;

/**
 * Runnable class.<br />
 * 独自実行可能オブジェクトクラス
 * 
 * 
 */
class T02_GameSelectorDialogItemSelectOrientationRunnable implements Runnable {
	
	final T02_GameSelector.Dialog owner;
	
	        T02_GameSelectorDialogItemSelectOrientationRunnable(T02_GameSelector.Dialog owner) { this.owner = owner; }
	
	// [public method] [override] [method: Runnable]
	public void run() {
		
		owner.showSelectOrientation();
	}
	
}
