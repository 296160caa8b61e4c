/*
 * Plays a scenario script full screen from a view tree built in code, reloading the last saved
 * scenario position from the default shared preferences in onStart and writing it back in onStop.
 * When the window gains focus after a start, startEvent decodes the script, loads the message box
 * image and lets EventReader read the events after the saved pause index. EventReader applies
 * buttons, BGM, the main image, text and voice, copies the result into the scenarioSave fields and
 * leaves currentEventType at EVENT_PAUSE. A tap, an AutoMode timer tick or a finished voice moves
 * EVENT_PAUSE to EVENT_UPDATE and calls startEvent again. Dialog owns every popup and reports
 * which one is open, so it can be reopened after a pause or a recreation.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.jalvania.himawari.ndx_nanoha.HgeDialog.ActivityCreateError;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.ActivityRefreshError;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.ContentFileReadError;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.DialogMenu;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.InquireDialog;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.MessageRecentDialog;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.RadioButtonDialog;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.ScriptDecodeError;
import net.jalvania.himawari.ndx_nanoha.HgeDialog.ScriptSourceDialog;
import net.jalvania.himawari.shared.MathManager;

//------------------------------------------------------------------------------------------------//
// T07_ScenarioPlayer                                                                             //
//------------------------------------------------------------------------------------------------//
// Activity; メインのシナリオ再生画面
//------------------------------------------------------------------------------------------------//
public final class T07_ScenarioPlayer extends Activity {
	private static final String CLASS_NAME = "T07_ScenarioPlayer";

	//--------------------------------------------------------------------------------------------//
	// preferences version
	//--------------------------------------------------------------------------------------------//
	private static final int PREFERENCES_VERSION = 20121219;





	//--------------------------------------------------------------------------------------------//
	// インスタンス化する内部クラスは3つ
	//--------------------------------------------------------------------------------------------//
	// AutoMode       自動進行処理用
	// Dialog         全てのダイアログ表示用
	// EventReader    シナリオ再生用
	//--------------------------------------------------------------------------------------------//

	//--------------------------------------------------------------------------------------------//
	// イベントフラグ定数群
	//--------------------------------------------------------------------------------------------//
	// イベント処理に使用する内部フラグ
	//--------------------------------------------------------------------------------------------//
	private static final int EVENT_NONE =          0; // 停止
	/**
	 * Values of currentEventType. onResume turns EVENT_NONE into EVENT_CREATE, EVENT_PAUSE into
	 * EVENT_RESUME and EVENT_UPDATE into EVENT_RESUME_UPDATE. A tap or an AutoMode tick turns
	 * EVENT_PAUSE into EVENT_UPDATE. A successful EventReader.refreshComplete always leaves
	 * EVENT_PAUSE.
	 */
	private static final int EVENT_CREATE =      100; // メニューからシナリオ開始
	/**
	 * With a saved pause index of 0 or more, getEventContents only restarts the saved BGM and
	 * voice for this type. It reads no new script event, because the views keep their content
	 * across a pause.
	 */
	private static final int EVENT_RESUME =      200; // アプリ外からレジューム開始
	/**
	 * Advances the script like EVENT_UPDATE, but also restarts the saved BGM when the next event
	 * names none, since onPause stopped and closed the media player.
	 */
	private static final int EVENT_RESUME_UPDATE=290; // レジュームファイルの更新
	/**
	 * Reads the script event at scenarioSavePauseIndex + 1 and applies it on top of the saved
	 * snapshot.
	 */
	private static final int EVENT_UPDATE =      300; // ユーザー操作によるシナリオ開始/更新
	/**
	 * The only state in which taps, the custom buttons and AutoMode ticks may start the next
	 * event. Any other state means an event is still being applied.
	 */
	private static final int EVENT_PAUSE =       900; // 解析停止

	//--------------------------------------------------------------------------------------------//
	// フィールド群
	//--------------------------------------------------------------------------------------------//
	// [Activity内部管理用]
	//   activity
	//   context
	//   procAppHash
	//   handler
	//   dialog
	//   autoMode
	//   eventReader
	//   currentEventType
	//--------------------------------------------------------------------------------------------//
	// [Activity画面管理用]
	//   {layout}
	//   {layout params}
	//--------------------------------------------------------------------------------------------//
	// [Activity処理制御用]
	//   {boolean flags}
	//--------------------------------------------------------------------------------------------//
	// [onRestoreInstanceState用]
	//   {recovery info.}
	//--------------------------------------------------------------------------------------------//
	// [ライブラリー]
	//   hgeScenario (HgeScenario)                     シナリオスクリプト解析ライブラリー
	//   hgeMedia (HgeMediaManager)                    BGM再生用ライブラリー
	//   hgeVoice (HgeVoiceManager)                    ボイス再生用ライブラリー
	//   messageRecent (StringBuilder)                 履歴用の蓄積文字列バッファ(マルチスレッド非対応)
	//--------------------------------------------------------------------------------------------//
	// [animation用]
	//   progressImageDrawable (AnimationDrawable)     プログレスバーのアニメーション
	//   progressImageAnimStarted (boolean)            アニメーションが開始しているか
	//--------------------------------------------------------------------------------------------//
	// [共通アプリプリファレンス項目]
	//   {gameinfo data ...}
	//   {preferences fields ...}
	//--------------------------------------------------------------------------------------------//
	private static T07_ScenarioPlayer activity;
	//
	private Context context;
	/**
	 * Copied from HgeStatic.latestAppHash in initialize. onStop writes the resume preferences only
	 * while the two values are still equal, so an instance tied to older app state never
	 * overwrites them.
	 */
	private long procAppHash;
	/**
	 * Created in initialize on the thread that runs onCreate. It is shared with mainImage, the BGM
	 * and voice managers and the dialogs, and AutoMode posts its timer ticks back through it.
	 */
	private Handler handler;
	Dialog dialog;
	private AutoMode autoMode;
	private EventReader eventReader;
	/**
	 * One of the EVENT_ constants. It is read by every click listener and by EventReader to decide
	 * whether to start a new event and what to read.
	 */
	private int currentEventType;
	//
	private RelativeLayout mainLayout;
	/**
	 * All views are created in initialize with zero-size layout params. onWindowFocusChanged gives
	 * them real sizes once mainLayout has been measured.
	 */
	private ImageButton autoModeButton, msgRecentButton;
	private HgeImageButton customLbButton, customRbButton;
	private RelativeLayout centerLayout;
	private HgeImageSwitcher mainImage, messageImage;
	private ImageView progressImage;
	private HgeTextSwitcher messageText;
	//
	private boolean f_created, 
					f_paused,
					f_starting,
					f_finishing;
	//
	private float dipMagnification,
				  dipToPxScale;
	/**
	 * Pixel sizes derived in onWindowFocusChanged from the measured mainLayout. They stay 0 until
	 * that first pass, and the dialogs take their widths and heights from them.
	 */
	private int mainLayoutWidth, 
				mainLayoutHeight,
				buttonsSquareSize,
				messageImageWidth,
				messageTextWidth,
				dialogBaseWidth,
				dialogBaseHeight;
	/**
	 * Height-per-width ratios read in onCreate from the gameinfo image entries.
	 * onWindowFocusChanged computes each height as ceil(width × ratio).
	 */
	private float mainImageAspectXtoY,
				  messageImageAspectXtoY,
				  messageImageWideAspectXtoY;
	/**
	 * Set by onWindowFocusChanged. Wide means the flatter message box image was needed to fit;
	 * overlay means even that overflowed and the box is pulled up over the main image.
	 */
	private boolean messageImageWide, 
					messageImageOverlay;
	//
	private int restore_dialogKey;
	/**
	 * Dialog key, dialog position and auto mode flag carried across onPause or
	 * onRestoreInstanceState. The next focused start applies them in onWindowFocusChanged.
	 */
	private float restore_dialogPosition;
	private boolean restore_autoModeEnabled;
	//
	private HgeScenario hgeScenario;
	/**
	 * Created near the end of onCreate's try block. They stay null if an earlier step threw, which
	 * is why onDestroy checks each one.
	 */
	private HgeMediaManager hgeMedia;
	private HgeVoiceManager hgeVoice;
	private StringBuilder messageRecent;
	//
	private AnimationDrawable progressImageDrawable;
	/**
	 * Becomes true only when the delayed fade-in of the spinner has finished. The stop and cancel
	 * methods then fade it out instead of just hiding it.
	 */
	private boolean progressImageAnimStarted;
	//
	private String  scenarioScriptContent,
					scenarioSaveBgmName,
					scenarioSaveImageName,
					scenarioSaveMessage,
					scenarioSaveVoiceName,
					scenarioSaveLbBtnImgKey,
					scenarioSaveLbBtnPrsImgKey,
					scenarioSaveLbBtnScrContent,
					scenarioSaveRbBtnImgKey,
					scenarioSaveRbBtnPrsImgKey,
					scenarioSaveRbBtnScrContent;
	/**
	 * Snapshot of what the screen shows, committed by EventReader.refreshComplete, written to
	 * preferences in onStop and read back in onStart. Boxed types let null mean that no BGM,
	 * voice, image or button key is set.
	 */
	private Boolean scenarioSaveBgmLooping;
	private Float   scenarioSaveBgmVolCtrl,
					scenarioSaveVoiceVolCtrl;
	/**
	 * scenarioSavePauseIndex is -1 for a fresh start and null once the script has ended or jumped
	 * to another target. Any other value is the event index reached; the next update reads from
	 * that index plus one.
	 */
	private Integer scenarioSavePauseIndex,
					scenarioSaveBgmPosition,
					scenarioSaveLbBtnScrType,
					scenarioSaveRbBtnScrType;
	
	//--------------------------------------------------------------------------------------------//
	// フィールド初期化
	//--------------------------------------------------------------------------------------------//
	private void initialize() {
		// Builds the whole view tree and resets every field. onCreate calls it before its try
		// block, so the views, Dialog, AutoMode and EventReader exist even when the later setup
		// fails, and onDestroy can release them.
		Handler handler = new Handler();
		RelativeLayout   mainLayout   = new RelativeLayout(this);
		ImageButton      autoModeButton,
			  			 msgRecentButton;
		HgeImageButton   customLbButton,
						 customRbButton;
		RelativeLayout   centerLayout = new RelativeLayout(this);
		HgeImageSwitcher mainImage = new HgeImageSwitcher(this, handler);
		ImageView        progressImage = new ImageView(this);
		HgeImageSwitcher messageImage = new HgeImageSwitcher(this);
		HgeTextSwitcher  messageText  = new HgeTextSwitcher(this);
		//
		autoModeButton=new ImageButton(this,null,R.style.HgeImageButton);
		msgRecentButton=new ImageButton(this,null,R.style.HgeImageButton);
		customLbButton = new HgeImageButton(this);
		customRbButton = new HgeImageButton(this);
		//
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		//
		autoModeButton.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		autoModeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		autoModeButton.setScaleType(ImageView.ScaleType.CENTER);
		//
		msgRecentButton.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		msgRecentButton.setBackgroundColor(Color.TRANSPARENT);
		msgRecentButton.setScaleType(ImageView.ScaleType.CENTER);
		//
		customLbButton.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		customLbButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		customLbButton.setScaleType(ImageView.ScaleType.CENTER);
		//
		customRbButton.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		customRbButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		customRbButton.setScaleType(ImageView.ScaleType.CENTER);
		//
		centerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		centerLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		centerLayout.setGravity(Gravity.CENTER);
		//
		mainImage.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		mainImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mainImage.setScaleType(ImageView.ScaleType.CENTER);
		//
		progressImage.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		progressImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// onCreate casts this drawable to AnimationDrawable and uses it as the loading spinner
		// shown while the main image decodes.
		progressImage.setImageResource(android.R.drawable.ic_popup_sync);
		progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
		//
		messageImage.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		messageImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
		messageImage.setScaleType(ImageView.ScaleType.CENTER);
		//
		messageText.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		messageText.setBackgroundColor(Color.argb(0, 0, 0, 0));
		//
		centerLayout.addView(mainImage);
		centerLayout.addView(progressImage);
		centerLayout.addView(messageImage);
		centerLayout.addView(messageText);
		//
		mainLayout.addView(autoModeButton);
		mainLayout.addView(msgRecentButton);
		mainLayout.addView(customLbButton);
		mainLayout.addView(customRbButton);
		// centerLayout fills the parent and is added last, so it draws above the four corner
		// buttons.
		mainLayout.addView(centerLayout);
		// requestWindowFeature in onCreate runs before this call, as Android requires a window
		// feature to be set before the content view.
		setContentView(mainLayout);
		//
		f_created = false;
		f_paused = false;
		f_starting = false;
		f_finishing = false;
		//
		dipMagnification = 0.0f;
		dipToPxScale = 0.0f;
		mainLayoutWidth = 0;
		mainLayoutHeight = 0;
		buttonsSquareSize = 0;
		messageImageWidth = 0;
		messageTextWidth = 0;
		dialogBaseWidth = 0;
		dialogBaseHeight = 0;
		mainImageAspectXtoY = 0.0f;
		messageImageAspectXtoY = 0.0f;
		messageImageWideAspectXtoY = 0.0f;
		messageImageWide = false;
		messageImageOverlay = false;
		//
		scenarioScriptContent = null;
		scenarioSaveBgmName = null;
		scenarioSaveBgmLooping = null;
		scenarioSaveBgmVolCtrl = null;
		scenarioSaveBgmPosition = null;
		scenarioSaveImageName = null;
		scenarioSaveMessage = null;
		scenarioSaveVoiceName = null;
		scenarioSaveVoiceVolCtrl = null;
		scenarioSaveLbBtnImgKey = null;
		scenarioSaveLbBtnPrsImgKey = null;
		scenarioSaveLbBtnScrType = null;
		scenarioSaveLbBtnScrContent = null;
		scenarioSaveRbBtnImgKey = null;
		scenarioSaveRbBtnPrsImgKey = null;
		scenarioSaveRbBtnScrType = null;
		scenarioSaveRbBtnScrContent = null;
		scenarioSavePauseIndex = null;
		//
		hgeScenario = null;
		hgeMedia = null;
		hgeVoice = null;
		messageRecent = null;
		//
		progressImageDrawable = null;
		progressImageAnimStarted = false;
		//
		context = this;
		// Remembers the app state this instance belongs to; onStop compares it again before
		// saving.
		procAppHash = HgeStatic.latestAppHash;
		this.handler = handler;
		// Dialog, AutoMode and EventReader each keep a reference to this activity and read and
		// write its fields directly.
		dialog = new Dialog(this);
		autoMode = new AutoMode(this);
		eventReader = new EventReader(this);
		currentEventType = EVENT_NONE;
		//
		restore_dialogKey = Dialog.KEY_NONE;
		restore_dialogPosition = 0.0f;
		restore_autoModeEnabled = false;
		//
		this.mainLayout = mainLayout;
		this.autoModeButton = autoModeButton;
		this.msgRecentButton = msgRecentButton;
		this.customLbButton = customLbButton;
		this.customRbButton = customRbButton;
		this.centerLayout = centerLayout;
		this.mainImage = mainImage;
		this.progressImage = progressImage;
		this.messageImage = messageImage;
		this.messageText = messageText;
		//
		activity = this;
	}

	//--------------------------------------------------------------------------------------------//
	// レジュームファイル保存確認
	//--------------------------------------------------------------------------------------------//
	public static boolean isResumeSaved() {
		// Reports whether a resume point exists. While a live instance has finished starting and
		// is paused, its in-memory snapshot decides, because it can be newer than the stored one
		// between onPause and onStop. Otherwise the stored script content decides.
		Context context = null;
		T07_ScenarioPlayer activity = T07_ScenarioPlayer.activity;
		if (activity != null) {
			if (activity.isCreated() && !activity.isStarting() && activity.isPaused()) {
				return (activity.scenarioScriptContent != null &&
					activity.scenarioSavePauseIndex != null);
			}
			// For a live instance that is not in that paused state, only its context is used, to
			// read the preferences.
			context = activity.context;
		}
		// With no live instance the application's root activity supplies the context.
		if (context == null) context = AppMain.activity;
		//
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
		String scriptContent = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioScriptContent), "");
		// onStop stores "" as the script whenever there is no pause index, so an empty value means
		// nothing to resume.
		return scriptContent.length() != 0;
	}



	//--------------------------------------------------------------------------------------------//
	// 本体初期化
	//--------------------------------------------------------------------------------------------//
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which initialize calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//
		initialize();
		// Stays the result unless MainLayoutFinishAnimListener later sets RESULT_OK with a
		// follow-up target.
		setResult(RESULT_CANCELED);
		//
		f_starting = true;
		try {
			// finish() adds the force-finish extra because AppMain.activity is null. The throw
			// skips the rest of setup and leaves f_created false.
			if (AppMain.activity == null) {
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}
			if (HgeStatic.gameEngine == null) {
				throw new NullPointerException("gameEngine == null");
			}
			//
			Handler handler = this.handler;
			HgeBitmapDecoder bitmapDecoder = new HgeBitmapDecoder();
			setRequestedOrientation(AppMain.screenOrientation);
			//
			Resources res=getResources();
			float dipMagnification=HgeStatic.getDipMagnification(res);
			float dipToPxScale=res.getDisplayMetrics().density;
			this.dipMagnification=dipMagnification;
			this.dipToPxScale=dipToPxScale;
			//
			RelativeLayout mainLayout = this.mainLayout;
			mainLayout.setOnClickListener(new MainLayoutOnClickListener());
			mainLayout.setKeepScreenOn(false);
			mainLayout.setVisibility(RelativeLayout.INVISIBLE);
			mainLayoutWidth = 0;
			mainLayoutHeight = 0;
			// Corner button size in pixels is 60 × dipMagnification × display density; for example
			// 1.0 × 2.0 gives 120 px.
			int buttonsSquareSize = (int)(60.0f * dipMagnification * dipToPxScale);
			this.buttonsSquareSize = buttonsSquareSize;
			//
			ImageButton autoModeButton = this.autoModeButton;
			autoModeButton.setOnClickListener(new AutoModeButtonOnClickListener());
			//
			ImageButton msgRecentButton=this.msgRecentButton;
			msgRecentButton.setOnClickListener(new MsgRecentButtonOnClickListener());
			//
			HgeImageButton customLbButton = this.customLbButton;
			customLbButton.setOnClickListener(new CustomLbButtonOnClickListener());
			customLbButton.setDecodeBaseSize(buttonsSquareSize, buttonsSquareSize);
			// Button images are decoded into the square at 0.8 of its size, aligned to the same
			// corner as the button's layout rules.
			customLbButton.setDecodeBaseScale(0.8f, HgeImageButton.ALIGN_LEFT | HgeImageButton.ALIGN_BOTTOM);
			// Hidden until a scenario event supplies an image key or a script for the button.
			customLbButton.setVisibility(HgeImageButton.INVISIBLE);
			//
			HgeImageButton customRbButton = this.customRbButton;
			customRbButton.setOnClickListener(new CustomRbButtonOnClickListener());
			customRbButton.setDecodeBaseSize(buttonsSquareSize, buttonsSquareSize);
			customRbButton.setDecodeBaseScale(0.8f, HgeImageButton.ALIGN_RIGHT | HgeImageButton.ALIGN_BOTTOM);
			customRbButton.setVisibility(HgeImageButton.INVISIBLE);
			//
			HgeImageSwitcher mainImage = this.mainImage;
			mainImage.setOnClickListener(new MainImageOnClickListener());
			//
			bitmapDecoder.setOptionsByGameinfoContent(HgeStatic.scenarioImageBase);
			this.mainImageAspectXtoY=bitmapDecoder.getAspectXtoY();
			//
			ImageView progressImage = this.progressImage;
			progressImage.setVisibility(ImageView.INVISIBLE);
			// progressImageDrawable drives the spinner frames started and stopped by
			// progressImageAnimStart, progressImageAnimStop and progressImageAnimCancel.
			progressImageDrawable = (AnimationDrawable)progressImage.getDrawable();
			//
			HgeImageSwitcher messageImage = this.messageImage;
			messageImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
			messageImage.setAnimateFirst(false);
			messageImage.setOnClickListener(new MessageImageOnClickListener());
			messageImage.setVisibility(HgeImageSwitcher.VISIBLE);
			//
			bitmapDecoder.setOptionsByGameinfoContent(HgeStatic.messageImage);
			this.messageImageAspectXtoY=bitmapDecoder.getAspectXtoY();
			bitmapDecoder.setOptionsByGameinfoContent(HgeStatic.messageImageWide);
			this.messageImageWideAspectXtoY=bitmapDecoder.getAspectXtoY();
			//
			HgeTextSwitcher messageText = this.messageText;
			messageText.setChangeAnimation(HgeTextSwitcher.ChangeAnimation.CROSSFADE, HgeStatic.messageTextFadeInOutTime);
			messageText.setVisibility(HgeTextSwitcher.VISIBLE);
			messageText.setTypeface(HgeStatic.messageTextFont);
			messageText.setLineSpacing(HgeStatic.messageTextLineSpacing);
			// Font size and back-text depth are scaled by dipMagnification, like every other size
			// on this screen.
			messageText.setTextSizeDip(HgeStatic.messageTextFontSize * dipMagnification);
			messageText.setTextColors(HgeStatic.messageForeTextColor, HgeStatic.messageBackTextColor);
			messageText.setBackTextDepthDip(HgeStatic.messageBackTextDepth * dipMagnification);
			//
			HgeVoiceManager hgeVoice = new HgeVoiceManager(handler);
			this.hgeVoice = hgeVoice;
			AutoMode autoMode = this.autoMode;
			// A finished voice schedules the next auto tick through VoiceAfterRunnable, and a
			// voice error stops auto mode.
			hgeVoice.setCompletionCallback(autoMode.new VoiceAfterRunnable());
			hgeVoice.setErrorCallback(autoMode.new VoiceErrorRunnable());
			//
			hgeScenario = new HgeScenario();
			hgeMedia = new HgeMediaManager(handler);
			this.messageRecent = new StringBuilder();
			//
			f_created = true;
		} catch(Exception e) {e.printStackTrace();
			f_created = false;
		}
	}

	//--------------------------------------------------------------------------------------------//
	// 本体解放
	//--------------------------------------------------------------------------------------------//
	@Override protected void onDestroy() {
		// Dialogs are dismissed before the views and players they use are released.
		dialog.dismiss();
		//
		customLbButton.recycle();
		customRbButton.recycle();
		messageText.recycle();
		messageImage.recycle();
		mainImage.recycle();
		//
		HgeVoiceManager hgeVoice = this.hgeVoice;
		HgeMediaManager hgeMedia = this.hgeMedia;
		HgeScenario hgeScenario = this.hgeScenario;
		// Null checks cover an onCreate that threw before these objects were created.
		if (hgeVoice != null) {
			hgeVoice.release();
		}
		if (hgeMedia != null) {
			hgeMedia.close();
		}
		if (hgeScenario != null) {
			hgeScenario.close();
		}
		//
		T07_ScenarioPlayer.activity = null;
		super.onDestroy();
	}

	//--------------------------------------------------------------------------------------------//
	// 途中終了 オーバーライド
	//--------------------------------------------------------------------------------------------//
	@Override public void finish() {
		// With the app root or the game engine gone, the CANCELED result gets the force-finish
		// extra. Any result set earlier is replaced in that case.
		if (AppMain.activity == null || HgeStatic.gameEngine == null) {
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.app_intentExtra_forceFinish), true);
			setResult(RESULT_CANCELED, intent);
		}
		super.finish();
	}

	//--------------------------------------------------------------------------------------------//
	// アクティビティ再開時
	//--------------------------------------------------------------------------------------------//
	@Override protected void onRestart() {
		super.onRestart();
		//
		f_starting = true;
		try {
			if (AppMain.activity == null) {
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}
			if (HgeStatic.gameEngine == null) {
				throw new NullPointerException("gameEngine == null");
			}
		} catch(NullPointerException e) {e.printStackTrace();
			f_created = false;
		}
	}

	//--------------------------------------------------------------------------------------------//
	// アプリ表示なら 
	//--------------------------------------------------------------------------------------------//
	@Override protected void onStart() {
		super.onStart();
		f_starting = true;
		//
		String pref_scenarioScriptContent = "";
		String pref_scenarioSaveBgmName = "";
		boolean pref_scenarioSaveBgmLooping = false;
		float pref_scenarioSaveBgmVolCtrl = 1.0f;
		int pref_scenarioSaveBgmPosition = -1;
		String pref_scenarioSaveImageName = "";
		String pref_scenarioSaveMessage = "";
		String pref_scenarioSaveVoiceName = "";
		float pref_scenarioSaveVoiceVolCtrl = 1.0f;
		String pref_scenarioSaveLbBtnImgKey = "";
		String pref_scenarioSaveLbBtnPrsImgKey = "";
		int pref_scenarioSaveLbBtnScrType = HgeScenario.ScriptType.NONE;
		String pref_scenarioSaveLbBtnScrContent = "";
		String pref_scenarioSaveRbBtnImgKey = "";
		String pref_scenarioSaveRbBtnPrsImgKey = "";
		int pref_scenarioSaveRbBtnScrType = HgeScenario.ScriptType.NONE;
		String pref_scenarioSaveRbBtnScrContent = "";
		int pref_scenarioSavePauseIndex = -1;
		if (isCreated()) {
			Intent intent   = getIntent();
			String openStyle = intent.getStringExtra(getString(R.string.t07_intentExtra_openStyle));
			String newScriptContent = intent.getStringExtra(getString(R.string.t07_intentExtra_scriptContent));
			// Opening as New takes the script from the intent and starts at pause index -1. The
			// extra is then rewritten to Resume, so a later onStart after onRestart reloads the
			// saved position from preferences instead of restarting.
			if (openStyle.equals(getString(R.string.app_string_New))) {
				intent.putExtra(getString(R.string.t07_intentExtra_openStyle), getString(R.string.app_string_Resume));
				if (newScriptContent != null) pref_scenarioScriptContent = newScriptContent;
			} else {
				Context context = this.context;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				try {
					pref_scenarioScriptContent = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioScriptContent), pref_scenarioScriptContent);
					// On a version mismatch only the script content is taken. The pause index
					// stays -1, so the stored script restarts from its first event after a toast.
					if (pref.getInt(HgeStatic.getReferenceString(context, R.string.t07_preferencesVersion), 0) != PREFERENCES_VERSION) {
						Toast.makeText(this, getString(R.string.app_toastMessage_discordResumeVer), Toast.LENGTH_LONG).show();
					} else {
						pref_scenarioSaveBgmName = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmName), pref_scenarioSaveBgmName);
						pref_scenarioSaveBgmLooping = pref.getBoolean(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmLooping), pref_scenarioSaveBgmLooping);
						pref_scenarioSaveBgmVolCtrl = pref.getFloat(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmVolCtrl), pref_scenarioSaveBgmVolCtrl);
						pref_scenarioSaveBgmPosition = pref.getInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmPosition), pref_scenarioSaveBgmPosition);
						pref_scenarioSaveImageName = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveImageName), pref_scenarioSaveImageName);
						pref_scenarioSaveMessage = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveMessage), pref_scenarioSaveMessage);
						pref_scenarioSaveVoiceName = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveVoiceName), pref_scenarioSaveVoiceName);
						pref_scenarioSaveVoiceVolCtrl = pref.getFloat(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveVoiceVolCtrl), pref_scenarioSaveVoiceVolCtrl);
						pref_scenarioSaveLbBtnImgKey = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnImgKey), pref_scenarioSaveLbBtnImgKey);
						pref_scenarioSaveLbBtnPrsImgKey = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnPrsImgKey), pref_scenarioSaveLbBtnPrsImgKey);
						pref_scenarioSaveLbBtnScrType = pref.getInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnScrType), pref_scenarioSaveLbBtnScrType);
						pref_scenarioSaveLbBtnScrContent = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnScrContent), pref_scenarioSaveLbBtnScrContent);
						pref_scenarioSaveRbBtnImgKey = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnImgKey), pref_scenarioSaveRbBtnImgKey);
						pref_scenarioSaveRbBtnPrsImgKey = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnPrsImgKey), pref_scenarioSaveRbBtnPrsImgKey);
						pref_scenarioSaveRbBtnScrType = pref.getInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnScrType), pref_scenarioSaveRbBtnScrType);
						pref_scenarioSaveRbBtnScrContent = pref.getString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnScrContent), pref_scenarioSaveRbBtnScrContent);
						pref_scenarioSavePauseIndex = pref.getInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSavePauseIndex), pref_scenarioSavePauseIndex);
					}
				} catch(Exception e) {e.printStackTrace();
					pref_scenarioScriptContent = "";
				}
			}
		}
		this.scenarioScriptContent = pref_scenarioScriptContent;
		// Pause index -1 is a fresh start. Everything is cleared, but the message is "" and not
		// null, because getEventContents calls length() on it, and the script types are NONE and
		// not null, because the click listeners and getEventContents unbox them.
		if (pref_scenarioSavePauseIndex == -1) {
			this.scenarioSaveBgmName = null;
			this.scenarioSaveBgmLooping = null;
			this.scenarioSaveBgmVolCtrl = null;
			this.scenarioSaveBgmPosition = null;
			this.scenarioSaveImageName = null;
			this.scenarioSaveMessage = "";
			this.scenarioSaveVoiceName = null;
			this.scenarioSaveVoiceVolCtrl = null;
			this.scenarioSaveLbBtnImgKey = null;
			this.scenarioSaveLbBtnPrsImgKey = null;
			this.scenarioSaveLbBtnScrType = HgeScenario.ScriptType.NONE;
			this.scenarioSaveLbBtnScrContent = null;
			this.scenarioSaveRbBtnImgKey = null;
			this.scenarioSaveRbBtnPrsImgKey = null;
			this.scenarioSaveRbBtnScrType = HgeScenario.ScriptType.NONE;
			this.scenarioSaveRbBtnScrContent = null;
			this.scenarioSavePauseIndex = -1;
		} else {
			// An empty BGM name in preferences means no music; its looping, volume and position
			// are dropped with it.
			if (pref_scenarioSaveBgmName.length() == 0) {
				this.scenarioSaveBgmName = null;
				this.scenarioSaveBgmLooping = null;
				this.scenarioSaveBgmVolCtrl = null;
				this.scenarioSaveBgmPosition = null;
			} else {
				this.scenarioSaveBgmName = pref_scenarioSaveBgmName;
				this.scenarioSaveBgmLooping = pref_scenarioSaveBgmLooping;
				this.scenarioSaveBgmVolCtrl = pref_scenarioSaveBgmVolCtrl;
				this.scenarioSaveBgmPosition = pref_scenarioSaveBgmPosition;
			}
			if (pref_scenarioSaveImageName.length() == 0) {
				this.scenarioSaveImageName = null;
			} else {
				this.scenarioSaveImageName = pref_scenarioSaveImageName;
			}
			// Voice name and voice volume are kept or dropped together in the same way.
			if (pref_scenarioSaveVoiceName.length() == 0) {
				this.scenarioSaveVoiceName = null;
				this.scenarioSaveVoiceVolCtrl = null;
			} else {
				this.scenarioSaveVoiceName = pref_scenarioSaveVoiceName;
				this.scenarioSaveVoiceVolCtrl = pref_scenarioSaveVoiceVolCtrl;
			}
			if (pref_scenarioSaveLbBtnImgKey.length() == 0) {
				this.scenarioSaveLbBtnImgKey = null;
			} else {
				this.scenarioSaveLbBtnImgKey = pref_scenarioSaveLbBtnImgKey;
			}
			if (pref_scenarioSaveLbBtnPrsImgKey.length() == 0) {
				this.scenarioSaveLbBtnPrsImgKey = null;
			} else {
				this.scenarioSaveLbBtnPrsImgKey = pref_scenarioSaveLbBtnPrsImgKey;
			}
			if (pref_scenarioSaveRbBtnImgKey.length() == 0) {
				this.scenarioSaveRbBtnImgKey = null;
			} else {
				this.scenarioSaveRbBtnImgKey = pref_scenarioSaveRbBtnImgKey;
			}
			if (pref_scenarioSaveRbBtnPrsImgKey.length() == 0) {
				this.scenarioSaveRbBtnPrsImgKey = null;
			} else {
				this.scenarioSaveRbBtnPrsImgKey = pref_scenarioSaveRbBtnPrsImgKey;
			}
			// Script types and contents are taken as stored, including empty strings.
			this.scenarioSaveLbBtnScrType = pref_scenarioSaveLbBtnScrType;
			this.scenarioSaveLbBtnScrContent = pref_scenarioSaveLbBtnScrContent;
			this.scenarioSaveRbBtnScrType = pref_scenarioSaveRbBtnScrType;
			this.scenarioSaveRbBtnScrContent = pref_scenarioSaveRbBtnScrContent;
			this.scenarioSaveMessage = pref_scenarioSaveMessage;
			this.scenarioSavePauseIndex = pref_scenarioSavePauseIndex;
		}
	}

	//--------------------------------------------------------------------------------------------//
	// アプリ非表示に
	//--------------------------------------------------------------------------------------------//
	@Override protected void onStop() {
		// Mirrors onStart: each null field becomes the same default that onStart reads as nothing
		// saved, so every key is always written.
		String pref_scenarioScriptContent = "";
		String pref_scenarioSaveBgmName = "";
		boolean pref_scenarioSaveBgmLooping = false;
		float pref_scenarioSaveBgmVolCtrl = 1.0f;
		int pref_scenarioSaveBgmPosition = -1;
		String pref_scenarioSaveImageName = "";
		String pref_scenarioSaveMessage = "";
		String pref_scenarioSaveVoiceName = "";
		float pref_scenarioSaveVoiceVolCtrl = 1.0f;
		String pref_scenarioSaveLbBtnImgKey = "";
		String pref_scenarioSaveLbBtnPrsImgKey = "";
		int pref_scenarioSaveLbBtnScrType = HgeScenario.ScriptType.NONE;
		String pref_scenarioSaveLbBtnScrContent = "";
		String pref_scenarioSaveRbBtnImgKey = "";
		String pref_scenarioSaveRbBtnPrsImgKey = "";
		int pref_scenarioSaveRbBtnScrType = HgeScenario.ScriptType.NONE;
		String pref_scenarioSaveRbBtnScrContent = "";
		int pref_scenarioSavePauseIndex = -1;
		//
		String scenarioScriptContent = this.scenarioScriptContent;
		String scenarioSaveBgmName = this.scenarioSaveBgmName;
		Boolean scenarioSaveBgmLooping = this.scenarioSaveBgmLooping;
		Float scenarioSaveBgmVolCtrl = this.scenarioSaveBgmVolCtrl;
		Integer scenarioSaveBgmPosition = this.scenarioSaveBgmPosition;
		String scenarioSaveImageName = this.scenarioSaveImageName;
		String scenarioSaveMessage = this.scenarioSaveMessage;
		String scenarioSaveVoiceName = this.scenarioSaveVoiceName;
		Float scenarioSaveVoiceVolCtrl = this.scenarioSaveVoiceVolCtrl;
		String scenarioSaveLbBtnImgKey = this.scenarioSaveLbBtnImgKey;
		String scenarioSaveLbBtnPrsImgKey = this.scenarioSaveLbBtnPrsImgKey;
		Integer scenarioSaveLbBtnScrType = this.scenarioSaveLbBtnScrType;
		String scenarioSaveLbBtnScrContent = this.scenarioSaveLbBtnScrContent;
		String scenarioSaveRbBtnImgKey = this.scenarioSaveRbBtnImgKey;
		String scenarioSaveRbBtnPrsImgKey = this.scenarioSaveRbBtnPrsImgKey;
		Integer scenarioSaveRbBtnScrType= this.scenarioSaveRbBtnScrType;
		String scenarioSaveRbBtnScrContent = this.scenarioSaveRbBtnScrContent;
		Integer scenarioSavePauseIndex = this.scenarioSavePauseIndex;
		//
		if (scenarioScriptContent != null && scenarioSavePauseIndex != null) pref_scenarioScriptContent = scenarioScriptContent;
		if (scenarioSaveBgmName != null) pref_scenarioSaveBgmName = scenarioSaveBgmName;
		if (scenarioSaveBgmLooping != null) pref_scenarioSaveBgmLooping = scenarioSaveBgmLooping;
		if (scenarioSaveBgmVolCtrl != null) pref_scenarioSaveBgmVolCtrl = scenarioSaveBgmVolCtrl;
		if (scenarioSaveBgmPosition != null) pref_scenarioSaveBgmPosition = scenarioSaveBgmPosition;
		if (scenarioSaveImageName != null) pref_scenarioSaveImageName = scenarioSaveImageName;
		if (scenarioSaveMessage != null) pref_scenarioSaveMessage = scenarioSaveMessage;
		if (scenarioSaveVoiceName != null) pref_scenarioSaveVoiceName = scenarioSaveVoiceName;
		if (scenarioSaveVoiceVolCtrl != null) pref_scenarioSaveVoiceVolCtrl = scenarioSaveVoiceVolCtrl;
		if (scenarioSaveLbBtnImgKey != null) pref_scenarioSaveLbBtnImgKey = scenarioSaveLbBtnImgKey;
		if (scenarioSaveLbBtnPrsImgKey != null) pref_scenarioSaveLbBtnPrsImgKey = scenarioSaveLbBtnPrsImgKey;
		if (scenarioSaveLbBtnScrType != null) pref_scenarioSaveLbBtnScrType = scenarioSaveLbBtnScrType;
		if (scenarioSaveLbBtnScrContent != null) pref_scenarioSaveLbBtnScrContent = scenarioSaveLbBtnScrContent;
		if (scenarioSaveRbBtnImgKey != null) pref_scenarioSaveRbBtnImgKey = scenarioSaveRbBtnImgKey;
		if (scenarioSaveRbBtnPrsImgKey != null) pref_scenarioSaveRbBtnPrsImgKey = scenarioSaveRbBtnPrsImgKey;
		if (scenarioSaveRbBtnScrType != null) pref_scenarioSaveRbBtnScrType = scenarioSaveRbBtnScrType;
		if (scenarioSaveRbBtnScrContent != null) pref_scenarioSaveRbBtnScrContent = scenarioSaveRbBtnScrContent;
		if (scenarioSavePauseIndex != null) pref_scenarioSavePauseIndex = scenarioSavePauseIndex;
		//
		if (this.isCreated() && this.procAppHash == HgeStatic.latestAppHash) {
			Context context = this.context;
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor=pref.edit();
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t07_preferencesVersion), PREFERENCES_VERSION);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioScriptContent), pref_scenarioScriptContent);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmName), pref_scenarioSaveBgmName);
			editor.putBoolean(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmLooping), pref_scenarioSaveBgmLooping);
			editor.putFloat(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmVolCtrl), pref_scenarioSaveBgmVolCtrl);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveBgmPosition), pref_scenarioSaveBgmPosition);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveImageName), pref_scenarioSaveImageName);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveMessage), pref_scenarioSaveMessage);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveVoiceName), pref_scenarioSaveVoiceName);
			editor.putFloat(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveVoiceVolCtrl), pref_scenarioSaveVoiceVolCtrl);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnImgKey), pref_scenarioSaveLbBtnImgKey);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnPrsImgKey), pref_scenarioSaveLbBtnPrsImgKey);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnScrType), pref_scenarioSaveLbBtnScrType);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveLbBtnScrContent), pref_scenarioSaveLbBtnScrContent);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnImgKey), pref_scenarioSaveRbBtnImgKey);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnPrsImgKey), pref_scenarioSaveRbBtnPrsImgKey);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnScrType), pref_scenarioSaveRbBtnScrType);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t07_scenarioSaveRbBtnScrContent), pref_scenarioSaveRbBtnScrContent);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t07_scenarioSavePauseIndex), pref_scenarioSavePauseIndex);
			// commit writes synchronously before the shared user preferences are saved.
			editor.commit();
			HgeStatic.saveUserPreferences();
		}
		super.onStop();
	}

	//--------------------------------------------------------------------------------------------//
	// インスタンス復帰時のリスナー
	//--------------------------------------------------------------------------------------------//
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart and before onResume. It keeps the dialog key, dialog position and
		// auto mode flag in the restore_ fields for onWindowFocusChanged, and replaces the message
		// history.
		int state_dialogKey = Dialog.KEY_NONE;
		float state_dialogPosition = 0.0f;
		String state_msgRecentString;
		boolean state_autoModeEnabled = false;
		//
		state_dialogKey = savedInstanceState.getInt(getString(R.string.t07_state_dialogKey), state_dialogKey);
		state_dialogPosition = savedInstanceState.getFloat(getString(R.string.t07_state_dialogPosition), state_dialogPosition);
		state_msgRecentString = savedInstanceState.getString(getString(R.string.t07_state_msgRecentString));
		state_autoModeEnabled = savedInstanceState.getBoolean(getString(R.string.t07_state_autoModeEnabled), state_autoModeEnabled);
		//
		this.restore_dialogKey = state_dialogKey;
		this.restore_dialogPosition = state_dialogPosition;
		this.restore_autoModeEnabled = state_autoModeEnabled;
		StringBuilder messageRecent = this.messageRecent;
		// messageRecent is null when onCreate failed before creating it; the history is then
		// dropped.
		if (messageRecent != null) {
			messageRecent.setLength(0);
			if (state_msgRecentString != null) messageRecent.append(state_msgRecentString);
		}
	}

	//--------------------------------------------------------------------------------------------//
	// インスタンス復帰時に使うデータの保存
	//--------------------------------------------------------------------------------------------//
	@Override protected void onSaveInstanceState(Bundle outState) {super.onSaveInstanceState(outState);
		// clear() also removes what super just saved, so only the four values below are kept in
		// the bundle.
		outState.clear();
		int state_dialogKey = Dialog.KEY_NONE;
		float state_dialogPosition = 0.0f;
		String state_msgRecentString = null;
		boolean state_autoModeEnabled;
		//
		if (isStarting()) {
			state_dialogKey = this.restore_dialogKey;
			state_dialogPosition = this.restore_dialogPosition;
			state_autoModeEnabled = this.restore_autoModeEnabled;
		} else {
			Dialog dialog = this.dialog;
			// While an error dialog shows, the key stays KEY_NONE so the error is not reopened as
			// a normal dialog.
			if (!dialog.isErrorShowing()) {
				state_dialogKey = dialog.getKey();
				state_dialogPosition = dialog.getPosition();
			}
			state_autoModeEnabled = this.autoMode.isPlaying();
		}
		//
		StringBuilder messageRecent = this.messageRecent;
		if (messageRecent != null) state_msgRecentString = messageRecent.toString();
		outState.putInt(getString(R.string.t07_state_dialogKey), state_dialogKey);
		outState.putFloat(getString(R.string.t07_state_dialogPosition), state_dialogPosition);
		outState.putString(getString(R.string.t07_state_msgRecentString), state_msgRecentString);
		outState.putBoolean(getString(R.string.t07_state_autoModeEnabled), state_autoModeEnabled);
	}

	//--------------------------------------------------------------------------------------------//
	// アクティビティが表示される時
	//--------------------------------------------------------------------------------------------//
	@Override protected void onResume() {super.onResume();
		// f_starting makes the next focus gain in onWindowFocusChanged run startEvent.
		this.f_paused = false;
		this.f_starting = true;
		// An empty script, for example a New open without a script extra or a failed preference
		// read, counts as a failed creation.
		if (isCreated() && this.scenarioScriptContent.length() == 0) {
			this.f_created = false;
		}
		if (isCreated()) {
			// Maps the state left by the last pause to the resume variant. EVENT_CREATE,
			// EVENT_RESUME and EVENT_RESUME_UPDATE stay as they are, for example when a pause came
			// before an event finished.
			switch (this.currentEventType) {
			case EVENT_NONE:
				this.currentEventType = EVENT_CREATE;
				break;
			case EVENT_UPDATE:
				this.currentEventType = EVENT_RESUME_UPDATE;
				break;
			case EVENT_PAUSE:
				this.currentEventType = EVENT_RESUME;
				break;
			}
		}
		//
		if (isCreated()) {
			// For a fresh start the layout stays hidden until EventReader calls scenarioLayoutOpen
			// to fade it in. A resumed scenario is shown at once.
			if (this.scenarioSavePauseIndex == -1) {
				this.mainLayout.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				this.mainLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		}
		//
		if (!isCreated() && !isFinishing()) {
			this.dialog.showActivityCreateError();
		}
	}

	//--------------------------------------------------------------------------------------------//
	// アクティビティが非表示の時
	//--------------------------------------------------------------------------------------------//
	@Override protected void onPause() {super.onPause();
		// f_paused makes isFocused false and turns every posted image and progress callback into a
		// no-op.
		this.f_paused = true;
		// Auto mode is switched off by a pause, so onSaveInstanceState, which reads
		// autoMode.isPlaying(), also saves it as off.
		this.restore_autoModeEnabled = false;
		this.autoMode.stop();
		//
		HgeMediaManager hgeMedia = this.hgeMedia;
		if (hgeMedia != null) {
			if (hgeMedia.isPlaying()) {
				// The BGM position is saved only while playing. On resume refreshActivity_playBgm
				// resumes with a fade-in when this position is above 0.
				this.scenarioSaveBgmPosition = Integer.valueOf(hgeMedia.getCurrentPosition());
			}
			hgeMedia.stop();
			// The player is closed; the next event reopens it by name through openUnarchiveContent
			// because it is no longer playing.
			hgeMedia.closeAsync(null, null);
		}
		//
		HgeVoiceManager hgeVoice = this.hgeVoice;
		if (hgeVoice != null) {
			hgeVoice.stop();
			hgeVoice.releaseAsync(null, null);
		}
		//
		this.eventReader.asyncInterrupt();
		Dialog dialog = this.dialog;
		// An error dialog is left showing. Any other dialog is remembered, dismissed and the
		// screen hidden, to be reopened when focus returns.
		if (dialog.isErrorShowing()) {
			this.restore_dialogKey = Dialog.KEY_NONE;
		} else {
			this.restore_dialogKey      = dialog.getKey();
			this.restore_dialogPosition = dialog.getPosition();
			this.mainLayout.setVisibility(RelativeLayout.INVISIBLE);
			dialog.dismiss();
		}
		HgeContents.release();
	}

	//--------------------------------------------------------------------------------------------//
	// 状態確認
	//--------------------------------------------------------------------------------------------//
	private boolean isCreated() {
		return this.f_created;
	}
	/**
	 * True only from the first focused startEvent until the next pause or finish. Every user input
	 * handler checks it.
	 */
	private boolean isFocused() {
		return isCreated() && !isPaused() && !isStarting();
	}
	private boolean isPaused() {
		// Counting finishing as paused also blocks input and callbacks during the closing fade.
		return this.f_paused || isFinishing();
	}
	private boolean isStarting() {
		return this.f_starting;
	}
	/**
	 * Also true as soon as fadeOutAndFinish or scenarioLayoutClose has set f_finishing, before
	 * finish() is called.
	 */
	@Override public boolean isFinishing() {
		if (!super.isFinishing()) {
			return this.f_finishing;
		}
		return true;
	}

	//--------------------------------------------------------------------------------------------//
	// ウィンドウのフォーカスが変化した時
	//--------------------------------------------------------------------------------------------//
	// mainLayout のサイズが変化していればレイアウトを再計算
	//--------------------------------------------------------------------------------------------//
	@Override public void onWindowFocusChanged(boolean hasFocus) {super.onWindowFocusChanged(hasFocus);
		// Runs on both focus gain and focus loss. The layout is recomputed whenever the measured
		// size differs from the stored one and the activity is not paused.
		RelativeLayout mainLayout = this.mainLayout;
		int mainLayoutWidth = mainLayout.getWidth();
		int mainLayoutHeight = mainLayout.getHeight();

		if (!isPaused() && (this.mainLayoutWidth != mainLayoutWidth || this.mainLayoutHeight != mainLayoutHeight)) {
			int margin;
			int buttonsSquareSize = this.buttonsSquareSize;
			this.mainLayoutWidth = mainLayoutWidth;
			this.mainLayoutHeight = mainLayoutHeight;
			//
			// AutoMode Button
			RelativeLayout.LayoutParams autoModeButtonParams = new RelativeLayout
				.LayoutParams(buttonsSquareSize, buttonsSquareSize);
			autoModeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			autoModeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			ImageButton autoModeButton = this.autoModeButton;
			autoModeButton.setLayoutParams(autoModeButtonParams);
			autoModeButton.setImageDrawable(
				HgeStatic.getAutoModeOffDrawable(buttonsSquareSize, buttonsSquareSize));
			//
			// MsgRecent Button
			RelativeLayout.LayoutParams msgRecentButtonParams = new RelativeLayout
				.LayoutParams(buttonsSquareSize, buttonsSquareSize);
			msgRecentButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			msgRecentButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ImageButton msgRecentButton = this.msgRecentButton;
			msgRecentButton.setLayoutParams(msgRecentButtonParams);
			msgRecentButton.setImageDrawable(
				HgeStatic.getMsgRecentDrawable(buttonsSquareSize, buttonsSquareSize));
			//
			// LB Button
			RelativeLayout.LayoutParams customLbButtonParams = new RelativeLayout
				.LayoutParams(buttonsSquareSize, buttonsSquareSize);
			customLbButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			customLbButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			this.customLbButton.setLayoutParams(customLbButtonParams);
			//
			// RB Button
			RelativeLayout.LayoutParams customRbButtonParams = new RelativeLayout
				.LayoutParams(buttonsSquareSize, buttonsSquareSize);
			customRbButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			customRbButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			this.customRbButton.setLayoutParams(customRbButtonParams);
			//
			//-------[ centerLayout ]-----------------------------------------------------------------------//
			// center layout
			RelativeLayout centerLayout = this.centerLayout;
			centerLayout.requestLayout();
			//
			// mainImage
			float mainImageAspectXtoY = this.mainImageAspectXtoY;
			int mainImageWidth = mainLayoutWidth;
			// The main image fills the width, unless that makes it too tall. For example, a
			// 1920×1080 layout with ratio 0.75 gives 1920×1440, which is too tall, so it becomes
			// ceil(1080 / 0.75) = 1440 wide and 1080 high.
			int mainImageHeight = MathManager.ceil(mainLayoutWidth * mainImageAspectXtoY);
			if (mainImageHeight > mainLayoutHeight) {
				mainImageWidth = MathManager.ceil(mainLayoutHeight / mainImageAspectXtoY);
				mainImageHeight = mainLayoutHeight;
			}
			HgeImageSwitcher mainImage = this.mainImage;
			// Ids 100 and 110 are the anchors for the RelativeLayout rules of progressImage and
			// messageText below.
			mainImage.setId(100);
			mainImage.setLayoutParams(new RelativeLayout
				.LayoutParams(mainImageWidth, mainImageHeight));
			// A background alpha of 0.25 gives black at (int)(0.75 × 255) = 191.
			mainImage.setBackgroundColor(Color.argb((int)((1.0f - HgeStatic.mainImageBackgroundAlpha) * 255), 0, 0, 0));
			mainImage.setDecodeBaseSize(mainImageWidth, mainImageHeight);
			//
			// progressImage
			margin = (int)(24.0f * this.dipMagnification * this.dipToPxScale);
			RelativeLayout.LayoutParams progressImageParams = new RelativeLayout
				.LayoutParams(margin, margin);
			progressImageParams.addRule(RelativeLayout.ALIGN_TOP, 100);
			progressImageParams.addRule(RelativeLayout.ALIGN_RIGHT, 100);
			this.progressImage.setLayoutParams(progressImageParams);
			//
			// messageImage
			int messageImageWidth = mainImageWidth;
			int messageImageHeight = MathManager.ceil(messageImageWidth * this.messageImageAspectXtoY);
			margin = 0;
			boolean messageImageWide = false;
			boolean messageImageOverlay = false;
			// The normal message box goes below the image. If it overflows, the wide ratio is
			// tried; if that overflows too, a negative top margin pulls the box up over the image.
			// For example, a 1080-high image with a 288-high wide box in a 1080 layout gives
			// margin 1080 − 1368 = −288.
			if (mainImageHeight + messageImageHeight > mainLayoutHeight) { // isOverflow
				messageImageHeight = MathManager.ceil(messageImageWidth * this.messageImageWideAspectXtoY);
				messageImageWide = true;
				if (mainImageHeight + messageImageHeight > mainLayoutHeight) { // isOverflow
					margin = mainLayoutHeight - (mainImageHeight + messageImageHeight);
					messageImageOverlay = true;
				}
			}
			RelativeLayout.LayoutParams messageImageParams = new RelativeLayout
				.LayoutParams(messageImageWidth, messageImageHeight);
			messageImageParams.setMargins(0, margin, 0, 0);
			messageImageParams.addRule(RelativeLayout.BELOW, 100);
			HgeImageSwitcher messageImage = this.messageImage;
			messageImage.setId(110);
			messageImage.setLayoutParams(messageImageParams);
			messageImage.setDecodeBaseSize(messageImageWidth, messageImageHeight);		
			this.messageImageWidth = messageImageWidth;
			this.messageImageWide = messageImageWide;
			this.messageImageOverlay = messageImageOverlay;
			//
			// messageText
			int messageTextWidth, messageTextHeight;
			if (messageImageWide) {
				messageTextWidth = MathManager.ceil(messageImageWidth * HgeStatic.messageTextWideScopeWidth);
				messageTextHeight = MathManager.ceil(messageImageHeight * HgeStatic.messageTextWideScopeHeight);
			} else {
				messageTextWidth = MathManager.ceil(messageImageWidth * HgeStatic.messageTextScopeWidth);
				messageTextHeight = MathManager.ceil(messageImageHeight * HgeStatic.messageTextScopeHeight);
			}
			// The text area is centered in the box, but its height runs from the top margin to the
			// bottom of the box. For example, a 1440×288 box with scopes 0.9 and 0.8 gives
			// 1296×231, left 72, top 28 and height 288 − 28 = 260.
			int messageTextMarginLeft = (int)((messageImageWidth - messageTextWidth) / 2.0f);
			int messageTextMarginTop = (int)((messageImageHeight - messageTextHeight) / 2.0f);
			messageTextHeight = messageImageHeight - messageTextMarginTop;
			RelativeLayout.LayoutParams messageTextParams = new RelativeLayout
				.LayoutParams(messageTextWidth, messageTextHeight);
			messageTextParams.setMargins(messageTextMarginLeft, messageTextMarginTop, 0, 0);
			messageTextParams.addRule(RelativeLayout.ALIGN_TOP, 110);
			messageTextParams.addRule(RelativeLayout.ALIGN_LEFT, 110);
			this.messageText.setLayoutParams(messageTextParams);
			this.messageTextWidth = messageTextWidth;
			//
			// dialog base size
			if (mainLayoutWidth < mainLayoutHeight) {
				this.dialogBaseWidth = mainLayoutWidth;
				this.dialogBaseHeight = (int)((mainLayoutWidth + mainLayoutHeight) / 2.0f);
			} else {
				this.dialogBaseWidth = (int)((mainLayoutWidth + mainLayoutHeight) / 2.0f);
				this.dialogBaseHeight = mainLayoutHeight;
			}
		}
		//
		if (hasFocus && isCreated() && isStarting()) {
			Dialog dialog = this.dialog;
			if (!dialog.isErrorShowing()) {
				int restore_dialogKey = this.restore_dialogKey;
				if (restore_dialogKey != Dialog.KEY_NONE) {
					dialog.setKey(restore_dialogKey, this.restore_dialogPosition);
				} else {
					if (this.restore_autoModeEnabled) {
						// start(false) sets no timer now; the event started on the next line
						// schedules the first tick in refreshComplete.
						autoMode.start(false);
					}
				}
				startEvent();
			}
			this.f_starting = false;
		}
	}

	//--------------------------------------------------------------------------------------------//
	// KEY処理
	//--------------------------------------------------------------------------------------------//
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {boolean result=false;
		// For Back, super.onKeyDown is not called. When focused, auto mode stops and the player
		// fades out with no follow-up script, which leaves RESULT_CANCELED.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isFocused()) {
				this.autoMode.stop();
				fadeOutAndFinish(HgeScenario.ScriptType.NONE, null);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	//--------------------------------------------------------------------------------------------//
	// ダイアログ [onPrepareOptionsMenu] のみ
	//--------------------------------------------------------------------------------------------//
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns false so the system menu never appears; the menu key opens the custom DialogMenu
		// instead.
		if (isFocused()) {
			this.autoMode.stop();
			this.dialog.showDialogMenuByOptions();
		}
		return false;
	}

	//--------------------------------------------------------------------------------------------//
	// テキストボックスの表示切り替え
	//--------------------------------------------------------------------------------------------//
	private void setMessageVisible(boolean visible) {
		// Visibility is judged from messageImage alone, and messageText always follows it, so the
		// two never differ through this method.
		if (visible) {
			if (!getMessageVisible()) {
				this.messageImage.setVisibility(HgeImageSwitcher.VISIBLE);
				this.messageText.setVisibility(HgeTextSwitcher.VISIBLE);
			}
		} else {
			if (getMessageVisible()) {
				this.messageImage.setVisibility(HgeImageSwitcher.INVISIBLE);
				this.messageText.setVisibility(HgeTextSwitcher.INVISIBLE);
			}
		}
	}
	
	private boolean getMessageVisible() {
		return this.messageImage.getVisibility() == HgeImageSwitcher.VISIBLE;
	}
	
	//--------------------------------------------------------------------------------------------//
	// 強制的に終了 fadeout -> finish
	//--------------------------------------------------------------------------------------------//
	final void fadeOutAndFinish(int scriptType, String scriptContent) {
		// The f_finishing guard makes repeat calls no-ops. The BGM position is saved before fading
		// so onStop stores where the music stopped, and sound and voice fade over the same
		// duration as the screen.
		if (!isFinishing()) {
			this.f_finishing = true;
			HgeAnimation.FadeOutAnimation finishAnim = new HgeAnimation.FadeOutAnimation();
			finishAnim.setAnimationListener(new MainLayoutFinishAnimListener(scriptType, scriptContent));
			// fillAfter keeps the layout faded out until the listener hides it and finishes.
			finishAnim.setFillAfter(true);
			//
			HgeMediaManager hgeMedia = this.hgeMedia;
			if (hgeMedia.isPlaying()) {
				this.scenarioSaveBgmPosition = Integer.valueOf(hgeMedia.getCurrentPosition());
				hgeMedia.fadeOutAndStopAsync(finishAnim.getDuration(), null, null);
			}
			HgeVoiceManager hgeVoice = this.hgeVoice;
			if (hgeVoice.isPlaying()) {
				hgeVoice.fadeOutAndStopAsync(finishAnim.getDuration(), null, null);
			}
			this.mainLayout.startAnimation(finishAnim);
		}
	}

	/**
	 * Used only for a fresh start, after EventReader has queued the first visual changes.
	 */
	private void scenarioLayoutOpen() {
		RelativeLayout mainLayout = this.mainLayout;
		mainLayout.setVisibility(RelativeLayout.VISIBLE);
		Animation fadeInAnim = new HgeAnimation.FadeInAnimation();
		fadeInAnim.setDuration(HgeStatic.scenarioOpenFadeInTime);
		mainLayout.startAnimation(fadeInAnim);
	}

	/**
	 * Works like fadeOutAndFinish but leaves the audio playing and uses the scenario close fade
	 * time. EventReader calls it when the script jumps or ends.
	 */
	private void scenarioLayoutClose(int scriptType, String scriptContent) {
		if (!isFinishing()) {
			this.f_finishing = true;
			Animation fadeOutAnim = new HgeAnimation.FadeOutAnimation();
			fadeOutAnim.setDuration(HgeStatic.scenarioCloseFadeOutTime);
			fadeOutAnim.setAnimationListener(new MainLayoutFinishAnimListener(scriptType, scriptContent));
			fadeOutAnim.setFillAfter(true);
			mainLayout.startAnimation(fadeOutAnim);
		}
	}

	//--------------------------------------------------------------------------------------------//
	// mainImage 読み込み中プログレスバーアニメーション操作
	//--------------------------------------------------------------------------------------------//
	final void progressImageAnimStart() {
		// The spinner only appears if loading lasts beyond the 300 ms start offset, then fades in
		// over 200 ms. progressImageAnimStarted is set when that fade ends.
		progressImageDrawable.start();
		ImageView progressImage = this.progressImage;
		progressImage.clearAnimation();
		progressImage.setVisibility(ImageView.VISIBLE);
		Animation startAnim = new HgeAnimation.FadeInAnimation();
		startAnim.setStartOffset(300L);
		startAnim.setDuration(200L);
		startAnim.setAnimationListener(new ProgressImageStartAnimListener());
		progressImage.startAnimation(startAnim);
	}

	final void progressImageAnimStop() {
		progressImageDrawable.stop();
		ImageView progressImage = this.progressImage;
		progressImage.clearAnimation();
		// If the load ends before the fade-in completed, the spinner is hidden at once; otherwise
		// it fades out over 200 ms.
		if (!progressImageAnimStarted) {
			progressImage.setVisibility(ImageView.INVISIBLE);
		} else {
			Animation stopAnim = new HgeAnimation.FadeOutAnimation();
			stopAnim.setDuration(200L);
			stopAnim.setAnimationListener(new ProgressImageStopAnimListener());
			progressImage.startAnimation(stopAnim);
		}
	}

	/**
	 * Same as progressImageAnimStop but with a zero-length fade, so the stop listener runs almost
	 * at once.
	 */
	final void progressImageAnimCancel() {
		progressImageDrawable.stop();
		ImageView progressImage = this.progressImage;
		progressImage.clearAnimation();
		if (!progressImageAnimStarted) {
			progressImage.setVisibility(ImageView.INVISIBLE);
		} else {
			Animation stopAnim = new HgeAnimation.FadeOutAnimation();
			stopAnim.setDuration(0);
			stopAnim.setAnimationListener(new ProgressImageStopAnimListener());
			progressImage.startAnimation(stopAnim);
		}
	}

	private class ProgressImageStartAnimListener implements AnimationListener {
		@Override public void onAnimationStart(Animation animation) {}
		@Override public void onAnimationRepeat(Animation animation) {}
		/**
		 * Marks the spinner as fully shown, so a later stop fades it out.
		 */
		@Override public void onAnimationEnd(Animation animation) {
			T07_ScenarioPlayer.this.progressImageAnimStarted = true;
		}
	}

	private class ProgressImageStopAnimListener implements AnimationListener {
		@Override public void onAnimationStart(Animation animation) {}
		@Override public void onAnimationRepeat(Animation animation) {}
		/**
		 * Hides the spinner after any fade-out and resets the flag for the next load.
		 */
		@Override public void onAnimationEnd(Animation animation) {
			T07_ScenarioPlayer.this.progressImage.setVisibility(ImageView.INVISIBLE);
			T07_ScenarioPlayer.this.progressImageAnimStarted = false;
		}
	}

	private class MainLayoutOnClickListener implements OnClickListener {
		/**
		 * A tap on the background first brings back a hidden message box. With the box visible it
		 * stops auto mode, or advances one event when the player is waiting at EVENT_PAUSE.
		 */
		@Override public void onClick(View v) {
			if (isFocused()) {
				if (getMessageVisible()) {
					AutoMode autoMode = T07_ScenarioPlayer.this.autoMode;
					if (autoMode.isPlaying()) {
						autoMode.stop();
					} else {
						if (currentEventType == EVENT_PAUSE) {
							currentEventType = EVENT_UPDATE;
							startEvent();
						}
					}
				} else {
					setMessageVisible(true);
				}
			}
		}
	}

	private class MainImageOnClickListener implements OnClickListener {
		@Override public void onClick(View view) {
			// With an overlaid message box, tapping the image toggles the box so the covered part
			// of the picture can be seen. Hiding it also stops auto mode. Otherwise the tap acts
			// like a background tap.
			if (isFocused()) {
				AutoMode autoMode = T07_ScenarioPlayer.this.autoMode;
				if (messageImageOverlay) {
					if (getMessageVisible()) {
						autoMode.stop();
						setMessageVisible(false);
					} else {
						setMessageVisible(true);
					}
				} else {
					if (autoMode.isPlaying()) {
						autoMode.stop();
					} else {
						if (currentEventType == EVENT_PAUSE) {
							currentEventType = EVENT_UPDATE;
							startEvent();
						}
					}
				}
			}
		}
	}

	private class MessageImageOnClickListener implements OnClickListener {
		@Override public void onClick(View view) {
			// Stops auto mode if running, otherwise advances one event when waiting at
			// EVENT_PAUSE.
			if (isFocused()) {
				AutoMode autoMode = T07_ScenarioPlayer.this.autoMode;
				if (autoMode.isPlaying()) {
					autoMode.stop();
				} else {
					if (currentEventType == EVENT_PAUSE) {
						currentEventType = EVENT_UPDATE;
						startEvent();
					}
				}
			}
		}
	}

	private class CustomLbButtonOnClickListener implements OnClickListener {
		@Override public void onClick(View view) {
			// Acts only while waiting at EVENT_PAUSE. Only OPEN_TITLE and OPEN_SCENARIO do
			// anything; both fade out and pass the button's script on as the result.
			if (isFocused() && currentEventType == EVENT_PAUSE) {
				switch (scenarioSaveLbBtnScrType) {
				case HgeScenario.ScriptType.OPEN_TITLE:
					fadeOutAndFinish(
						scenarioSaveLbBtnScrType, scenarioSaveLbBtnScrContent);
					break;
				case HgeScenario.ScriptType.OPEN_SCENARIO:
					fadeOutAndFinish(
						scenarioSaveLbBtnScrType, scenarioSaveLbBtnScrContent);
					break;
				}
			}
		}
	}

	private class CustomRbButtonOnClickListener implements OnClickListener {
		@Override public void onClick(View view) {
			// Right-hand twin of the left button listener, using the right button's saved type and
			// content.
			if (isFocused() && currentEventType == EVENT_PAUSE) {
				switch (scenarioSaveRbBtnScrType) {
				case HgeScenario.ScriptType.OPEN_TITLE:
					fadeOutAndFinish(
						scenarioSaveRbBtnScrType, scenarioSaveRbBtnScrContent);
					break;
				case HgeScenario.ScriptType.OPEN_SCENARIO:
					fadeOutAndFinish(
						scenarioSaveRbBtnScrType, scenarioSaveRbBtnScrContent);
					break;
				}
			}
		}
	}

	private class MsgRecentButtonOnClickListener implements OnClickListener {
		@Override public void onClick(View view) {
			// Auto mode stops before the history dialog opens with start position 1.0f.
			if (isFocused()) {
				autoMode.stop();
				dialog.showMessageRecentDialog(1.0f);
			}
		}
	}

	private class AutoModeButtonOnClickListener implements OnClickListener {
		@Override public void onClick(View v) {
			// start(true) schedules the first tick at once, unless a voice is playing; then the
			// voice completion callback schedules it.
			if (isFocused()) {
				AutoMode autoMode = T07_ScenarioPlayer.this.autoMode;
				if (autoMode.isPlaying()) {
					autoMode.stop();
				} else {
					autoMode.start(true);
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------//
	// 終了アニメーション後に様々な終了起動を
	//--------------------------------------------------------------------------------------------//
	private class MainLayoutFinishAnimListener implements Animation.AnimationListener {
		/**
		 * Type and content of the next target, carried from the fade start to its end.
		 */
		private int scriptType;
		private String scriptContent;
		//
		public MainLayoutFinishAnimListener(int scriptType, String scriptContent) {
			this.scriptType = scriptType;
			this.scriptContent = scriptContent;
		}
		//
		@Override public void onAnimationStart(Animation animation) {}
		/**
		 * OPEN_TITLE returns RESULT_OK asking for the title screen with the content as start
		 * target. OPEN_SCENARIO returns RESULT_OK asking for this player again with the new
		 * script. Any other type keeps the earlier result, RESULT_CANCELED.
		 */
		@Override public void onAnimationEnd(Animation animation) {
			mainLayout.setVisibility(RelativeLayout.INVISIBLE);
			switch (scriptType) {
			case HgeScenario.ScriptType.OPEN_TITLE:
				Intent intent=new Intent();
				intent.putExtra(getString(R.string.app_intentExtra_changeActivity), getString(R.string.app_activity_T03_TitleScreen));
				intent.putExtra(getString(R.string.t03_intentExtra_startTarget), scriptContent);
				setResult(RESULT_OK, intent);
				break;
			case HgeScenario.ScriptType.OPEN_SCENARIO:
				intent=new Intent();
				intent.putExtra(getString(R.string.app_intentExtra_changeActivity), getString(R.string.app_activity_T07_ScenarioPlayer));
				intent.putExtra(getString(R.string.t07_intentExtra_scriptContent), scriptContent);
				setResult(RESULT_OK, intent);
				break;
			}
			// finish() runs after every fade-out, and still adds the force-finish extra when the
			// globals are gone.
			finish();
		}
		@Override public void onAnimationRepeat(Animation animation) {}
	}

	//--------------------------------------------------------------------------------------------//
	// 自動進行処理用クラス
	//--------------------------------------------------------------------------------------------//
	private static class AutoMode {
		/**
		 * AutoMode advances the scenario on a timer. A tick posts to the UI thread and starts the
		 * next event only in EVENT_PAUSE. After each event refreshComplete schedules the next tick
		 * from the text length, unless a voice is playing, whose completion callback schedules it
		 * instead.
		 */
		private static final String CLASS_NAME = "AutoMode";

		//----------------------------------------------------------------------------------------//
		// Fields
		//----------------------------------------------------------------------------------------//
		private final AutoModeTimerRunnable timerRunnable = new AutoModeTimerRunnable();
		//
		private T07_ScenarioPlayer parent;
		/**
		 * f_playing is the on/off state; timer holds the only pending tick and is replaced by each
		 * schedule call.
		 */
		private boolean f_playing;
		private Timer timer;
		
		//----------------------------------------------------------------------------------------//
		// Constructor 
		//----------------------------------------------------------------------------------------//
		public AutoMode(T07_ScenarioPlayer parent) {
			this.parent = parent;
			clear();
		}

		//----------------------------------------------------------------------------------------//
		// Private Method
		//----------------------------------------------------------------------------------------//
		private void clear() {
			this.f_playing = false;
			this.timer = null;
		}

		//----------------------------------------------------------------------------------------//
		// Public method
		//----------------------------------------------------------------------------------------//
		public boolean isPlaying() {
			return this.f_playing;
		}

		/**
		 * Starting keeps the screen on, switches the button icon and shows the message box. It is
		 * a no-op while already playing.
		 */
		public void start(boolean callSchedule) {
			if (!isPlaying()) {
				T07_ScenarioPlayer parent = this.parent;
				//
				parent.mainLayout.setKeepScreenOn(true);
				parent.autoModeButton.setImageDrawable(
					HgeStatic.getAutoModeOnDrawable(parent.buttonsSquareSize, parent.buttonsSquareSize));
				parent.setMessageVisible(true);
				//
				this.f_playing = true;
				// With a voice playing, VoiceAfterRunnable schedules the tick when the voice ends.
				if (callSchedule && !parent.hgeVoice.isPlaying()) {
					scheduleBaseTime();
				}
			}
		}

		/**
		 * Stopping cancels the pending tick and restores screen timeout and icon. It is a no-op
		 * while not playing.
		 */
		public void stop() {
			if (isPlaying()) {
				T07_ScenarioPlayer parent = this.parent;
				//
				parent.mainLayout.setKeepScreenOn(false);
				parent.autoModeButton.setImageDrawable(
					HgeStatic.getAutoModeOffDrawable(parent.buttonsSquareSize, parent.buttonsSquareSize));
				//
				Timer timer = this.timer;
				if (timer != null) {
					timer.cancel();
				}
				clear();
			}
		}

		/**
		 * The delay is never below 5 ms, even for a zero or negative base time.
		 */
		public void scheduleBaseTime() {
			long schedule = HgeStatic.messageTextAutoModeBaseTime;
			this.schedule(Math.max(5L, schedule));
		}

		/**
		 * Delay is base time plus per-character time × length; for example base 1000, per-char 50
		 * and "hello" give 1250 ms. A null text uses the base time only, and the result is never
		 * below 5 ms.
		 */
		public void scheduleCharsTime(String chars) {
			long schedule;
			if (chars == null) {
				schedule = HgeStatic.messageTextAutoModeBaseTime;
			} else {
				schedule = HgeStatic.messageTextAutoModeBaseTime
					+ HgeStatic.messageTextAutoModeCharTime * chars.length();
			}
			this.schedule(Math.max(5L, schedule));
		}

		/**
		 * Each call cancels the old Timer and starts a new non-daemon Timer with one task, so only
		 * the latest tick can fire. Nothing is scheduled while auto mode is off.
		 */
		public void schedule(long delayTime) {
			if (isPlaying()) {
				Timer oldTimer = this.timer;
				if (oldTimer != null) {
					oldTimer.cancel();
				}
				Timer timer = new Timer(false);
				this.timer = timer;
				timer.schedule(new AutoModeTimerTask(), delayTime);
			}
		}



		//----------------------------------------------------------------------------------------//
		// AutoModeTimer Task
		//----------------------------------------------------------------------------------------//
		private class AutoModeTimerTask extends TimerTask {
			/**
			 * Runs on the Timer thread, so it only posts the shared runnable to the UI handler.
			 */
			@Override public void run() {
				AutoMode.this.parent.handler.post(timerRunnable);
			}
		}

		//----------------------------------------------------------------------------------------//
		// AutoModeTimer Runnable
		//----------------------------------------------------------------------------------------//
		private class AutoModeTimerRunnable implements Runnable {
			/**
			 * Rechecks isPlaying because stop may run between the post and this call. A tick
			 * outside a focused EVENT_PAUSE stops auto mode instead of advancing.
			 */
			@Override public void run() {
				if (AutoMode.this.isPlaying()) {
					T07_ScenarioPlayer parent = AutoMode.this.parent;
					if (parent.isFocused() && parent.currentEventType == EVENT_PAUSE) {
						parent.currentEventType = EVENT_UPDATE;
						parent.startEvent();
					} else {
						stop(); Log.w(CLASS_NAME, "stopped at illegal event");
					}
				}
			}
		}

		//----------------------------------------------------------------------------------------//
		// Callback VoiceAfterRunnable / VoiceErrorRunnable
		//----------------------------------------------------------------------------------------//
		private class VoiceAfterRunnable implements Runnable {
			/**
			 * Called through the voice manager once a voice ends; it waits the base time before
			 * the next tick.
			 */
			@Override public void run() {
				if (AutoMode.this.isPlaying()) {
					scheduleBaseTime();
				}
			}
		}

		private class VoiceErrorRunnable implements Runnable {
			@Override public void run() {
				// A voice error always stops auto mode, whether or not it was running.
				stop(); Log.w(CLASS_NAME, "stopped at illegal event");
			}
		}
	}

	//--------------------------------------------------------------------------------------------//
	// イベント開始
	//--------------------------------------------------------------------------------------------//
	private boolean startEvent() {
		// Three steps, each done only if still needed: decode the script, load the message box
		// image, then read events when a pause index exists. The first failure stops the chain and
		// each exception shows the refresh error. A retry from the error dialog therefore reruns
		// only the steps that did not finish.
		boolean result = true;
		if (result && !this.hgeScenario.isScriptAssigned()) {
			try {
				result = startEvent_hgeScenario();
			} catch(Exception e) {e.printStackTrace();
				this.dialog.showActivityRefreshError();
				result = false;
			}
		}
		// A null content name means the box image was never loaded, for example after a failure in
		// the previous attempt.
		if (result && this.messageImage.getCurrentContentName() == null) {
			try {
				result = startEvent_messageImage();
			} catch(Exception e) {e.printStackTrace();
				this.dialog.showActivityRefreshError();
				result = false;
			}
		}
		// A null pause index means the script has ended; nothing more is read.
		if (result && this.scenarioSavePauseIndex != null) {
			try {
				result = this.eventReader.start();
			} catch(Exception e) {e.printStackTrace();
				this.dialog.showActivityRefreshError();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Opens the content named by scenarioScriptContent, decodes an archive entry into memory when
	 * needed, then hands the stream to hgeScenario and decodes the script. Read failures show the
	 * file read error and decode failures show the script decode error.
	 */
	private boolean startEvent_hgeScenario() {
		boolean result = true;
		HgeScenario hgeScenario = this.hgeScenario;
		HgeContentsManager content = new HgeContentsManager();
		if (result && !content.open(this.scenarioScriptContent)) {
			this.dialog.showContentFileReadError();
			result = false;
		}
		if (result && content.getType() == HgeContentsManager.Type.ARCHIVE && !content.decodeArchiveEntryToMemory(false)) {
			this.dialog.showContentFileReadError();
			result = false;
		}
		if (result && !hgeScenario.openInputStream(content.getInputStream())) {
			this.dialog.showContentFileReadError();
			result = false;
		}
		if (result && !hgeScenario.decodeScript()) {
			this.dialog.showScriptDecodeError();
			result = false;
		}
		// hgeScenario is closed after any failure.
		if (!result) {
			hgeScenario.close();
		}
		// The content manager is closed in every case, after decodeScript has consumed its stream.
		content.close();
		return result;
	}

	private boolean startEvent_messageImage() {
		boolean result = true;
		HgeImageSwitcher messageImage = this.messageImage;
		if (result) {
			// An overlaid box is drawn translucent; an overlay alpha of 0.6 gives (int)(255 × 0.6)
			// = 153. A box below the image is opaque.
			if (this.messageImageOverlay) {
				if (!messageImage.setAlpha((int)(255.0f * HgeStatic.messageImageOverlayAlpha))) {
					this.dialog.showActivityRefreshError();
					result = false;
				}
			} else if (!messageImage.setAlpha(255)) {
				this.dialog.showActivityRefreshError();
				result = false;
			}
		}
		if (result) {
			int metResult;
			// Loads the wide or the normal gameinfo box image to match the layout chosen in
			// onWindowFocusChanged. Any result other than RESULT_COMPLETED fails the step.
			if (this.messageImageWide) {
				metResult = messageImage.setGameinfoContent(HgeStatic.messageImageWide);
			} else {
				metResult = messageImage.setGameinfoContent(HgeStatic.messageImage);
			}
			switch (metResult) {
			case HgeImageSwitcher.RESULT_COMPLETED:
				break;
			default:
				this.dialog.showActivityRefreshError();
				result = false;
				break;
			}
		}
		return result;
	}

	//--------------------------------------------------------------------------------------------//
	// AlertDialog 作成用内部クラス
	//--------------------------------------------------------------------------------------------//
	// 各種ダイアログ表示
	//--------------------------------------------------------------------------------------------//
	static class Dialog {
		/**
		 * Keys identify which non-error dialog is open. They are saved in the instance state and
		 * in restore_dialogKey, and setKey reopens the matching one. KEY_NONE means none.
		 */
		public static final int KEY_NONE=0,
								KEY_MENU_OPTIONS=100,
								KEY_MESSAGE_RECENT=200,
								KEY_SCRIPT_SOURCE=300,
								KEY_SELECT_ORIENTATION=400,
								KEY_INQUIRE_BACK_TO_TITLE=500;
		//
		private T07_ScenarioPlayer parent;
		/**
		 * Each show method first calls dismiss, so normally at most one of these dialogs is open.
		 * The four error dialogs are only tracked so isErrorShowing can see them.
		 */
		private DialogMenu dialogMenuByOptions;
		private MessageRecentDialog dialogMessageRecent;
		private ScriptSourceDialog dialogScriptSource;
		private AlertDialog dialogSelectOrientation, 
						    dialogInquireBackToTitle,
						    dialogActivityCreateError, 
						    dialogActivityRefreshError, 
						    dialogContentFileReadError,
						    dialogScriptDecodeError;
		//

		public Dialog(T07_ScenarioPlayer parent) {
			this.parent = parent;
		}

		//------------------------------------------------------------------------------------//
		// dialog表示取消、dismiss
		//------------------------------------------------------------------------------------//
		public void dismiss() {
			DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			MessageRecentDialog dialogMessageRecent = this.dialogMessageRecent;
			ScriptSourceDialog dialogScriptSource = this.dialogScriptSource;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireBackToTitle = this.dialogInquireBackToTitle;
			if (dialogMenuByOptions != null) {
				dialogMenuByOptions.dismiss();
				this.dialogMenuByOptions = null;
			}
			if (dialogMessageRecent != null) {
				dialogMessageRecent.dismiss();
				this.dialogMessageRecent = null;
			}
			if (dialogScriptSource != null) {
				dialogScriptSource.dismiss();
				this.dialogScriptSource = null;
			}
			if (dialogSelectOrientation != null) {
				dialogSelectOrientation.dismiss();
				this.dialogSelectOrientation = null;
			}
			if (dialogInquireBackToTitle != null) {
				dialogInquireBackToTitle.dismiss();
				this.dialogInquireBackToTitle = null;
			}
			//
			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogActivityRefreshError = this.dialogActivityRefreshError;
			AlertDialog dialogContentFileReadError = this.dialogContentFileReadError;
			AlertDialog dialogScriptDecodeError = this.dialogScriptDecodeError;
			if (dialogActivityCreateError != null) {
				dialogActivityCreateError.dismiss();
				this.dialogActivityCreateError = null;
			}
			if (dialogActivityRefreshError != null) {
				dialogActivityRefreshError.dismiss();
				this.dialogActivityRefreshError = null;
			}
			if (dialogContentFileReadError != null) {
				dialogContentFileReadError.dismiss();
				this.dialogContentFileReadError = null;
			}
			if (dialogScriptDecodeError != null) {
				dialogScriptDecodeError.dismiss();
				this.dialogScriptDecodeError = null;
			}
		}

		/**
		 * True when any of the four error dialogs is on screen. While true, the menu, history,
		 * script, orientation, inquiry and refresh, read and decode error methods all do nothing.
		 */
		public boolean isErrorShowing() {
			boolean result = false;
			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogActivityRefreshError = this.dialogActivityRefreshError;
			AlertDialog dialogContentFileReadError = this.dialogContentFileReadError;
			AlertDialog dialogScriptDecodeError = this.dialogScriptDecodeError;
			if (dialogActivityCreateError != null && dialogActivityCreateError.isShowing()) {
				result = true;
			}
			if (dialogActivityRefreshError != null && dialogActivityRefreshError.isShowing()) {
				result = true;
			}
			if (dialogContentFileReadError != null && dialogContentFileReadError.isShowing()) {
				result = true;
			}
			if (dialogScriptDecodeError != null && dialogScriptDecodeError.isShowing()) {
				result = true;
			}
			return result;
		}

		//------------------------------------------------------------------------------------//
		// restore 取得 / 設定
		//------------------------------------------------------------------------------------//
		public int getKey() {
			// If several dialogs were showing, the last check wins. Error dialogs are never
			// reported, so they are never reopened by key.
			int result = KEY_NONE;
			DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			MessageRecentDialog dialogMessageRecent = this.dialogMessageRecent;
			ScriptSourceDialog dialogScriptSource = this.dialogScriptSource;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireBackToTitle = this.dialogInquireBackToTitle;
			if (dialogMenuByOptions != null && dialogMenuByOptions.isShowing()) {
				result = KEY_MENU_OPTIONS;
			}
			if (dialogMessageRecent != null && dialogMessageRecent.isShowing()) {
				result = KEY_MESSAGE_RECENT;
			}
			if (dialogScriptSource != null && dialogScriptSource.isShowing()) {
				result = KEY_SCRIPT_SOURCE;
			}
			if (dialogSelectOrientation != null && dialogSelectOrientation.isShowing()) {
				result = KEY_SELECT_ORIENTATION;
			}
			if (dialogInquireBackToTitle != null && dialogInquireBackToTitle.isShowing()) {
				result = KEY_INQUIRE_BACK_TO_TITLE;
			}
			return result;
		}

		/**
		 * Only the history dialog has a real position, its scroll position; every other dialog
		 * gives 0.
		 */
		public float getPosition() {
			float result = 0.0f;
			DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			MessageRecentDialog dialogMessageRecent = this.dialogMessageRecent;
			ScriptSourceDialog dialogScriptSource = this.dialogScriptSource;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireBackToTitle = this.dialogInquireBackToTitle;
			if (dialogMenuByOptions != null && dialogMenuByOptions.isShowing()) {
				result = 0.0f;
			}
			if (dialogMessageRecent != null && dialogMessageRecent.isShowing()) {
				result = dialogMessageRecent.getCurrentPosition();
			}
			if (dialogScriptSource != null && dialogScriptSource.isShowing()) {
				result = 0.0f;
			}
			if (dialogSelectOrientation != null && dialogSelectOrientation.isShowing()) {
				result = 0.0f;
			}
			if (dialogInquireBackToTitle != null && dialogInquireBackToTitle.isShowing()) {
				result = 0.0f;
			}
			return result;
		}

		/**
		 * Reopens the dialog for a key from getKey, passing the position only to the history
		 * dialog. KEY_NONE and unknown keys do nothing.
		 */
		public void setKey(int key, float position) {
			switch (key) {
			case KEY_MENU_OPTIONS:
				showDialogMenuByOptions();
				break;
			case KEY_MESSAGE_RECENT:
				showMessageRecentDialog(position);
				break;
			case KEY_SCRIPT_SOURCE:
				showScriptSourceDialog();
				break;
			case KEY_SELECT_ORIENTATION:
				showSelectOrientation();
				break;
			case KEY_INQUIRE_BACK_TO_TITLE:
				showInquireBackToTitle();
				break;
			}
		}

		//------------------------------------------------------------------------------------//
		// dialog表示
		//------------------------------------------------------------------------------------//
		public void showDialogMenuByOptions() {
			class ItemContinueGameRunnable implements Runnable {
				@Override public void run() {}
			}
			class ItemShowMessageRecentRunnable implements Runnable {
				@Override public void run() {showMessageRecentDialog(1.0f);}
			}
			class ItemShowScriptSourceRunnable implements Runnable {
				@Override public void run() {showScriptSourceDialog();}
			}
			class ItemSelectOrientationRunnable implements Runnable {
				@Override public void run() {showSelectOrientation();}
			}
			class ItemBackToTitleRunnable implements Runnable {
				@Override public void run() {showInquireBackToTitle();}
			}

			//----------------------------------------------------------------------------------------//
			if (!isErrorShowing()) {
				dismiss();
				//
				T07_ScenarioPlayer parent = this.parent;
				String[] menuItems = {
					parent.getString(R.string.app_dialogItem_continueGame), 
					parent.getString(R.string.app_dialogItem_showMessageRecent),
					parent.getString(R.string.app_dialogItem_selectOrientation),
					parent.getString(R.string.app_dialogItem_backToTitle)};
				Runnable[] menuFuncs = {
					new DialogContinueGameRunnable(this),
					new ItemShowMessageRecentRunnable(), 
					new ItemSelectOrientationRunnable(), 
					new ItemBackToTitleRunnable()};
				DialogMenu dialogMenuByOptions = new DialogMenu(
					parent.context, parent.dialogBaseWidth, parent.dialogBaseHeight, menuItems, parent.handler, menuFuncs);
				this.dialogMenuByOptions = dialogMenuByOptions;
				dialogMenuByOptions.show();
			}
		}

		/**
		 * The history text is copied when the dialog opens, so text added later appears only after
		 * reopening. Width follows the message box and height follows the dialog base.
		 */
		public void showMessageRecentDialog(float startPosition) {
			if (!isErrorShowing()) {
				dismiss();
				//
				T07_ScenarioPlayer parent = this.parent;
				MessageRecentDialog dialogMessageRecent = new MessageRecentDialog(parent.context,
					parent.messageImageWidth, parent.dialogBaseHeight, parent.messageTextWidth, startPosition);
				dialogMessageRecent.setText(parent.messageRecent.toString());
				this.dialogMessageRecent = dialogMessageRecent;
				dialogMessageRecent.show();
			}
		}

		/**
		 * Shows the scenario's debug event list, or a fixed English hint when the list is null.
		 */
		public void showScriptSourceDialog() {
			if (!isErrorShowing()) {
				dismiss();
				//
				T07_ScenarioPlayer parent = this.parent;
				ScriptSourceDialog dialogScriptSource = new ScriptSourceDialog(parent.context);
				StringBuilder debugEventList = parent.hgeScenario.getDebugEventList();
				if (debugEventList == null) {
					dialogScriptSource.setText("please reload dialog");
				} else {
					dialogScriptSource.setText(debugEventList.toString());
				}
				this.dialogScriptSource = dialogScriptSource;
				dialogScriptSource.show();
			}
		}

		/**
		 * The preselected index follows the item order: landscape is 2, portrait is 1, any other
		 * orientation is 0.
		 */
		public void showSelectOrientation() {
			//----------------------------------------------------------------------------------------//
			if (!isErrorShowing()) {
				dismiss();
				//
				T07_ScenarioPlayer parent = this.parent;
				String[] items = {
					parent.getString(R.string.app_dialogItem_useAndroidSetting), 
					parent.getString(R.string.app_dialogItem_fixedPortrait), 
					parent.getString(R.string.app_dialogItem_fixedLandscape)};
				Runnable[] tasks = {
					new DialogUseAndroidSettingRunnable(this, parent),
					new DialogFixedPortraitRunnable(this, parent), 
					new DialogFixedLandscapeRunnable(this, parent)};
				//
				int index;
				switch (AppMain.screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					index = 2; break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					index = 1; break;
				default:
					index = 0; break;
				}
				RadioButtonDialog builder = new RadioButtonDialog(
					parent.context, items, index, parent.handler, tasks);
				builder.setTitle(R.string.app_dialogTitle_orientation);
				builder.setCancelable(true);
				this.dialogSelectOrientation = builder.show(parent.dialogBaseWidth);
			}
		}

		/**
		 * Confirming fades out and finishes through PositiveOnClickListener; cancelling simply
		 * closes the question.
		 */
		public void showInquireBackToTitle() {
			if (!isErrorShowing()) {
				dismiss();
				//
				T07_ScenarioPlayer parent = this.parent;
				InquireDialog builder = new InquireDialog(parent.context);
				builder.setMessage(R.string.app_dialogMessage_inquireBackToTitle);
				builder.setPositiveButton(new PositiveOnClickListener(parent));
				builder.setCancelable(true);
				this.dialogInquireBackToTitle = builder.show();
			}
		}

		//------------------------------------------------------------------------------------//
		// error dialog表示
		//------------------------------------------------------------------------------------//
		public void showActivityCreateError() {
			dismiss();
			//
			ActivityCreateError builder = new ActivityCreateError(this.parent.context);
			builder.setNegativeButton(new DialogErrorNegativeButton());
			builder.setOnCancelListener(new DialogErrorOnCancelListener());
			builder.setCancelable(true);
			this.dialogActivityCreateError = builder.show();
		}

		/**
		 * The refresh, file read and script decode errors offer a retry through
		 * DialogErrorPositiveButton. The negative button or cancel finishes the activity.
		 */
		public void showActivityRefreshError() {
			if (!isErrorShowing()) {
				dismiss();
				//
				ActivityRefreshError builder = new ActivityRefreshError(this.parent.context);
				builder.setPositiveButton(new DialogErrorPositiveButton());
				builder.setNegativeButton(new DialogErrorNegativeButton());
				builder.setOnCancelListener(new DialogErrorOnCancelListener());
				builder.setCancelable(true);
				this.dialogActivityRefreshError = builder.show();
			}
		}

		public void showContentFileReadError() {
			if (!isErrorShowing()) {
				dismiss();
				//
				ContentFileReadError builder = new ContentFileReadError(this.parent.context);
				builder.setPositiveButton(new DialogErrorPositiveButton());
				builder.setNegativeButton(new DialogErrorNegativeButton());
				builder.setOnCancelListener(new DialogErrorOnCancelListener());
				builder.setCancelable(true);
				this.dialogContentFileReadError = builder.show();
			}
		}

		public void showScriptDecodeError() {
			if (!isErrorShowing()) {
				dismiss();
				//
				ScriptDecodeError builder = new ScriptDecodeError(this.parent.context);
				builder.setPositiveButton(new DialogErrorPositiveButton());
				builder.setNegativeButton(new DialogErrorNegativeButton());
				builder.setOnCancelListener(new DialogErrorOnCancelListener());
				builder.setCancelable(true);
				this.dialogScriptDecodeError = builder.show();
			}
		}

		//------------------------------------------------------------------------------------//
		//----error dialog common--------------------------------------------------------------//
		//------------------------------------------------------------------------------------//
		private class DialogErrorPositiveButton implements DialogInterface.OnClickListener {
			/**
			 * Retry is ignored while starting, because the focus handler will call startEvent
			 * anyway. Otherwise it closes the error and reruns startEvent, which skips the steps
			 * already done.
			 */
			@Override public void onClick(DialogInterface dialog, int which) {
				T07_ScenarioPlayer parent = Dialog.this.parent;
				if (!parent.isStarting()) {
					dismiss();
					parent.startEvent();
				}
			}
		}

		private class DialogErrorNegativeButton implements DialogInterface.OnClickListener {
			/**
			 * Finishes at once without the fade-out.
			 */
			@Override public void onClick(DialogInterface dialog, int which) {
				Dialog.this.parent.finish();
			}
		}

		private class DialogErrorOnCancelListener implements DialogInterface.OnCancelListener {
			@Override public void onCancel(DialogInterface dialog) {
				Dialog.this.parent.finish();
			}
		}

		//------------------------------------------------------------------------------------//
		//----dialogInquireBackToTitle---------------------------------------------------------//
		//------------------------------------------------------------------------------------//
		private class PositiveOnClickListener implements DialogInterface.OnClickListener {
			private T07_ScenarioPlayer parent;
			public PositiveOnClickListener(T07_ScenarioPlayer parent) {
				this.parent = parent;
			}
			/**
			 * Ignored while starting. Otherwise it fades out with type NONE, so the caller
			 * receives RESULT_CANCELED.
			 */
			@Override public void onClick(DialogInterface dialog, int which) {
				if (!parent.isStarting()) {
					dismiss();
					parent.fadeOutAndFinish(HgeScenario.ScriptType.NONE, null);
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------//
	// 解析 及び イベント表示内部クラス
	//--------------------------------------------------------------------------------------------//
	static class EventReader {

		/**
		 * EventReader turns one script step into screen changes. start copies the snapshot into
		 * the content fields, and getEventContents decides what changed. refreshActivity applies
		 * buttons, BGM and the main image, the image possibly asynchronously. refreshComplete then
		 * shows text and voice and writes the content fields back to the activity once no image
		 * work is pending.
		 */
		private T07_ScenarioPlayer parent;
		/**
		 * True while a main image change is pending. refreshComplete does nothing until the image
		 * callback clears it and calls refreshComplete again.
		 */
		boolean processingMainImage;
		/**
		 * Incremented by every start. Async image callbacks carry the value from their own start
		 * and ignore themselves when it no longer matches.
		 */
		int latestHash = 0;
		//
		private boolean eventLbButton,
						eventRbButton,
						eventStopBgm,
						eventPlayBgm,
						eventImageClear,
						eventImage,
						eventMessageClear,
						eventMessage,
						eventVoice,
						contentImageFlash,
						reserveMessageClear,
						reserveMessage,
						reserveVoice;
		/**
		 * Working copy of the scenarioSave snapshot. The event flags say which parts changed; the
		 * reserve fields hold text, voice, save flags and the jump target until refreshComplete.
		 */
		private String 	contentBgmName,
						contentImageName,
						contentMessage,
						contentVoiceName,
						contentLbBtnImgKey,
						contentLbBtnPrsImgKey,
						contentLbBtnScrContent,
						contentRbBtnImgKey,
						contentRbBtnPrsImgKey,
						contentRbBtnScrContent,
						reserveScriptContent;
		private Boolean	contentBgmLooping;
		private Float 	contentBgmVolCtrl,
						contentVoiceVolCtrl;
		private Integer	contentBgmPosition,
						contentLbBtnScrType,
						contentRbBtnScrType;
		/**
		 * Becomes null when setEventIndex finds no next event or when the event jumps to another
		 * target.
		 */
		private Integer	contentPauseIndex;
		private ArrayList<String> reserveSaveFlags;
		/**
		 * HgeScenario.ScriptType.NONE unless the current event names a title or scenario to switch
		 * to.
		 */
		private int reserveScriptType;

		//----------------------------------------------------------------------------------------//
		public EventReader(T07_ScenarioPlayer parent) {
			this.parent = parent;
			this.processingMainImage = false;
		}
		
		//----------------------------------------------------------------------------------------//
		public boolean isProcessing() {
			// Only a pending main image change counts as processing.
			boolean result = false;
			if (this.processingMainImage) {
				result = true;
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		public boolean asyncInterrupt() {
			// Cancels a pending decode on mainImage and clears the flag, returning whether
			// anything was pending. It is called by start and onPause.
			boolean result = false;
			if (this.processingMainImage) {
				this.parent.mainImage.asyncThreadCancel();
				this.processingMainImage = false;
				result = true;
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		// startEvent呼び出し毎に解析
		//----------------------------------------------------------------------------------------//
		public boolean start() {
			// Runs one event: reset flags, copy the snapshot, read, apply, complete. Any failure
			// stops auto mode.
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			//----contents_init-------------------------------------------------------------------//
			asyncInterrupt();
			this.latestHash++;
			this.eventLbButton = false;
			this.eventRbButton = false;
			this.eventStopBgm = false;
			this.eventPlayBgm = false;
			this.eventImageClear = false;
			this.eventImage = false;
			this.eventMessageClear = false;
			this.eventMessage = false;
			this.eventVoice = false;
			// The snapshot is copied rather than edited, so a failed event leaves the activity's
			// saved state untouched; refreshComplete writes it back only on success.
			this.contentBgmName = parent.scenarioSaveBgmName;
			this.contentBgmLooping = parent.scenarioSaveBgmLooping;
			this.contentBgmVolCtrl = parent.scenarioSaveBgmVolCtrl;
			this.contentBgmPosition = parent.scenarioSaveBgmPosition;
			this.contentImageName = parent.scenarioSaveImageName;
			this.contentMessage = parent.scenarioSaveMessage;
			this.contentVoiceName = parent.scenarioSaveVoiceName;
			this.contentVoiceVolCtrl = parent.scenarioSaveVoiceVolCtrl;
			this.contentLbBtnImgKey = parent.scenarioSaveLbBtnImgKey;
			this.contentLbBtnPrsImgKey = parent.scenarioSaveLbBtnPrsImgKey;
			this.contentLbBtnScrType = parent.scenarioSaveLbBtnScrType;
			this.contentLbBtnScrContent = parent.scenarioSaveLbBtnScrContent;
			this.contentRbBtnImgKey = parent.scenarioSaveRbBtnImgKey;
			this.contentRbBtnPrsImgKey = parent.scenarioSaveRbBtnPrsImgKey;
			this.contentRbBtnScrType = parent.scenarioSaveRbBtnScrType;
			this.contentRbBtnScrContent = parent.scenarioSaveRbBtnScrContent;
			this.contentPauseIndex = parent.scenarioSavePauseIndex;
			//
			this.contentImageFlash = false;
			this.reserveMessageClear = false;
			this.reserveMessage = false;
			this.reserveVoice = false;
			this.reserveSaveFlags = null;
			this.reserveScriptType = HgeScenario.ScriptType.NONE;
			this.reserveScriptContent = null;
			//----read/refresh/complete-----------------------------------------------------------//
			if (result) { // get
				try{
					result = getEventContents();
				}catch(Exception e) {e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			if (result) { // refresh : async
				try{
					result = refreshActivity();
				}catch(Exception e) {e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			// A fresh start fades the layout in after the first visual changes are queued.
			if (result && parent.scenarioSavePauseIndex == -1) { // scenariolayout open
				parent.scenarioLayoutOpen();
			}
			// Returns at once while the image is loading; the image callback then calls
			// refreshComplete again.
			if (result) { // refresh-complete : async
				try{
					result = refreshComplete();
				}catch(Exception e) {e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			//----try-catch & safety_termination--------------------------------------------------//
			if (!result) {
				parent.autoMode.stop();
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		// contents get
		//----------------------------------------------------------------------------------------//
		private boolean getEventContents() {
			T07_ScenarioPlayer parent = this.parent;
			int currentEventType = parent.currentEventType;
			// Unboxing is safe here because startEvent only calls start when
			// scenarioSavePauseIndex is not null.
			int contentPauseIndex_int = this.contentPauseIndex;
			// EVENT_CREATE with a saved index redraws the whole saved snapshot without reading the
			// script: every part that is set is reapplied and every missing part is cleared.
			if (currentEventType == EVENT_CREATE && contentPauseIndex_int >= 0) {
				if (this.contentLbBtnImgKey != null || this.contentLbBtnPrsImgKey != null
						|| this.contentLbBtnScrType != HgeScenario.ScriptType.NONE) {
					this.eventLbButton = true;
				}
				if (this.contentRbBtnImgKey != null || this.contentRbBtnPrsImgKey != null
						|| this.contentRbBtnScrType != HgeScenario.ScriptType.NONE) {
					this.eventRbButton = true;
				}
				if (this.contentBgmName == null) {
					this.eventStopBgm = true;
				} else {
					this.eventPlayBgm = true;
				}
				if (this.contentImageName == null) {
					this.eventImageClear = true;
				} else {
					this.eventImage = true;
				}
				if (this.contentMessage.length() == 0) {
					this.eventMessageClear = true;
				} else {
					this.eventMessage = true;
				}
				if (this.contentVoiceName != null) {
					this.eventVoice = true;
				}
			} else if (currentEventType == EVENT_RESUME && contentPauseIndex_int >= 0) {
				if (this.contentBgmName != null) {
					this.eventPlayBgm = true;
				}
				if (this.contentVoiceName != null) {
					this.eventVoice = true;
				}
			} else if (currentEventType != EVENT_NONE) {
				HgeScenario hgeScenario = parent.hgeScenario;
				if (!hgeScenario.setEventIndex(contentPauseIndex_int + 1)) {
					this.contentPauseIndex = null;
				} else {
					HgeScenario.CustomButton button;
					button = hgeScenario.getLbButton();
					if (button != null) {
						this.eventLbButton = true;
						this.contentLbBtnImgKey = button.imageKey;
						this.contentLbBtnPrsImgKey = button.pressImgKey;
						this.contentLbBtnScrType = button.scriptType;
						this.contentLbBtnScrContent = button.scriptContent;
					}
					button = hgeScenario.getRbButton();
					if (button != null) {
						this.eventRbButton = true;
						this.contentRbBtnImgKey = button.imageKey;
						this.contentRbBtnPrsImgKey = button.pressImgKey;
						this.contentRbBtnScrType = button.scriptType;
						this.contentRbBtnScrContent = button.scriptContent;
					}
					//
					if (hgeScenario.getStopBgm() && this.contentBgmName != null) {
						this.eventStopBgm = true;
						this.contentBgmName = null;
						this.contentBgmLooping = null;
						this.contentBgmVolCtrl = null;
						this.contentBgmPosition = null;
					}
					if (hgeScenario.getPlayBgmName() != null) {
						this.eventPlayBgm = true;
						this.contentBgmName = hgeScenario.getPlayBgmName();
						this.contentBgmLooping = hgeScenario.getPlayBgmLoop();
						this.contentBgmVolCtrl = hgeScenario.getPlayBgmVolCtrl();
						// Position -1 makes refreshActivity_playBgm start the new BGM from the
						// beginning instead of resuming.
						this.contentBgmPosition = -1;
					} else if (currentEventType == EVENT_RESUME_UPDATE) {
						if (this.contentBgmName != null) this.eventPlayBgm = true;
					}
					//
					if (hgeScenario.getImageClear() && this.contentImageName != null) {
						this.eventImageClear = true;
						this.contentImageName = null;
						this.contentImageFlash = hgeScenario.getImageFlash();
					}
					if (hgeScenario.getImageName() != null) {
						this.eventImage = true;
						this.contentImageName = hgeScenario.getImageName();
						this.contentImageFlash = hgeScenario.getImageFlash();
					}
					// Every event replaces the voice; an event without a voice clears it, so
					// onStop never saves a voice from an earlier event.
					if (hgeScenario.getVoiceName() != null) {
						this.eventVoice = true;
						this.contentVoiceName = hgeScenario.getVoiceName();
						this.contentVoiceVolCtrl = hgeScenario.getVoiceVolCtrl();
					} else {
						this.contentVoiceName = null;
						this.contentVoiceVolCtrl = null;
					}
					// Text accumulates until a clear. For example, "Hello" followed by an event
					// adding "World" without a clear shows "HelloWorld".
					if (hgeScenario.getMessageClear() && this.contentMessage.length() != 0) {
						this.eventMessageClear = true;
						this.contentMessage = "";
					}
					String addMessage = hgeScenario.getMessage();
					if (addMessage != null) {
						this.eventMessage = true;
						this.contentMessage = this.contentMessage.concat(addMessage);
					}
					this.reserveSaveFlags = hgeScenario.getSaveFlags();
					if (hgeScenario.getScriptType() != null) {
						this.reserveScriptType = hgeScenario.getScriptType();
						this.reserveScriptContent = hgeScenario.getScriptContent();
					}
					// The new pause index is what the next update reads from, plus one.
					this.contentPauseIndex = hgeScenario.getPauseIndex();
				}
			}
			// Always reports success; failures arrive as exceptions, which start catches.
			return true;
		}

		//----------------------------------------------------------------------------------------//
		// アクティビティに反映 上から順に実施、非同期と同期がある
		//----------------------------------------------------------------------------------------//
		private boolean refreshActivity() {
			// Applies the changes in a fixed order and stops at the first failure. Text and voice
			// are only reserved here and applied after the image in refreshComplete.
			boolean result = true;
			if (result && this.eventLbButton) {
				result = refreshActivity_lbButton();
			}
			if (result && this.eventRbButton) {
				result = refreshActivity_rbButton();
			}
			if (result) {
				if (this.eventPlayBgm) {
					result = refreshActivity_playBgm();
				} else if (this.eventStopBgm || 
						(this.contentPauseIndex == null && this.contentBgmName != null)) {
					result = refreshActivity_stopBgm();
				}
			}
			if (result) {
				if (this.eventImage) {
					result = refreshActivity_image();
				} else if (this.eventImageClear) {
					result = refreshActivity_imageClear();
				}
			}
			if (result) {
				if (this.eventMessage) {
					result = refreshActivity_message();
				} else if (this.eventMessageClear) {
					result = refreshActivity_messageClear();
				}
			}
			if (result && this.eventVoice) {
				result = refreshActivity_voice();
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		private boolean refreshActivity_lbButton() {
			// The button is hidden when it has no image keys and no script. Otherwise each key is
			// mapped to its precached content name, with a null key passed on as null, and the
			// button is shown only on RESULT_COMPLETED.
			boolean result = true;
			if (result) { // lbButton
				String contentLbBtnImgKey = this.contentLbBtnImgKey;
				String contentLbBtnPrsImgKey = this.contentLbBtnPrsImgKey;
				if (contentLbBtnImgKey == null && contentLbBtnPrsImgKey == null
						&& this.contentLbBtnScrType == HgeScenario.ScriptType.NONE) {
					this.parent.customLbButton.setVisibility(HgeImageButton.INVISIBLE);
				} else {
					T07_ScenarioPlayer parent = this.parent;
					HgeImageButton customLbButton = parent.customLbButton;
					int metResult = customLbButton.setGameinfoContent(
						contentLbBtnImgKey == null ? null : HgeStatic.getPrecacheContentName(contentLbBtnImgKey),
						contentLbBtnPrsImgKey == null ? null : HgeStatic.getPrecacheContentName(contentLbBtnPrsImgKey));
					switch (metResult) {
					case HgeImageButton.RESULT_COMPLETED:
						customLbButton.setVisibility(HgeImageButton.VISIBLE);
						break;
					default:
						parent.dialog.showActivityRefreshError();
						result = false;
					}
				}
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		private boolean refreshActivity_rbButton() {
			// Right-hand twin of refreshActivity_lbButton, using the right button's content fields
			// and view.
			boolean result = true;
			if (result) { // rbButton
				String contentRbBtnImgKey = this.contentRbBtnImgKey;
				String contentRbBtnPrsImgKey = this.contentRbBtnPrsImgKey;
				if (contentRbBtnImgKey == null && contentRbBtnPrsImgKey == null
						&& this.contentRbBtnScrType == HgeScenario.ScriptType.NONE) {
					this.parent.customRbButton.setVisibility(HgeImageButton.INVISIBLE);
				} else {
					T07_ScenarioPlayer parent = this.parent;
					HgeImageButton customRbButton = parent.customRbButton;
					int metResult = customRbButton.setGameinfoContent(
						contentRbBtnImgKey == null ? null : HgeStatic.getPrecacheContentName(contentRbBtnImgKey),
						contentRbBtnPrsImgKey == null ? null : HgeStatic.getPrecacheContentName(contentRbBtnPrsImgKey));
					switch (metResult) {
					case HgeImageButton.RESULT_COMPLETED:
						customRbButton.setVisibility(HgeImageButton.VISIBLE);
						break;
					default:
						parent.dialog.showActivityRefreshError();
						result = false;
					}
				}
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		//----eventBgm------------------------------------------------------------------------------
		private boolean refreshActivity_stopBgm() {
			// Fades the BGM out over eventBgmStopFadeOutTime; a refused request shows the refresh
			// error.
			boolean result = true;
			if (result) { // stop : fadeOut
				T07_ScenarioPlayer parent = this.parent;
				if (!parent.hgeMedia.fadeOutAndStopAsync(HgeStatic.eventBgmStopFadeOutTime, null, null)) {
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			return result;
		}

		/**
		 * A playing BGM is changed with a fade. A stopped one is reopened by name and either
		 * resumed at its saved position with a fade-in of 2 × mediaFadeInOutCountTime + 1, or
		 * played from the start when the position is 0 or -1.
		 */
		private boolean refreshActivity_playBgm() {
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			HgeMediaManager hgeMedia = parent.hgeMedia;
			if (hgeMedia.isPlaying()) { // play : change
				if (result && !hgeMedia.changeContentByUnarchiveAsync(
						HgeStatic.eventBgmStopFadeOutTime, this.contentBgmName, 
						this.contentBgmLooping, this.contentBgmVolCtrl, null, null, null)) {
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			} else { // play ; restart
				if (result && !hgeMedia.openUnarchiveContent(this.contentBgmName)) {
					parent.dialog.showContentFileReadError();
					result = false;
				}
				if (result) {
					int bgmPosition = this.contentBgmPosition;
					if (bgmPosition > 0) { // play : resume fadeIn
						if (!hgeMedia.playAndFadeInAsync(bgmPosition, this.contentBgmLooping,
								this.contentBgmVolCtrl, HgeStatic.mediaFadeInOutCountTime * 2L + 1, 
								null, null)) {
							parent.dialog.showActivityRefreshError();
							result = false;
						}
					} else { // play
						if (!hgeMedia.playAsync(this.contentBgmLooping,
								this.contentBgmVolCtrl, null, null)) {
							parent.dialog.showActivityRefreshError();
							result = false;
						}
					}
				}
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		private boolean refreshActivity_imageClear() {
			//----callbacks------------------------------------------------------------------------//
			class PostCompCallback implements Runnable {
				@Override public void run() {
					T07_ScenarioPlayer parent = EventReader.this.parent;
					if (!parent.isPaused()) {
						EventReader.this.processingMainImage = false;
						if (!refreshComplete()) {parent.autoMode.stop();}
					}
				}
			}
			// A failed clear shows the refresh error and stops auto mode, unless paused.
			class PostFailedCallback implements Runnable {
				private T07_ScenarioPlayer parent;
				PostFailedCallback(T07_ScenarioPlayer parent) {
					this.parent = parent;
				}
				@Override public void run() {
					if (!parent.isPaused()) {
						parent.dialog.showActivityRefreshError();
						parent.autoMode.stop();
					}
				}
			}
			//
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			HgeImageSwitcher mainImage = parent.mainImage;
			if (result) {
				if (this.contentImageFlash) {
					mainImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.FLASH_SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
				} else {
					mainImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
				}
			}
			if (result) {
				// While the clear is pending, processingMainImage holds refreshComplete back.
				boolean metResult = mainImage.clearImageUiPost(new PostCompCallback(), new PostFailedCallback(parent));
				if (metResult) {
					this.processingMainImage = true;
				} else {
					parent.dialog.showActivityRefreshError();
					result = false;					
				}
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		// デコード済みならUIスレッドで、未デコードなら非同期で画像を設定
		//----------------------------------------------------------------------------------------//
		private boolean refreshActivity_image() {
			//----callbacks------------------------------------------------------------------------//
			class PostCompCallback implements Runnable {
				/**
				 * Completion for an already decoded image set through the UI thread. Like the
				 * clear callback, it has no hash check.
				 */
				@Override public void run() {
					T07_ScenarioPlayer parent = EventReader.this.parent;
					if (!parent.isPaused()) {
						EventReader.this.processingMainImage = false;
						if (!refreshComplete()) {parent.autoMode.stop();}
					}
				}
			}
			class PostFailedCallback implements Runnable {
				private T07_ScenarioPlayer parent;
				PostFailedCallback(T07_ScenarioPlayer parent) {
					this.parent = parent;
				}
				@Override public void run() {
					if (!parent.isPaused()) {
						parent.dialog.showActivityRefreshError();
						parent.autoMode.stop();
					}
				}
			}
			//
			class CompletedCallback implements Runnable {
				private int procHash;
				public CompletedCallback(int hash) {
					this.procHash = hash;
				}
				/**
				 * Completion for an async decode; it acts only for the latest start and when the
				 * activity is not paused.
				 */
				@Override public void run() {
					T07_ScenarioPlayer parent = EventReader.this.parent;
					if (!parent.isPaused() && this.procHash == EventReader.this.latestHash) {
						EventReader.this.processingMainImage = false;
						if (!refreshComplete()) {parent.autoMode.stop();}
					}
				}
			}
			class ReadErrorCallback implements Runnable {
				private int procHash;
				private T07_ScenarioPlayer parent;
				public ReadErrorCallback(int hash, T07_ScenarioPlayer parent) {
					this.procHash = hash;
					this.parent = parent;
				}
				/**
				 * A content read failure from the decode thread shows the file read error, for the
				 * latest start only.
				 */
				@Override public void run() {
					if (!parent.isPaused() && this.procHash == EventReader.this.latestHash) {
						EventReader.this.processingMainImage = false;
						parent.dialog.showContentFileReadError();
						parent.autoMode.stop();
					}
				}
			}
			class ViewErrorCallback implements Runnable {
				private int procHash;
				private T07_ScenarioPlayer parent;
				public ViewErrorCallback(int hash, T07_ScenarioPlayer parent) {
					this.procHash = hash;
					this.parent = parent;
				}
				/**
				 * A view failure after decoding shows the refresh error, for the latest start
				 * only.
				 */
				@Override public void run() {
					if (!parent.isPaused() && this.procHash == EventReader.this.latestHash) {
						EventReader.this.processingMainImage = false;
						parent.dialog.showActivityRefreshError();
						parent.autoMode.stop();
					}
				}
			}
			class InterruptedCallback implements Runnable {
				private T07_ScenarioPlayer parent;
				public InterruptedCallback(T07_ScenarioPlayer parent) {
					this.parent = parent;
				}
				/**
				 * An interrupted decode only clears the pending flag and stops auto mode; it has
				 * no hash check.
				 */
				@Override public void run() {
					if (!parent.isPaused()) {
						EventReader.this.processingMainImage = false;
						parent.autoMode.stop();
					}
				}
			}
			class ProgOpenCallback implements Runnable {
				private T07_ScenarioPlayer parent;
				public ProgOpenCallback(T07_ScenarioPlayer parent) {
					this.parent = parent;
				}
				/**
				 * The progress callbacks start and stop the spinner, but never while paused.
				 */
				@Override public void run() {
					if (!parent.isPaused()) {
						parent.progressImageAnimStart();
					}
				}
			}
			class ProgCloseCallback implements Runnable {
				private T07_ScenarioPlayer parent;
				public ProgCloseCallback(T07_ScenarioPlayer parent) {
					this.parent = parent;
				}
				@Override public void run() {
					if (!parent.isPaused()) {
						parent.progressImageAnimStop();
					}
				}
			}
			//
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			HgeImageSwitcher mainImage = parent.mainImage;
			//
			if (result) {
				if (this.contentImageFlash) {
					mainImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.FLASH_SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
				} else {
					mainImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
				}
			}
			if (result) {
				String contentImageName = this.contentImageName;
				// An image already decoded is set through a UI-thread post. Otherwise it is
				// decoded on another thread with callbacks that carry this start's hash.
				if (HgeContentsManager.existsDecoded(contentImageName)) {
					int metResult = mainImage.setContentUiPost(contentImageName, 
						new PostCompCallback(), new PostFailedCallback(parent));
					switch (metResult) {
					case HgeImageSwitcher.RESULT_COMPLETED:
						this.processingMainImage = true;
						break;
					default:
						parent.dialog.showActivityRefreshError();
						result = false;
						break;
					}
				} else {
					int procHash = this.latestHash;
					boolean metResult = mainImage.setContentAsync(contentImageName,
						new CompletedCallback(procHash), 
						new ReadErrorCallback(procHash, parent), 
						new ViewErrorCallback(procHash, parent), 
						new InterruptedCallback(parent), 
						new ProgOpenCallback(parent), 
						new ProgCloseCallback(parent));
					if (metResult) {
						this.processingMainImage = true;
					} else {
						parent.dialog.showActivityRefreshError();
						result = false;
					}
				}
			}
			return result;
		}

		//----------------------------------------------------------------------------------------//
		private boolean refreshActivity_messageClear() {
			// The three reserve methods only set flags, so the text and voice change after the
			// main image has finished.
			this.reserveMessageClear = true;
			return true;
		}

		private boolean refreshActivity_message() {
			this.reserveMessage = true;
			return true;
		}

		private boolean refreshActivity_voice() {
			this.reserveVoice = true;
			return true;
		}

		//----------------------------------------------------------------------------------------//
		// 反映完了処理
		//----------------------------------------------------------------------------------------//
		final boolean refreshComplete() {
			// Does nothing while the image is pending. Otherwise it applies text, voice, save
			// flags and any jump, extends the history, commits the snapshot, closes the layout if
			// the script ended, schedules auto mode and ends in EVENT_PAUSE.
			boolean result;
			if (isProcessing()) {
				result = true;
			} else {
				result = true;
				T07_ScenarioPlayer parent = this.parent;
				if (result && this.reserveMessageClear) {
					result = refreshComplete_reserveMessageClear();
				}
				if (result && this.reserveMessage) {
					result = refreshComplete_reserveMessage();
				}
				if (result && this.reserveVoice) {
					result = refreshComplete_reserveVoice();
				}
				if (result && this.reserveSaveFlags != null) {
					result = refreshComplete_reserveSaveFlags();
				}
				if (result) {
					// A jump clears the pause index, so the snapshot is saved as ended, and the
					// layout closes with the jump as result. The later close for a null index is
					// then blocked by isFinishing.
					switch (this.reserveScriptType) {
					case HgeScenario.ScriptType.OPEN_TITLE:
					case HgeScenario.ScriptType.OPEN_SCENARIO:
						this.contentPauseIndex = null;
						parent.scenarioLayoutClose(
							this.reserveScriptType, this.reserveScriptContent);
						break;			
					}
				}
				// On EVENT_CREATE the history is extended only when empty, so a history restored
				// from the instance state is not extended with the same message again.
				if (result && (parent.currentEventType != EVENT_CREATE
						|| parent.messageRecent.length() == 0)) {
					result = refreshComplete_messageRecent();
				}
				if (result) {
					parent.scenarioSaveBgmName = this.contentBgmName;
					parent.scenarioSaveBgmLooping = this.contentBgmLooping;
					parent.scenarioSaveBgmVolCtrl = this.contentBgmVolCtrl;
					parent.scenarioSaveBgmPosition = this.contentBgmPosition;
					parent.scenarioSaveImageName = this.contentImageName;
					parent.scenarioSaveMessage = this.contentMessage;
					parent.scenarioSaveVoiceName = this.contentVoiceName;
					parent.scenarioSaveVoiceVolCtrl = this.contentVoiceVolCtrl;
					parent.scenarioSaveLbBtnImgKey = this.contentLbBtnImgKey;
					parent.scenarioSaveLbBtnPrsImgKey = this.contentLbBtnPrsImgKey;
					parent.scenarioSaveLbBtnScrType = this.contentLbBtnScrType;
					parent.scenarioSaveLbBtnScrContent = this.contentLbBtnScrContent;
					parent.scenarioSaveRbBtnImgKey = this.contentRbBtnImgKey;
					parent.scenarioSaveRbBtnPrsImgKey = this.contentRbBtnPrsImgKey;
					parent.scenarioSaveRbBtnScrType = this.contentRbBtnScrType;
					parent.scenarioSaveRbBtnScrContent = this.contentRbBtnScrContent;
					parent.scenarioSavePauseIndex = this.contentPauseIndex;
				}
				// A script with no next event closes with type NONE, which leaves RESULT_CANCELED.
				if (result && parent.scenarioSavePauseIndex == null) { // scenariolayout close
					parent.scenarioLayoutClose(HgeScenario.ScriptType.NONE, null);
				}
				
				if (result) {
					if (!parent.isFinishing()) {
						AutoMode autoMode = parent.autoMode;
						// No tick is scheduled while a voice plays, since its completion schedules
						// one. A recreated screen times the whole message, a new event times only
						// the added text, and an event without text uses the base time.
						if (autoMode.isPlaying() && !this.eventVoice) {
							if (parent.currentEventType == EVENT_CREATE) {
								autoMode.scheduleCharsTime(this.contentMessage);
							} else if (this.eventMessage) {
								autoMode.scheduleCharsTime(
									parent.hgeScenario.getMessage());
							} else {
								autoMode.scheduleBaseTime();
							}
						}
					}
				} else {
					parent.autoMode.stop();
				}
				if (result) {
					// Reached only on success; any failure above leaves the previous event type.
					parent.currentEventType = EVENT_PAUSE;
				}
			}
			return result;
		}

		//--[refreshComplete_reserve...]--------------------------------------------------------//
		private boolean refreshComplete_reserveMessageClear() {
			// Empties the text view; a refused change shows the refresh error.
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			if (result && !parent.messageText.setText("")) {
				parent.dialog.showActivityRefreshError();
				result = false;
			}
			return result;
		}

		/**
		 * Shows the accumulated message, not only the part this event added.
		 */
		private boolean refreshComplete_reserveMessage() {
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			if (result && !parent.messageText.setText(this.contentMessage)) {
				parent.dialog.showActivityRefreshError();
				result = false;
			}
			return result;
		}

		/**
		 * A playing voice is changed over 2 × mediaFadeInOutCountTime + 1; otherwise the new voice
		 * is played directly.
		 */
		private boolean refreshComplete_reserveVoice() {
			boolean result = true;
			T07_ScenarioPlayer parent = this.parent;
			HgeVoiceManager hgeVoice = parent.hgeVoice;
			if (hgeVoice.isPlaying()) { // play : change
				if (result && !hgeVoice.changeContentByUnarchiveAsync(
						HgeStatic.mediaFadeInOutCountTime * 2L + 1, this.contentVoiceName, 
						this.contentVoiceVolCtrl, null, null, null)) {
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			} else { // play
				if (result && !hgeVoice.playUnarchiveContentAsync(
						this.contentVoiceName, this.contentVoiceVolCtrl, null, null, null)) {
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			return result;
		}

		/**
		 * Each flag name from the event is set to true in the global event save flags; duplicate
		 * names are simply set again.
		 */
		private boolean refreshComplete_reserveSaveFlags() {
			ArrayList<String> reserveSaveFlags = this.reserveSaveFlags;
			int cnt = reserveSaveFlags.size();
			for (int idx = 0; idx < cnt; idx++) {
				HgeStatic.setEventSaveFlag(reserveSaveFlags.get(idx), true);
			}
			return true;
		}

		/**
		 * A clear separates pages so the history ends in three newlines: "abc" gets "\n\n\n" and
		 * "abc\n" gets "\n\n". New text adds the whole message to an empty history, but only the
		 * part added by this event otherwise.
		 */
		private boolean refreshComplete_messageRecent() {
			boolean result = true;
			if (result) {
				T07_ScenarioPlayer parent = this.parent;
				try{
					StringBuilder messageRecent = parent.messageRecent;
					if (this.eventMessageClear) {
						if (messageRecent.toString().endsWith("\n")) {
							messageRecent.append("\n\n");
						} else {
							messageRecent.append("\n\n\n");
						}
					}
					if (this.eventMessage) {
						if (messageRecent.length() == 0) {
							messageRecent.append(this.contentMessage);
						} else {
							messageRecent.append(parent.hgeScenario.getMessage());
						}
					}
				}catch(Exception e) {e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			return result;
		}
	}
}
