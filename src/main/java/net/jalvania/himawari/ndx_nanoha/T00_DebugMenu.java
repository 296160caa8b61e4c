/*
 * Activity that fails as soon as it is created and saves no instance state.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.os.Bundle;

/**
 * DebugMenu Activity class.<br />
 * アプリデバグメニューのアクティビティクラス
 * 
 * 
 */
public final class T00_DebugMenu extends Activity {
	
	
	/**
	 * In creating the activity.<br />
	 * アクティビティ生成時の処理
	 * 
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Thrown after super.onCreate, so every launch of this activity ends in an error.
		throw new InternalError("current mode is not debug mode.");
	}
	
	
	@Override protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// Clearing after the super call also drops the state the superclass just stored.
		outState.clear();
	}
	
	
}
