/*
 * Acts as a root activity whose only view is a dark full-screen FrameLayout, and routes the app
 * between child activities. onCreate builds that layout, publishes the activity, the layout and
 * the application context through static fields, then launches T02_GameSelector for a result. Each
 * child returns a target class name in a result extra. onActivityResult turns the request code and
 * result code into that name or a fallback and starts the matching activity, so every screen
 * change passes back through here. A null name, or the force-finish extra, ends the application.
 * Request codes are string resource ids.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

public final class AppMain extends Activity
{
	static final boolean DEBUG_MODE = false;
	static final boolean INTERNAL_MODE = true;

	/**
	 * Set by initialize and cleared in finish and onDestroy; the static helpers below reach the
	 * activity only through this field.
	 */
	static AppMain activity;

	/**
	 * Root content view; its background is changed only through setBackgroundDrawable.
	 */
	static FrameLayout backLayout;
	/**
	 * Starts as SCREEN_ORIENTATION_UNSPECIFIED and changes only in setScreenOrientation, so it
	 * holds the last requested value.
	 */
	static int screenOrientation;	// 現在の画面向き(SCREEN_ORIENTATION_* で参照できる値の何れか)

	// アプリが起動直後か?(onPause() が呼び出されるまで)
	private boolean f_appStarting;

	/**
	 * Called from onCreate after requestWindowFeature, which Android requires to come before
	 * setContentView.
	 */
	private void initialize() {

		final FrameLayout backLayout = new FrameLayout(this);
		backLayout.setLayoutParams(
			new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		backLayout.setBackgroundColor( getResources().getColor(android.R.color.background_dark) );
		setContentView(backLayout);

		// Cleared here and set true by onCreate only after this method returns and just before the
		// first child is launched.
		f_appStarting = false;
		activity = this;
		AppMain.backLayout = backLayout;
		screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		// 全ライブラリから共通して使う Context を参照する時は HgeStatic.context を使う。
		HgeStatic.context = getApplicationContext();
	}

	// 本プログラムでのBackLayout に対する背景の設定(setBackgroundDrawable(...) の利用)は、
	// この staticメソッド を通して行う。
	static void setBackgroundDrawable(Drawable bgDrawable) {
		// A null drawable restores the default dark colour, or clears the background once finish
		// or onDestroy has nulled activity; a non-null drawable requires backLayout to be set.
		final FrameLayout backLayout = AppMain.backLayout;
		if( bgDrawable != null ) {
			backLayout.setBackgroundDrawable(bgDrawable);
		}
		else if( backLayout != null ) {
			final AppMain activity = AppMain.activity;
			if( activity == null )
				backLayout.setBackgroundDrawable(null);
			else
				backLayout.setBackgroundColor( activity.getResources().getColor(android.R.color.background_dark) );
		}
	}

	// 本プログラムでの 画面向きの変更は、この staticメソッド を通して行う。
	static void setScreenOrientation(int screenOrientation) {
		// activity must be non-null, so this only works between initialize and finish; the value
		// is recorded after the request is made.
		activity.setRequestedOrientation(screenOrientation);
		AppMain.screenOrientation = screenOrientation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// タイトルバーを非表示にする。
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initialize();

		Log.i("program start", "------------------------------ " + HgeStatic.context.getPackageName() );

		// Stays true until the first onPause, so a result that comes back before this activity has
		// ever been paused is treated as a forced quit.
		f_appStarting = true;

		// 最初に T02_GameSelector を 立ち上げる。
		startActivityForResult(
			new Intent(this, T02_GameSelector.class),
			R.string.app_intentRequest_gameMenu );
	}

	@Override
	protected void onDestroy() {
		// Both statics are cleared before super.onDestroy so the static helpers stop reaching this
		// instance during teardown.
		activity = null;
		backLayout = null;
		//-------------------------------------------------------------
		super.onDestroy();
		//-------------------------------------------------------------
		HgeStatic.clear();
		Log.i("program end", "finished.");
	}

	@Override
	public void finish() {
		// Cleared before super.finish so the static helpers stop using the activity as soon as
		// shutdown begins; onDestroy clears it again.
		activity = null;
		//-------------------------------------------------------------
		super.finish();
		//-------------------------------------------------------------
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {

		// Discards everything super saved, such as view state, so nothing is restored on
		// recreation and onCreate always starts over with T02_GameSelector.
		super.onSaveInstanceState(out);

		// 保存された状態は破棄する。
		out.clear();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Any result delivered after this point is handled as a normal return.
		f_appStarting = false;
	}

	private boolean isAppStarting()
	{
    	return f_appStarting;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//-------------------------------------------------------------
		super.onConfigurationChanged(newConfig);
		//-------------------------------------------------------------
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 起動直後(onPause() 前)に結果が返ってきた場合は、強制終了されたものとして通知する。
		if( isAppStarting() == true ) {
			// The result is dropped and nothing new is started, so the app stays on this empty
			// activity.
			Toast.makeText(this, getString(R.string.app_toastMessage_appForceQuitted),
				Toast.LENGTH_LONG).show();
			return;
		}

		//-------------------------------------------------------------
		super.onActivityResult( requestCode, resultCode, data );
		//-------------------------------------------------------------

		// Activity を遷移させる時に指定された文字列を、
		// strings.xml の各 property に記述された文字列を、その文字ID(int)を介して取得。(getString(int id))
		String transfer_className = null;	// 次に遷移させる Activity の終端の class 名
		// The menu codes (debugMenu, gameMenu) without RESULT_OK leave the name null and end the
		// app; the content codes fall back to their menu, debug content to T00_DebugMenu and game
		// content to T03_TitleScreen. An unknown request code also leaves null. Example:
		// T05_CgmodePlayer closing with RESULT_CANCELED arrives as gameContent, the name becomes
		// the T03 string, and the title screen opens with openStyle New unless data carries an
		// openStyle extra.
		switch(requestCode)
		{
		//------------------------------------------------------------------------------------------------------------------------------------
		// DebugMenu から DebugContent に遷移 : T00_DebugMenu
		//------------------------------------------------------------------------------------------------------------------------------------
		case R.string.app_intentRequest_debugMenu:
			if( resultCode == RESULT_OK ) {
				transfer_className = data.getStringExtra( getString(R.string.app_intentExtra_changeActivity) );
			}
			break;

		//------------------------------------------------------------------------------------------------------------------------------------
		// DebugContent から DebugMenu に遷移 : T00_DebugMenu
		//------------------------------------------------------------------------------------------------------------------------------------
		case R.string.app_intentRequest_debugContent:
			if( resultCode == RESULT_OK ) {
				transfer_className = data.getStringExtra( getString(R.string.app_intentExtra_changeActivity) );
			} else {
				transfer_className = getString(R.string.app_activity_T00_DebugMenu);
			}
			break;

		//------------------------------------------------------------------------------------------------------------------------------------
		// GameMenu から GameContent に遷移 : T02_GameSelector
		//------------------------------------------------------------------------------------------------------------------------------------
		case R.string.app_intentRequest_gameMenu:	// ルート
			if( resultCode == RESULT_OK ) {
				transfer_className = data.getStringExtra( getString(R.string.app_intentExtra_changeActivity) );
			}
			break;

		//------------------------------------------------------------------------------------------------------------------------------------
		// GameContent から GameMenu に遷移
		//------------------------------------------------------------------------------------------------------------------------------------
		case R.string.app_intentRequest_gameContent:
			if( resultCode == RESULT_OK ) {
				transfer_className = data.getStringExtra( getString(R.string.app_intentExtra_changeActivity) );
			} else {
				transfer_className = getString(R.string.app_activity_T03_TitleScreen);
			}
			break;
		}
		// 強制終了が指定されていれば、遷移しない。
		if( (data != null) && data.getBooleanExtra( getString(R.string.app_intentExtra_forceFinish), false ) == true ) {
			transfer_className = null;
		}

		/* 次に遷移する Activity が存在しない場合の処理。 */
		if( transfer_className == null ) {
			// Application の完全終了。
			finish();
		}
		else {
			// A name that matches none of the branches below starts nothing and leaves this
			// activity open without finishing.
			Log.i("change activity", transfer_className);

			// 次に遷移する Activity が、T02_GameSelector の場合の処理。
			if( transfer_className.equals( getString(R.string.app_activity_T02_GameSelector) ) ) {
				startActivityForResult( new Intent(this, T02_GameSelector.class),
					R.string.app_intentRequest_gameMenu );
			}
			// 次に遷移する Activity が、T03_TitleScreen の場合の処理。
			else if( transfer_className.equals( getString(R.string.app_activity_T03_TitleScreen) ) ) {
				onActivityResult_changeActivity_T03_TitleScreen(data);
			}
			// 次に遷移する Activity が、T05_CgmodePlayer の場合の処理。
			else if( transfer_className.equals( getString(R.string.app_activity_T05_CgmodePlayer) ) ) {
				onActivityResult_changeActivity_T05_CgmodePlayer(data);
			}
			// 次に遷移する Activity が、T07_ScenarioPlayer の場合の処理。
			else if( transfer_className.equals( getString(R.string.app_activity_T07_ScenarioPlayer) ) ) {
				onActivityResult_changeActivity_T07_ScenarioPlayer(data);
			}
			// 次に遷移する Activity が、T00_DebugMenu の場合の処理。
			else if( transfer_className.equals( getString(R.string.app_activity_T00_DebugMenu) ) ) {
				startActivityForResult( new Intent(this, T00_DebugMenu.class),
					R.string.app_intentRequest_debugMenu );
			}
			else if( transfer_className.equals( getString(R.string.app_activity_T01_SearchGameinfo) ) ) {
				// Each debug tool is launched as debugContent, so closing it without RESULT_OK
				// returns to T00_DebugMenu.
				startActivityForResult( new Intent(this, T01_SearchGameinfo.class),
					R.string.app_intentRequest_debugContent );
			}
			else if( transfer_className.equals( getString(R.string.app_activity_T04_MethodsCheck) ) ) {
				startActivityForResult( new Intent(this, T04_MethodsCheck.class),
					R.string.app_intentRequest_debugContent );
			}
			else if( transfer_className.equals( getString(R.string.app_activity_T06_DisplayMetrics) ) ) {
				startActivityForResult( new Intent(this, T06_DisplayMetrics.class),
					R.string.app_intentRequest_debugContent );
			}
			else if( transfer_className.equals( getString(R.string.app_activity_T08_ImageLayout) ) ) {
				startActivityForResult( new Intent(this, T08_ImageLayout.class),
					R.string.app_intentRequest_debugContent );
			}
			else if( transfer_className.equals( getString(R.string.app_activity_T09_SensorManager) ) ) {
				startActivityForResult( new Intent(this, T09_SensorManager.class),
					R.string.app_intentRequest_debugContent );
			}
		}
	}

	/**
	 * Copies openStyle and startTarget from the finished activity's result into the launch intent
	 * for T03_TitleScreen; openStyle defaults to the New string and startTarget is added only when
	 * present. data may be null, in which case both defaults apply.
	 */
	private void onActivityResult_changeActivity_T03_TitleScreen(Intent data) {

		final Intent intent = new Intent(this, T03_TitleScreen.class);

		String string_openStyle = null;
		String string_startTarget = null;

		if(data != null) {

			string_openStyle = data.getStringExtra(

				getString(R.string.t03_intentExtra_openStyle) );

			string_startTarget = data.getStringExtra(

				getString(R.string.t03_intentExtra_startTarget) );
		}

		if( string_openStyle == null ) {

			intent.putExtra( getString(R.string.t03_intentExtra_openStyle),

				getString(R.string.app_string_New) );
		} else {

			intent.putExtra( getString(R.string.t03_intentExtra_openStyle),

				string_openStyle );
		}

		if( string_startTarget != null ) {

			intent.putExtra( getString(R.string.t03_intentExtra_startTarget),

				string_startTarget );
		}

		// Launched as gameMenu, so a cancel from the title screen ends the app instead of falling
		// back to another screen.
		startActivityForResult( intent, R.string.app_intentRequest_gameMenu );
	}

	/**
	 * Same forwarding as the title screen helper, with scriptContent in place of startTarget and
	 * the t05 extra keys.
	 */
	private void onActivityResult_changeActivity_T05_CgmodePlayer(Intent data)
	{
		final Intent intent = new Intent(this, T05_CgmodePlayer.class);

		String string_openStyle = null;
		String string_scriptContent = null;

		if(data != null) {

			string_openStyle = data.getStringExtra(

				getString(R.string.t05_intentExtra_openStyle) );

			string_scriptContent = data.getStringExtra(

				getString(R.string.t05_intentExtra_scriptContent) );
		}

		if( string_openStyle == null ) {

			intent.putExtra( getString(R.string.t05_intentExtra_openStyle),

				getString(R.string.app_string_New) );
		} else {

			intent.putExtra( getString(R.string.t05_intentExtra_openStyle),

				string_openStyle );
		}

		if( string_scriptContent != null ) {

			intent.putExtra( getString(R.string.t05_intentExtra_scriptContent),

				string_scriptContent );
		}

		// Launched as gameContent, so a cancel returns to T03_TitleScreen.
		startActivityForResult( intent, R.string.app_intentRequest_gameContent );
	}

	/**
	 * Identical to the T05 helper apart from the target class and the t07 extra keys.
	 */
	private void onActivityResult_changeActivity_T07_ScenarioPlayer(Intent data)
	{
		final Intent intent = new Intent(this, T07_ScenarioPlayer.class);

		String string_openStyle = null;
		String string_scriptContent = null;

		if(data != null) {

			string_openStyle = data.getStringExtra(

				getString(R.string.t07_intentExtra_openStyle) );

			string_scriptContent = data.getStringExtra(

				getString(R.string.t07_intentExtra_scriptContent) );
		}

		if( string_openStyle == null ) {

			intent.putExtra( getString(R.string.t07_intentExtra_openStyle),

				getString(R.string.app_string_New) );
		} else {

			intent.putExtra( getString(R.string.t07_intentExtra_openStyle),

				string_openStyle );
		}

		if( string_scriptContent != null ) {

			intent.putExtra( getString(R.string.t07_intentExtra_scriptContent),

				string_scriptContent );
		}

		startActivityForResult( intent, R.string.app_intentRequest_gameContent );
	}
}
