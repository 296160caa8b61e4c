/*
 * A test screen that steps through a fixed series of HgeImageLayout image settings, with an
 * HgeImageSwitcher message image below it. Tapping the message image moves refreshEventType from
 * EVENT_PAUSE to EVENT_UPDATE and calls refreshEvent(). refreshEvent() sets the message image once
 * and then runs EventReader.start(), which builds options for the next testImageId step and
 * applies them either synchronously or through async callbacks. refreshComplete() then puts the
 * state back to EVENT_PAUSE. onWindowFocusChanged sizes the views whenever the layout size
 * changes, and on the first focus after a start it triggers refreshEvent(). The inner Dialog class
 * keeps the error dialogs and shows at most one at a time.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * HgeImageLayoutのテスト用Activity。
 */
public final class T08_ImageLayout extends Activity {
	/* エラーダイアログ */
	private class Dialog {
		private AlertDialog dialogActivityCreateError;		// onCreate()のエラー報告
		private AlertDialog dialogActivityRefreshError;		// refreshEvent()のエラー報告
		private AlertDialog dialogContentFileReadError;		// ロード失敗(ファイルエラー系)のエラー報告

		public Dialog() {
		}
		/**
		 * Reads each field into a local and dismisses it only if it is non-null. The field is then
		 * set to null, so isErrorShowing() returns false afterwards and the next show* call starts
		 * fresh. It can be called any number of times.
		 */
		public void dismiss() {
			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogActivityRefreshError = this.dialogActivityRefreshError;
			AlertDialog dialogContentFileReadError = this.dialogContentFileReadError;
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
		}
		/**
		 * Returns true when any of the three dialogs exists and is still on screen. A field that
		 * is still set but whose dialog has already been closed counts as not showing.
		 */
		public boolean isErrorShowing() {
			boolean result = false;
			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogActivityRefreshError = this.dialogActivityRefreshError;
			AlertDialog dialogContentFileReadError = this.dialogContentFileReadError;
			if (dialogActivityCreateError != null && dialogActivityCreateError.isShowing()) result = true;
			if (dialogActivityRefreshError != null && dialogActivityRefreshError.isShowing()) result = true;
			if (dialogContentFileReadError != null && dialogContentFileReadError.isShowing()) result = true;
			return result;
		}
		/**
		 * Unlike the other two show methods, this one always replaces whatever is showing. It
		 * offers no retry button: both the negative button and cancelling end the activity.
		 */
		public void showActivityCreateError() {
			this.dismiss();
			HgeDialog.ActivityCreateError dialogBuilder = new HgeDialog.ActivityCreateError(T08_ImageLayout.this.context);
			dialogBuilder.setNegativeButton(new DialogErrorNegativeButton());
			dialogBuilder.setOnCancelListener(new DialogErrorOnCancelListener());
			dialogBuilder.setCancelable(true);
			this.dialogActivityCreateError = dialogBuilder.show();
		}
		/**
		 * Does nothing while any error dialog is visible, so the first error stays on screen. For
		 * example, while a content-read error is open, a later refresh failure is not reported on
		 * top of it.
		 */
		public void showActivityRefreshError() {
			if (!this.isErrorShowing()) {
				this.dismiss();
				HgeDialog.ActivityRefreshError dialogBuilder = new HgeDialog.ActivityRefreshError(T08_ImageLayout.this.context);
				dialogBuilder.setPositiveButton(new DialogErrorPositiveButton());
				dialogBuilder.setNegativeButton(new DialogErrorNegativeButton());
				dialogBuilder.setOnCancelListener(new DialogErrorOnCancelListener());
				dialogBuilder.setCancelable(true);
				this.dialogActivityRefreshError = dialogBuilder.show();
			}
		}
		public void showContentFileReadError() {
			if (!this.isErrorShowing()) {
				this.dismiss();
				HgeDialog.ContentFileReadError dialogBuilder = new HgeDialog.ContentFileReadError(T08_ImageLayout.this.context);
				dialogBuilder.setPositiveButton(new DialogErrorPositiveButton());
				dialogBuilder.setNegativeButton(new DialogErrorNegativeButton());
				dialogBuilder.setOnCancelListener(new DialogErrorOnCancelListener());
				dialogBuilder.setCancelable(true);
				this.dialogContentFileReadError = dialogBuilder.show();
			}
		}

		/* エラーダイアログの「コンテンツ中止」ボタン押下 */
		private class DialogErrorNegativeButton implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Goes through the overridden finish(), which may attach the force-finish result.
				T08_ImageLayout.this.finish();
			}
		}
		/* エラーダイアログの「再試行」ボタン押下 */
		private class DialogErrorPositiveButton implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry is ignored until onWindowFocusChanged has cleared f_starting. Dismissing
				// first makes isErrorShowing() false, so any failure inside refreshEvent() can
				// open a new dialog.
				if (!T08_ImageLayout.this.isStarting()) {
					Dialog.this.dismiss();
					T08_ImageLayout.this.refreshEvent();
				}
			}
		}
		/* エラーダイアログのキャンセル通知 */
		private class DialogErrorOnCancelListener implements DialogInterface.OnCancelListener {
			@Override
			public void onCancel(DialogInterface dialog) {
				T08_ImageLayout.this.finish();
			}
		}
	}

	/**
	 * Flow traced through the code: onResume turns NONE into CREATE, a tap turns PAUSE into
	 * UPDATE, and refreshComplete() sets PAUSE. On resume, UPDATE becomes RESUME_UPDATE and PAUSE
	 * becomes RESUME. getEventContents() loads only for UPDATE, so CREATE, RESUME and
	 * RESUME_UPDATE go straight through refreshComplete() to PAUSE. Only equality is tested, so
	 * the gaps between the values carry no meaning.
	 */
	private static final int EVENT_NONE = 0;				// 起動直後の初期状態
	private static final int EVENT_CREATE = 100;			// 作成直後にonResumeを通過した状態
	private static final int EVENT_RESUME = 200;			// onResumeからの復帰に時に使う状態(リフレッシュ不要な状態)
	private static final int EVENT_RESUME_UPDATE = 300;		// onResumeからの復帰に時に使う状態(リフレッシュ必要な状態)
	private static final int EVENT_UPDATE = 400;			// タッチ後のロード中の状態
	private static final int EVENT_PAUSE = 900;				// タッチ可能状態

	private Context context;						// コンテキスト一時キャッシュ
	private Handler handler;						// メインスレッドのハンドラ
	private boolean f_created;						// onCreate()が正常終了した場合、true
	private boolean f_paused;						// onPause()が呼ばれた場合、true
	private boolean f_starting;						// onStart()/onResume()後、最初のフォーカス取得処理が済んでいない場合、true
	private boolean f_finishing;					// isFinishing()の補助フラグ
	private int refreshEventType;					// 表示画面の設定リフレッシュタイプ(EVENTコンスタント)
	private Dialog dialog;							// エラーダイアログ
	private EventReader eventReader;				// イベントコンテンツの読み込み処理

	private RelativeLayout mainLayout;
	private RelativeLayout centerLayout;
	private RelativeLayout mainImage;
	private ImageView progressImage;
	private AnimationDrawable progressImageAnim;
	private HgeImageSwitcher messageImage;
	private HgeImageLayout mainImageLayout;
	private HgeImageLayout.Options mainImageOptions;

	private int mainLayoutWidth;					// 表示画面のレイアウトサイズ(Width)
	private int mainLayoutHeight;					// 表示画面のレイアウトサイズ(Height)
	/**
	 * Used as height = width × value in onWindowFocusChanged, so it is height over width; the same
	 * holds for the two message aspects below.
	 */
	private float mainImageAspectXtoY;				// HgeImageLayoutの画像アスペクト比
	private float messageImageAspectXtoY;			// HgeImageSwitcherの画像アスペクト比
	private float messageImageWideAspectXtoY;		// HgeImageSwitcherの画像アスペクト比(大きい画像を利用する場合)
	private boolean messageImageWide;				// HgeImageSwitcherに大きい画像を利用している場合、true
	private boolean messageImageOverlay;			// HgeImageSwitcherの画像がHgeImageLayoutに重なる場合、true

	/**
	 * onStart sets this to 1 and each tap pre-increments it. The first tap after a start is
	 * therefore step 2 (scroll overlay); step 1 is reached only after the default case has reset
	 * the value to 0.
	 */
	private int testImageId;						// 表示する画像ID(テスト用)



	/* 表示変数・ウィジェットの初期化 */
	private void initialize() {
		f_created = false;
		f_paused = false;
		f_starting = false;
		f_finishing = false;

		mainLayoutWidth = 0;
		mainLayoutHeight = 0;
		mainImageAspectXtoY = 0.0f;
		messageImageAspectXtoY = 0.0f;
		messageImageWideAspectXtoY = 0.0f;
		messageImageWide = false;
		messageImageOverlay = false;

		testImageId = 0;				// テスト用

		this.mainImageLayout = null;
		this.mainImageOptions = null;
		this.progressImageAnim = null;

		// Kept for the HgeDialog builders inside Dialog.
		this.context = this;
		this.handler = new Handler();
		this.dialog = new Dialog();

		eventReader = new EventReader();
		refreshEventType = EVENT_NONE;

		/* ウィジェット初期化 */
		this.mainLayout = (RelativeLayout)findViewById(R.id.MainLayout);
		this.centerLayout = (RelativeLayout)findViewById(R.id.CenterLayout);
		this.mainImage = (RelativeLayout)findViewById(R.id.MainImage);
		this.progressImage = (ImageView)findViewById(R.id.ProgressImage);
		this.messageImage = (HgeImageSwitcher)findViewById(R.id.MessageImage);
	}

	/* Activity開始処理(デバッグ専用のため、常に起動を拒否する) */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new InternalError("current mode is not debug mode.");
	}
	/* Activityデストラクタ */
	@Override
	protected void onDestroy() {
		// Dialogs are dismissed before the activity window goes away. mainImageLayout is
		// null-checked because initialize() leaves it null.
		this.dialog.dismiss();
		this.messageImage.recycle();
		HgeImageLayout mainImageLayout = this.mainImageLayout;
		if (mainImageLayout != null) {
			mainImageLayout.recycle();
		}
		super.onDestroy();
	}
	/* Activity終了処理 */
	@Override
	public void finish() {
		/* 戻り値設定 */
		if (AppMain.activity == null || HgeStatic.gameEngine == null) {	// GameEngineがまだ起動されていない、もしくは破棄されている場合、
			/* 強制終了フラグを付けて返す */
			Intent data = new Intent();
			data.putExtra(getString(R.string.app_intentExtra_forceFinish), true);
			setResult(RESULT_CANCELED, data);
		}

		super.finish();
	}
	/* Activityリスタート処理 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Marks the next focus gain as the first one, so onWindowFocusChanged runs a refresh.
		f_starting = true;

		/* GameEngineチェック */
		try {
			// The NullPointerException is thrown and caught locally only to print a stack trace.
			// finish() then makes isFinishing() true, so the onResume that follows does not show
			// the create-error dialog.
			if (AppMain.activity == null) throw new NullPointerException("AppMain.activity == null");
			if (HgeStatic.gameEngine == null) throw new NullPointerException("gameEngine == null");
		} catch (NullPointerException e) {
			e.printStackTrace();

			f_created = false;

			/* Activity強制クローズ */
			finish();
		}
	}
	/* Activityスタート処理 */
	@Override
	protected void onStart() {
		super.onStart();
		f_starting = true;

		// Restarts the test sequence on every start.
		testImageId = 1;	// テスト用
	}
	/* Activity再開処理 */
	@Override
	protected void onResume() {
		super.onResume();
		f_paused = false;
		f_starting = true;

		if (isCreated()) {
			// States not listed (CREATE, RESUME, RESUME_UPDATE) stay as they are. For example,
			// pausing before the first focus leaves CREATE in place.
			switch (refreshEventType) {
			case EVENT_NONE:		// 作成したばかり
				this.refreshEventType = EVENT_CREATE;
				break;
			case EVENT_UPDATE:		// 画像切り替え途中(onPause->onResume)
				this.refreshEventType = EVENT_RESUME_UPDATE;
				break;
			case EVENT_PAUSE:		// タッチ待ち(onPause->onResume)
				this.refreshEventType = EVENT_RESUME;
				break;
			}
		}

		if (isCreated()) {
			/* アクティビティ内の必要なビューを表示状態にする */
			this.mainLayout.setVisibility(View.VISIBLE);
		}

		// The create error is shown only when creation did not succeed and the activity is not
		// already closing.
		if (!isCreated() && !isFinishing()) dialog.showActivityCreateError();
	}
	/* Activity一時停止処理 */
	@Override
	protected void onPause() {
		super.onPause();
		// Setting this makes isPaused() and isFocused() reject size updates and taps until
		// onResume.
		f_paused = true;

		/* 実行中の非同期スレッドの停止 */
		if (eventReader != null) eventReader.asyncInterrupt();

		/* エラーダイアログ表示中は、ビューを隠さずダイアログも閉じない */
		if (!dialog.isErrorShowing()) {
			/* アクティビティ内の必要なビューを非表示状態にする */
			this.mainLayout.setVisibility(View.INVISIBLE);
			/* Activity内のダイアログをすべて閉じる */
			dialog.dismiss();
		}

		/* リソースの解放 */
		HgeContents.release();
	}

	/* 状態判定 */
	private boolean isCreated() {
		return this.f_created;
	}
	/**
	 * Taps are accepted only when creation succeeded, the activity is neither paused nor
	 * finishing, and the first focus pass has run.
	 */
	private boolean isFocused() {
		return isCreated() && !isPaused() && !isStarting();
	}
	private boolean isPaused() {
		return this.f_paused || isFinishing();
	}
	private boolean isStarting() {
		return this.f_starting;
	}
	@Override
	public boolean isFinishing() {
		// True if the framework reports finishing or f_finishing is set.
		return super.isFinishing() ? true : this.f_finishing;
	}

	/* onCreate->onStart->onResume->onWindowFocusChanged(true) */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both focus gain and focus loss. Sizes are recomputed only when not paused and
		// the layout size differs from the stored one.
		super.onWindowFocusChanged(hasFocus);

		/* MainLayoutサイズ取得 */
		RelativeLayout mainLayout = this.mainLayout;

		/* 表示系サイズ変更 */
		if (!isPaused() && (this.mainLayoutWidth != mainLayout.getWidth() || this.mainLayoutHeight != mainLayout.getHeight())) {
			Resources resources = this.getResources();

			/* 各サイズ取得 */
			float mainImageAspect = this.mainImageAspectXtoY;
			float messageImageAspect = this.messageImageAspectXtoY;
			float messageImageWideAspect = this.messageImageWideAspectXtoY;
			float magnification = HgeStatic.getDipMagnification(resources);
			float density = resources.getDisplayMetrics().density;
			int mainLayoutWidth = mainLayout.getWidth();
			int mainLayoutHeight = mainLayout.getHeight();

			this.mainLayoutWidth = mainLayoutWidth;
			this.mainLayoutHeight = mainLayoutHeight;

			int mainImageWidth = mainLayoutWidth;
			// Example: a 480×800 layout with aspect 0.75 gives a 480×360 image. A zero aspect
			// gives height 0, so the division at 345 is reached only with a positive aspect.
			int mainImageHeight = (int)FloatMath.ceil((float)mainImageWidth * mainImageAspect);

			/* mainImageHeightを調節する場合 */
			if (mainImageHeight > mainLayoutHeight) {
				mainImageHeight = mainLayoutHeight;
				mainImageWidth = (int)FloatMath.ceil((float)mainImageHeight / mainImageAspect);
			}

			int messageImageWidth = mainImageWidth;
			int messageImageHeight = (int)FloatMath.ceil((float)messageImageWidth * messageImageAspect);
			int messageImageMarginTop = 0;

			boolean messageImageWide = false;
			boolean messageImageOverlay = false;

			// Continuing that example with message aspect 0.5: the message is 320 high, and 480 +
			// 320 > 480, so the wide aspect is used instead.
			if (mainImageHeight + messageImageHeight > mainLayoutHeight) {
				/* messageImageHeightを調節する場合 */
				messageImageHeight = (int)FloatMath.ceil((float)messageImageWidth * messageImageWideAspect);
				messageImageWide = true;

				if (mainImageHeight + messageImageHeight > mainLayoutHeight) {
					// With a wide aspect of 0.25: 480 + 160 > 480, so the margin is 480 − 640 =
					// −160. The message is pulled up over the bottom of the main image, and
					// overlay alpha applies.
					messageImageMarginTop = mainLayoutHeight - (mainImageHeight + messageImageHeight);
					messageImageOverlay = true;
				}
			}

			this.messageImageWide = messageImageWide;
			this.messageImageOverlay = messageImageOverlay;

			/* 表示サイズの調整 */
			mainLayout.setBackgroundDrawable(HgeStatic.getBackgroundDrawable(resources));
			this.centerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			this.mainImage.setLayoutParams(new RelativeLayout.LayoutParams(mainImageWidth, mainImageHeight));

			// A square scaled by both factors; for example, magnification 1 and density 2 give 48
			// px. It is pinned to the main image's top-right corner.
			int progressImageWidth = (int)(24.0f * magnification * density);
			int progressImageHeight = progressImageWidth;

			RelativeLayout.LayoutParams progressImageParams = new RelativeLayout.LayoutParams(progressImageWidth, progressImageHeight);
			progressImageParams.addRule(RelativeLayout.ALIGN_TOP, R.id.MainImage);
			progressImageParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.MainImage);
			this.progressImage.setLayoutParams(progressImageParams);

			RelativeLayout.LayoutParams messageImageParams = new RelativeLayout.LayoutParams(messageImageWidth, messageImageHeight);
			messageImageParams.setMargins(0, messageImageMarginTop, 0, 0);		// messageImageOverlayならtop調整
			messageImageParams.addRule(RelativeLayout.BELOW, R.id.MainImage);
			this.messageImage.setLayoutParams(messageImageParams);
		}

		/* 起動後、最初のフォーカス取得時に実行する処理 */
		if (hasFocus && isCreated() && isStarting()) {
			if (!dialog.isErrorShowing()) this.refreshEvent();

			// Cleared even when an error dialog blocked the refresh, so the dialog's retry button
			// becomes active.
			f_starting = false;
		}
	}

	/* Progressアニメのスタート */
	private void progressImageAnimStart() {
		AnimationDrawable anim = this.progressImageAnim;
		ImageView progressImage = this.progressImage;

		/* アニメーションスタート */
		anim.start();

		/* フェードイン表示 */
		progressImage.clearAnimation();
		progressImage.setVisibility(View.VISIBLE);
		Animation inAnimation = new HgeAnimation.FadeInAnimation();
		inAnimation.setDuration(200L);		// 200ms
		progressImage.startAnimation(inAnimation);
	}
	/* Progressアニメの正常終了 */
	private void progressImageAnimStop() {
		AnimationDrawable anim = this.progressImageAnim;
		ImageView progressImage = this.progressImage;

		/* アニメーションストップ */
		anim.stop();

		/* フェードアウト表示 */
		progressImage.clearAnimation();
		Animation outAnimation = new HgeAnimation.FadeOutAnimation();
		outAnimation.setDuration(200L);		// 200ms
		outAnimation.setAnimationListener(new ProgressImageFadeoutAnimListener(progressImage));
		progressImage.startAnimation(outAnimation);
	}
	/**
	 * Static, holding only the ImageView, so the listener does not reference the activity.
	 */
	private static class ProgressImageFadeoutAnimListener implements Animation.AnimationListener {
		private ImageView progressImage;

		public ProgressImageFadeoutAnimListener(ImageView progressImage) {
			this.progressImage = progressImage;
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			/* フェードアウト後に非表示 */
			this.progressImage.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	/* Progressアニメの非同期タスクキャンセル時の処理 */
	private void progressImageAnimCancel() {
		ImageView progressImage = this.progressImage;
		// Acts only while the indicator is visible and hides it at once with no fade, as opposed
		// to progressImageAnimStop().
		if (progressImage.getVisibility() == View.VISIBLE) {
			/* アニメキャンセル・即刻消去 */
			this.progressImageAnim.stop();
			progressImage.clearAnimation();
			progressImage.setVisibility(View.INVISIBLE);
		}
	}

	/* コンテンツ表示系の設定リフレッシュ */
	private boolean refreshEvent() {
		boolean result = true;

		/* メッセージ画像が未設定なら設定する */
		if (result) {
			if (messageImage.getCurrentContentName() == null) {
				try {
					result = this.refreshEvent_messageImage();
				}
				catch (Exception e) {
					e.printStackTrace();
					dialog.showActivityRefreshError();
					result = false;
				}
			}
		}

		/* イベントコンテンツの読み込み */
		if (result) {
			try {
				result = this.eventReader.start();
			}
			catch (Exception e) {
				e.printStackTrace();
				dialog.showActivityRefreshError();
				result = false;
			}
		}

		return result;
	}

	/* メッセージ画像用設定 */
	private boolean refreshEvent_messageImage() {
		boolean result = true;

		/* ベースAlpha設定 */
		if (result) {
			if (this.messageImageOverlay) {			// オーバーレイ設定を行う場合
				// Example: an overlay alpha of 0.5 gives (int)127.5 = 127. Whether overlay applies
				// depends on the size pass in onWindowFocusChanged.
				if (!this.messageImage.setAlpha((int)(255.0f * HgeStatic.messageImageOverlayAlpha))) {
					dialog.showActivityRefreshError();
					result = false;
				}
			} else {								// 通常時Alpha設定
				if (!this.messageImage.setAlpha(255)) {
					dialog.showActivityRefreshError();
					result = false;
				}
			}
		}

		/* Content設定 */
		if (result) {
			int setResult;

			if (this.messageImageWide) {		// 大きい画像設定
				setResult = this.messageImage.setGameinfoContent(HgeStatic.messageImageWide);
			} else {							// 通常画像設定
				setResult = this.messageImage.setGameinfoContent(HgeStatic.messageImage);
			}

			// Every result other than RESULT_COMPLETED counts as a failure.
			switch (setResult) {
			default:
				dialog.showActivityRefreshError();
				result = false;
				break;
			/* 成功 */
			case HgeImageSwitcher.RESULT_COMPLETED:
				break;
			}
		}

		return result;
	}

	/* 本体画像設定クラス(テスト用) */
	private class EventReader {
		/**
		 * True from the async started callback until completion, error or asyncInterrupt(). Late
		 * callbacks and refreshComplete() check it.
		 */
		boolean f_asyncProcessing = false;
		private boolean f_asyncInterrupted = false;
		/**
		 * Copied from f_asyncInterrupted at each start() and passed to setOptions; its negation is
		 * passed to setMainLayerImage.
		 */
		private boolean f_afterInterrupt;			// 以前の非同期処理がキャンセルされたなら、true
		private boolean f_useAsyncComplete;			// refreshComplete()を非同期処理の完了時に呼ぶ場合、true

		private boolean eventImageClear;			// 画像解放イベント
		private boolean eventImage;					// 画像設定イベント

		public EventReader() {
		}

		public void asyncInterrupt() {
			// Calls into mainImageLayout only when an async job began on it, shown by the started
			// callback having set the flag.
			if (this.f_asyncProcessing) {
				/* HgeImageLayoutの非同期処理をキャンセル */
				T08_ImageLayout.this.mainImageLayout.asyncThreadCancel();
				this.f_asyncProcessing = false;
				this.f_asyncInterrupted = true;
			}
		}

		public boolean start() {
			boolean result = true;

			/* 実行中の非同期スレッドがあればキャンセル */
			this.asyncInterrupt();

			/* 各種(基底)設定 */
			this.f_afterInterrupt = this.f_asyncInterrupted;
			this.f_asyncInterrupted = false;
			this.f_useAsyncComplete = false;

			this.eventImageClear = false;
			this.eventImage = false;

			/* イベントコンテンツ読み込み処理 */
			if (result) {
				try {
					result = this.getEventContents();
				}
				catch (Exception e) {
					e.printStackTrace();
					dialog.showActivityRefreshError();
					result = false;
				}
			}

			/* Activityリフレッシュ実行 */
			if (result) {
				try {
					result = this.refreshActivity();
				}
				catch (Exception e) {
					e.printStackTrace();
					dialog.showActivityRefreshError();
					result = false;
				}
			}

			/* 非同期処理を行う場合、refreshComplete()は完了コールバックから呼ばれる */
			if (result && !this.f_useAsyncComplete) {
				try {
					result = this.refreshComplete();
				}
				catch (Exception e) {
					e.printStackTrace();
					dialog.showActivityRefreshError();
					result = false;
				}
			}

			return result;
		}

		/* イベントコンテンツ読み込み処理 */
		private boolean getEventContents() {
			boolean result = true;
			// Only EVENT_UPDATE loads anything. In other states both event flags stay false,
			// refreshActivity() does nothing, and start() goes straight to refreshComplete().
			switch (refreshEventType) {
			case EVENT_UPDATE:			// tap
				/* テスト用の画像設定を順番に切り替える */
				HgeImageLayout.Options setOptions = T08_ImageLayout.this.mainImageOptions;
				// The shared options object is cleared so that earlier steps do not accumulate in
				// it.
				setOptions.clear();

				T08_ImageLayout.this.testImageId++;
				switch (T08_ImageLayout.this.testImageId) {
				case 1:
					this.eventImage = true;
					setOptions.add_setMainLayerImage("image/bg_shrine.png", !this.f_afterInterrupt, HgeImageLayout.ImageScale.RESIZE_IN, HgeImageLayout.ImageBlankArea.BLACK, HgeImageLayout.ImageAlign.CENTER);
					break;
				case 2:
					this.eventImage = true;
					setOptions.add_setOverlayLayerScrollImage("image/reimu_scroll.png", HgeImageLayout.ImageScale.RESIZE_MAIN, 0, 250, 0, -130, 3000);
					break;
				case 3:
					this.eventImage = true;
					setOptions.add_clearOverlayLayers();
					break;
				case 4:
					this.eventImage = true;
					setOptions.add_clearMainLayer();
					setOptions.add_setOverlayLayerImage(1, "image/reimu_02_big.png", HgeImageLayout.ImageScale.RESIZE_MAIN, HgeImageLayout.ImageAlign.BOTTOM);
					break;
				// Any step above 4 clears all layers and resets the counter to 0, so the next tap
				// reaches step 1.
				default:
					this.eventImageClear = true;
					T08_ImageLayout.this.testImageId = 0;
					break;
				}

				break;
			}

			return result;
		}

		/* Activityリフレッシュ実行 */
		private boolean refreshActivity() {
			boolean result = true;

			if (result) {
				/* 画像設定処理 */
				if (this.eventImage) {
					Log.d("refreshActivity", "eventImage");
					result = this.refreshActivity_image();
				} else if (this.eventImageClear) {
					Log.d("refreshActivity", "eventImageClear");
					result = this.refreshActivity_imageClear();
				}
			}

			return result;
		}

		/* 画像解放処理 */
		private boolean refreshActivity_imageClear() {
			boolean result = true;

			/* Option設定処理 */
			if (result) {
				// Always applied synchronously, with a fresh option list containing only a clear
				// of all layers.
				HgeImageLayout.Options setOptions = T08_ImageLayout.this.mainImageOptions;
				setOptions.clear();
				setOptions.add_clearAllLayers();	// すべてのレイヤーを解放

				int setResult = T08_ImageLayout.this.mainImageLayout.setOptions(setOptions, HgeImageLayout.ImageChangeAnim.CROSSFADE, HgeStatic.imageChangeFadeInOutTime, this.f_afterInterrupt);		// 画像設定
				switch (setResult) {
				default:
					T08_ImageLayout.this.dialog.showActivityRefreshError();
					result = false;
					break;
				/* 成功 */
				case HgeImageLayout.RESULT_COMPLETED:
					break;
				}
			}

			return result;
		}
		/* 画像設定処理(同期 or 非同期処理) */
		private boolean refreshActivity_image() {
			boolean result = true;

			/* Option設定処理 */
			if (result) {
				HgeImageLayout.Options setOptions = T08_ImageLayout.this.mainImageOptions;

				// When checkContentOptions accepts the options, they are applied at once;
				// otherwise the async path below is used.
				if (T08_ImageLayout.this.mainImageLayout.checkContentOptions(setOptions)) {		/* 同期で実行できる */
					int setResult = T08_ImageLayout.this.mainImageLayout.setOptions(setOptions, HgeImageLayout.ImageChangeAnim.CROSSFADE, HgeStatic.imageChangeFadeInOutTime, this.f_afterInterrupt);		// 画像設定
					Log.d("setOptions", "sync");

					switch (setResult) {
					default:
						T08_ImageLayout.this.dialog.showActivityRefreshError();
						result = false;
						break;
					case HgeImageLayout.RESULT_COMPLETED:
						break;
					}
				} else {								/* 非同期で設定する */
					// Local classes that share EventReader's flags. The completed and error
					// callbacks act only while f_asyncProcessing is still true, so after
					// asyncInterrupt() they do nothing. The interrupted and progress callbacks
					// always run.
					class Callback_imageAsyncStarted implements Runnable { public void run() {	/* 非同期読み込み開始 */
						EventReader.this.f_asyncProcessing = true;
					}}
					class Callback_imageAsyncCompleted implements Runnable { public void run() {	/* 非同期読み込み完了 */
						if (EventReader.this.f_asyncProcessing) {
							EventReader.this.f_asyncProcessing = false;
							EventReader.this.refreshComplete();
						}
					}}
					class Callback_imageAsyncReadError implements Runnable { public void run() {	/* 非同期読み込み中、読み出しに失敗 */
						if (EventReader.this.f_asyncProcessing) {
							EventReader.this.f_asyncProcessing = false;
							T08_ImageLayout.this.dialog.showContentFileReadError();
						}
					}}
					class Callback_imageAsyncViewError implements Runnable { public void run() {	/* 非同期読み込み中、Viewへの反映に失敗 */
						if (EventReader.this.f_asyncProcessing) {
							EventReader.this.f_asyncProcessing = false;
							T08_ImageLayout.this.dialog.showActivityRefreshError();
						}
					}}
					class Callback_imageAsyncInterrupted implements Runnable { public void run() {	/* 非同期読み込み中、処理が中断 */
						T08_ImageLayout.this.progressImageAnimCancel();
					}}
					class Callback_imageAsyncProgOpen implements Runnable { public void run() {	/* Progressアニメ開始 */
						T08_ImageLayout.this.progressImageAnimStart();
					}}
					class Callback_imageAsyncProgClose implements Runnable { public void run() {	/* Progressアニメ終了 */
						T08_ImageLayout.this.progressImageAnimStop();
					}}

					boolean setResult = T08_ImageLayout.this.mainImageLayout.setOptionsAsync(setOptions, HgeImageLayout.ImageChangeAnim.CROSSFADE, HgeStatic.imageChangeFadeInOutTime,
							new Callback_imageAsyncStarted(),				/* 非同期読み込み開始 */
							new Callback_imageAsyncCompleted(),			/* 非同期読み込み完了 */
							new Callback_imageAsyncReadError(),				/* 非同期読み込み中、読み出しに失敗 */
							new Callback_imageAsyncViewError(),				/* 非同期読み込み中、Viewへの反映に失敗 */
							new Callback_imageAsyncInterrupted(),			/* 非同期読み込み中、処理が中断 */
							new Callback_imageAsyncProgOpen(),				/* Progressアニメ開始 */
							new Callback_imageAsyncProgClose());			/* Progressアニメ終了 */
					Log.d("setOptions", "aSync");

					// A true result means the async job was started. refreshComplete() is then
					// left to Callback_imageAsyncCompleted.
					if (setResult) {
						/* Complete呼び出しは非同期で行うので、start()からの呼び出しは行わない */
						this.f_useAsyncComplete = true;
					} else {
						/* 非同期処理を開始できなかった場合 */
						T08_ImageLayout.this.dialog.showActivityRefreshError();
						result = false;
					}
				}
			}

			return result;
		}

		/* イベント読み込み処理完了時の動作 */
		private boolean refreshComplete() {
			boolean result = true;

			/* 実行中の非同期処理があれば処理しない */
			if (!this.f_asyncProcessing && result) {
				/* タッチ受付を再開する */
				T08_ImageLayout.this.refreshEventType = EVENT_PAUSE;
			}

			return result;
		}
	}

	/* メッセージ画像のタップで次のイベントへ進む */
	private class MessageImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Taps made while a step is loading are ignored because the state is no longer
			// EVENT_PAUSE.
			if (isFocused() && T08_ImageLayout.this.refreshEventType == EVENT_PAUSE) {
				// Set before refreshEvent() so that getEventContents() loads the next test step.
				T08_ImageLayout.this.refreshEventType = EVENT_UPDATE;

				/* リフレッシュ */
				T08_ImageLayout.this.refreshEvent();
			}
		}
	}
}
