/*
 * Plays background music through one MediaPlayerManager and an HgeContentsManager that holds the
 * open source, and reports async outcomes by posting caller-supplied Runnables to the Handler
 * given to the constructor. Every public method other than the constructor starts with
 * asyncThreadCancel, which interrupts the last worker thread and waits up to 3000 ms for it, so
 * the previous worker has ended before the call goes on. The Async methods then start a fresh
 * thread whose inner Runnable calls the matching perform_ method and posts the completed or failed
 * callback. Content is opened synchronously with openUnarchiveContent before playAsync or
 * playAndFadeInAsync. changeContentByUnarchiveAsync opens its own content and installs it only if
 * the switch succeeds.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.os.Handler;
import android.util.Log;

import net.jalvania.himawari.shared.MediaPlayerManager;

/**
 *
 * ゲーム中のBGMに関する操作(BGMの再生・停止・切り替え)を行うクラス<br>
 *
 */
final class HgeMediaManager
{
	private static final String CLASS_NAME = "HgeMediaManager";

	/** 正常終了を意味する値 */
	private static final int RESULT_COMPLETED = -1;
	/** コンテンツの読み込みエラーを意味する値 */
	private static final int RESULT_READ_ERROR = 100;
	/** プレイヤーエラーを意味する値 */
	private static final int RESULT_PLAYER_ERROR = 200;

	/**
	 * The one player instance for the manager's whole life; caller-thread methods and worker
	 * threads both act on it, kept apart only by asyncThreadCancel running at the start of each
	 * public call.
	 */
	private MediaPlayerManager player;
	/**
	 * Volatile because the worker in perform_changeContentByUnarchive replaces this reference with
	 * a newly opened manager, and later calls on other threads must see the new object.
	 */
	private volatile HgeContentsManager content;
	/**
	 * Target of every callback post; it must be non-null whenever a non-null callback is posted.
	 */
	private Handler uiHandler;

	/**
	 * Last worker started; it is never reset to null, so asyncThreadInterrupt checks isAlive as
	 * well as null.
	 */
	private Thread asyncThread;

	/**
	 * Called once from the constructor; the content manager made here is later opened by
	 * openUnarchiveContent or replaced by a successful content change.
	 */
	private void initialize()
	{
		this.player = new MediaPlayerManager();
		this.content = new HgeContentsManager();
	}

	private boolean asyncThreadInterrupt(long timeout)
	{
		// The result is true when there is no worker, it already ended, or it ends within timeout
		// ms of the interrupt; it is false only when the thread is still alive after the join.
		boolean result = true;

		// Copied to a local so every check below acts on the same thread even if the field is
		// reassigned meanwhile.
		Thread thread = asyncThread;
		if (thread != null && thread.isAlive())
		{
			//割り込み実行
			Log.d(CLASS_NAME, "asyncThread cancel");
			thread.interrupt();

			//スレッドの終了待ち
			try
			{
				thread.join(timeout);
			}
			catch (InterruptedException e)
			{
				// If the calling thread is itself interrupted during join, the exception is only
				// printed, and the isAlive check below still decides the result.
				e.printStackTrace();
			}

			//ステータス確認
			if (thread.isAlive())
			{
				result = false;
			}
		}

		return result;
	}

	private void asyncThreadCancel()
	{
		// Waits up to 3000 ms; a worker still running after that raises InternalError, an
		// unchecked Error, instead of letting two threads drive the player.
		if (!asyncThreadInterrupt(3000))
		{
			throw new InternalError("割り込み要求に対するスレッドからの応答がありません。");
		}
	}

	private void asyncThreadStart(Runnable r)
	{
		Thread th = new Thread(r);
		// Stored before start so the next asyncThreadCancel can find and interrupt it as soon as
		// it runs.
		this.asyncThread = th;
		th.start();
	}

	/**
	 *
	 * 結果に応じたコールバックをHandlerにpostする
	 *
	 */
	private void postCallback(Runnable callback)
	{
		// A null callback posts nothing, so callers may pass null for outcomes they ignore;
		// Handler.post returns false when the message queue will not take the Runnable, which
		// raises InternalError on the worker thread.
		if (callback != null)
		{
			if (!uiHandler.post(callback)) throw new InternalError("workerThread post callback failed.");
		}
	}

	/**
	 *
	 * BGMの音量(0.0～1.0)を取得します。
	 *
	 * @param volCtrl
	 *            音量調整値(0.0～1.0)
	 * @return BGMの音量、範囲外の場合は -1.0
	 *
	 */
	private static float getBgmVolume(float volCtrl)
	{
		// -1 marks failure for callers. Example: eventBgmCurrentVolume 0.8 with volCtrl 0.5 gives
		// 0.4; volCtrl 1.2 or NaN fails the range test and stays -1; eventBgmCurrentVolume 1.5
		// with volCtrl 1.0 gives 1.5, which the second check turns into -1.
		float volume = -1.0f;

		if (volCtrl >= 0.0f && volCtrl <= 1.0f)
		{
			volume = HgeStatic.eventBgmCurrentVolume * volCtrl;
			if (volume < 0.0f || volume > 1.0f) volume = -1.0f;
		}

		return volume;
	}

	/**
	 *
	 * コンストラクタ。
	 *
	 * @param uiHandler
	 *            コールバック用Runnableの実行スレッドに対するHandler
	 *
	 */
	public HgeMediaManager(Handler uiHandler)
	{
		this.uiHandler = uiHandler;

		initialize();    //初期化メイン処理
	}

	/**
	 *
	 * プレイヤーとコンテンツを解放します。
	 *
	 * @return 成功した場合は true
	 *
	 */
	public boolean close()
	{
		// The release runs on the caller's thread, only after any worker has stopped.
		this.asyncThreadCancel();
		return perform_close();
	}

	/**
	 *
	 * プレイヤーとコンテンツを別スレッドで解放します。
	 *
	 * @param completedCallback
	 *            成功時に実行されるRunnable
	 * @param failedCallback
	 *            失敗時に実行されるRunnable
	 * @return スレッドを開始した場合は true
	 *
	 */
	public boolean closeAsync(Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		asyncThreadStart(new CloseRunnable(completedCallback, failedCallback));

		// Always returns true; success or failure arrives only through the posted callback. The
		// other Async methods behave the same way.
		return true;
	}

	private boolean perform_close()
	{
		boolean result = false;

		// The && short-circuits: player.close runs first, content.close runs only when that
		// succeeded, and the result is true only if both return true.
		if (this.player.close() && this.content.close())
		{
			result = true;
		}

		return result;
	}

	public boolean isPlaying()
	{
		// Even this query cancels a running worker, so calling it during a fade interrupts the
		// thread running that fade.
		this.asyncThreadCancel();
		return this.player.isPlaying();
	}

	/**
	 *
	 * 再生位置(ms)を取得します。
	 *
	 * @return 再生位置、開かれていない場合は -1
	 *
	 */
	public int getCurrentPosition()
	{
		this.asyncThreadCancel();
		return this.player.getCurrentPosition();
	}

	/**
	 *
	 * 再生を停止します。(再生位置は先頭に戻ります)
	 *
	 * @return 成功した場合は true
	 *
	 */
	public boolean stop()
	{
		this.asyncThreadCancel();
		return this.player.stop();
	}

	/**
	 *
	 * フェードアウトして停止します。(再生中でなければ何もしません)
	 *
	 * @param fadeOutTime
	 *            フェードアウト時間(ms)
	 * @param completedCallback
	 *            成功時に実行されるRunnable
	 * @param failedCallback
	 *            失敗時に実行されるRunnable
	 * @return スレッドを開始した場合は true
	 *
	 */
	public boolean fadeOutAndStopAsync(long fadeOutTime, Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		asyncThreadStart(new FadeOutAndStopRunnable(fadeOutTime, completedCallback, failedCallback));

		return true;
	}

	private boolean perform_fadeOutAndStop(long fadeOutTime, boolean checkInterrupt)
	{
		boolean result = true;
		MediaPlayerManager mp = this.player;

		// Not playing counts as success and leaves the player untouched.
		if (mp.isPlaying())
		{
			// The floor is the smaller of the configured minimum and the current volume, so it
			// never lies above the volume the fade starts from.
			float minVolume = Math.min(HgeStatic.mediaFadeInOutMinVolume, mp.getVolume());
			// Step count is the fade time divided by HgeStatic.mediaFadeInOutCountTime, truncated
			// to int; with that at 50, a 1000 ms fade gives 20 steps and a 30 ms fade gives 0.
			int countTime = (int) (fadeOutTime / HgeStatic.mediaFadeInOutCountTime);

			result = mp.fadeOutAndStop(fadeOutTime, minVolume, countTime, checkInterrupt);
		}

		return result;
	}

	/**
	 *
	 * BGMコンテンツを開きます。(アーカイブは検索しません)<br>
	 * 再生は playAsync または playAndFadeInAsync で行います。
	 *
	 * @param contentName
	 *            コンテンツ名
	 * @return 成功した場合は true
	 *
	 */
	public boolean openUnarchiveContent(String contentName)
	{
		this.asyncThreadCancel();

		// Each step runs only if all earlier ones succeeded: close the player, open the named
		// content into this.content, then open the player on that content's descriptor.
		boolean result = true;
		HgeContentsManager cm = this.content;
		MediaPlayerManager mp = this.player;

		if (result)
		{
			if (!mp.close()) result = false;
		}

		if (result)
		{
			if (!cm.openUnarchive(contentName)) result = false;
		}

		if (result)
		{
			//種別1はAssetFileDescriptor、それ以外はFileDescriptorで開く
			if (cm.getType() == HgeContentsManager.Type.ASSET)
			{
				if (!mp.openAssetFileDescriptor(cm.getAssetFileDescriptor())) result = false;
			}
			else
			{
				if (!mp.openFileDescriptor(cm.getFileDescriptor())) result = false;
			}
		}

		// this.content is closed on any failure, including a failed player close, so playAsync
		// should not follow a false return.
		if (!result)
		{
			Log.w(CLASS_NAME, "bgm open failed: " + contentName);
			cm.close();
		}

		return result;
	}

	/**
	 *
	 * 開かれているBGMを再生します。
	 *
	 * @param looping
	 *            ループ再生する場合は true
	 * @param volCtrl
	 *            音量調整値(0.0～1.0)
	 * @param completedCallback
	 *            再生開始時に実行されるRunnable
	 * @param failedCallback
	 *            失敗時に実行されるRunnable
	 * @return スレッドを開始した場合は true
	 *
	 */
	public boolean playAsync(boolean looping, float volCtrl, Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		asyncThreadStart(new PlayRunnable(looping, volCtrl, completedCallback, failedCallback));

		return true;
	}

	private boolean perform_play(boolean looping, float volCtrl)
	{
		// Volume is checked before any player call, so an out-of-range volCtrl fails without
		// changing volume or looping; then volume, looping and play are applied in that order,
		// stopping at the first failure.
		boolean result = true;
		MediaPlayerManager mp = this.player;
		float volume = getBgmVolume(volCtrl);

		if (result)
		{
			if (volume < 0.0f) result = false;
		}

		if (result)
		{
			if (!mp.setVolume(volume)) result = false;
		}

		if (result)
		{
			if (!mp.setLooping(looping)) result = false;
		}

		if (result)
		{
			if (!mp.play()) result = false;
		}

		return result;
	}

	/**
	 *
	 * 開かれているBGMを指定位置からフェードインしながら再生します。
	 *
	 * @param position
	 *            再生開始位置(ms)
	 * @param looping
	 *            ループ再生する場合は true
	 * @param volCtrl
	 *            音量調整値(0.0～1.0)
	 * @param fadeInTime
	 *            フェードイン時間(ms)
	 * @param completedCallback
	 *            フェードイン完了時に実行されるRunnable
	 * @param failedCallback
	 *            失敗時に実行されるRunnable
	 * @return スレッドを開始した場合は true
	 *
	 */
	public boolean playAndFadeInAsync(int position, boolean looping, float volCtrl, long fadeInTime, Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		asyncThreadStart(new PlayAndFadeInRunnable(position, looping, volCtrl, fadeInTime, completedCallback, failedCallback));

		return true;
	}

	private boolean perform_playAndFadeIn(int position, boolean looping, float volCtrl, long fadeInTime, boolean checkInterrupt)
	{
		// Unlike perform_play there is no setVolume call; volume reaches the player only through
		// the start and end arguments of playAndFadeIn. seekTo runs before playback so it begins
		// at position.
		boolean result = true;
		MediaPlayerManager mp = this.player;
		float volume = getBgmVolume(volCtrl);

		if (result)
		{
			if (volume < 0.0f) result = false;
		}

		if (result)
		{
			if (!mp.setLooping(looping)) result = false;
		}

		if (result)
		{
			if (!mp.seekTo(position)) result = false;
		}

		if (result)
		{
			// If the target is below HgeStatic.mediaFadeInOutMinVolume, start and end are equal:
			// target 0.05 with a minimum of 0.1 gives 0.05 to 0.05. The step count is derived as
			// in perform_fadeOutAndStop.
			result = mp.playAndFadeIn(
					   fadeInTime                                                     //フェードイン時間
					   , Math.min(HgeStatic.mediaFadeInOutMinVolume, volume)          //開始時の音量
					   , volume                                                       //終了時の音量
					   , (int) (fadeInTime / HgeStatic.mediaFadeInOutCountTime)       //ループカウント数
					   , checkInterrupt                                               //中断チェック
					   );
		}

		return result;
	}

	/**
	 *
	 * 再生中のBGMをフェードアウトし、新しいBGMに切り替えて再生します。(アーカイブは検索しません)
	 *
	 * @param fadeOutTime
	 *            フェードアウト時間(ms)
	 * @param newContentName
	 *            新しいコンテンツ名
	 * @param newLooping
	 *            新しいBGMをループ再生する場合は true
	 * @param newVolCtrl
	 *            新しいBGMの音量調整値(0.0～1.0)
	 * @param completedCallback
	 *            成功時に実行されるRunnable
	 * @param readErrorCallback
	 *            コンテンツの読み込みエラー時に実行されるRunnable
	 * @param playerErrorCallback
	 *            プレイヤーエラー時に実行されるRunnable
	 * @return スレッドを開始した場合は true
	 *
	 */
	public boolean changeContentByUnarchiveAsync(long fadeOutTime, String newContentName, boolean newLooping, float newVolCtrl, Runnable completedCallback, Runnable readErrorCallback, Runnable playerErrorCallback)
	{
		this.asyncThreadCancel();

		asyncThreadStart(new ChangeContentByUnarchiveRunnable(fadeOutTime, newContentName, newLooping, newVolCtrl, completedCallback, readErrorCallback, playerErrorCallback));

		return true;
	}

	private int perform_changeContentByUnarchive(long fadeOutTime, String newContentName, boolean newLooping, float newVolCtrl, boolean checkInterrupt)
	{
		// Returns RESULT_READ_ERROR if the new content cannot be opened, and RESULT_PLAYER_ERROR
		// for an invalid volume or a failed player switch. The new content goes into a separate
		// manager so the current one stays open while it fades out.
		int result = RESULT_COMPLETED;
		HgeContentsManager cm = new HgeContentsManager();
		float newVolume = getBgmVolume(newVolCtrl);

		//新しいコンテンツを開く
		if (result == RESULT_COMPLETED)
		{
			if (!cm.openUnarchive(newContentName)) result = RESULT_READ_ERROR;
		}

		//音量の確認
		if (result == RESULT_COMPLETED)
		{
			if (newVolume < 0.0f) result = RESULT_PLAYER_ERROR;
		}

		//フェードアウトしつつ音源及び音量変更
		if (result == RESULT_COMPLETED)
		{
			MediaPlayerManager mp = this.player;

			boolean changeResult = false;

			// The two branches differ only in the descriptor type, chosen from the new content's
			// type; floor and step count are figured as in perform_fadeOutAndStop, from the volume
			// before the switch.
			if (cm.getType() == HgeContentsManager.Type.ASSET)
			{
				changeResult = mp.changeMedia(
						   fadeOutTime                                                        //フェードアウト時間
						   , Math.min(HgeStatic.mediaFadeInOutMinVolume, mp.getVolume())     //音量の下限値
						   , (int) (fadeOutTime / HgeStatic.mediaFadeInOutCountTime)         //ループカウント数
						   , cm.getAssetFileDescriptor()                                      //新しいコンテントのFD
						   , newVolume
						   , newLooping                                                       //ループフラグ
						   , checkInterrupt                                                   //中断チェック
						   );
			}
			else
			{
				changeResult = mp.changeMedia(
						   fadeOutTime                                                        //フェードアウト時間
						   , Math.min(HgeStatic.mediaFadeInOutMinVolume, mp.getVolume())     //音量の下限値
						   , (int) (fadeOutTime / HgeStatic.mediaFadeInOutCountTime)         //ループカウント数
						   , cm.getFileDescriptor()                                           //新しいコンテントのFD
						   , newVolume
						   , newLooping                                                       //ループフラグ
						   , checkInterrupt                                                   //中断チェック
						   );
			}

			if (!changeResult) result = RESULT_PLAYER_ERROR;
		}

		//コンテンツの切り替え
		if (result == RESULT_COMPLETED)
		{
			// The old content is closed only after the player has moved to the new source; on
			// failure this.content is left as it was and only the new manager is closed.
			this.content.close();
			this.content = cm;
		}
		else
		{
			Log.w(CLASS_NAME, "bgm change failed: " + newContentName);
			cm.close();
		}

		return result;
	}


	/* ********************************************************************************
	 * スレッドインナークラス
	 *
	 */

	/**
	 *
	 * コンテンツ切り替えを行い、結果に応じたコールバックを実行するインナークラス
	 *
	 *
	 */
	private class ChangeContentByUnarchiveRunnable implements Runnable
	{
		private long fadeOutTime;
		private String newContentName;
		private boolean newLooping;
		private float newVolCtrl;
		private Runnable completedCallback;
		private Runnable readErrorCallback;
		private Runnable playerErrorCallback;

		public ChangeContentByUnarchiveRunnable(long fadeOutTime, String newContentName, boolean newLooping, float newVolCtrl, Runnable completedCallback, Runnable readErrorCallback, Runnable playerErrorCallback)
		{
			this.fadeOutTime = fadeOutTime;
			this.newContentName = newContentName;
			this.newLooping = newLooping;
			this.newVolCtrl = newVolCtrl;
			this.completedCallback = completedCallback;
			this.readErrorCallback = readErrorCallback;
			this.playerErrorCallback = playerErrorCallback;
		}

		@Override
		public void run()
		{
			// Runs on the worker thread with checkInterrupt true; each of the three result codes
			// posts its own callback.
			int result = perform_changeContentByUnarchive(this.fadeOutTime, this.newContentName, this.newLooping, this.newVolCtrl, true);

			switch (result)
			{
				case RESULT_COMPLETED:

					postCallback(this.completedCallback);
					break;

				case RESULT_READ_ERROR:

					postCallback(this.readErrorCallback);
					break;

				case RESULT_PLAYER_ERROR:

					postCallback(this.playerErrorCallback);
					break;
			}
		}
	}

	/**
	 *
	 * フェードアウト停止を行い、成功・失敗時のコールバックを実行するインナークラス
	 *
	 *
	 */
	private class FadeOutAndStopRunnable implements Runnable
	{
		private long fadeOutTime;
		private Runnable completedCallback;
		private Runnable failedCallback;

		public FadeOutAndStopRunnable(long fadeOutTime, Runnable completedCallback, Runnable failedCallback)
		{
			this.fadeOutTime = fadeOutTime;
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run()
		{
			boolean result = perform_fadeOutAndStop(this.fadeOutTime, true);

			postCallback(result ? this.completedCallback : this.failedCallback);
		}
	}

	/**
	 *
	 * 再生を行い、成功・失敗時のコールバックを実行するインナークラス
	 *
	 *
	 */
	private class PlayRunnable implements Runnable
	{
		private boolean looping;
		private float volCtrl;
		private Runnable completedCallback;
		private Runnable failedCallback;

		public PlayRunnable(boolean looping, float volCtrl, Runnable completedCallback, Runnable failedCallback)
		{
			this.looping = looping;
			this.volCtrl = volCtrl;
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run()
		{
			// perform_play takes no checkInterrupt flag, unlike the fade-based workers.
			boolean result = perform_play(this.looping, this.volCtrl);

			postCallback(result ? this.completedCallback : this.failedCallback);
		}
	}

	/**
	 *
	 * フェードイン再生を行い、成功・失敗時のコールバックを実行するインナークラス
	 *
	 *
	 */
	private class PlayAndFadeInRunnable implements Runnable
	{
		private int position;
		private boolean looping;
		private float volCtrl;
		private long fadeInTime;
		private Runnable completedCallback;
		private Runnable failedCallback;

		public PlayAndFadeInRunnable(int position, boolean looping, float volCtrl, long fadeInTime, Runnable completedCallback, Runnable failedCallback)
		{
			this.position = position;
			this.looping = looping;
			this.volCtrl = volCtrl;
			this.fadeInTime = fadeInTime;
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run()
		{
			boolean result = perform_playAndFadeIn(this.position, this.looping, this.volCtrl, this.fadeInTime, true);

			postCallback(result ? this.completedCallback : this.failedCallback);
		}
	}

	/**
	 *
	 * 解放処理を行い、成功・失敗時のコールバックを実行するインナークラス
	 *
	 *
	 */
	private class CloseRunnable implements Runnable
	{
		private Runnable completedCallback;
		private Runnable failedCallback;

		public CloseRunnable(Runnable completedCallback, Runnable failedCallback)
		{
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run()
		{
			// Runs on the worker thread; nothing here cancels another worker, since closeAsync
			// already did so before starting this one.
			boolean result = perform_close();

			postCallback(result ? this.completedCallback : this.failedCallback);
		}
	}
}
