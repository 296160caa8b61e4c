/*
 * Shows a list of games found by scanning gameinfo files, then reads one game's information on a
 * worker thread and finishes with a result that asks the caller to open the title screen. Control
 * runs through currentEventType. The lifecycle and listeners set it, and startEvent dispatches it
 * either to GameMapsCreater (search), to a dialog dismiss (user input), or to GameinfoReader
 * (load). Each worker reports back by posting a callback through the UI-thread Handler. A
 * per-helper latestHash counter makes callbacks from cancelled runs do nothing. The nested Dialog
 * keeps at most one dialog open and exposes an int key, so an open menu can be saved and reopened
 * across pause, rotation and restore.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.jalvania.himawari.ndx_nanoha.HgeGameinfo.GameMap;

/**
 * The activity result starts as RESULT_CANCELED. It becomes RESULT_OK only when a game's
 * information has loaded. finish() adds a force-finish extra when AppMain.activity is null.
 */
public final class T02_GameSelector extends Activity
{
	// ================================================================================================
	// 前処理
	// ================================================================================================
	// クラス名
	private static final String CLASS_NAME = "T02_GameSelector";
	// アクティビティ内状態
	private boolean f_created;
	/**
	 * Set in onPause and cleared in onResume; isPaused() also treats a finishing activity as
	 * paused.
	 */
	private boolean f_paused;
	/**
	 * True from onCreate/onStart/onRestart/onResume until the first focused onWindowFocusChanged.
	 * While it is true, a USERINPUT startEvent keeps open dialogs, and onSaveInstanceState saves
	 * restore_dialogKey instead of the live dialog key.
	 */
	private boolean f_starting;
	// アクティビティ周り可変長定数
	private RelativeLayout mainLayout;
	/**
	 * Last layout size seen by onWindowFocusChanged; zero forces the dialog base sizes to be
	 * recomputed on the next focus change.
	 */
	private int mainLayoutWidth;
	private int mainLayoutHeight;
	/**
	 * Icon edge in pixels, 48dp times the display density, e.g. density 2.0 gives 96.
	 */
	private int iconSquareSize;
	/**
	 * Sizes handed to the menu and orientation dialogs, derived from the layout size in
	 * onWindowFocusChanged.
	 */
	private int dialogBaseWidth;
	private int dialogBaseHeight;
	// その他
	int currentEventType;		// 現在のイベント情報
	/**
	 * The same list instance is given to GameListAdapter, so it is only cleared and appended to,
	 * never replaced.
	 */
	private ArrayList<GameMap> gameMaps;
	private Handler handler;
	/**
	 * Parallel to gameMaps by index; entries are filled lazily by the adapter. The array is
	 * assigned on the search worker thread and read on the UI thread; volatile makes the new
	 * reference visible across threads.
	 */
	private volatile Bitmap[] iconImages;
	private HgeGameinfo hgeGameinfo;
	private Context context;
	private Dialog dialog;
	private GameinfoReader gameinfoReader;
	private GameMapsCreater gameMapsCreater;
	private GameListAdapter gameListAdapter;
	/**
	 * Row index stored by the click listener; GameinfoReaderRunnable reads gameMaps at this index.
	 */
	private int gameListItemPosition;
	private ListView gameList;
	/**
	 * Dialog key kept across pause and state restore; reopened through Dialog.setKey at the next
	 * focus when the event is USERINPUT.
	 */
	private int restore_dialogKey;
	// イベント項目
	private static final int EVENT_NONE = 0;
	/**
	 * Values of currentEventType; EVENT_NONE makes startEvent do nothing.
	 */
	private static final int EVENT_SEARCHING = 100;
	private static final int EVENT_USERINPUT = 200;
	private static final int EVENT_SELECTED = 300;



	// ================================================================================================
	// Activity ライフサイクル
	// ================================================================================================
	/**
	 * 画面の生成と内部変数の初期化
	 */
	private void initialize()
	{
		// 画面生成
		RelativeLayout mainLayout = new RelativeLayout(this);
		// The list fills a plain RelativeLayout built in code, with no layout resource.
		ListView gameList = new ListView(this);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mainLayout.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		gameList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		gameList.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.addView(gameList);
		// Content is set before any field refers to these views, since onCreate hides mainLayout
		// straight after.
		setContentView(mainLayout);

		// 前処理
		f_created = false;
		f_paused = false;
		f_starting = false;
		mainLayoutWidth = 0;
		mainLayoutHeight = 0;
		iconSquareSize = 0;
		dialogBaseWidth = 0;
		dialogBaseHeight = 0;
		hgeGameinfo = null;
		// Created once here; the adapter built in onCreate keeps this reference for the activity's
		// life.
		gameMaps = new ArrayList<GameMap>();
		iconImages = null;
		gameListAdapter = null;
		gameListItemPosition = 0;

		// 初期化
		context = this;
		// Created on the UI thread, so callbacks that workers post through it run on the UI
		// thread.
		handler = new Handler();

		// These helpers each keep a back-reference to this activity and read its fields directly.
		dialog = new Dialog(this);
		gameMapsCreater = new GameMapsCreater(this);
		gameinfoReader = new GameinfoReader(this);

		// EVENT_NONE is still the value when onRestoreInstanceState runs, which lets it restore
		// the saved list.
		currentEventType = EVENT_NONE;
		restore_dialogKey = Dialog.KEY_NONE;

		// 可変長定数のセット
		this.mainLayout = mainLayout;
		this.gameList = gameList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run first: every field used below, including dialog in onDestroy, is created there.
		initialize();

		// 前準備
		setResult(RESULT_CANCELED);
		f_starting = true;
		try
		{
			// A null AppMain.activity ends the activity; finish() adds the force-finish extra, and
			// the throw skips to the catch so f_created stays false.
			if (AppMain.activity == null)
			{
				// アプリ本体が無効な場合を検知
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}

			// 画面回転方向を設定
			setRequestedOrientation(AppMain.screenOrientation);

			// 静的変数の開放
			HgeStatic.clear();

			// 見た目を用意
			mainLayout.setVisibility(View.INVISIBLE);
			// Zero sizes make the next onWindowFocusChanged recompute the dialog base sizes.
			mainLayoutWidth = 0;
			mainLayoutHeight = 0;

			// ゲーム情報の準備
			hgeGameinfo = new HgeGameinfo();

			// アイコンサイズ（default=48dp）
			iconSquareSize = (int)(getResources().getDisplayMetrics().density * 48);

			// ゲームリストの準備
			gameListAdapter = new GameListAdapter(this, hgeGameinfo, gameMaps);
			gameList.setAdapter(gameListAdapter);
			gameList.setOnItemClickListener(new GameListOnItemClickListener());

			// 生成完了
			f_created = true;
		}
		catch (Exception exception)
		{
			// 例外処理
			exception.printStackTrace();
			// Any failure during creation ends up here; onResume then sees isCreated() false.
			f_created = false;
		}
	}
	@Override
	protected void onDestroy()
	{
		// Closes every dialog, error dialogs included, before the window goes away.
		dialog.dismiss();

		// データの開放
		clearGameList();

		super.onDestroy();
	}
	@Override
	public void finish()
	{
		// Overrides any result set earlier, so the caller also stops when the app's main activity
		// is gone.
		if (AppMain.activity == null)
		{
			// アプリ本体が無効な場合は、
			// アプリ本体も停止するよう意図を設定して終了
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.app_intentExtra_forceFinish), true);
			setResult(RESULT_CANCELED, intent);
		}
		super.finish();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Restart counts as starting, so the next focus gain runs startEvent again.
		f_starting = true;
		try
		{
			if (AppMain.activity == null)
			{
				// アプリ本体が無効な場合を検知
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}
		}
		catch (NullPointerException exception)
		{
			exception.printStackTrace();
			// Marks creation as failed so onResume shows the creation error instead of running an
			// event.
			f_created = false;
		}
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		f_starting = true;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The dialog key is always restored; KEY_NONE is used when the bundle lacks it.
		final int initValue = Dialog.KEY_NONE;
		int state_dialogKey = initValue;
		ArrayList<String> state_gameMapsStringList = null;

		state_dialogKey = savedInstanceState.getInt(getString(R.string.t02_state_dialogKey), initValue);
		// The list is restored only after a successful onCreate and before any event runs;
		// currentEventType is still EVENT_NONE from initialize at this point after a recreation.
		if (isCreated() && (currentEventType == EVENT_NONE))
		{
			// 生成に成功しているかつゲームリストの作成処理中でない場合
			state_gameMapsStringList = savedInstanceState.getStringArrayList(getString(R.string.t02_state_gameMapsStringList));
		}

		// 必要な情報だけ復元
		restore_dialogKey = state_dialogKey;
		// A null list means none was saved (for example during a search), so the current list is
		// left alone.
		if (state_gameMapsStringList != null)
		{
			// 該当フィールドがある場合
			clearGameList();
			gameMaps.addAll(HgeGameinfo.convertGameStringList(state_gameMapsStringList));
			// A fresh empty icon array sized to the restored list; the adapter reloads each icon
			// when its row is drawn.
			iconImages = new Bitmap[gameMaps.size()];
			gameListAdapter.notifyDataSetChanged();
			currentEventType = EVENT_USERINPUT;
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// clear() drops everything the superclass put in the bundle, including view state, so only
		// the two keys below are saved.
		super.onSaveInstanceState(outState);

		// 一度ぜんぶ削除
		outState.clear();

		// 必要な情報をセット
		final int initValue = Dialog.KEY_NONE;
		int state_dialogKey = initValue;
		ArrayList<String> state_gameMapsStringList = null;

		// 状態復元を使用するのか判別して対応する値を取得
		if (isStarting())
		{
			// 呼び出し直後の場合
			// restore_dialogKeyは記憶し続けなければならない
			state_dialogKey = restore_dialogKey;
		}
		else
		{
			// それ以外の場合
			// エラーダイアログの場合は復元しない
			if (!dialog.isErrorShowing())
			{
				state_dialogKey = dialog.getKey();
			}
		}

		// During a search gameMaps is incomplete; saving null makes onRestoreInstanceState keep
		// its list untouched.
		if (currentEventType != EVENT_SEARCHING)
		{
			// ゲームリストの作成中でなければ
			state_gameMapsStringList = HgeGameinfo.convertGameMapList(gameMaps);
		}

		// 復元情報をオブジェクト写像
		outState.putInt(getString(R.string.t02_state_dialogKey), state_dialogKey);
		outState.putStringArrayList(getString(R.string.t02_state_gameMapsStringList), state_gameMapsStringList);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		f_paused = false;
		// Each resume counts as starting, so the next focus gain runs startEvent.
		f_starting = true;

		// 起動時に開始するイベントを設定
		if (isCreated()) currentEventType = EVENT_SELECTED;

		// アクティビティのメインレイアウトを表示させる
		if (isCreated()) mainLayout.setVisibility(View.VISIBLE);

		// エラーの場合エラーダイアログを生成する
		if (!isCreated() && !isFinishing()) dialog.showActivityCreateError();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		f_paused = true;

		// スレッドを停止させる
		gameMapsCreater.asyncInterrupt();
		gameinfoReader.asyncInterrupt();

		// 開いているダイアログを閉じてキーだけ退避
		if (dialog.isErrorShowing())
		{
			restore_dialogKey = Dialog.KEY_NONE;
		}
		else
		{
			restore_dialogKey = dialog.getKey();
			mainLayout.setVisibility(View.INVISIBLE);
			dialog.dismiss();
		}

		// 静的変数を開放
		HgeContents.release();
	}

	/**
	 * アクティビティが生成されているかを確認する
	 * @return 生成されていればtrue、そうでなければfalseを返す
	 */
	private boolean isCreated()
	{
		// 生成に成功していることを確認
		return f_created;
	}
	/**
	 * アクティビティが使用可能かを確認する
	 * @return 前処理が完了していればtrue、そうでなければfalseを返す
	 */
	private boolean isFocused()
	{
		// 生成完了 AND 状態一時停止でない AND 起動中でない ならば
		return isCreated() && !isPaused() && !isStarting();
	}
	/**
	 * アクティビティが一時停止状態かを確認する
	 * @return 一時停止されていればtrue、そうでなければfalseを返す
	 */
	private boolean isPaused()
	{
		// アクティビティが一時停止状態 OR 終了要求中 の場合
		return f_paused || isFinishing();
	}
	/**
	 * True between any start-type lifecycle call and the first focused onWindowFocusChanged.
	 */
	private boolean isStarting()
	{
		return f_starting;
	}


	// ================================================================================================
	// アクティビティ起動時の後処理
	// ================================================================================================
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// メインレイアウトの再取得
		RelativeLayout mainLayout = this.mainLayout;
		// Reads the measured size, which is zero until the first layout pass.
		int mainLayoutWidth = mainLayout.getWidth();
		int mainLayoutHeight = mainLayout.getHeight();

		// 画面の回転等による外観変数の更新
		if (!isPaused()
		&& ((this.mainLayoutWidth != mainLayoutWidth)
		|| (this.mainLayoutHeight != mainLayoutHeight)))
		{
			// 各種サイズ等の設定
			this.mainLayoutWidth = mainLayoutWidth;
			this.mainLayoutHeight = mainLayoutHeight;
			// Portrait: width is the full width and height the mean of both sides, e.g. 480x800
			// gives 480x640.
			if (mainLayoutWidth < mainLayoutHeight)
			{
				dialogBaseWidth = mainLayoutWidth;
				dialogBaseHeight = (int)((float)(mainLayoutWidth + mainLayoutHeight) / 2.0f);
			}
			else
			{
				// Landscape mirrors it, e.g. 800x480 gives 640x480.
				dialogBaseWidth = (int)((float)(mainLayoutWidth + mainLayoutHeight) / 2.0f);
				dialogBaseHeight = mainLayoutHeight;
			}
		}

		// Runs once per start cycle. restore_dialogKey is reapplied before startEvent, and
		// f_starting is still true at that point, so a USERINPUT startEvent keeps the reopened
		// dialog.
		if (hasFocus && isCreated() && isStarting())
		{
			// 必要なスレッドの起動はstartEvent()に集束
			if (!dialog.isErrorShowing())
			{
				if (currentEventType == EVENT_USERINPUT)
				{
					// 状態復元を使う必要がある場合
					dialog.setKey(restore_dialogKey);
				}
				startEvent();
			}

			// 呼び出し状況の変更
			f_starting = false;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// A custom dialog stands in for the system options menu.
		if (isFocused())
		{
			// オプションメニューボタンで出す疑似ダイアログ
			dialog.showDialogMenuByOptions();
		}
		// Returning false stops the system menu from appearing at all.
		return false;		// 必ずfalseで返すこと
	}


	// ================================================================================================
	// 本体
	// ================================================================================================
	/**
	 * ゲーム選択リストに使用しているObjectを開放する
	 */
	private void clearGameList()
	{
		// データ削除
		gameMaps.clear();
		// The adapter is told right after clearing, before the bitmaps are recycled.
		if (gameListAdapter != null) gameListAdapter.notifyDataSetChanged();

		// アイコンを削除
		if (iconImages != null)
		{
			int cnt = iconImages.length;
			Bitmap iconImage;
			for (int idx=0; idx<cnt; idx++)
			{
				iconImage = iconImages[idx];
				if (iconImage != null) iconImage.recycle();
			}
		}
	}

	/**
	 * 割り込み可能な処理にイベントを設定<br>
	 * 選択ゲームに該当ゲーム情報を設定して該当ゲームへと移行<br>
	 * @return 成功すればtrue
	 */
	final boolean startEvent()
	{
		// EVENT_NONE and unknown values fall through and do nothing; the method returns true in
		// every case.
		switch (currentEventType)
		{
			case EVENT_SEARCHING:
			{
				// ゲームリストの作成
				gameMapsCreater.start();
			}
			break;

			case EVENT_USERINPUT:
			{
				// 起動直後でなければダイアログを閉じる
				if (!isStarting()) dialog.dismiss();
			}
			break;

			case EVENT_SELECTED:
			{
				// 選択ゲームの設定と移行
				gameinfoReader.startForInternalMode();
			}
			break;
		}
		return true;
	}


	// ================================================================================================
	// GameSetter
	// ================================================================================================
	static class GameinfoReader
	{
		/**
		 * コンストラクタ
		 * @param parent 親のT02_GameSelectorインスタンス
		 */
		public GameinfoReader(T02_GameSelector parent)
		{
			// processingReader and asyncThread start empty, so asyncInterrupt does nothing before
			// the first load.
			this.parent = parent;
			processingReader = false;
			asyncThread = null;
		}


		// 変数
		private static final String CLASS_NAME = "GameinfoReader";
		private T02_GameSelector parent;
		/**
		 * Generation counter: each runnable captures it at construction and passes it on.
		 * Callbacks act only while it is unchanged, so bumping it cancels everything already
		 * queued.
		 */
		private int latestHash = 0;
		private Thread asyncThread;
		/**
		 * True from a successful start until a matching callback runs or asyncInterrupt stops the
		 * thread.
		 */
		private boolean processingReader;

		/**
		 * 動作中の非同期処理スレッドに割り込みを行う<br>
		 * @param timeout タイムアウト時間(ms)
		 * @return 正常にスレッドが停止すればtrue
		 */
		private boolean asyncThreadInterrupt(long timeout)
		{
			boolean ended = true;
			if (asyncThread != null && asyncThread.isAlive())
			{
				Log.d(CLASS_NAME, "asyncThread cancel");
				asyncThread.interrupt();
				try
				{
					asyncThread.join(timeout);
				}
				catch (InterruptedException exception)
				{
					exception.printStackTrace();
				}
				ended = !asyncThread.isAlive();
			}
			return ended;
		}
		/**
		 * ゲームのデータ作成処理を停止させる<br>
		 * ゲームの開始を中止した場合は終了時にHgeStatic.clear()を実行します
		 * @throws InternalError 本体スレッドからの割り込み要求に返答しなかった場合に発生します
		 */
		public void asyncInterrupt()
		{
			// Does nothing unless a load is in progress, so calling it on every pause or restart
			// is harmless.
			if (processingReader)
			{
				if (!asyncThreadInterrupt(3000))
				{
					// コールバック処理の開放に失敗した場合
					throw new InternalError("割り込み要求に対するスレッドからの応答がありません。");
				}
				processingReader = false;
				// A callback may already be waiting in the Handler queue; its stored hash no
				// longer matches, so its run() does nothing.
				latestHash++;		// 投稿済みのコールバックを無効にする
				// The load was abandoned part way, so HgeStatic is cleared again.
				HgeStatic.clear();
			}
		}
		/**
		 * 選択されたゲームの読み込みを開始<br>
		 * すでに処理が始まっている場合は一度中止します
		 */
		public void start()
		{
			// Stops any earlier load first; the increment must come before the runnable is built
			// so it captures the new generation.
			asyncInterrupt();
			latestHash++;

			try
			{
				T02_GameSelector parent = this.parent;

				// スレッドの作成
				Thread asyncThread = new Thread(new GameinfoReaderRunnable());
				this.asyncThread = asyncThread;

				// 各種ダイアログ設定
				parent.dialog.showProgressPleaseWait(R.string.app_dialogMessage_gameStarting, new ProcessingOnCancelListener());
				asyncThread.start();

				// 処理開始
				processingReader = true;
			}
			catch (Exception exception)
			{
				throw new InternalError(exception.getMessage());
			}
		}
		/**
		 * 内部モードのゲーム情報の読み込みを開始<br>
		 * こちらの呼び出し中に失敗するとTitleScreenを起動できずエラーダイアログを表示します
		 */
		public void startForInternalMode()
		{
			// Same sequence as start(), but cancelling this load finishes the activity.
			asyncInterrupt();
			latestHash++;

			try
			{
				T02_GameSelector parent = this.parent;

				// スレッドの作成
				Thread asyncThread = new Thread(new GameinfoReaderForInternalModeRunnable());
				this.asyncThread = asyncThread;

				// 各種ダイアログ設定
				parent.dialog.showProgressPleaseWait(R.string.app_dialogMessage_gameStarting, new ProcessingForInternalModeOnCancelListener());
				asyncThread.start();

				// 処理開始
				processingReader = true;
			}
			catch (Exception exception)
			{
				throw new InternalError(exception.getMessage());
			}
		}


		// Runnable
		private class GameinfoReaderRunnable implements Runnable
		{
			// プロセスID
			private int procHash;

			// コンストラクタ
			public GameinfoReaderRunnable()
			{
				procHash = GameinfoReader.this.latestHash;
			}

			@Override
			public void run()
			{
				// 変数を一時退避
				T02_GameSelector parent = GameinfoReader.this.parent;
				HgeGameinfo hgeGameinfo = parent.hgeGameinfo;
				// Reads the shared list from the worker thread using the row index stored by the
				// click listener.
				GameMap selectedGame = parent.gameMaps.get(parent.gameListItemPosition);
				boolean continueFlag = true;
				int error_messageResId = -1;

				Log.i("game selected", selectedGame.title);

				// gameinfoフォルダを生成
				if (!Thread.currentThread().isInterrupted()
				&& continueFlag)
				{
					if (!hgeGameinfo.createGameinfoFiles(selectedGame, true))
					{
						// ゲーム情報ファイルの作成に失敗した場合
						continueFlag = false;
						error_messageResId = R.string.app_dialogMessage_sdcardReadError;
					}
				}

				// gameinfoを読み込み
				if (!Thread.currentThread().isInterrupted()
				&& continueFlag)
				{
					if (!hgeGameinfo.setGameinfoVariables(selectedGame, true))
					{
						// スクリプトの読込に失敗した場合
						continueFlag = false;
						error_messageResId = R.string.app_dialogMessage_scriptReadError;
					}
				}

				// 読込完了後
				if (!Thread.currentThread().isInterrupted())
				{
					// 各種変数の更新と開始イベントをポスト
					if (continueFlag)
					{
						// A refused post is rethrown as InternalError on the worker thread.
						if (!parent.handler.post(new ReaderCompletedCallback(procHash))) throw new InternalError("workerThread post callback failed.");
					}

					// 失敗フラグが立っている場合は失敗イベントをポスト
					else
					{
						if (!parent.handler.post(new ReaderFailedCallback(procHash, error_messageResId))) throw new InternalError("workerThread post callback failed.");
					}
				}
			}
		}
		private class GameinfoReaderForInternalModeRunnable implements Runnable
		{
			// プロセスID
			private int procHash;

			// コンストラクタ
			public GameinfoReaderForInternalModeRunnable()
			{
				procHash = GameinfoReader.this.latestHash;
			}

			@Override
			public void run()
			{
				// 変数を一時退避
				T02_GameSelector parent = GameinfoReader.this.parent;
				HgeGameinfo hgeGameinfo = parent.hgeGameinfo;
				GameMap internalGame = null;
				boolean continueFlag = true;

				// ゲーム情報を取得
				if (!Thread.currentThread().isInterrupted()
				&& continueFlag)
				{
					// A null game map counts as failure, and the failure callback is posted.
					internalGame = hgeGameinfo.getGameinfoMapForInternalMode();
					if (internalGame == null) continueFlag = false;
				}

				// gameinfoを読み込み
				if (!Thread.currentThread().isInterrupted()
				&& continueFlag)
				{
					if (!hgeGameinfo.setGameinfoVariables(internalGame, true))
					{
						// スクリプトの読込に失敗した場合
						continueFlag = false;
					}
				}

				// 読込完了後
				if (!Thread.currentThread().isInterrupted())
				{
					// 各種変数の更新と開始イベントをポスト
					if (continueFlag)
					{
						if (!parent.handler.post(new ReaderCompletedCallback(procHash))) throw new InternalError("workerThread post callback failed.");
					}

					else
					{
						// 失敗フラグが立っている場合は失敗イベントをポスト
						if (!parent.handler.post(new ReaderForInternalModeFailedCallback(procHash))) throw new InternalError("workerThread post callback failed.");
					}
				}
			}
		}

		// EventHandler
		private class ProcessingOnCancelListener implements DialogInterface.OnCancelListener
		{
			public void onCancel(DialogInterface dialog)
			{
				// ゲームの開始を中断してゲーム選択状態に戻す
				asyncInterrupt();
				T02_GameSelector parent = GameinfoReader.this.parent;
				parent.currentEventType = EVENT_USERINPUT;
				parent.startEvent();
			}
		}
		private class ProcessingForInternalModeOnCancelListener implements DialogInterface.OnCancelListener
		{
			public void onCancel(DialogInterface dialog)
			{
				// ゲームの開始を中止してアクティビティを終了
				asyncInterrupt();
				// Stops the worker, then ends the activity with the default cancelled result.
				GameinfoReader.this.parent.finish();
			}
		}


		// 後処理
		private class ReaderCompletedCallback implements Runnable
		{
			// プロセスID
			private int checkHash;

			// コンストラクタ
			public ReaderCompletedCallback(int checkHash)
			{
				this.checkHash = checkHash;
			}

			@Override
			public void run()
			{
				// Ignored if the load was interrupted or restarted after this callback was posted.
				if (checkHash == GameinfoReader.this.latestHash)
				{
					// 終了フラグの設定
					GameinfoReader.this.processingReader = false;

					// 背景色の設定
					AppMain.setBackgroundDrawable(HgeStatic.getBackgroundDrawable(AppMain.activity.getResources()));

					// Intent設定とアクティビティの遷移
					T02_GameSelector parent = GameinfoReader.this.parent;
					Intent intent = new Intent();
					// The extra names the title-screen activity; the caller reads it together with
					// RESULT_OK.
					intent.putExtra(parent.getString(R.string.app_intentExtra_changeActivity), parent.getString(R.string.app_activity_T03_TitleScreen));
					parent.setResult(RESULT_OK, intent);
					parent.finish();
				}
			}
		}
		private class ReaderForInternalModeFailedCallback implements Runnable
		{
			// プロセスID
			private int checkHash;

			// コンストラクタ
			public ReaderForInternalModeFailedCallback(int checkHash)
			{
				this.checkHash = checkHash;
			}

			@Override
			public void run()
			{
				// The stale-callback check, as in ReaderCompletedCallback.
				if (checkHash == GameinfoReader.this.latestHash)
				{
					// 終了フラグの設定
					GameinfoReader.this.processingReader = false;

					// アクセス失敗メッセージの出力と終了操作
					GameinfoReader.this.parent.dialog.showActivityCreateError();
				}
			}
		}
		class ReaderFailedCallback implements Runnable
		{
			// プロセスID
			private int checkHash;
			private int titleId;
			private int messageId;

			// コンストラクタ
			public ReaderFailedCallback(int checkHash, int messageId)
			{
				this.checkHash = checkHash;
				// The title is always the boot-error string; only the message differs between
				// failure steps.
				this.titleId = R.string.app_dialogTitle_bootError;
				this.messageId = messageId;
			}

			@Override
			public void run()
			{
				if (checkHash == GameinfoReader.this.latestHash)
				{
					// 終了フラグの設定
					GameinfoReader.this.processingReader = false;

					// エラーダイアログの設定
					T02_GameSelector parent = GameinfoReader.this.parent;
					// Skipped if an error dialog is already showing; the handlers below restore
					// user input.
					parent.dialog.showGameinfoReadError(titleId, messageId, new DialogNegative(), new DialogCancel());
				}
			}

			// EventHandler
			private class DialogNegative implements DialogInterface.OnClickListener
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// ゲーム選択状態にアプリを復帰
					T02_GameSelector parent = GameinfoReader.this.parent;
					// Both dismissing by button and cancelling return to the list and close any
					// dialogs.
					parent.currentEventType = EVENT_USERINPUT;
					parent.startEvent();
				}
			}
			private class DialogCancel implements DialogInterface.OnCancelListener
			{
				public void onCancel(DialogInterface dialog)
				{
					// ゲーム選択状態にアプリを復帰
					T02_GameSelector parent = GameinfoReader.this.parent;
					parent.currentEventType = EVENT_USERINPUT;
					parent.startEvent();
				}
			}
		}
	}


	// ================================================================================================
	// GameMapCreater (非同期処理クラス)
	// ================================================================================================
	private static class GameMapsCreater
	{
		/**
		 * コンストラクタ
		 * @param parent 親のT02_GameSelectorインスタンス
		 */
		public GameMapsCreater(T02_GameSelector parent)
		{
			// Same design as GameinfoReader: a generation counter, one worker thread, and a
			// processing flag.
			this.parent = parent;
			processingCreater = false;
			asyncThread = null;
		}


		// 変数
		private static final String CLASS_NAME = "GameMapsCreater";
		private T02_GameSelector parent;
		private int latestHash = 0;
		private Thread asyncThread;
		private boolean processingCreater;

		/**
		 * 動作中の非同期処理スレッドに割り込みを行う<br>
		 * @param timeout タイムアウト時間(ms)
		 * @return 正常にスレッドが停止すればtrue
		 */
		private boolean asyncThreadInterrupt(long timeout)
		{
			boolean ended = true;
			if (asyncThread != null && asyncThread.isAlive())
			{
				Log.d(CLASS_NAME, "asyncThread cancel");
				asyncThread.interrupt();
				try
				{
					asyncThread.join(timeout);
				}
				catch (InterruptedException exception)
				{
					exception.printStackTrace();
				}
				ended = !asyncThread.isAlive();
			}
			return ended;
		}
		/**
		 * ゲーム選択リストの作成処理を停止させる<br>
		 * @throws InternalError 本体スレッドからの割り込み要求に返答しなかった場合に発生します
		 */
		public void asyncInterrupt()
		{
			// Unlike GameinfoReader, a stopped search leaves HgeStatic alone.
			if (processingCreater)
			{
				if (!asyncThreadInterrupt(3000))
				{
					// コールバック処理の開放に失敗した場合
					throw new InternalError("割り込み要求に対するスレッドからの応答がありません。");
				}
				processingCreater = false;
				// A completion callback already queued is invalidated, so a stopped search never
				// fills the list.
				latestHash++;		// 投稿済みのコールバックを無効にする
			}
		}
		/**
		 * ゲーム選択リストの作成を開始<br>
		 * すでに処理が始まっている場合は一度中止し、すべてのゲーム情報をクリアします
		 */
		public void start()
		{
			// Stops an earlier search, and bumps the generation before the new runnable captures
			// it.
			asyncInterrupt();
			latestHash++;

			try
			{
				T02_GameSelector parent = this.parent;

				// ゲームリストの初期化
				parent.clearGameList();

				// スレッドの作成
				Thread asyncThread = new Thread(new GameMapsCreaterRunnable());
				this.asyncThread = asyncThread;

				// 各種ダイアログ設定
				parent.dialog.showProgressPleaseWait(R.string.app_dialogMessage_gameSearching, new ProcessingOnCancelListener());
				asyncThread.start();

				// 処理開始
				processingCreater = true;
			}
			catch (Exception exception)
			{
				throw new InternalError(exception.getMessage());
			}
		}


		// Runnable
		private class GameMapsCreaterRunnable implements Runnable
		{
			// プロセスID
			private int procHash;

			// コンストラクタ
			public GameMapsCreaterRunnable()
			{
				procHash = GameMapsCreater.this.latestHash;
			}

			@Override
			public void run()
			{
				T02_GameSelector parent = GameMapsCreater.this.parent;
				HgeGameinfo hgeGameinfo = parent.hgeGameinfo;
				ArrayList<GameMap> resultGameMaps = new ArrayList<GameMap>();
				// The file list is fetched once; files are read one by one on this thread.
				ArrayList<File> gameinfoFiles = hgeGameinfo.getGameinfoFileList(true);
				File selectGameinfoFile;
				GameMap selectGameMap;
				int cnt = gameinfoFiles.size();

				// ゲーム情報リストの作成とソート
				for (int idx=0; idx<cnt && !Thread.currentThread().isInterrupted(); idx++)
				{
					selectGameinfoFile = gameinfoFiles.get(idx);
					selectGameMap = hgeGameinfo.getGameinfoMap(selectGameinfoFile);
					if (selectGameMap != null) resultGameMaps.add(selectGameMap);
				}

				// 読み込みが終わった場合
				if (Thread.currentThread().isInterrupted())
				{
					// 割り込みが入った場合は、データをすべて削除して作成できなかった状態にする
					resultGameMaps.clear();
				}
				else
				{
					// タイトル順にソート
					Collections.sort(resultGameMaps, new GameMap.TitleComparator());

					// アイコンイメージ用のリストを生成
					parent.iconImages = new Bitmap[resultGameMaps.size()];

					// 各種変数の更新と開始イベントをポスト
					if (!parent.handler.post(new CreaterCompletedCallback(procHash, resultGameMaps))) throw new InternalError("workerThread post callback failed.");
				}
			}
		}

		// EventHandler
		private class ProcessingOnCancelListener implements DialogInterface.OnCancelListener
		{
			public void onCancel(DialogInterface dialog)
			{
				// ゲームの検索を中止してアクティビティを終了
				asyncInterrupt();
				parent.finish();
			}
		}


		// 後処理
		private class CreaterCompletedCallback implements Runnable
		{
			// プロセスID
			private int checkHash;
			// 作成したゲーム情報リスト
			private ArrayList<GameMap> resultGameMaps;

			// コンストラクタ
			public CreaterCompletedCallback(int checkHash, ArrayList<GameMap> resultGameMaps)
			{
				this.checkHash = checkHash;
				this.resultGameMaps = resultGameMaps;
			}

			@Override
			public void run()
			{
				// Stale callbacks from a stopped or restarted search are ignored.
				if (checkHash == GameMapsCreater.this.latestHash)
				{
					// 終了フラグの設定
					GameMapsCreater.this.processingCreater = false;

					// リストへの反映とアダプタの変更通知
					T02_GameSelector parent = GameMapsCreater.this.parent;
					parent.gameMaps.addAll(resultGameMaps);
					parent.gameListAdapter.notifyDataSetChanged();

					// ユーザー入力イベントを開始
					parent.currentEventType = EVENT_USERINPUT;
					parent.startEvent();
				}
			}
		}
	}


	// ================================================================================================
	// GameListAdapter & EventListener
	// ================================================================================================
	private static class GameListAdapter extends BaseAdapter
	{
		/**
		 * コンストラクタ
		 * @param parent 親のT02_GameSelectorインスタンス
		 */
		public GameListAdapter(T02_GameSelector parent, HgeGameinfo hgeGameinfo, ArrayList<GameMap> gameMaps)
		{
			// The adapter holds the activity's own list, so it needs no copy or sync step beyond
			// notifyDataSetChanged.
			this.parent = parent;
			this.hgeGameinfo = hgeGameinfo;
			this.gameMaps = gameMaps;
			inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		// 変数
		private T02_GameSelector parent;
		private ArrayList<GameMap> gameMaps;
		private HgeGameinfo hgeGameinfo;
		private LayoutInflater inflater;

		@Override
		public int getCount()
		{
			return gameMaps.size();
		}
		@Override
		public GameMap getItem(int position)
		{
			return gameMaps.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// The row index is the id; rows carry no stable identity.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			T02_GameSelector par_parent = this.parent;
			GameMap targetMap = gameMaps.get(position);
			Bitmap[] gameIconImages = par_parent.iconImages;
			ViewHolder viewHolder;

			// Recycled rows reuse the ViewHolder stored as the tag; new rows are inflated and
			// tagged once.
			if (convertView != null)
			{
				// 再利用
				viewHolder = (ViewHolder)convertView.getTag();
			}
			else
			{
				// 初回
				convertView = inflater.inflate(R.layout.row_gamelist, null);
				// ビューホルダー作成
				viewHolder = new ViewHolder();
				viewHolder.gameIconImage = (ImageView)convertView.findViewById(R.id.GameIconImage);
				viewHolder.gameTitleText = (TextView)convertView.findViewById(R.id.GameTitleText);
				viewHolder.gameDirText = (TextView)convertView.findViewById(R.id.GameDirText);
				// ビューにビューホルダーを設定
				convertView.setTag(viewHolder);
			}

			if (gameIconImages != null)
			{
				try
				{
					// Loads an icon only the first time its row is drawn, then caches it in the
					// array; decoding happens on the UI thread.
					if (gameIconImages[position] == null)
					{
						// アイコンが未設定の場合のみゲーム情報アイコンを取得
						gameIconImages[position] = hgeGameinfo.getGameinfoIconImage(targetMap, par_parent.iconSquareSize);
					}
					// アイコンをViewとして設定
					viewHolder.gameIconImage.setImageBitmap(gameIconImages[position]);
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
			// それ以外の情報をViewとして設定
			viewHolder.gameTitleText.setText(targetMap.title);
			viewHolder.gameDirText.setText(targetMap.dir);

			return convertView;
		}

		private static class ViewHolder
		{
			public ImageView gameIconImage;
			public TextView gameTitleText;
			public TextView gameDirText;
		}
	}
	private class GameListOnItemClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 選択されたゲームの保存
			gameListItemPosition = position;

			// 選択されたゲームへ移行
			currentEventType = EVENT_SELECTED;
			// EVENT_SELECTED makes startEvent call gameinfoReader.startForInternalMode.
			startEvent();
		}
	}


	// ================================================================================================
	// Dialogクラス
	// ================================================================================================
	static class Dialog
	{
		// ================================================================================================
		// 前処理
		// ================================================================================================
		public static final int KEY_NONE = 0;
		public static final int KEY_MENU_OPTIONS = 100;
		public static final int KEY_SELECT_ORIENTATION = 200;
		public static final int KEY_INQUIRE_QUIT_APP = 300;
		private T02_GameSelector parent;

		/**
		 * Each field is non-null while its dialog is tracked, and is reset to null by dismiss().
		 */
		private HgeDialog.DialogMenu dialogMenuByOptions;
		private AlertDialog dialogSelectOrientation;
		private AlertDialog dialogInquireQuitApp;
		private HgeDialog.PleaseWaitDialog dialogProgressPleaseWait;
		private AlertDialog dialogActivityCreateError;
		private AlertDialog dialogGameinfoReadError;


		// ================================================================================================
		// コンストラクタ
		// ================================================================================================
		/**
		 * コンストラクタ
		 * @param parent 親のT02_GameSelectorインスタンス
		 */
		public Dialog(T02_GameSelector parent)
		{
			this.parent = parent;
		}


		// ================================================================================================
		// 本体
		// ================================================================================================
		/**
		 * 一時的に開いたダイアログをすべて閉じる
		 */
		public void dismiss()
		{
			// Closes every tracked dialog, error and progress dialogs included, and clears each
			// field.
			HgeDialog.DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireQuitApp = this.dialogInquireQuitApp;
			if (dialogMenuByOptions != null)
			{
				dialogMenuByOptions.dismiss();
				this.dialogMenuByOptions = null;
			}
			if (dialogSelectOrientation != null)
			{
				dialogSelectOrientation.dismiss();
				this.dialogSelectOrientation = null;
			}
			if (dialogInquireQuitApp != null)
			{
				dialogInquireQuitApp.dismiss();
				this.dialogInquireQuitApp = null;
			}
			if (dialogProgressPleaseWait != null)
			{
				dialogProgressPleaseWait.dismiss();
				dialogProgressPleaseWait = null;
			}

			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogGameinfoReadError = this.dialogGameinfoReadError;
			if (dialogActivityCreateError != null)
			{
				dialogActivityCreateError.dismiss();
				this.dialogActivityCreateError = null;
			}
			if (dialogGameinfoReadError != null)
			{
				dialogGameinfoReadError.dismiss();
				this.dialogGameinfoReadError = null;
			}
		}
		/**
		 * 読み込みダイアログ(PleaseWaitDialog)が表示中かを確認する
		 * @return 表示されていればtrue
		 */
		private boolean isProgressShowing()
		{
			// True only while the progress dialog exists and is showing.
			boolean result = false;
			if (dialogProgressPleaseWait != null
			&& dialogProgressPleaseWait.isShowing()) result = true;

			return result;
		}
		/**
		 * エラーダイアログが表示されているかを確認する
		 * @return 表示されていればtrue
		 */
		public boolean isErrorShowing()
		{
			boolean result = false;

			AlertDialog dialogActivityCreateError = this.dialogActivityCreateError;
			AlertDialog dialogGameinfoReadError = this.dialogGameinfoReadError;

			// Either error dialog counts; both are checked.
			if (dialogActivityCreateError != null
			&& dialogActivityCreateError.isShowing()) result = true;
			if (dialogGameinfoReadError != null
			&& dialogGameinfoReadError.isShowing()) result = true;

			return result;
		}
		/**
		 * 現在表示しているダイアログのキーを取得する<br>
		 * ダイアログが表示されていない場合はDialog.KEY_NONEを返す<br>
		 * @return ダイアログのキー(Dialog.KEY_ MENU_OPTIONS / SELECT_ORIENTATION / INQUIRE_QUIT_APP)
		 */
		public int getKey()
		{
			// Later checks win if more than one dialog is showing; each show method dismisses the
			// others first, so normally at most one is open.
			int result = KEY_NONE;

			HgeDialog.DialogMenu dialogMenuByOptions = this.dialogMenuByOptions;
			AlertDialog dialogSelectOrientation = this.dialogSelectOrientation;
			AlertDialog dialogInquireQuitApp = this.dialogInquireQuitApp;

			if (dialogMenuByOptions != null
			&& dialogMenuByOptions.isShowing()) result = KEY_MENU_OPTIONS;
			if (dialogSelectOrientation != null
			&& dialogSelectOrientation.isShowing()) result = KEY_SELECT_ORIENTATION;
			if (dialogInquireQuitApp != null
			&& dialogInquireQuitApp.isShowing()) result = KEY_INQUIRE_QUIT_APP;

			return result;
		}
		/**
		 * 指定のキーからダイアログを生成する
		 * @param key Dialog.KEY_ MENU_OPTIONS / SELECT_ORIENTATION / INQUIRE_QUIT_APP<br>
		 */
		public void setKey(int key)
		{
			// ダイアログを生成
			switch (key)
			{
				case KEY_MENU_OPTIONS: showDialogMenuByOptions(); break;
				case KEY_SELECT_ORIENTATION: showSelectOrientation(); break;
				case KEY_INQUIRE_QUIT_APP: showInquireQuitApp(); break;
			}
		}
		/**
		 * オプションメニューの表記に疑似ダイアログを設定<br>
		 * エラーまたは読み込み中のダイアログが表示されている場合は何もしない<br>
		 */
		public void showDialogMenuByOptions()
		{
			// ダイアログが表示されているなら開かない
			if (!isErrorShowing() && !isProgressShowing())
			{
				// すべて閉じる
				dismiss();

				// 選択肢を設定
				T02_GameSelector parent = this.parent;
				// Items and runnables are parallel arrays; the item at index i is paired with
				// run[i].
				String[] items = new String[]
				{
					parent.getString(R.string.app_dialogItem_continueGameSelect),
					parent.getString(R.string.app_dialogItem_gameResearch),
					parent.getString(R.string.app_dialogItem_selectOrientation),
					parent.getString(R.string.app_dialogItem_quitApplication)
				};
				Runnable[] run = new Runnable[]
				{
					new ItemContinueGameSelectRunnable(),
					new ItemGameResearchRunnable(),
					new ItemSelectOrientationRunnable(),
					new ItemQuitApplicationRunnable()
				};
				dialogMenuByOptions = new HgeDialog.DialogMenu(parent.context, parent.dialogBaseWidth, parent.dialogBaseHeight, items, parent.handler, run);
				dialogMenuByOptions.show();
			}
		}
		/**
		 * 画面向きのラジオボタンダイアログを設定
		 * エラーまたは読み込み中のダイアログが表示されている場合は何もしない
		 */
		public void showSelectOrientation()
		{
			// ダイアログが表示されているなら開かない
			if (!isErrorShowing() && !isProgressShowing())
			{
				// すべて閉じる
				dismiss();

				// 選択肢を設定
				T02_GameSelector parent = this.parent;
				String[] items = new String[]
				{
					parent.getString(R.string.app_dialogItem_useAndroidSetting),
					parent.getString(R.string.app_dialogItem_fixedPortrait),
					parent.getString(R.string.app_dialogItem_fixedLandscape)
				};
				Runnable[] run = new Runnable[]
				{
					new ItemUseAndroidSettingRunnable(),
					new ItemFixedPortraitRunnable(),
					new ItemFixedLandscapeRunnable()
				};
				int checkedItem;
				// The mapping is LANDSCAPE to 2 and PORTRAIT to 1. Every other value, including
				// SENSOR, maps to 0, matching the order of items.
				switch (AppMain.screenOrientation)
				{
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: checkedItem = 2; break;
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: checkedItem = 1; break;
					default: checkedItem = 0; break;
				}
				HgeDialog.RadioButtonDialog dialog = new HgeDialog.RadioButtonDialog(parent.context, items, checkedItem, parent.handler, run);
				dialog.setTitle(R.string.app_dialogTitle_orientation);
				dialog.setCancelable(true);
				// show takes the base width and returns the AlertDialog that is tracked for
				// getKey.
				dialogSelectOrientation = dialog.show(parent.dialogBaseWidth);
			}
		}
		/**
		 * アプリ終了の問い合わせダイアログ(AlertDialog)を設定
		 * エラーまたは読み込み中のダイアログが表示されている場合は何もしない
		 */
		public void showInquireQuitApp()
		{
			// ダイアログが表示されているなら開かない
			if (!isErrorShowing() && !isProgressShowing())
			{
				// すべて閉じる
				dismiss();

				// 問い合わせダイアログ
				T02_GameSelector parent = this.parent;
				HgeDialog.InquireDialog dialog = new HgeDialog.InquireDialog(parent.context);
				dialog.setMessage(R.string.app_dialogMessage_inquireQuitApp);
				dialog.setPositiveButton(new PositiveOnClickListener());
				dialog.setCancelable(true);
				dialogInquireQuitApp = dialog.show();
			}
		}
		/**
		 * 読み込み中ダイアログ(PleaseWaitDialog)を表示
		 * 排他のため表示時に全ダイアログを閉じる
		 */
		public void showProgressPleaseWait(int resId, DialogInterface.OnCancelListener cancelListener)
		{
			// エラーダイアログが表示されているなら開かない
			if (!isErrorShowing())
			{
				// すべて閉じる
				dismiss();

				// 読み込み中ダイアログ
				HgeDialog.PleaseWaitDialog dialog = new HgeDialog.PleaseWaitDialog(parent.context);
				dialog.setMessage(resId);
				dialog.setOnCancelListener(cancelListener);
				dialog.setCancelable(true);
				// Stored so isProgressShowing can stop menus from opening while a load or search
				// runs.
				dialogProgressPleaseWait = dialog;
				dialogProgressPleaseWait.show();
			}
		}
		/**
		 * アクティビティ生成時のエラーに使用。終了ボタンでActivityを終了します。<br>
		 * 呼び出し時には実行中のダイアログを全て閉じて出し直す<br>
		 */
		public void showActivityCreateError()
		{
			// すべて閉じる
			dismiss();

			// アクティビティ生成エラーダイアログ
			T02_GameSelector parent = this.parent;
			HgeDialog.ActivityCreateError dialog = new HgeDialog.ActivityCreateError(parent.context);
			dialog.setMessage(R.string.app_dialogMessage_unknownError);
			dialog.setNegativeButton(R.string.app_dialogButton_quit, new NegativeOnClickListener());
			dialog.setOnCancelListener(new DialogOnCancelListener());
			dialog.setCancelable(true);
			dialogActivityCreateError = dialog.show();
		}
		/**
		 * ゲームの移行に失敗した場合に使用
		 */
		public void showGameinfoReadError(int titleId, int messageId, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener)
		{
			// エラーダイアログが表示されているなら開かない
			if (!isErrorShowing())
			{
				// すべて閉じる
				dismiss();

				// インフォメーションダイアログ
				T02_GameSelector parent = this.parent;
				HgeDialog.StandardErrorDialog dialog = new HgeDialog.StandardErrorDialog(parent.context);
				dialog.setTitle(titleId);
				dialog.setMessage(messageId);
				dialog.setNegativeButton(negativeListener);
				dialog.setOnCancelListener(cancelListener);
				dialog.setCancelable(true);
				dialogGameinfoReadError = dialog.show();
			}
		}


		// ================================================================================================
		// クラス群
		// ================================================================================================
		private class ItemContinueGameSelectRunnable implements Runnable
		{
			/**
			 * Changes nothing, so the current list stays as it is.
			 */
			public void run()
			{
				// 何もしない
			}
		}
		private class ItemGameResearchRunnable implements Runnable
		{
			public void run()
			{
				// 現在のゲームリストを消去
				parent.clearGameList();

				// 再度ゲームを検索
				parent.currentEventType = EVENT_SEARCHING;
				parent.startEvent();
			}
		}
		private class ItemSelectOrientationRunnable implements Runnable
		{
			public void run()
			{
				// 画面向きの表示
				showSelectOrientation();
			}
		}
		private class ItemQuitApplicationRunnable implements Runnable
		{
			public void run()
			{
				// 終了問い合わせダイアログ
				showInquireQuitApp();
			}
		}
		private class ItemUseAndroidSettingRunnable implements Runnable
		{
			public void run()
			{
				// 縦横を問わず使用
				AppMain.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				// 画面回転ロックの設定を適用
				parent.setRequestedOrientation(AppMain.screenOrientation);
			}
		}
		private class ItemFixedPortraitRunnable implements Runnable
		{
			public void run()
			{
				// 縦向きに固定
				AppMain.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				// 画面回転ロックの設定を適用
				parent.setRequestedOrientation(AppMain.screenOrientation);
			}
		}
		private class ItemFixedLandscapeRunnable implements Runnable
		{
			public void run()
			{
				// 横向きに固定
				AppMain.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				// 画面回転ロックの設定を適用
				parent.setRequestedOrientation(AppMain.screenOrientation);
			}
		}
		private class PositiveOnClickListener implements DialogInterface.OnClickListener
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Quits with the result still as set earlier, RESULT_CANCELED unless changed.
				parent.finish();
			}
		}

		private class NegativeOnClickListener implements DialogInterface.OnClickListener
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// アクティビティを終了
				parent.finish();
			}
		}

		private class DialogOnCancelListener implements DialogInterface.OnCancelListener
		{
			public void onCancel(DialogInterface dialog)
			{
				// アクティビティを終了
				parent.finish();
			}
		}
	}
}
