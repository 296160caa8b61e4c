/*
 * Positive-button handler that finishes the game selector with RESULT_OK and an Intent whose
 * boolean extra, keyed by the string resource app_intentExtra_forceFinish, is true; setResult
 * comes before finish so the calling activity receives it.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Click-Event Class.<br />
 * クリックイベントクラス
 * 
 * 
 */
class T02_GameSelectorDialogPositiveOnClickListener implements DialogInterface.OnClickListener {
	
	final T02_GameSelector.Dialog owner;
	private final T02_GameSelector parent;
	
	        T02_GameSelectorDialogPositiveOnClickListener(T02_GameSelector.Dialog owner, T02_GameSelector parent) { this.owner = owner; this.parent = parent; }
	public void onClick(DialogInterface dialog, int which) {
		
		Intent forceFinishIntent = new Intent();
		forceFinishIntent.putExtra(parent.getString(R.string.app_intentExtra_forceFinish), true);
		parent.setResult(Activity.RESULT_OK, forceFinishIntent);
		
		parent.finish();
		
	}
	
}
