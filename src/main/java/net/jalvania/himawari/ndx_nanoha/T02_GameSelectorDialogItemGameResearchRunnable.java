package net.jalvania.himawari.ndx_nanoha;

/**
 * Runnable class.<br />
 * 独自実行可能オブジェクトクラス
 * 
 * 
 */
class T02_GameSelectorDialogItemGameResearchRunnable implements Runnable {
	
	final T02_GameSelector.Dialog owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorDialogItemGameResearchRunnable(T02_GameSelector.Dialog owner, T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	
	// [public method] [override] [method: Runnable]
	public void run() {
		
		// event type 100: search the games again
		parent.currentEventType = 100;
		// The event type must be set first, so the restarted event runs as type 100.
		parent.startEvent();
	}
	
}
