/*
 * Runs the game's title screen. It shows one image fitted inside the screen and turns taps and
 * mapped keys into title-script commands. A command can move to another node of the title tree,
 * start or stop background music, or pass control to a scenario or CG screen through the activity
 * result. The lifecycle callbacks drive an event-type state in currentEventType, and the current
 * target, music and image are saved to shared preferences on stop and read back on start. The
 * first focus gain after each start runs startEvent, which decodes the script once. EventReader
 * then works out what changed, applies the music and image, rebuilds the press overlays and
 * commits the new state back into the activity's fields. Dialog tracks which menu or error dialog
 * is open so a menu can be reopened after a pause or a recreation.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;

import net.jalvania.himawari.shared.MathManager;
import net.jalvania.himawari.shared.ToastManager;

/**
 * Activity whose fields are read and written directly by the nested Dialog, EventReader and touch
 * listener, so the event type, saved title state and layout sizes are shared state that all three
 * depend on.
 */
public final class T03_TitleScreen extends Activity {


	/**
	 * Event-type states held in currentEventType: onResume turns NONE into CREATE, PAUSE into
	 * RESUME and UPDATE into RESUME_UPDATE. refreshComplete sets PAUSE after a successful cycle, a
	 * jump command sets UPDATE, and a start target from the intent or from saved instance state
	 * sets CREATE_TARGET.
	 */
	private static final int EVENT_NONE				= 0;

	private static final int EVENT_CREATE			= 100;
	private static final int EVENT_CREATE_TARGET	= 150;
	private static final int EVENT_RESUME			= 200;
	private static final int EVENT_RESUME_UPDATE	= 290;
	private static final int EVENT_UPDATE			= 300;
	private static final int EVENT_PAUSE			= 900;

	/**
	 * Written alongside the saved title state in onStop. In onStart a stored value that differs
	 * from this one (a missing key reads as 0) shows a toast and skips restoring, so changing this
	 * constant discards older saves.
	 */
	private static final int PREFERENCES_VERSION = 20120618;


	private static final String
		CLASS_NAME = "T03_TitleScreen";


	private Context context;

	/**
	 * Copy of HgeStatic.latestAppHash taken in initialize; onStop writes preferences only while
	 * the two still match.
	 */
	private long procAppHash;
	private Handler handler;
	private HgeSoundManager hgeSound;
	private HgeMediaManager hgeMedia;
	private ToastManager toast;
	private Dialog dialog;
	private EventReader eventReader;
	/**
	 * Current state of the event cycle; startEvent and EventReader read it to decide what to
	 * reload and what to skip.
	 */
	private int currentEventType;

	/**
	 * f_starting is set by onCreate, onRestart, onStart and onResume, and cleared on the first
	 * focus gain that follows, which is when startEvent runs. f_finishing is set by
	 * fadeOutAndFinish so input stops while the fade runs.
	 */
	private boolean f_created;
	private boolean f_paused;
	private boolean f_starting;
	private boolean f_finishing;

	private RelativeLayout mainLayout;
	/**
	 * Last layout size handled; onWindowFocusChanged recomputes the image and dialog sizes only
	 * when the measured size differs, and onCreate zeroes these so the first focus gain always
	 * recomputes.
	 */
	private int mainLayoutWidth;
	private int mainLayoutHeight;

	/**
	 * The display size and the source image's own pixel size kept here are used by the touch
	 * listener to scale touch positions from the first into the second before hit testing.
	 */
	private HgeImageOverlay titleImage;
	private int titleImageWidth;
	private int titleImageHeight;
	private int titleImageBaseWidth;
	private int titleImageBaseHeight;
	/**
	 * Used as height over width: onWindowFocusChanged computes the fitted height as width times
	 * this value.
	 */
	private float titleImageAspectXtoY;

	/**
	 * Size passed to the options menu and orientation dialogs, derived from the layout size in
	 * onWindowFocusChanged.
	 */
	private int dialogBaseWidth;
	private int dialogBaseHeight;

	/**
	 * Persisted title state: the current tree target plus the music and image in effect, where
	 * null means none. onStop maps nulls to an empty string, false, 1.0 and -1 before writing, and
	 * onStart maps empty names back to null.
	 */
	private String titleSaveTarget;
	private String titleSaveBgmName;
	private Boolean titleSaveBgmLooping;
	private Float titleSaveBgmVolCtrl;
	private Integer titleSaveBgmPosition;
	private String titleSaveImageName;

	/**
	 * Key of the menu dialog to reopen on the next focus gain; captured in onPause or restored
	 * from instance state, and KEY_NONE when an error dialog was showing.
	 */
	private int restore_dialogKey;

	private HgeTitle hgeTitle;


	/** Class initialize.
	  *
	  */
	private void initialize() {

		// The views are built before setContentView; the image starts at 0 by 0 and gets its
		// fitted size on the first focus change.
		RelativeLayout mainLayout = new RelativeLayout(this);
		HgeImageOverlay titleImage = new HgeImageOverlay(this);

		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.setGravity(Gravity.CENTER);
		titleImage.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		titleImage.setBackgroundColor(Color.TRANSPARENT);
		titleImage.setScaleType(ImageView.ScaleType.CENTER);
		mainLayout.addView(titleImage);
		setContentView(mainLayout);


		/* "T03_TitleScreen"操作クラス初期化
		 */
		this.f_created = false;
		this.f_paused = false;
		this.f_starting = false;
		this.f_finishing = false;
		this.mainLayoutWidth = 0;
		this.mainLayoutHeight = 0;
		this.titleImageWidth = 0;
		this.titleImageHeight = 0;
		this.titleImageBaseWidth = 0;
		this.titleImageBaseHeight = 0;
		this.titleImageAspectXtoY = 0;
		this.dialogBaseWidth = 0;
		this.dialogBaseHeight = 0;
		this.titleSaveTarget = null;
		this.titleSaveBgmName = null;
		this.titleSaveBgmLooping = null;
		this.titleSaveBgmVolCtrl = null;
		this.titleSaveBgmPosition = null;
		this.titleSaveImageName = null;

		this.hgeTitle = null;
		this.hgeMedia = null;
		this.hgeSound = null;

		this.toast = null;

		this.context = this;
		// Compared again in onStop to decide whether preferences may be written.
		this.procAppHash = HgeStatic.latestAppHash;
		this.handler = new Handler();
		// Dialog and EventReader keep a back reference to this activity and use its fields
		// directly.
		this.dialog = new Dialog(this);
		this.eventReader = new EventReader(this);
		this.currentEventType = EVENT_NONE;
		this.restore_dialogKey = Dialog.KEY_NONE;

		this.mainLayout = mainLayout;
		this.titleImage = titleImage;
	}


	/** Activity creating.
	  *
	  * @param savedInstanceState Bundleのステート
	  */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		/* タイトルバーを非表示にする。
		 * requestWindowFeatureはsetContentViewより前に置く。
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initialize calls setContentView, so it has to come after requestWindowFeature above.
		initialize();


		/* ActivityResultのデフォルトをキャンセルにしておく。
		 */
		setResult(RESULT_CANCELED);


		// Tells the next focus gain to reopen the saved dialog and run startEvent.
		f_starting = true;


		/* try-catch
		 */
		try {

			/* 起動状態確認
			 */
			if(AppMain.activity == null) {

				/* Activity終了
				 */
				finish();
				// The throw lands in the catch below and leaves f_created false; because finish
				// was already called, onResume sees isFinishing and shows no error dialog.
				throw new NullPointerException("AppMain.activity == null");
			}
			if(HgeStatic.gameEngine == null) {

				// With no engine the activity stays open with f_created false, so onResume shows
				// the boot-error dialog.
				throw new NullPointerException("gameEngine == null");
			}


			/* メインレイアウト作成
			 */
			setRequestedOrientation(AppMain.screenOrientation);
			// Hidden until onResume so the image is not seen before it is sized and loaded.
			mainLayout.setVisibility(View.INVISIBLE);
			mainLayoutWidth  = 0;
			mainLayoutHeight = 0;


			/* タイトルイメージ作成
			 */
			HgeImageOverlay titleImage = this.titleImage;
			HgeBitmapDecoder bitmapDecoder;
			titleImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
			titleImage.setOnTouchListener(new TitleImageOnTouchListener());
			// Only the source image's size and aspect are read here; they fix the coordinate space
			// for touch hit tests and the fitted display size.
			bitmapDecoder = new HgeBitmapDecoder();
			bitmapDecoder.setOptionsByGameinfoContent(HgeStatic.titleImageBase);
			titleImageBaseWidth  = bitmapDecoder.getWidth();
			titleImageBaseHeight = bitmapDecoder.getHeight();
			titleImageAspectXtoY = bitmapDecoder.getAspectXtoY();


			/* HgeTitle作成
			 */
			hgeTitle = new HgeTitle();


			/* HgeMediaManager作成
			 */
			hgeMedia = new HgeMediaManager(handler);


			/* HgeSoundManager作成
			 */
			hgeSound = new HgeSoundManager();


			/* Toastマネージャ作成
			 */
			toast = new ToastManager(context, Toast.LENGTH_SHORT);


			/* 生成成功
			 */
			f_created = true;

		} catch(Exception e) {
			e.printStackTrace();
			// Any failure above leaves f_created false and may leave the managers null; lifecycle
			// steps check isCreated, and onDestroy and onPause null-check the managers.
			f_created = false;
		}

	}


	/** Activity destroying.
	  *
	  */
	@Override
	protected void onDestroy() {

		// Closes any menu or error dialog before the window goes away.
		dialog.dismiss();

		/* cleanup: resourceオブジェクト開放
		 */
		titleImage.recycle();


		/* cleanup: メディア関連
		 */
		HgeSoundManager hgeSound = this.hgeSound;
		HgeMediaManager hgeMedia = this.hgeMedia;
		// Null checks cover the case where onCreate failed before these were built.
		if(hgeSound != null) hgeSound.close();
		if(hgeMedia != null) hgeMedia.close();

		super.onDestroy();
	}


	/** Activity finishing.
	  *
	  */
	@Override
	public void finish() {

		/* 主処理クラスがリクエストもなしに終了した場合、
		 * 強制終了になってAppMainが破棄されているのでResult通知に
		 * 注意する。
		 */
		if(AppMain.activity == null
		|| HgeStatic.gameEngine == null) {
			// When the main activity or the engine is gone, the caller gets a cancel result with a
			// force-finish extra, replacing any result set earlier, such as one set by a command.
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.app_intentExtra_forceFinish), true);
			setResult(RESULT_CANCELED, intent);
		}

		super.finish();
	}


	/** Activity reloading.
	  *
	  */
	@Override
	protected void onRestart() {

		super.onRestart();


		// Repeats the startup checks from onCreate; a missing main activity or engine marks
		// creation failed, so onResume shows the boot error unless finishing.
		f_starting = true;


		/* try-catch
		 */
		try {

			/* 起動状態確認
			 */
			if(AppMain.activity == null) {

				/* Activity終了
				 */
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}
			if(HgeStatic.gameEngine == null) {

				throw new NullPointerException("gameEngine == null");
			}

		} catch(NullPointerException e) {
			e.printStackTrace();
			f_created = false;
		}

	}


	/** Activity starting.
	  *
	  */
	@Override
	protected void onStart() {

		super.onStart();
		f_starting = true;


		/* 復帰
		 */
		String pref_titleSaveTarget = "";
		String pref_titleSaveBgmName = "";
		boolean pref_titleSaveBgmLooping = false;
		float pref_titleSaveBgmVolCtrl = 1.0f;
		int pref_titleSaveBgmPosition = -1;
		String pref_titleSaveImageName = "";
		if(isCreated()) {

			Intent intent = getIntent();
			// The open-style extra chooses between a start at a given target and restoring from
			// preferences.
			String intentExtra_openStyle = intent.getStringExtra(getString(R.string.t03_intentExtra_openStyle));
			String intentExtra_startTarget = intent.getStringExtra(getString(R.string.t03_intentExtra_startTarget));
			// For New, the intent's style is rewritten to Resume, so a later onStart on the same
			// intent, for example after a restart, takes the preferences path instead of jumping
			// to the target again.
			if(intentExtra_openStyle.equals(getString(R.string.app_string_New))) {

				/* 開始位置指定−復帰リクエストを作成。
				 */
				intent.putExtra(
					getString(R.string.t03_intentExtra_openStyle),
					getString(R.string.app_string_Resume)
				);
				if(intentExtra_startTarget == null
				|| intentExtra_startTarget.length() == 0) {

					/* 指定があるべき所に無し。何もしない。
					 */
				} else {
					pref_titleSaveTarget = intentExtra_startTarget;
					// A given target is handled as an event jump rather than a plain create, so
					// getEventContents resolves it through setEventTarget.
					currentEventType = EVENT_CREATE_TARGET;
				}

			} else {

				/* 復帰パターン
				 */
				Context context = this.context;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				try {

					// A mismatched or missing version shows a long toast and keeps all defaults,
					// so the screen starts from its initial state.
					if(pref.getInt(HgeStatic.getReferenceString(context, R.string.t03_preferencesVersion), 0) != PREFERENCES_VERSION) {
						Toast.makeText(this, getString(R.string.app_toastMessage_discordResumeVer), Toast.LENGTH_LONG).show();

					} else {
						// Each value falls back to its default when its key is absent.
						pref_titleSaveTarget = pref.getString(HgeStatic.getReferenceString(context, R.string.t03_titleSaveTarget), pref_titleSaveTarget);
						pref_titleSaveBgmName = pref.getString(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmName), pref_titleSaveBgmName);
						pref_titleSaveBgmLooping = pref.getBoolean(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmLooping), pref_titleSaveBgmLooping);
						pref_titleSaveBgmVolCtrl = pref.getFloat(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmVolCtrl), pref_titleSaveBgmVolCtrl);
						pref_titleSaveBgmPosition = pref.getInt(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmPosition), pref_titleSaveBgmPosition);
						pref_titleSaveImageName = pref.getString(HgeStatic.getReferenceString(context, R.string.t03_titleSaveImageName), pref_titleSaveImageName);
					}

				} catch(ClassCastException e) {
					// A key stored with another type throws ClassCastException; emptying the
					// target makes the branch below drop every restored value, since an empty
					// target resets all of them.
					e.printStackTrace();

					/* 内部データ解析エラーの場合復帰しない。
					 */
					pref_titleSaveTarget = "";
				}
			}
		}
		// An empty target means no saved state: the target becomes empty and the music and image
		// fields become null. Example: on a first run the version key is missing, the target stays
		// empty and this branch is taken.
		if(pref_titleSaveTarget.length() == 0) {

			titleSaveTarget = "";
			titleSaveBgmName = null;
			titleSaveBgmLooping = null;
			titleSaveBgmVolCtrl = null;
			titleSaveBgmPosition = null;
			titleSaveImageName = null;

		} else {
			titleSaveTarget = pref_titleSaveTarget;
			// An empty music name means no music was saved, so the looping, volume and position
			// values read with it are dropped too.
			if(pref_titleSaveBgmName.length() == 0) {
				titleSaveBgmName = null;
				titleSaveBgmLooping = null;
				titleSaveBgmVolCtrl = null;
				titleSaveBgmPosition = null;

			} else {
				titleSaveBgmName = pref_titleSaveBgmName;
				titleSaveBgmLooping = pref_titleSaveBgmLooping;
				titleSaveBgmVolCtrl = pref_titleSaveBgmVolCtrl;
				titleSaveBgmPosition = pref_titleSaveBgmPosition;
			}

			// An empty image name becomes null, so no image event is raised for it.
			if(pref_titleSaveImageName.length() == 0) {
				titleSaveImageName = null;

			} else {
				titleSaveImageName = pref_titleSaveImageName;
			}
		}
	}


	/** Activity stopping.
	  *
	  */
	@Override
	protected void onStop() {

		// Reverses onStart's mapping: null fields become the same defaults, so null music is
		// stored as an empty name and read back as null.
		String pref_titleSaveTarget = "";
		String pref_titleSaveBgmName = "";
		boolean pref_titleSaveBgmLooping = false;
		float pref_titleSaveBgmVolCtrl = 1.0f;
		int pref_titleSaveBgmPosition = -1;
		String pref_titleSaveImageName = "";
		String titleSaveTarget = this.titleSaveTarget;
		String titleSaveBgmName = this.titleSaveBgmName;
		Boolean titleSaveBgmLooping = this.titleSaveBgmLooping;
		Float titleSaveBgmVolCtrl = this.titleSaveBgmVolCtrl;
		Integer titleSaveBgmPosition = this.titleSaveBgmPosition;
		String titleSaveImageName = this.titleSaveImageName;
		if(titleSaveTarget != null) pref_titleSaveTarget = titleSaveTarget;
		if(titleSaveBgmName != null) pref_titleSaveBgmName = titleSaveBgmName;
		if(titleSaveBgmLooping != null) pref_titleSaveBgmLooping = titleSaveBgmLooping;
		if(titleSaveBgmVolCtrl != null) pref_titleSaveBgmVolCtrl = titleSaveBgmVolCtrl;
		if(titleSaveBgmPosition != null) pref_titleSaveBgmPosition = titleSaveBgmPosition;
		if(titleSaveImageName != null) pref_titleSaveImageName = titleSaveImageName;

		// Skips writing when creation failed or when HgeStatic.latestAppHash has changed since
		// initialize.
		if(isCreated()
		&& procAppHash == HgeStatic.latestAppHash) {
			Context context = this.context;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t03_preferencesVersion), PREFERENCES_VERSION);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t03_titleSaveTarget), pref_titleSaveTarget);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmName), pref_titleSaveBgmName);
			editor.putBoolean(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmLooping), pref_titleSaveBgmLooping);
			editor.putFloat(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmVolCtrl), pref_titleSaveBgmVolCtrl);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t03_titleSaveBgmPosition), pref_titleSaveBgmPosition);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t03_titleSaveImageName), pref_titleSaveImageName);
			// commit writes synchronously and completes before the stop does.
			editor.commit();

			/* アプリケーション全体のUserPreferencesを保存
			 */
			HgeStatic.saveUserPreferences();
		}

		super.onStop();
	}


	/** Activity restored.
	  *
	  * @param savedInstanceState savedInstanceState
	  */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		int state_dialogKey = Dialog.KEY_NONE;
		boolean state_flagCreateTarget = false;
		// Restores which menu dialog to reopen and whether the pending event was a target jump;
		// onResume leaves CREATE_TARGET untouched, so the jump still runs after recreation.
		state_dialogKey = savedInstanceState.getInt(getString(R.string.t03_state_dialogKey), state_dialogKey);
		state_flagCreateTarget = savedInstanceState.getBoolean(getString(R.string.t03_state_flagCreateTarget), state_flagCreateTarget);
		restore_dialogKey = state_dialogKey;
		if(state_flagCreateTarget) {
			currentEventType = EVENT_CREATE_TARGET;
		}

	}


	/** Activity saving.
	  *
	  * @param outState outState
	  */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Everything the superclass saves here is cleared right after, so the bundle holds only
		// the two values below.
		super.onSaveInstanceState(outState);

		/* イベント処理の復帰についての保存
		 */
		outState.clear();
		int state_dialogKey = Dialog.KEY_NONE;
		boolean state_flagCreateTarget = false;
		// Before the first focus gain the dialogs have not been reopened yet, so the pending key
		// is saved instead of what is showing.
		if(isStarting()) {
			/* config変更時の復元時
			 */
			state_dialogKey = restore_dialogKey;

		} else {
			Dialog dialog = this.dialog;
			// An error dialog is not carried over; the key stays KEY_NONE.
			if(dialog.isErrorShowing()) {

			} else {
				state_dialogKey = dialog.getKey();
			}
		}
		// A target jump that has not finished is recorded, so onRestoreInstanceState can set
		// CREATE_TARGET again.
		if(currentEventType == EVENT_CREATE_TARGET) {
			state_flagCreateTarget = true;
		}
		outState.putInt(getString(R.string.t03_state_dialogKey), state_dialogKey);
		outState.putBoolean(getString(R.string.t03_state_flagCreateTarget), state_flagCreateTarget);

	}


	/** Activity resumed.
	  *
	  */
	@Override
	protected void onResume() {

		super.onResume();


		/* 復帰
		 */
		f_paused = false;
		f_starting = true;


		/* 復帰イベント実行準備
		 */
		if(isCreated()) {

			// Maps the event state to what startEvent should do. NONE becomes CREATE for a first
			// run, PAUSE (a finished cycle) becomes RESUME, and UPDATE (a jump that never
			// completed) becomes RESUME_UPDATE. CREATE_TARGET and states already mapped are left
			// as they are.
			switch(currentEventType) {
			case EVENT_NONE:
				/* 通常の起動処理
				 */
				currentEventType = EVENT_CREATE;
				break;

			case EVENT_PAUSE:
				/* 復帰処理
				 */
				currentEventType = EVENT_RESUME;
				break;

			case EVENT_UPDATE:
				currentEventType = EVENT_RESUME_UPDATE;
				break;

			}
		}


		/* Image表示
		 */
		if(isCreated()) {
			// Made visible only after a successful onCreate; onPause hides it again when it closes
			// the dialogs.
			mainLayout.setVisibility(View.VISIBLE);
		}
		// Shows the boot-error dialog unless finish was already requested.
		if(isCreated() == false) {
			if(isFinishing() == false) {
				dialog.showActivityCreateError();
			}
		}
	}


	/** Activity paused.
	  *
	  */
	@Override
	protected void onPause() {

		super.onPause();
		// Checked by isPaused, which makes isFocused false so input stops at once.
		f_paused = true;


		/* BGM更新
		 */
		HgeMediaManager hgeMedia = this.hgeMedia;
		// The playback position is kept only while music is playing, so the next cycle can resume
		// from it. The player is then stopped and closed in the background, and the RESUME cycle
		// reopens it in refreshActivity_playBgm.
		if(hgeMedia != null) {
			if(hgeMedia.isPlaying()) {
				titleSaveBgmPosition = hgeMedia.getCurrentPosition();
			}
			hgeMedia.stop();
			hgeMedia.closeAsync(null, null);
		}


		/* Toastメッセージキャンセル
		 */
		ToastManager toast = this.toast;
		if(toast != null) {
			toast.cancel();
		}


		/* Dialog情報更新
		 */
		Dialog dialog = this.dialog;
		// With an error showing, no menu key is kept. Otherwise the open menu's key is remembered,
		// the layout hidden and all dialogs closed; setKey reopens that menu on the next focus
		// gain.
		if(dialog.isErrorShowing()) {
			restore_dialogKey = Dialog.KEY_NONE;
		} else {
			restore_dialogKey = dialog.getKey();
			mainLayout.setVisibility(View.INVISIBLE);
			dialog.dismiss();
		}


		/* アセットリソース開放
		 */
		HgeContents.release();

	}


	private boolean isCreated() { return f_created; }
	/**
	 * Input is accepted only when created, not paused or finishing, and past the first focus gain
	 * after a start.
	 */
	private boolean isFocused() { return (isCreated() && isPaused() == false && isStarting() == false); }
	/**
	 * Finishing counts as paused, which covers the fade-out started by fadeOutAndFinish.
	 */
	private boolean isPaused() { return (f_paused || isFinishing()); }
	private boolean isStarting() { return f_starting; }
	/**
	 * Also reports true once fadeOutAndFinish sets f_finishing, before the real finish is called.
	 */
	@Override
	public boolean isFinishing() { return (super.isFinishing() ? true: f_finishing); }


	/** フォーカス変化時.
	  */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);


		/* サイズが変わったら再修正
		 */
		RelativeLayout mainLayout = this.mainLayout;
		// The size is read on every focus change; the resize work below runs only when not paused
		// and the size differs from the last one handled.
		int mainLayoutWidth  = mainLayout.getWidth();
		int mainLayoutHeight = mainLayout.getHeight();
		if(isPaused() == false) {
			if(this.mainLayoutWidth  != mainLayoutWidth
			|| this.mainLayoutHeight != mainLayoutHeight) {

				/* レイアウト変更
				 */
				mainLayout.requestLayout();
				this.mainLayoutWidth  = mainLayoutWidth;
				this.mainLayoutHeight = mainLayoutHeight;

				/* Image修正
				 */
				float titleImageAspectXtoY = this.titleImageAspectXtoY;
				// Fits the image inside the layout keeping its aspect: full width first, and full
				// height if that is too tall. Example: a 720 by 1280 layout with aspect 0.75 gives
				// 720 by 540; a 1280 by 720 layout gives a height of 960, too tall, so the width
				// becomes ceil(720 / 0.75) = 960 and the height 720.
				int titleImageWidth  = mainLayoutWidth;
				int titleImageHeight = MathManager.ceil(mainLayoutWidth * titleImageAspectXtoY);
				if(titleImageHeight > mainLayoutHeight) {
					titleImageWidth  = MathManager.ceil(mainLayoutHeight / titleImageAspectXtoY);
					titleImageHeight = mainLayoutHeight;
				}
				HgeImageOverlay titleImage = this.titleImage;
				titleImage.setLayoutParams(new RelativeLayout.LayoutParams(titleImageWidth, titleImageHeight));
				// Black backing whose alpha is the complement of mainImageBackgroundAlpha; for
				// example, 0.25 gives (int)(255 * 0.75) = 191.
				titleImage.setBackgroundColor(
					Color.argb(
						(int)(255 * (1.0f - HgeStatic.mainImageBackgroundAlpha)),
						0x00,
						0x00,
						0x00
					)
				);
				// The overlay decodes its images at the fitted size, and the touch listener scales
				// touches using the same width and height saved below.
				titleImage.setDecodeBaseSize(titleImageWidth, titleImageHeight);
				this.titleImageWidth  = titleImageWidth;
				this.titleImageHeight = titleImageHeight;

				/* Dialog修正
				 */
				if(mainLayoutWidth < mainLayoutHeight) {
					dialogBaseWidth  = mainLayoutWidth;
					dialogBaseHeight = (int)( (mainLayoutWidth + mainLayoutHeight) / 2.0f );

				} else {
					dialogBaseWidth  = (int)( (mainLayoutWidth + mainLayoutHeight) / 2.0f );
					dialogBaseHeight = mainLayoutHeight;
				}
			}
		}


		/* フォーカス変化時イベント
		 */
		if(hasFocus) {
			// The first focus gain after a start reopens the saved menu dialog and runs one event
			// cycle, then clears f_starting; while an error dialog shows, only the flag is
			// cleared.
			if(isCreated()) {
				if(isStarting()) {

					Dialog dialog = this.dialog;
					if(dialog.isErrorShowing()) {
					} else {
						dialog.setKey(restore_dialogKey);
						startEvent();
					}
					f_starting = false;
				}
			}
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		/* return値をtrueにすると処理が終了する。
		 */
		boolean result = false;


		/* Command取得
		 */
		int intCommand = HgeTitle.Command.NONE;
		String strCmdContent = null;
		boolean f_isKeyCommand = false;
		HgeTitle hgeTitle = this.hgeTitle;
		if(hgeTitle != null) {
			// Keys mapped by the title script are consumed even when the screen is not focused;
			// they play their sound and run their command only when focused.
			int index = hgeTitle.getInputKeyIndex(keyCode);
			if(index != -1) {
				if(isFocused()) {
					String strSoundKey = hgeTitle.getInputKeySoundKey(index);
					intCommand = hgeTitle.getInputKeyCommand(index);
					strCmdContent = hgeTitle.getInputKeyCmdContent(index);
					if(strSoundKey != null) hgeSound.play(strSoundKey);
					eventReader.runCommand(intCommand, strCmdContent);
				}
				f_isKeyCommand = true;
			}
		}


		/* キーマッピング
		 */
		if(f_isKeyCommand == false) {
			// Back is not passed to the superclass; any other key the script does not map is.
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				break;

			default:
				/* 全処理
				 */
				result = super.onKeyDown(keyCode, event);
				break;
			}
		}


		return result;
	}


	/** オプションメニュー画面表示.
	  */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		/* Dialog表示
		 */
		if(isFocused()) {
			// The menu key opens the custom options dialog instead; returning false keeps the
			// system options menu from showing.
			dialog.showDialogMenuByOptions();
		}

		return false;
	}


	/**
	 * Starts a fade-out of the whole layout, and the listener calls finish when it ends.
	 * isFinishing guards repeated commands during the fade. Music that is playing fades out over
	 * the same duration, and its position is kept for saving.
	 */
	final void fadeOutAndFinish() {

		if(isFinishing() == false) {
			// Set first so isFocused turns false at once and further touches and keys run no
			// commands.
			f_finishing = true;
			toast.cancel();
			HgeAnimation.FadeOutAnimation finishAnim = new HgeAnimation.FadeOutAnimation();
			finishAnim.setAnimationListener(new MainLayoutFinishAnimListener());
			// Keeps the faded state until the listener hides the layout.
			finishAnim.setFillAfter(true);

			HgeMediaManager hgeMedia = this.hgeMedia;
			if(hgeMedia.isPlaying()) {
				titleSaveBgmPosition = hgeMedia.getCurrentPosition();
				hgeMedia.fadeOutAndStopAsync(finishAnim.getDuration(), null, null);
			}
			mainLayout.startAnimation(finishAnim);
		}
	}


	private class MainLayoutFinishAnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The layout is hidden before finish so it does not show again when the animation's
			// fill ends.
			mainLayout.setVisibility(View.INVISIBLE);
			finish();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}



	/*------------------------------------------------------------
	 * java側からのイベント処理
	 *----------------------------------------------------------*/

	private boolean startEvent() {

		// Runs one event cycle: resets toasts for resume and update states, decodes the title
		// script if needed, then lets EventReader apply the changes. Returns false after an error
		// dialog is shown; that dialog's retry button calls this again from the same state.
		boolean result = true;


		/* 開始直後準備イベント
		 */
		int currentEventType = this.currentEventType;
		// CREATE and CREATE_TARGET skip the toast reset.
		switch(currentEventType) {
		case EVENT_RESUME:
			toast.reset();
			break;

		case EVENT_RESUME_UPDATE:
			toast.reset();
			break;

		case EVENT_UPDATE:
			toast.reset();
			break;
		}


		/* Content読み込み
		 */
		if(result) {
			// Skipped when the script is already decoded, for example on resume or on a jump
			// command.
			if(hgeTitle.isScriptDecoded() == false) {
				try {
					result = startEvent_hgeTitle();

				} catch(Exception e) {
					e.printStackTrace();
					dialog.showActivityRefreshError();
					result = false;
				}
			}
		}


		/* イベント別ターゲット取得
		 */
		if(result) {
			try {
				result = eventReader.start();

			} catch(Exception e) {
				e.printStackTrace();
				dialog.showActivityRefreshError();
				result = false;
			}
		}

		
		return result;
	}

	/**
	 * Decodes the title script, then preloads the sound effects it lists; the first failure shows
	 * the script-decode error and stops.
	 */
	private boolean startEvent_hgeTitle() {

		boolean result = true;
		HgeTitle hgeTitle = this.hgeTitle;

		/* TitleSystem読み込み(スクリプト)
		 */
		if(result) {
		if(hgeTitle.decodeScript() == false) {
			dialog.showScriptDecodeError();
			result = false;
		}
		}


		/* SoundPool.SoundId読み込み(事前読み込みリスト)
		 */
		if(result) {
		if(hgeSound.openGameinfoContentsMap(hgeTitle.getSoundPrecaches(), 0) == false) {
			dialog.showScriptDecodeError();
			result = false;
		}
		}

		return result;
	}



	/*------------------------------------------------------------
	 * static subclass
	 *----------------------------------------------------------*/


	static class Dialog {

		/**
		 * Keys for the menu dialogs that can be reopened after a pause or recreation; error
		 * dialogs have no key.
		 */
		public static final int KEY_NONE = 0;
		public static final int KEY_MENU_OPTIONS = 100;
		public static final int KEY_SELECT_ORIENTATION = 200;
		public static final int KEY_INQUIRE_BACK_TO_TOP = 300;
		public static final int KEY_INQUIRE_QUIT_APP = 400;

		/**
		 * Each show method calls dismiss before creating its dialog, so at most one of these is
		 * held at a time.
		 */
		private T03_TitleScreen parent;
		private HgeDialog.DialogMenu dialogMenuByOptions;
		private AlertDialog dialogSelectOrientation;
		private AlertDialog dialogInquireBackToAppTop;
		private AlertDialog dialogInquireQuitApp;
		private AlertDialog dialogActivityCreateError;
		private AlertDialog dialogActivityRefreshError;
		private AlertDialog dialogContentFileReadError;
		private AlertDialog dialogScriptDecodeError;


		public Dialog(T03_TitleScreen parent) {

			this.parent = parent;
		}


		/**
		 * Dismisses and forgets every held dialog, menus first and error dialogs after; with none
		 * held it does nothing.
		 */
		public void dismiss() {

			HgeDialog.DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireBackToAppTop = this.dialogInquireBackToAppTop;
			AlertDialog dialogInquireQuitApp = this.dialogInquireQuitApp;
			if(dialogMenuByOptions != null) {
				dialogMenuByOptions.dismiss();
				this.dialogMenuByOptions = null;
			}
			if(dialogSelectOrientation != null) {
				dialogSelectOrientation.dismiss();
				this.dialogSelectOrientation = null;
			}
			if(dialogInquireBackToAppTop != null) {
				dialogInquireBackToAppTop.dismiss();
				this.dialogInquireBackToAppTop = null;
			}
			if(dialogInquireQuitApp != null) {
				dialogInquireQuitApp.dismiss();
				this.dialogInquireQuitApp = null;
			}

			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogActivityRefreshError = this.dialogActivityRefreshError;
			AlertDialog dialogContentFileReadError = this.dialogContentFileReadError;
			AlertDialog dialogScriptDecodeError = this.dialogScriptDecodeError;
			if(dialogActivityCreateError != null) {
				dialogActivityCreateError.dismiss();
				this.dialogActivityCreateError = null;
			}
			if(dialogActivityRefreshError != null) {
				dialogActivityRefreshError.dismiss();
				this.dialogActivityRefreshError = null;
			}
			if(dialogContentFileReadError != null) {
				dialogContentFileReadError.dismiss();
				this.dialogContentFileReadError = null;
			}
			if(dialogScriptDecodeError != null) {
				dialogScriptDecodeError.dismiss();
				this.dialogScriptDecodeError = null;
			}
		}

		/**
		 * True when any of the four error dialogs is held and showing; the show methods use it to
		 * keep a menu or a second error from replacing an error.
		 */
		public boolean isErrorShowing() {

			boolean result = false;
			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogActivityRefreshError = this.dialogActivityRefreshError;
			AlertDialog dialogContentFileReadError = this.dialogContentFileReadError;
			AlertDialog dialogScriptDecodeError = this.dialogScriptDecodeError;
			if(dialogActivityCreateError != null
			&& dialogActivityCreateError.isShowing()) result = true;
			if(dialogActivityRefreshError != null
			&& dialogActivityRefreshError.isShowing()) result = true;
			if(dialogContentFileReadError != null
			&& dialogContentFileReadError.isShowing()) result = true;
			if(dialogScriptDecodeError != null
			&& dialogScriptDecodeError.isShowing()) result = true;

			return result;
		}

		/**
		 * Returns the key of the showing menu dialog, or KEY_NONE; if several were showing, the
		 * last check, quit-app, would win.
		 */
		public int getKey() {

			int result = KEY_NONE;
			HgeDialog.DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireBackToAppTop = this.dialogInquireBackToAppTop;
			AlertDialog dialogInquireQuitApp = this.dialogInquireQuitApp;
			if(dialogMenuByOptions != null
			&& dialogMenuByOptions.isShowing()) result = KEY_MENU_OPTIONS;
			if(dialogSelectOrientation != null
			&& dialogSelectOrientation.isShowing()) result = KEY_SELECT_ORIENTATION;
			if(dialogInquireBackToAppTop != null
			&& dialogInquireBackToAppTop.isShowing()) result = KEY_INQUIRE_BACK_TO_TOP;
			if(dialogInquireQuitApp != null
			&& dialogInquireQuitApp.isShowing()) result = KEY_INQUIRE_QUIT_APP;

			return result;
		}

		/**
		 * Reopens the dialog for a saved key; KEY_NONE and unknown keys open nothing.
		 */
		public void setKey(int dialogKey) {

			switch(dialogKey) {
			case KEY_MENU_OPTIONS:
				showDialogMenuByOptions();
				break;
			case KEY_SELECT_ORIENTATION:
				showSelectOrientation();
				break;
			case KEY_INQUIRE_BACK_TO_TOP:
				showInquireBackToAppTop();
				break;
			case KEY_INQUIRE_QUIT_APP:
				showInquireQuitApp();
				break;

			case KEY_NONE:
				break;
			}
		}


		/* Main Menu in screen.
		 */
		public void showDialogMenuByOptions() {


			/* Runnable定義
			 */
			class ItemContinueGameRunnable implements Runnable {

				@Override
				public void run() {
					/* なにもしない。
					 */
				}
			}
			class ItemSelectOrientationRunnable implements Runnable {

				@Override
				public void run() {
					// Replaces the menu with the orientation dialog, since that show method
					// dismisses first.
					showSelectOrientation();
				}
			}
			class ItemQuitApplicationRunnable implements Runnable {

				@Override
				public void run() {
					showInquireQuitApp();
				}
			}
			class ItemBackToGameSelectorRunnable implements Runnable {

				@Override
				public void run() {
					showInquireBackToAppTop();
				}
			}


			/* 表示
			 */
			if(isErrorShowing() == false) {
				dismiss();
				T03_TitleScreen parent = this.parent;


				/* DialogMenu作成
				 */
				final String[] items = new String[] {
					parent.getString(R.string.app_dialogItem_continueGame),
					parent.getString(R.string.app_dialogItem_selectOrientation),
					parent.getString(R.string.app_dialogItem_quitApplication)
				};
				// Runnables match the items by position (continue, orientation, quit); the first
				// is a separate class that receives this Dialog.
				final Runnable[] itemsRunnable = new Runnable[] {
					new T03_TitleScreenDialogItemContinueGameRunnable(this),
					new ItemSelectOrientationRunnable(),
					new ItemQuitApplicationRunnable()
				};
				// Uses the base size computed in onWindowFocusChanged for the current layout.
				dialogMenuByOptions = new HgeDialog.DialogMenu(
					parent.context,
					parent.dialogBaseWidth,
					parent.dialogBaseHeight,
					items,
					parent.handler,
					itemsRunnable
				);


				/* Show DialogMenu
				 */
				dialogMenuByOptions.show();
			}
		}


		/* Screen Orientation in screen.
		 */
		public void showSelectOrientation() {


			/* 表示
			 */
			if(isErrorShowing() == false) {
				dismiss();
				final T03_TitleScreen parent = this.parent;


				/* ラジオボタンダイアログ作成
				 */
				final String[] items = new String[] {
					parent.getString(R.string.app_dialogItem_useAndroidSetting),
					parent.getString(R.string.app_dialogItem_fixedPortrait),
					parent.getString(R.string.app_dialogItem_fixedLandscape)
				};
				final Runnable[] itemsRunnable = new Runnable[] {
					new T03_TitleScreenDialogItemUseAndroidSettingRunnable(this, parent),
					new T03_TitleScreenDialogItemFixedPortraitRunnable(this, parent),
					new T03_TitleScreenDialogItemFixedLandscapeRunnable(this, parent)
				};
				int selectedIndex;
				// Preselects the radio item for the current setting: portrait is 1, landscape is
				// 2, and any other value selects the first item.
				switch(AppMain.screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					selectedIndex = 1;
					break;

				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					selectedIndex = 2;
					break;

				default:
					selectedIndex = 0;
					break;
				}
				HgeDialog.RadioButtonDialog builder = new HgeDialog.RadioButtonDialog(
					parent.context,
					items,
					selectedIndex,
					parent.handler,
					itemsRunnable
				);
				builder.setTitle(R.string.app_dialogTitle_orientation);
				// Cancelable, so back closes it without changing the orientation.
				builder.setCancelable(true);


				/* Show RadioButtonDialog
				 */
				dialogSelectOrientation = builder.show(parent.dialogBaseWidth);
			}
		}


		/**
		 * Asks for confirmation before leaving; yes finishes this screen with a cancel result.
		 */
		public void showInquireBackToAppTop() {

			/* 表示
			 */
			if(isErrorShowing() == false) {
				dismiss();
				final T03_TitleScreen parent = this.parent;

				/* ダイアログ作成
				 */
				class PositiveOnClickListener implements DialogInterface.OnClickListener {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Overrides any earlier result, so the caller receives a plain cancel.
						parent.setResult(RESULT_CANCELED);
						parent.finish();
					}
				}
				HgeDialog.InquireDialog builder = new HgeDialog.InquireDialog(parent.context);
				builder.setMessage(R.string.app_dialogMessage_inquireBackToAppTop);
				builder.setPositiveButton(new PositiveOnClickListener());
				builder.setCancelable(true);


				/* ダイアログShow
				 */
				dialogInquireBackToAppTop = builder.show();
			}
		}


		/**
		 * Confirmation before quitting; the yes action is a separate listener that gets both this
		 * Dialog and the activity.
		 */
		public void showInquireQuitApp() {

			/* 表示
			 */
			if(isErrorShowing() == false) {
				dismiss();
				final T03_TitleScreen parent = this.parent;

				/* ダイアログ作成
				 */
				HgeDialog.InquireDialog builder = new HgeDialog.InquireDialog(parent.context);
				builder.setMessage(R.string.app_dialogMessage_inquireQuitApp);
				builder.setPositiveButton(new T03_TitleScreenDialogQuitApplicationPositiveOnClickListener(this, parent));
				builder.setCancelable(true);


				/* ダイアログShow
				 */
				dialogInquireQuitApp = builder.show();
			}
		}


		/**
		 * Retry button for error dialogs: reruns startEvent from the current event state, which a
		 * failed cycle leaves unchanged.
		 */
		private class DialogErrorPositiveButton implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				T03_TitleScreen parent = Dialog.this.parent;
				// Ignored while the activity is still starting, because the coming focus gain runs
				// startEvent anyway.
				if(parent.isStarting() == false) {
					dismiss();
					parent.startEvent();
				}
			}
		}

		/**
		 * Quit button for error dialogs; it finishes the screen.
		 */
		private class DialogErrorNegativeButton implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				parent.finish();
			}
		}

		/**
		 * Back or cancel on an error dialog also finishes the screen.
		 */
		private class DialogErrorOnCancelListener implements DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface dialog) {
				parent.finish();
			}
		}


		/**
		 * Dismisses whatever is showing, even another error, and shows a dialog that offers only
		 * quit.
		 */
		public void showActivityCreateError() {

			dismiss();
			T03_TitleScreen parent = this.parent;
			HgeDialog.ActivityCreateError builder = new HgeDialog.ActivityCreateError(parent.context);
			builder.setMessage(R.string.app_dialogMessage_gameBootError);
			builder.setNegativeButton(R.string.app_dialogButton_quit, new DialogErrorNegativeButton());
			builder.setOnCancelListener(new DialogErrorOnCancelListener());
			builder.setCancelable(true);
			dialogActivityCreateError = builder.show();
		}


		/**
		 * Offers retry and quit; if an error dialog is already showing, that one stays and this
		 * call does nothing.
		 */
		public void showActivityRefreshError() {

			/* 表示
			 */
			if(isErrorShowing() == false) {
				dismiss();
				HgeDialog.ActivityRefreshError builder = new HgeDialog.ActivityRefreshError(parent.context);
				builder.setPositiveButton(new DialogErrorPositiveButton());
				builder.setNegativeButton(new DialogErrorNegativeButton());
				builder.setOnCancelListener(new DialogErrorOnCancelListener());
				builder.setCancelable(true);


				/* ダイアログShow
				 */
				dialogActivityRefreshError = builder.show();
			}
		}


		/**
		 * Shown for script decode and sound preload failures, with the same retry, quit and cancel
		 * handling as the refresh error.
		 */
		public void showScriptDecodeError() {

			/* 表示
			 */
			if(isErrorShowing() == false) {
				dismiss();
				HgeDialog.ScriptDecodeError builder = new HgeDialog.ScriptDecodeError(parent.context);
				builder.setPositiveButton(new DialogErrorPositiveButton());
				builder.setNegativeButton(new DialogErrorNegativeButton());
				builder.setOnCancelListener(new DialogErrorOnCancelListener());
				builder.setCancelable(true);


				/* ダイアログShow
				 */
				dialogScriptDecodeError = builder.show();
			}
		}
	}

	/**
	 * Runs one event cycle. It copies the activity's saved state into its content fields, decides
	 * which music and image actions the event needs, applies them, rebuilds the press overlays and
	 * writes the content back. It also dispatches commands from keys and touches.
	 */
	private static class EventReader {

		/**
		 * Per-cycle action flags, reset at the start of each cycle.
		 */
		private boolean eventStopBgm;
		private boolean eventPlayBgm;
		private boolean eventImage;

		/**
		 * Working copy of the title state; getEventContents changes it and only refreshComplete
		 * copies it back, so a failed cycle leaves the activity's saved state as it was.
		 */
		private String contentTarget;
		private String contentBgmName;
		private Boolean contentBgmLooping;
		private Float contentBgmVolCtrl;
		private Integer contentBgmPosition;
		private String contentImageName;

		private T03_TitleScreen parent;

		public EventReader(T03_TitleScreen parent) {
			this.parent = parent;
		}


		/**
		 * Each stage runs only if the previous one succeeded. An exception in any stage shows the
		 * refresh error and ends the cycle without reaching refreshComplete, so currentEventType
		 * is unchanged and a retry repeats the same event.
		 */
		public boolean start() {

			boolean result = true;
			T03_TitleScreen parent = this.parent;


			/* 初期化
			 */
			eventStopBgm = false;
			eventPlayBgm = false;
			eventImage = false;
			contentTarget = parent.titleSaveTarget;
			contentBgmName = parent.titleSaveBgmName;
			contentBgmLooping = parent.titleSaveBgmLooping;
			contentBgmVolCtrl = parent.titleSaveBgmVolCtrl;
			contentBgmPosition = parent.titleSaveBgmPosition;
			contentImageName = parent.titleSaveImageName;


			/* イベント別ターゲット取得
			 */
			if(result) {
				try {
					result = getEventContents();

				} catch(Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}


			/* Activityプロパティ更新
			 */
			if(result) {
				try {
					result = refreshActivity();

				} catch(Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}


			/* キャッシュ画像更新
			 */
			if(result) {
				try {
					result = refreshCaches();

				} catch(Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}


			/* サイクル終了
			 */
			if(result) {
				try {
					result = refreshComplete();

				} catch(Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}


			return result;
		}


		/**
		 * Decides the event by state. CREATE with a saved target restores that state, and RESUME
		 * with a target only replays saved music. Any other state except NONE, or an empty target,
		 * asks the script for the target's event and merges its instructions. NONE with no target
		 * sets no flags.
		 */
		private boolean getEventContents() {

			boolean result = false;
			T03_TitleScreen parent = this.parent;


			/* イベント別ターゲット取得
			 */
			int currentEventType = parent.currentEventType;
			String contentTarget = this.contentTarget;
			if(currentEventType == EVENT_CREATE
			&& contentTarget.length() != 0) {
				// Restores the saved state: saved music is replayed, or playing music is stopped
				// when none was saved, and a saved image is redrawn.
				if(contentBgmName == null) eventStopBgm = true; else eventPlayBgm = true;
				if(contentImageName != null) eventImage = true;


				/* イベント別ターゲット取得
				 */
				if(parent.hgeTitle.setInputTarget(contentTarget)) {
				} else {
					// setInputTarget is used here rather than setEventTarget, so music and image
					// come from the saved values; a false return shows the refresh error and ends
					// the cycle with false.
					parent.dialog.showActivityRefreshError();
					return result;
				}
			} else if(currentEventType == EVENT_RESUME
			&& contentTarget.length() != 0) {
				// Only the music is replayed; the image view keeps its content, and refreshCaches
				// also skips RESUME.
				if(contentBgmName == null) {
				} else {
					eventPlayBgm = true;
				}


			} else {
				//EVENT_CREATE_TARGET, EVENT_UPDATEなどの時。
				if(currentEventType != EVENT_NONE) {
					HgeTitle hgeTitle = parent.hgeTitle;


					/* イベント別ターゲット取得
					 */
					if(hgeTitle.setEventTarget(contentTarget)) {
					} else {
						// An unknown target shows the refresh error and returns false before any
						// content field changes.
						parent.dialog.showActivityRefreshError();
						return result;
					}
					// The target the script resolved replaces the requested one and is the one
					// that gets saved.
					this.contentTarget = hgeTitle.getTarget();
					// Stopping only matters when music is current; then all music fields are
					// cleared so nothing is saved for it.
					if(hgeTitle.getStopBgm()) {
						if(contentBgmName == null) {
						} else {
							eventStopBgm = true;
							contentBgmName = null;
							contentBgmLooping = null;
							contentBgmVolCtrl = null;
							contentBgmPosition = null;
						}
					}
					// A new track starts from the beginning (position -1); refreshActivity checks
					// play before stop, so a play here wins over a stop set above.
					if(hgeTitle.getPlayBgmName() != null) {
						eventPlayBgm = true;
						contentBgmName = hgeTitle.getPlayBgmName();
						contentBgmLooping = hgeTitle.getPlayBgmLoop();
						contentBgmVolCtrl = hgeTitle.getPlayBgmVolCtrl();
						contentBgmPosition = -1;

					} else if(currentEventType == EVENT_RESUME_UPDATE
					&& contentBgmName != null) {
						// When a pause interrupted an update, music already chosen is replayed
						// even if the script names none.
						eventPlayBgm = true;
					}
					// A script image replaces the current one; with none named, the shown image
					// and saved name are kept.
					if(hgeTitle.getImageName() != null) {
						eventImage = true;
						contentImageName = hgeTitle.getImageName();
					}
				}
			}


			result = true;
			return result;
		}


		private boolean refreshActivity() {

			boolean result = true;


			/* サウンド(BGM)処理
			 */
			if(result) {
				// Play takes precedence over stop when both flags are set.
				if(eventPlayBgm) {
					result = refreshActivity_playBgm();

				} else if(eventStopBgm) {
					result = refreshActivity_stopBgm();
				}
			}


			/* 背景イメージ
			 */
			if(result) {
				if(eventImage) {
					result = refreshActivity_image();
				}
			}


			return result;
		}


		private boolean refreshActivity_stopBgm() {

			boolean result = true;


			/* BGMフェードアウト停止処理
			 */
			if(result) {
				T03_TitleScreen parent = this.parent;
				HgeMediaManager hgeMedia = parent.hgeMedia;
				// Fades out over eventBgmStopFadeOutTime; a false return shows the refresh error.
				if(hgeMedia.fadeOutAndStopAsync(
					HgeStatic.eventBgmStopFadeOutTime,
					null,  //Runnable
					null  //Runnable
				)) {
				} else {
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}


			return result;
		}


		private boolean refreshActivity_playBgm() {

			boolean result = true;
			T03_TitleScreen parent = this.parent;


			/* BGM再生準備
			 */
			HgeMediaManager hgeMedia = parent.hgeMedia;
			// Music already playing is switched with changeContentByUnarchiveAsync using the stop
			// fade time; otherwise the track is opened and started.
			if(hgeMedia.isPlaying()) {

				/* BGM変更処理
				 */
				if(result && hgeMedia.changeContentByUnarchiveAsync(
					HgeStatic.eventBgmStopFadeOutTime,
					contentBgmName,
					contentBgmLooping,
					contentBgmVolCtrl,
					null,
					null,
					null
				)) {
				} else {
					parent.dialog.showActivityRefreshError();
					result = false;
				}

			} else {

				/* BGM新規再生処理
				 */
				if(result) {
					hgeMedia.openUnarchiveContent(contentBgmName);
				}


				/* 再生
				 */
				if(result) {
					// A positive position resumes from that point with a fade-in lasting
					// mediaFadeInOutCountTime * 2 + 1; -1 or 0 starts from the beginning without a
					// fade. Example: music paused at 15000 resumes at 15000.
					int bgmPosition = contentBgmPosition;
					if(bgmPosition > 0) {
						if(hgeMedia.playAndFadeInAsync(
							bgmPosition,
							contentBgmLooping,
							contentBgmVolCtrl,
							HgeStatic.mediaFadeInOutCountTime * 2 + 1,
							null,  //Runnable
							null  //Runnable
						)) {
						} else {
							parent.dialog.showActivityRefreshError();
							result = false;
						}

					} else {
						if(hgeMedia.playAsync(
							contentBgmLooping,
							contentBgmVolCtrl,
							null,
							null
						)) {
						} else {
							parent.dialog.showActivityRefreshError();
							result = false;
						}
					}
				}
			}


			return result;
		}


		private boolean refreshActivity_image() {

			boolean result = true;
			T03_TitleScreen parent = this.parent;
			HgeImageOverlay titleImage = parent.titleImage;

			
			/* 背景イメージ描画
			 */
			if(result) {
				// The background is drawn first, then each touch-area sprite listed by the script
				// is painted over it at its rectangle; the first failure stops the loop.
				int metResult = titleImage.setGameinfoContent(contentImageName);
				switch(metResult) {
				case HgeImageOverlay.RESULT_COMPLETED:
					break;

				default:
					parent.dialog.showActivityRefreshError();
					result = false;
					break;
				}
			}



			/* 背景の上に描画するスプライトを描画する
			 */
			if(result) {
				Map<RectF, String> imagePrecaches = parent.hgeTitle.getInputTouchImagePrecaches();
				// Keys are the destination rectangles in source-image coordinates and values are
				// the content names painted into them.
				Iterator<RectF> pictureIterator = imagePrecaches.keySet().iterator();
				while(pictureIterator.hasNext()) {

					/* 座標計算
					 */
					RectF destRectF = pictureIterator.next();


					/* 描画
					 */
					int metResult = titleImage.overpaintGameinfoContent(destRectF, imagePrecaches.get(destRectF));
					switch(metResult) {
					case HgeImageOverlay.RESULT_COMPLETED:
						break;

					default:
						parent.dialog.showActivityRefreshError();
						result = false;
						break;
					}


					/* Check result.
					 */
					if(result == false) break;
				}
			}


			return result;
		}


		private boolean refreshCaches() {

			boolean result = true;


			/* 描画キャッシュ更新
			 */
			if(result) {
				T03_TitleScreen parent = this.parent;
				// RESUME keeps the existing press overlays, since its target and script are
				// unchanged.
				if(parent.currentEventType == EVENT_RESUME) {
				} else {

					HgeImageOverlay titleImage = parent.titleImage;


					/* 描画キャッシュクリア
					 */
					if(result) {
						if(titleImage.disposeOverlayImageCaches() == false) {
							parent.dialog.showActivityRefreshError();
							result = false;
						}
					}


					/* 描画キャッシュ追加（ボタン押下時）
					 */
					if(result) {
						HgeTitle hgeTitle = parent.hgeTitle;
						int cnt = hgeTitle.getInputTouchSize();
						// Overlay caches must come back with indexes 0, 1, 2 and so on in touch
						// order, because the touch listener draws the overlay whose index equals
						// the touch index; any mismatch fails the cycle.
						for(int idx=0;idx<cnt;idx++) {
							int cacheIndex = titleImage.addOverlayImageCacheByGameinfoContent(
								hgeTitle.getInputTouchRectF(idx),
								hgeTitle.getInputTouchPressImage(idx)
							);
							if(cacheIndex == idx) {
							} else {
								parent.dialog.showActivityRefreshError();
								result = false;
								break;
							}
						}
					}
				}
			}


			return result;
		}


		private boolean refreshComplete() {

			boolean result = true;
			T03_TitleScreen parent = this.parent;


			/* コンテントデータ更新
			 */
			if(result) {
				// Commits the cycle, so the activity's saved state now matches what is shown and
				// onStop will persist it.
				parent.titleSaveTarget = contentTarget;
				parent.titleSaveBgmName = contentBgmName;
				parent.titleSaveBgmLooping = contentBgmLooping;
				parent.titleSaveBgmVolCtrl = contentBgmVolCtrl;
				parent.titleSaveBgmPosition = contentBgmPosition;
				parent.titleSaveImageName = contentImageName;
			}


			/* イベントフラグを初期化
			 */
			if(result) {
				// PAUSE marks a completed cycle; onResume turns it into RESUME.
				parent.currentEventType = EVENT_PAUSE;
			}


			return result;
		}



		/*------------------------------------------------------------
		 * コマンド生起
		 *----------------------------------------------------------*/

		public boolean runCommand(int intCommand, String strCmdContent) {

			boolean result = true;


			/* コマンド振分け
			 */
			if(result) {
				// Dispatches a command from a mapped key or touch; unknown commands return false,
				// and for a touch that falls through to clearing the pressed overlay.
				switch(intCommand) {
				case HgeTitle.Command.NONE:
					break;

				case HgeTitle.Command.GOTO_TARGET:
					result = runCommand_GOTO_TARGET(strCmdContent);
					break;

				case HgeTitle.Command.QUITGAME:
					result = runCommand_QUITGAME();
					break;

				case HgeTitle.Command.OPEN_SCENARIO:
					result = runCommand_OPEN_SCENARIO(strCmdContent);
					break;

				case HgeTitle.Command.OPEN_CGMODE:
					result = runCommand_OPEN_CGMODE(strCmdContent);
					break;

				default:
					result = false;
					break;
				}
			}


			return result;
		}


		/**
		 * Jumps within the title tree: sets the new target and runs an update cycle at once;
		 * returns true even if that cycle fails, since errors show their own dialog.
		 */
		private boolean runCommand_GOTO_TARGET(String content) {

			T03_TitleScreen parent = this.parent;


			/* TitleSystemツリー移動
			 */
			parent.titleSaveTarget = content;
			parent.currentEventType = EVENT_UPDATE;
			parent.startEvent();
				

			return true;
		}



		private boolean runCommand_OPEN_SCENARIO(String content) {

			boolean result = false;
			T03_TitleScreen parent = this.parent;
			// The content @resume opens the scenario player in resume mode; any other content is
			// passed on as the script to open.
			boolean f_resume = content.equals("@resume");


			if(f_resume
			&& T07_ScenarioPlayer.isResumeSaved() == false) {  //復帰情報の存在を確認する。

				// With no saved scenario a toast is shown and false is returned, so a touch clears
				// its pressed overlay.
				parent.toast.show(parent.getString(R.string.app_toastMessage_noScenarioResume));

			} else {

				/* ActivityResultにUpdateアクティビティのスイッチを追加
				 */
				Intent intent = new Intent();
				intent.putExtra(parent.getString(R.string.app_intentExtra_changeActivity), parent.getString(R.string.app_activity_T07_ScenarioPlayer));
				if(f_resume) {
					intent.putExtra(parent.getString(R.string.t07_intentExtra_openStyle), parent.getString(R.string.app_string_Resume));

				} else {
					intent.putExtra(parent.getString(R.string.t07_intentExtra_scriptContent), content);
				}
				// The result tells the caller which activity to open next; the fade then finishes
				// this one.
				parent.setResult(RESULT_OK, intent);


				/* 終了
				 */
				parent.fadeOutAndFinish();


				/* 終了
				 */
				result = true;
			}


			return result;
		}



		private boolean runCommand_OPEN_CGMODE(String content) {

			T03_TitleScreen parent = this.parent;


			/* ActivityResultにUpdateアクティビティのスイッチを追加
				 */
				Intent intent = new Intent();
				// Same hand-off as a scenario, naming the CG player and passing the content as its
				// script.
				intent.putExtra(parent.getString(R.string.app_intentExtra_changeActivity), parent.getString(R.string.app_activity_T05_CgmodePlayer));
				intent.putExtra(parent.getString(R.string.t05_intentExtra_scriptContent), content);
				parent.setResult(RESULT_OK, intent);


			/* 終了
			 */
			parent.fadeOutAndFinish();


			return true;
		}



		private boolean runCommand_QUITGAME() {

			// Quitting is only a fade and finish; the result stays whatever was set before, the
			// cancel from onCreate unless a command set another.
			this.parent.fadeOutAndFinish();
			return true;
		}
	}

	/** Handling touch on TitleImage.
	  */
	private class TitleImageOnTouchListener implements View.OnTouchListener {

		/**
		 * Touch index whose press overlay is drawn, or -1 for none.
		 */
		private int drawingIndex = -1;


		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean result = true;


			/* フォーカスが無い時はイベントを消費しない。
			 */
			if(isFocused() == false) {

				// When false is returned on ACTION_DOWN the view gets no further events for that
				// gesture.
				result = false;

			} else {

				/* Command取得
				 */
				int intCommand;
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					
					/* ボタン押下時描画変更
					 */
					float x = (event.getX() / titleImageWidth)  * titleImageBaseWidth;
					float y = (event.getY() / titleImageHeight) * titleImageBaseHeight;
					int index = hgeTitle.getInputTouchIndex(x, y);
					if(index != -1) {
						titleImage.drawOverlayImage(index);
						drawingIndex = index;
					}
					break;
				}

				case MotionEvent.ACTION_UP: {
					float x = (event.getX() / titleImageWidth)  * titleImageBaseWidth;
					float y = (event.getY() / titleImageHeight) * titleImageBaseHeight;
					HgeTitle hgeTitle = T03_TitleScreen.this.hgeTitle;
					int index = hgeTitle.getInputTouchIndex(x, y);
					if(index != -1) {
						String strSoundKey = hgeTitle.getInputTouchSoundKey(index);
						intCommand = hgeTitle.getInputTouchCommand(index);
						String strCmdContent = hgeTitle.getInputTouchCmdContent(index);
						if(strSoundKey != null) hgeSound.play(strSoundKey);
						// A successful command other than NONE keeps the pressed overlay while the
						// fade or next cycle runs; a NONE command, a failed command or a miss
						// falls through to clear it.
						if(eventReader.runCommand(intCommand, strCmdContent) && intCommand != HgeTitle.Command.NONE) break;
					}
					// コマンド未実行時はbreakせず、ACTION_CANCELの処理へ続く。
				}

				case MotionEvent.ACTION_CANCEL: {
					if(drawingIndex != -1) {
						titleImage.clearOverlayImage();
						drawingIndex = -1;
					}
					break;
				}
				
				case MotionEvent.ACTION_MOVE: {
					/* ドラッグ時描画変更
					 */
					float x = (event.getX() / titleImageWidth)  * titleImageBaseWidth;
					float y = (event.getY() / titleImageHeight) * titleImageBaseHeight;
					int index = hgeTitle.getInputTouchIndex(x, y);
					// Dragging swaps the overlay when the finger moves to another area, and clears
					// it when the finger leaves all areas.
					if(index != drawingIndex) {
						HgeImageOverlay titleImage = T03_TitleScreen.this.titleImage;
						if(drawingIndex != -1) titleImage.clearOverlayImage();
						if(index != -1) titleImage.drawOverlayImage(index);
						drawingIndex = index;
					}
					break;
				}

				default:
					// Other actions are consumed without effect.
					result = true;
					break;
				}
			}


			return result;
		}
	}
}
