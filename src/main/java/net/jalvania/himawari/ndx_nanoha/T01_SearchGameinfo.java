package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.os.Bundle;

/**
 * SearchGameinfo Activity class.<br />
 * 読込ゲーム情報一覧表示アクティビティクラス
 * 
 * 
 */
public final class T01_SearchGameinfo extends Activity {
	
	
	/**
	 * In creating the activity.<br />
	 * アクティビティ生成時の処理
	 * 
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		throw new InternalError("current mode is not debug mode.");
	}
	
	
}
