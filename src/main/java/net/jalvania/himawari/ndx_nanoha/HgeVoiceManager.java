/*
 * Plays voice content for the game through one shared MediaPlayerManager and keeps the opened
 * HgeContentsManager source alive while the player reads it. Each public operation first cancels
 * any running worker thread. It then either runs the matching perform_ method on the caller's
 * thread or starts a new worker that runs the same method and posts one result callback to
 * uiHandler. The player, the current content, the volume factor mVolCtrl and the latest worker are
 * shared between the caller's thread and the workers. Playback volume is always the global voice
 * volume times mVolCtrl, and it must fall within 0.0 to 1.0.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.os.Handler;
import android.util.Log;

import net.jalvania.himawari.shared.MediaPlayerManager;

/**
 *
 * ゲーム中の音声全般に関する操作(音の鳴動)を行うクラス<br>
 *
 */
final class HgeVoiceManager
{
	private static final String CLASS_NAME = "HgeVoiceManager";

	/** 正常終了を意味する値 */
	public static final int RESULT_COMPLETED = -1;
	/** コンテンツの読み込みエラーを意味する値 */
	public static final int RESULT_READ_ERROR = 100;
	/** プレイヤーエラーを意味する値 */
	public static final int RESULT_PLAYER_ERROR = 200;

	private MediaPlayerManager player;
	/**
	 * Volatile because a worker thread replaces it in perform_changeContentByUnarchive while other
	 * threads may read it.
	 */
	private volatile HgeContentsManager content;
	private Handler uiHandler;

	/**
	 * Per-content volume factor in the 0.0 to 1.0 range, written by play and change operations,
	 * possibly on a worker thread. It keeps the float default 0.0 until one of them sets it, so
	 * refreshVolume before any play yields volume 0.
	 */
	private volatile float mVolCtrl;
	/**
	 * The most recently started worker; it is never set back to null, so callers test isAlive
	 * instead.
	 */
	private Thread asyncThread;

	private void initialize()
	{
		this.player = new MediaPlayerManager();
		this.content = new HgeContentsManager();
	}

	private void clear()
	{
		// Runs only after a successful release, which returns the volume factor to full scale for
		// the next content.
		mVolCtrl = 1.0f;
	}

	/**
	 * Returns true when there is no worker, the worker has already ended, or it ends within
	 * timeout milliseconds after being interrupted; returns false only if it is still alive
	 * afterwards.
	 */
	private boolean asyncThreadInterrupt(long timeout)
	{
		boolean result = true;

		// Read once into a local so that every check below applies to the same thread object.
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
				// An interrupted join is only logged, and the liveness check below still decides
				// the result.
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

	/**
	 * Reports whether the latest worker is still running, without interrupting it.
	 */
	public boolean asyncThreadIsAlive()
	{
		boolean result = false;

		Thread thread = this.asyncThread;
		if (thread != null)
		{
			result = thread.isAlive();
		}

		return result;
	}

	public void asyncThreadCancel()
	{
		// Gives a worker up to 3000 ms to end; a worker still running after that raises
		// InternalError instead of letting two operations drive the player at once.
		if (!asyncThreadInterrupt(3000))
		{
			throw new InternalError("割り込み要求に対するスレッドからの応答がありません。");
		}
	}

	/**
	 *
	 * コンストラクタ。
	 *
	 * @param uiHandler
	 *            コールバック用Runnableの実行スレッドに対するHandler
	 *
	 */
	public HgeVoiceManager(Handler uiHandler)
	{
		this.uiHandler = uiHandler;

		initialize();    //初期化メイン処理
	}

	/**
	 *
	 * 音声再生完了時に実行されるコールバックを設定します。
	 *
	 * @param callback
	 *            音声の再生完了時に実行されるRunnable
	 *
	 */
	public void setCompletionCallback(Runnable callback)
	{
		// A null callback clears both the handler and the callback; otherwise the callback is run
		// through uiHandler.
		if (callback == null)
		{
			this.player.setCompletionCallback(null, null);
		}
		else
		{
			this.player.setCompletionCallback(uiHandler, callback);
		}
	}

	/**
	 *
	 * 再生エラー時に実行されるコールバックを設定します。
	 *
	 * @param callback
	 *            再生エラー時に実行されるRunnable
	 *
	 */
	public void setErrorCallback(Runnable callback)
	{
		if (callback == null)
		{
			this.player.setErrorCallback(null, null);
		}
		else
		{
			this.player.setErrorCallback(uiHandler, callback);
		}
	}

	public boolean release()
	{
		this.asyncThreadCancel();
		// player.close and content.close run in that order, and content is closed only if the
		// player closed.
		return perform_release();
	}

	/**
	 * Always returns true; the real outcome arrives only through completedCallback or
	 * failedCallback.
	 */
	public boolean releaseAsync(Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		Thread th = new Thread(new ReleaseRunnable(completedCallback, failedCallback));
		this.asyncThread = th;
		th.start();

		return true;
	}

	private boolean perform_release()
	{
		boolean result = false;

		if (this.player.close() && this.content.close()) {
			this.clear();
			result = true;
		}

		return result;
	}

	public boolean isPlaying()
	{
		// Even this query cancels a running worker, so calling it during an async fade or change
		// cuts that operation short.
		this.asyncThreadCancel();
		return this.player.isPlaying();
	}

	public boolean refreshVolume()
	{
		this.asyncThreadCancel();
		boolean result = true;

		float volume = 0.0f;

		if (result)
		{
			// Example: a global voice volume of 0.8 and mVolCtrl of 0.5 give 0.4. A product such
			// as 1.2 is rejected and the player is not touched.
			volume = HgeStatic.eventVoiceCurrentVolume * mVolCtrl;
			if (volume < 0.0f || volume > 1.0f) result = false;
		}

		if (result)
		{
			if (!this.player.setVolume(volume)) result = false;
		}

		return result;
	}

	public int playUnarchiveContent(String contentName, float volCtrl)
	{
		this.asyncThreadCancel();
		return perform_playUnarchiveContent(contentName, volCtrl);
	}

	/**
	 * Returns true once the worker has started; the play result is reported by posting one of the
	 * three callbacks.
	 */
	public boolean playUnarchiveContentAsync(String contentName, float volCtrl, Runnable completedCallback, Runnable readErrorCallback, Runnable playerErrorCallback)
	{
		this.asyncThreadCancel();

		Thread th = new Thread(new PlayUnarchiveContentRunnable(contentName, volCtrl, completedCallback, readErrorCallback, playerErrorCallback));
		this.asyncThread = th;
		th.start();

		return true;
	}

	private int perform_playUnarchiveContent(String contentName, float volCtrl)
	{
		int result = RESULT_COMPLETED;
		HgeContentsManager cm = this.content;
		MediaPlayerManager mp = this.player;
		float volume = 0.0f;

		if (result == RESULT_COMPLETED)
		{
			// The previous media is closed before the new content is opened, and a close failure
			// is reported as a read error.
			if (!mp.close()) result = RESULT_READ_ERROR;
		}

		if (result == RESULT_COMPLETED)
		{
			// Reuses the current content manager, so the old source is replaced in place rather
			// than kept for a fade.
			if (!cm.openUnarchive(contentName)) result = RESULT_READ_ERROR;
		}

		if (result == RESULT_COMPLETED)
		{
			//種別1はAssetFileDescriptor、それ以外はFileDescriptorで開く
			if (cm.getType() == HgeContentsManager.Type.ASSET)
			{
				if (!this.player.openAssetFileDescriptor(cm.getAssetFileDescriptor())) result = RESULT_READ_ERROR;
			}
			else
			{
				if (!this.player.openFileDescriptor(cm.getFileDescriptor())) result = RESULT_READ_ERROR;
			}
		}

		if (result == RESULT_COMPLETED)
		{
			// volCtrl is checked only after the media has been opened. An out-of-range value
			// therefore returns RESULT_PLAYER_ERROR with the new media loaded but not playing, and
			// mVolCtrl keeps its old value.
			if (volCtrl < 0.0f
					   || volCtrl > 1.0f)
				result = RESULT_PLAYER_ERROR;
			else
				mVolCtrl = volCtrl;
		}

		if (result == RESULT_COMPLETED)
		{
			// Once set, mVolCtrl stays changed even if a later step below fails.
			volume = HgeStatic.eventVoiceCurrentVolume * mVolCtrl;
			if (volume < 0.0f || volume > 1.0f) result = RESULT_PLAYER_ERROR;
		}

		if (result == RESULT_COMPLETED)
		{
			if (!mp.setVolume(volume)) result = RESULT_PLAYER_ERROR;
		}

		if (result == RESULT_COMPLETED)
		{
			// Looping is always off, so each voice plays once and the completion callback can
			// fire.
			if (!mp.setLooping(false)) result = RESULT_PLAYER_ERROR;
		}

		if (result == RESULT_COMPLETED)
		{
			if (!mp.play()) result = RESULT_PLAYER_ERROR;
		}

		return result;
	}

	public boolean stop()
	{
		this.asyncThreadCancel();
		return perform_stop();
	}

	/**
	 * Returns true as soon as the worker starts; success or failure is posted later.
	 */
	public boolean stopAsync(Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		Thread th = new Thread(new StopRunnable(completedCallback, failedCallback));
		this.asyncThread = th;
		th.start();

		return true;
	}

	private boolean perform_stop()
	{
		return this.player.stop();
	}

	public boolean fadeOutAndStop(long fadeOutTime)
	{
		this.asyncThreadCancel();
		return perform_fadeOutAndStop(fadeOutTime, false);
	}

	public boolean fadeOutAndStopAsync(long fadeOutTime, Runnable completedCallback, Runnable failedCallback)
	{
		this.asyncThreadCancel();

		Thread th = new Thread(new FadeOutAndStopRunnable(fadeOutTime, completedCallback, failedCallback));
		this.asyncThread = th;
		th.start();

		return true;
	}

	/**
	 * Returns true without doing anything when nothing is playing. checkInterrupt is false on the
	 * synchronous path and true from the worker, and is passed on to the player.
	 */
	private boolean perform_fadeOutAndStop(long fadeOutTime, boolean checkInterrupt)
	{
		boolean result = true;
		MediaPlayerManager mp = this.player;

		if (mp.isPlaying())
		{
			// Caps the fade floor at the current volume. For example, a player at 0.1 with a
			// configured minimum of 0.2 fades toward 0.1, never upward.
			float minVolume = Math.min(HgeStatic.mediaFadeInOutMinVolume, mp.getVolume());
			// Number of fade steps. With a fadeOutTime of 1000 and a count time of 50 this gives
			// 20; any remainder of the division is dropped.
			int countTime = (int) (fadeOutTime / HgeStatic.mediaFadeInOutCountTime);

			result = mp.fadeOutAndStop(fadeOutTime, minVolume, countTime, checkInterrupt);
		}

		return result;
	}

	/**
	 * Returns RESULT_COMPLETED, RESULT_READ_ERROR or RESULT_PLAYER_ERROR, the same codes
	 * perform_playUnarchiveContent uses.
	 */
	public int changeContentByUnarchive(long fadeOutTime, String newContentName, float newVolCtrl)
	{
		this.asyncThreadCancel();
		return perform_changeContentByUnarchive(fadeOutTime, newContentName, newVolCtrl, false);
	}

	public boolean changeContentByUnarchiveAsync(long fadeOutTime, String newContentName, float newVolCtrl, Runnable completedCallback, Runnable readErrorCallback, Runnable playerErrorCallback)
	{
		this.asyncThreadCancel();

		Thread th = new Thread(new ChangeContentByUnarchiveRunnable(fadeOutTime, newContentName, newVolCtrl, completedCallback, readErrorCallback, playerErrorCallback));
		this.asyncThread = th;
		th.start();

		return true;
	}

	private int perform_changeContentByUnarchive(long fadeOutTime, String newContentName, float newVolCtrl, boolean checkInterrupt)
	{
		int result = RESULT_COMPLETED;
		// A fresh manager, so the old content stays open while the player fades it out, and
		// this.content is replaced only after the switch succeeds.
		HgeContentsManager cm = new HgeContentsManager();
		float newVolume = 0.0f;

		//新しいコンテンツを開く
		if (result == RESULT_COMPLETED)
		{
			if (!cm.openUnarchive(newContentName)) result = RESULT_READ_ERROR;
		}

		//音量用変数の確認
		if (result == RESULT_COMPLETED)
		{
			// Unlike the play path, both volume checks run before the player is touched, so a bad
			// value leaves the current playback as it is.
			if (newVolCtrl < 0.0f
					   || newVolCtrl > 1.0f)
				result = RESULT_PLAYER_ERROR;
			else
				mVolCtrl = newVolCtrl;
		}

		if (result == RESULT_COMPLETED)
		{
			newVolume = HgeStatic.eventVoiceCurrentVolume * mVolCtrl;
			if (newVolume < 0.0f || newVolume > 1.0f) result = RESULT_PLAYER_ERROR;
		}

		//フェードアウトしつつ音源及び音量変更
		if (result == RESULT_COMPLETED)
		{
			MediaPlayerManager mp = this.player;

			boolean changeResult = false;

			if (cm.getType() == HgeContentsManager.Type.ASSET)
			{
				// Uses the same fade floor and step count as perform_fadeOutAndStop, then starts
				// the new content at newVolume with looping off.
				changeResult = mp.changeMedia(
						   fadeOutTime                                                                //フェードアウト時間
						   , Math.min(HgeStatic.mediaFadeInOutMinVolume, mp.getVolume())     //音量の下限値
						   , (int) (fadeOutTime / HgeStatic.mediaFadeInOutCountTime)         //ループカウント数
						   , cm.getAssetFileDescriptor()                                      //新しいコンテントのFD
						   , newVolume
						   , false                                                            //ループフラグ
						   , checkInterrupt                                                   //中断チェック
																							  );
			}
			else
			{
				changeResult = mp.changeMedia(
						   fadeOutTime                                                                //フェードアウト時間
						   , Math.min(HgeStatic.mediaFadeInOutMinVolume, mp.getVolume())     //音量の下限値
						   , (int) (fadeOutTime / HgeStatic.mediaFadeInOutCountTime)         //ループカウント数
						   , cm.getFileDescriptor()                                      //新しいコンテントのFD
						   , newVolume
						   , false                                                            //ループフラグ
						   , checkInterrupt                                                   //中断チェック
																							  );
			}

			if (!changeResult) result = RESULT_PLAYER_ERROR;
		}

		//コンテンツの切り替え
		if (result == RESULT_COMPLETED)
		{
			// On success the old source is closed and the new one becomes current. On any failure
			// only the unused new source is closed.
			this.content.close();
			this.content = cm;
		}
		else
		{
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
		private float newVolCtrl;
		private Runnable completedCallback;
		private Runnable readErrorCallback;
		private Runnable playerErrorCallback;

		public ChangeContentByUnarchiveRunnable(long fadeOutTime, String newContentName, float newVolCtrl, Runnable completedCallback, Runnable readErrorCallback, Runnable playerErrorCallback)
		{
			this.fadeOutTime = fadeOutTime;
			this.newContentName = newContentName;
			this.newVolCtrl = newVolCtrl;
			this.completedCallback = completedCallback;
			this.readErrorCallback = readErrorCallback;
			this.playerErrorCallback = playerErrorCallback;
		}

		@Override
		public void run()
		{
			// Passes true for checkInterrupt so that asyncThreadCancel can stop the fade while it
			// runs on this worker.
			int result = perform_changeContentByUnarchive(this.fadeOutTime, this.newContentName, this.newVolCtrl, true);

			// There is no default branch; the three cases cover every value that
			// perform_changeContentByUnarchive returns.
			switch (result)
			{
				case RESULT_COMPLETED:

					if (this.completedCallback != null)
					{
						// A null callback is skipped. If uiHandler refuses the post, InternalError
						// is thrown on this worker thread, not on the caller's.
						if (!uiHandler.post(this.completedCallback)) throw new InternalError("workerThread post callback failed.");
					}
					break;

				case RESULT_READ_ERROR:

					if (this.readErrorCallback != null)
					{
						if (!uiHandler.post(this.readErrorCallback)) throw new InternalError("workerThread post callback failed.");
					}
					break;

				case RESULT_PLAYER_ERROR:

					if (this.playerErrorCallback != null)
					{
						if (!uiHandler.post(this.playerErrorCallback)) throw new InternalError("workerThread post callback failed.");
					}
					break;
			}
		}
	}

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
			// Unlike the synchronous fadeOutAndStop, passes true for checkInterrupt so that
			// cancelling can cut the fade short.
			boolean result = perform_fadeOutAndStop(this.fadeOutTime, true);

			if (result)
			{
				if (this.completedCallback != null)
				{
					if (!uiHandler.post(this.completedCallback)) throw new InternalError("workerThread post callback failed.");
				}
			}
			else
			{
				if (this.failedCallback != null)
				{
					if (!uiHandler.post(this.failedCallback)) throw new InternalError("workerThread post callback failed.");
				}
			}
		}
	}

	private class PlayUnarchiveContentRunnable implements Runnable
	{
		private String contentName;
		private float volCtrl;
		private Runnable completedCallback;
		private Runnable readErrorCallback;
		private Runnable playerErrorCallback;

		public PlayUnarchiveContentRunnable(String contentName, float volCtrl, Runnable completedCallback, Runnable readErrorCallback, Runnable playerErrorCallback)
		{
			this.contentName = contentName;
			this.volCtrl = volCtrl;
			this.completedCallback = completedCallback;
			this.readErrorCallback = readErrorCallback;
			this.playerErrorCallback = playerErrorCallback;
		}

		@Override
		public void run()
		{
			// perform_playUnarchiveContent takes no interrupt flag, so cancelling this worker
			// interrupts the thread but passes no flag to the player.
			int result = perform_playUnarchiveContent(this.contentName, this.volCtrl);

			switch (result)
			{
				case RESULT_COMPLETED:

					if (this.completedCallback != null)
					{
						if (!uiHandler.post(this.completedCallback)) throw new InternalError("workerThread post callback failed.");
					}
					break;

				case RESULT_READ_ERROR:

					if (this.readErrorCallback != null)
					{
						if (!uiHandler.post(this.readErrorCallback)) throw new InternalError("workerThread post callback failed.");
					}
					break;

				case RESULT_PLAYER_ERROR:

					if (this.playerErrorCallback != null)
					{
						if (!uiHandler.post(this.playerErrorCallback)) throw new InternalError("workerThread post callback failed.");
					}
					break;
			}
		}
	}

	/**
	 *
	 * 解放処理を行い、成功・失敗時のコールバックを実行するインナークラス
	 *
	 *
	 */
	private class ReleaseRunnable implements Runnable
	{
		private Runnable completedCallback;
		private Runnable failedCallback;

		public ReleaseRunnable(Runnable completedCallback, Runnable failedCallback)
		{
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run()
		{
			// Exactly one of the two callbacks is posted, and a null callback simply means no
			// notification.
			boolean result = perform_release();

			if (result)
			{
				if (this.completedCallback != null)
				{
					if (!uiHandler.post(this.completedCallback)) throw new InternalError("workerThread post callback failed.");
				}
			}
			else
			{
				if (this.failedCallback != null)
				{
					if (!uiHandler.post(this.failedCallback)) throw new InternalError("workerThread post callback failed.");
				}
			}
		}
	}

	/**
	 *
	 * 停止処理を行い、成功・失敗時のコールバックを実行するインナークラス
	 *
	 *
	 */
	private class StopRunnable implements Runnable
	{
		private Runnable completedCallback;
		private Runnable failedCallback;

		public StopRunnable(Runnable completedCallback, Runnable failedCallback)
		{
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run()
		{
			// Stops without fading; whether the stop succeeded decides which callback is posted to
			// uiHandler.
			boolean result = perform_stop();

			if (result)
			{
				if (this.completedCallback != null)
				{
					if (!uiHandler.post(this.completedCallback)) throw new InternalError("workerThread post callback failed.");
				}
			}
			else
			{
				if (this.failedCallback != null)
				{
					if (!uiHandler.post(this.failedCallback)) throw new InternalError("workerThread post callback failed.");
				}
			}
		}
	}
}
