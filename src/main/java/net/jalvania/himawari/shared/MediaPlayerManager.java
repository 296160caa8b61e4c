/*
 * Wraps one Android MediaPlayer that the open methods create on first use and then reuse for later
 * media until close releases it. Each open method resets the held player and loads a raw resource,
 * a path, a descriptor or a descriptor range. It then prepares the source synchronously, attaches
 * the shared completion and error listeners and records a volume of 1. Most playback and query
 * methods report failure as false or -1 instead of throwing. The fade methods block the calling
 * thread, stepping the volume between timed waits, and changeMedia chains fadeOutAndStop, an open,
 * volume, looping and play, stopping at the first failure.
 */
package net.jalvania.himawari.shared;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.FileDescriptor;
import java.io.IOException;

public class MediaPlayerManager
{
	/**
	 * The one player. Null means nothing is opened or it was closed, and nearly every public
	 * method checks it before touching the player.
	 */
	private volatile MediaPlayer		mPlayer;
	// 現在の音量
	private volatile float				mVolume;			// 0f ~ 1f

	/**
	 * Created once and attached to each newly opened source. The listener reads the handler and
	 * runnable fields only when the callback fires, so setCompletionCallback may be called before
	 * or after an open.
	 */
	private final OnCompletionListener	mOnCompletionListener	= new OnCompletionListener();
	/**
	 * Volatile so that a handler set on one thread is seen by the listener on whatever thread the
	 * player delivers the callback.
	 */
	private volatile Handler			mCompCallbackHandler	= null;
	private volatile Runnable			mCompCallbackRunnable	= null;

	private final OnErrorListener		mOnErrorListener		= new OnErrorListener();
	private volatile Handler			mErrCallbackHandler		= null;
	private volatile Runnable			mErrCallbackRunnable	= null;

	public MediaPlayerManager()
	{
		// Nothing is allocated here; a player exists only after one of the open methods succeeds.
		clear();
	}

	// 保持中の変数をすべて未使用状態に戻す。
	private void clear()
	{
		mPlayer = null;
		// The 0f stored here is only a marker, since getVolume reports -1f while mPlayer is null.
		mVolume = 0f;
	}

	// 保持中の変数(mPlayerを除く)をすべて未使用状態に戻す。
	// (mPlayerを再利用する場合に使用する。)
	private void clearExceptPlayer()
	{
		// Used by reset so the next open reuses the same MediaPlayer object; only the cached
		// volume is cleared.
		mVolume = 0f;
	}

	// 指定時間(ms)の待機を行う。
	// (割り込まれた場合は、割り込み状態を戻してから復帰する。)
	private synchronized void _wait(long ms)
	{
		// Object.wait needs this object's monitor, hence synchronized. Nothing in this class calls
		// notify, so the wait ends only on timeout or interrupt. The ms > 0 guard matters because
		// wait(0) would wait forever: with a pace of 0 ms the step returns at once.
		try
		{
			if(ms > 0)
				wait(ms);
		}
		catch(InterruptedException e)
		{
			// Catching InterruptedException clears the interrupt flag, so setting it again lets
			// fadeIn and fadeOut see isInterrupted() right after the wait and stop stepping when
			// doInterrupt is true.
			Thread.currentThread().interrupt();
		}
	}

	// リソースIDで指定したメディアを開く
	public boolean openResource(Context context, int resourceId)
	{
		// ---------- 変数定義 ----------

		// 中間戻り値
		boolean result = false;

		// リソースをFileDescriptorとして使用するためのクラス
		AssetFileDescriptor afd = null;

		// MediaPlayerクラスのこのインスタンスのメンバ変数のエイリアス
		// (毎回MediaPlayerクラスのインスタンスメンバを参照するのを避けるため)
		MediaPlayer player = mPlayer;

		// ---------- メイン処理 ----------

		do
		{
			// 状態の初期化処理 (失敗した場合は、closeせずに戻る)
			if (!reset())
			{
				// A failed reset returns without close, so the previous player stays allocated in
				// whatever state reset left it.
				return false;
			}

			// MediaPlayerオブジェクト生成
			try
			{
				// 引数チェック
				if (context == null)
				{
					throw new IllegalArgumentException("context == null");
				}

				// After a successful reset the existing player is reused. The first open stores
				// the new player in mPlayer at once, so close can release it even if a later step
				// fails.
				if (player == null)
				{
					player = new MediaPlayer();
					mPlayer = player;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			// パス指定
			try
			{
				// リソース取得
				afd = context.getResources().openRawResourceFd(resourceId);

				// getFileDescriptor: FileDescriptor取得
				// getStartOffset: リソースの開始位置
				// getLength: リソースの長さ
				player.setDataSource( afd.getFileDescriptor(),
									  afd.getStartOffset(),
									  afd.getLength());

				// The stream type is set between setDataSource and prepare, since MediaPlayer only
				// accepts it before preparing.
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			// 再生準備
			try
			{
				player.prepare();
				// The descriptor is closed only after prepare succeeds; on any earlier failure the
				// cleanup below closes it instead.
				afd.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			// 再生終了時処理(Callback)指定
			player.setOnCompletionListener(mOnCompletionListener);

			// エラー処理
			player.setOnErrorListener(mOnErrorListener);

			// 変数初期化
			mVolume = 1f;

			// Records full volume as the level that fadeIn, fadeOut and getVolume start from.
			result = true;

		}while(false);

		// A failed open releases the player through close, including one created in this call, so
		// the manager ends unopened and the previous media is gone too.
		if (!result)
		{
			if (afd != null)
			{
				try
				{
					afd.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			close();
		}

		return result;

	}

	// ファイルパスで指定したメディアを開く
	public boolean openFile(String filePath)
	{
		// 戻り値
		boolean result = false;

		// Same sequence as openResource, but every step sits in one try, so any exception, the
		// null-path check included, ends in close.
		do
		{
			// 状態の初期化処理 (失敗した場合は、closeせずに戻る)
			if (!reset())
			{
				return false;
			}

			try
			{
				// 引数チェック
				if (filePath == null)
				{
					throw new IllegalArgumentException("path == null");
				}

				// MediaPlayerオブジェクト生成
				MediaPlayer player = mPlayer;
				if (player == null)
				{
					player = new MediaPlayer();
					mPlayer = player;
				}

				// メディア(mp3,wav)ファイル読込準備
				player.setDataSource(filePath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// prepare is synchronous and blocks the caller until the source is ready to play.
				player.prepare();

				// 再生終了時処理(Callback)指定
				player.setOnCompletionListener(mOnCompletionListener);

				// エラー処理
				player.setOnErrorListener(mOnErrorListener);

				// 変数初期化
				mVolume = 1f;

				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		if (!result)
		{
			close();
		}

		return result;
	}

	// FileDescriptorで指定したメディアを開く
	public boolean openFileDescriptor(FileDescriptor fd)
	{
		// 戻り値
		boolean result = false;

		do
		{
			// 状態の初期化処理 (失敗した場合は、closeせずに戻る)
			if (!reset())
			{
				return false;
			}

			try
			{
				// 引数チェック
				if (fd == null)
				{
					throw new IllegalArgumentException("fd == null");
				}

				// MediaPlayerオブジェクト生成
				MediaPlayer player = mPlayer;
				if (player == null)
				{
					player = new MediaPlayer();
					mPlayer = player;
				}

				// メディア(mp3,wav)ファイル読込準備
				player.setDataSource(fd);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The descriptor stays owned by the caller; unlike openResource, nothing here
				// closes it.
				player.prepare();

				// 再生終了時処理(Callback)指定
				player.setOnCompletionListener(mOnCompletionListener);

				// エラー処理
				player.setOnErrorListener(mOnErrorListener);

				// 変数初期化
				mVolume = 1f;

				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		if (!result)
		{
			close();
		}

		return result;
	}

	// オフセットと長さを指定して、FileDescriptorで指定したメディアを開く
	public boolean openFileDescriptor(FileDescriptor fd, long offset, long length)
	{
		// 戻り値
		boolean result = false;

		do
		{
			// 状態の初期化処理 (失敗した場合は、closeせずに戻る)
			if (!reset())
			{
				return false;
			}

			try
			{
				// 引数チェック
				if (fd == null)
				{
					throw new IllegalArgumentException("fd == null");
				}
				// Zero offset and length pass. A negative value throws, is caught and leads to
				// close, so for example length -1 returns false and leaves nothing opened.
				if (offset < 0L)
				{
					throw new IllegalArgumentException("offset < 0L");
				}
				if (length < 0L)
				{
					throw new IllegalArgumentException("length < 0L");
				}

				// MediaPlayerオブジェクト生成
				MediaPlayer player = mPlayer;
				if (player == null)
				{
					player = new MediaPlayer();
					mPlayer = player;
				}

				// メディア(mp3,wav)ファイル読込準備
				player.setDataSource(fd, offset, length);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepare();

				// 再生終了時処理(Callback)指定
				player.setOnCompletionListener(mOnCompletionListener);

				// エラー処理
				player.setOnErrorListener(mOnErrorListener);

				// 変数初期化
				mVolume = 1f;

				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		if (!result)
		{
			close();
		}

		return result;
	}

	// ここでは、openFileDescriptorと同様の処理になる
	public boolean openAssetFileDescriptor(AssetFileDescriptor afd)
	{
		boolean result;

		try
		{
			// A null afd throws here, before openFileDescriptor runs, so the result is false
			// without any reset or close and the current media stays loaded. The afd itself is
			// never closed by this method.
			result = openFileDescriptor(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	// 全てのリソースを破棄し、このインスタンスを未使用状態にする。
	public boolean close()
	{
		// 戻り値
		boolean result = false;

		do
		{
			// 状態の初期化処理
			if (mPlayer == null)
			{
				// Closing when nothing is open counts as success.
				clear();
				result = true;
				break;
			}

			// 停止処理
			try
			{
				// Any exception from these three calls skips clear(), leaving mPlayer set and
				// returning false.
				mPlayer.stop();
				mPlayer.reset();
				mPlayer.release();
				clear();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}

	// 以前読み込まれていたリソースを開放させる
	private boolean reset()
	{
		// 戻り値
		boolean result = false;

		do
		{
			// 状態の初期化処理
			if (mPlayer == null)
			{
				clear();
				result = true;
				break;
			}

			// 停止処理
			if (!pause())
			{
				// If pausing fails, reset fails and the calling open method returns false without
				// closing.
				break;
			}

			// リソース解放処理
			try
			{
				// Returns the player to its idle state so setDataSource can be called again on the
				// same object.
				mPlayer.reset();
				clearExceptPlayer();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}

	// 0f ~ 1f
	public boolean setVolume(float vol)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				// Out-of-range input such as 1.5f throws, is caught and returns false, leaving the
				// player and mVolume unchanged.
				if( (vol < 0f) || (vol > 1f) )
				{
					throw new IllegalArgumentException("( volume < 0f ) || ( volume > 1f )");

				}
				mPlayer.setVolume(vol, vol);
				// Cached because MediaPlayer offers no volume getter, and the fades start from
				// this value.
				mVolume = vol;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}

	public boolean setLooping(boolean flg)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				mPlayer.setLooping(flg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}

	// 位置のチェックは、負の値のみ行う
	public boolean setCurrentPosition(int msec)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				// Only negative positions are rejected; positions past the end go to seekTo
				// unchanged.
				if(msec < 0)
				{
					throw new IllegalArgumentException("msec < 0");
				}
				mPlayer.seekTo(msec);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}
	/**
	 * Alias that shares all of setCurrentPosition's checks and results.
	 */
	public boolean seekTo(int msec)
	{
		return setCurrentPosition(msec);
	}

	// -1f ==> 不正値
	// -1f 以外 ==> 0f ～ 1f
	public float getVolume()
	{
		if(mPlayer == null)
		{
			// 初期化されていない
			return -1f;
		}
		// Returns the cached value from the last setVolume, fade or open, not a value read from
		// the player.
		return mVolume;
	}

	// 再生が終了した時、このisPlayingはfalseになる。
	// ( 例外が発生した時はfalse )
	public boolean isPlaying()
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( mPlayer.isPlaying() )
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		return result;
	}

	// ループするように設定されている時true
	// ( 例外が発生した時はfalse )
	public boolean isLooping()
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( mPlayer.isLooping() )
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		return result;
	}

	// -1 ==> 不正値
	public int getCurrentPosition()
	{
		// -1 stands for both "not opened" and "the player call threw".
		int result = -1;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				result = mPlayer.getCurrentPosition();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		return result;
	}

	// 再生終了時に、指定したHandlerへRunnableをpostする。
	// (Runnableは、Handlerのスレッドで実行される。)
	public void setCompletionCallback(Handler handler, Runnable runnable)
	{
		// Passing a null handler turns completion posting off; the runnable is then ignored.
		mCompCallbackHandler = handler;
		mCompCallbackRunnable= runnable;
	}

	// 再生終了時のCallback処理
	private class OnCompletionListener implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			Handler handler = mCompCallbackHandler;
			// Handler.post returns false when its looper is exiting, and that case throws
			// InternalError on the callback thread.
			if (handler != null && !handler.post(mCompCallbackRunnable))
			{
				throw new InternalError("workerThread post callback failed.");
			}
		}
	}

	// エラー発生時に、指定したHandlerへRunnableをpostする。
	// (handlerとrunnableの指定方法は、setCompletionCallbackと同じ)
	public void setErrorCallback(Handler handler, Runnable runnable)
	{
		mErrCallbackHandler = handler;
		mErrCallbackRunnable= runnable;
	}

	// エラー発生時のCallback処理
	private class OnErrorListener implements MediaPlayer.OnErrorListener
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// true ==> エラーを処理済みとし、OnCompletionListenerを呼ばせない
			Handler handler = mErrCallbackHandler;
			if (handler != null && !handler.post(mErrCallbackRunnable))
			{
				throw new InternalError("workerThread post callback failed.");
			}

			// The what and extra codes are not passed on, so the error runnable cannot tell which
			// error occurred.
			return true;
		}
	}

	// 再生 (再生中の場合は何もしない)
	public boolean play()
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				// Calling play on media already playing changes nothing and still returns true.
				if( !(mPlayer.isPlaying()) )
					mPlayer.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;

	}

	// 停止 (一時停止して、再生位置を先頭に戻す)
	public boolean stop()
	{
		// pause leaves the position where it is, so stop rewinds it afterwards. A failing seekTo
		// is only logged, and stop still returns true.
		boolean result = pause();
		if (result)
		{
			try
			{
				mPlayer.seekTo(0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	// 一時停止
	public boolean pause()
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				// A player that is not playing counts as paused, which lets reset pass for idle or
				// prepared players.
				if( mPlayer.isPlaying() )
					mPlayer.pause();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}

	// mPlayerが再生中の時のみ呼び出せる。
	// fadeInTime  : ms
	// endVol      : 0f ~ 1f (現在の音量より小さい値は指定できない。)
	// doInterrupt : true ==> このスレッドが割り込まれている場合、ボリュームを上げるのを止める。
	// volUpCount  : 0~ (0 の場合は 1 として扱う。)
	//               volUpCountの回数だけvolumeを上げてから、endVolにvolumeを合わせて、
	//               fadeInを終了する。
	public boolean fadeIn(long fadeInTime, float endVol, int volUpCount, boolean doInterrupt)
	{
		MediaPlayer mp;
		boolean result = false;

		// Steps go to the player held at the start, even if mPlayer changes during the blocking
		// loop.
		mp = mPlayer;
		do
		{
			if(mp == null)
			{
				// 初期化されていない
				break;
			}

			// 変数定義
			long pace_wait;
			float pace_vol;
			float vol;
			float volMax;

			try
			{
				// Media that is not playing makes the fade return false without an exception.
				if(!mp.isPlaying())
				{
					// 再生中のものに対してのみ使用できる
					break;
				}

				vol		= mVolume;
				volMax	= endVol;

				// A negative time, an endVol below the cached volume or a negative count throws,
				// is caught and returns false.
				if( fadeInTime < 0L || endVol < vol || volUpCount < 0)
				{
					throw new RuntimeException("パラメータの指定が矛盾しています。");
				}

				// Volume Up の回数が 0 の場合、
				// Volume Up の回数が 1 のとして扱う。
				if(volUpCount == 0)
				{
					volUpCount = 1;
				}
				// Example: 1000 ms from 0.2f to 1.0f in 4 steps gives 250 ms waits and volumes
				// 0.4, 0.6, 0.8, 1.0. With 3 steps, integer division gives 333 ms each, 999 ms in
				// all.
				pace_wait = fadeInTime / volUpCount;
				pace_vol  = (volMax - vol) / volUpCount;

				// 再生volumeを上げる
				for(int count=1; count <= volUpCount; ++count)
				{
					_wait(pace_wait);

					// When doInterrupt is false and the thread is already interrupted, each wait
					// throws at once and restores the flag, so the fade runs with no delay.
					if(doInterrupt && Thread.currentThread().isInterrupted())
					{
						// ボリュームを上げるのを止める。
						break;
					}

					// Math.min keeps float rounding from overshooting the target.
					vol = Math.min(volMax, (vol + pace_vol));

					mp.setVolume(vol, vol);
				}

				// 最後のセットは確実に行う(途中で止めた場合や、
				// 計算誤差で終了値に届いていない可能性があるため、setVolumeで補完。)
				mp.setVolume(volMax, volMax);
				// Runs after an interrupted loop too, so a stopped fade jumps straight to endVol,
				// and mVolume records that value.
				mVolume = volMax;

				result = true;

			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		return result;
	}

	// mPlayerが再生中の時のみ呼び出せる。
	// fadeOutTime  : ms
	// endVol       : 0f ~ 1f (現在の音量より大きい値は指定できない。)
	// doInterrupt  : true ==> このスレッドが割り込まれている場合、ボリュームを下げるのを止める。
	// volDownCount : 0~ (0 の場合は 1 として扱う。)
	//                volDownCountの回数だけvolumeを下げてから、endVolにvolumeを合わせて、
	//                fadeOutを終了する。
	public boolean fadeOut(long fadeOutTime, float endVol, int volDownCount, boolean doInterrupt)
	{
		MediaPlayer mp;
		boolean result = false;

		mp = mPlayer;
		do
		{
			if(mp == null)
			{
				// 初期化されていない
				break;
			}

			// 変数定義
			long pace_wait;
			float pace_vol;
			float vol;			// 現在の音量
			float volMin;

			try
			{
				if(!mp.isPlaying())
				{
					// 再生中のものに対してのみ使用できる
					break;
				}

				// Starts from the cached volume, so the fade is only correct if every volume
				// change went through this class.
				vol		= mVolume;
				volMin	= endVol;

				if( fadeOutTime < 0L || endVol > vol || volDownCount < 0)
				{
					throw new RuntimeException("パラメータの指定が矛盾しています。");
				}

				// Volume Down の回数が 0 の場合、
				// Volume Down の回数が 1 のとして扱う。
				if(volDownCount == 0)
				{
					volDownCount = 1;
				}
				pace_wait = fadeOutTime / volDownCount;
				// Example: from 1.0f to 0f with a count of 0 becomes one step, waiting the whole
				// fadeOutTime and then setting 0.
				pace_vol  = (vol - volMin) / volDownCount;

				// 再生volumeを落とす
				for(int count=1; count <= volDownCount; ++count)
				{
					_wait(pace_wait);

					if(doInterrupt && Thread.currentThread().isInterrupted())
					{
						// ボリュームを下げるのを止める。
						break;
					}

					// Math.max keeps float rounding from going below the target.
					vol = Math.max(volMin, (vol - pace_vol));

					mp.setVolume(vol, vol);
				}

				// 最後のセットは確実に行う(途中で止めた場合や、
				// 計算誤差で終了値に届いていない可能性があるため、setVolumeで補完。)
				mp.setVolume(volMin, volMin);
				// As in fadeIn, the target volume is applied and cached even when the loop broke
				// early.
				mVolume = volMin;
				result = true;

			}catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

		}while(false);

		return result;

	}

	// startVolで再生を開始し、そこからendVolまでfadeInする。
	// (再生中の場合は何もしない)
	public boolean playAndFadeIn(long fadeInTime, float startVol, float endVol, int volUpCount, boolean doInterrupt)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				// If media is already playing, this returns true without changing the volume or
				// fading.
				if(mPlayer.isPlaying())
				{
					result = true;
					break;
				}

				// setVolume rejects a startVol outside 0..1. Since fadeIn then starts from
				// startVol, an endVol below it makes fadeIn fail while the sound keeps playing at
				// startVol.
				if ( !setVolume(startVol) )
				{
					// 音量設定の失敗
					break;
				}

				if (!play())
				{
					// 再生の失敗
					break;
				}

				if ( !fadeIn(fadeInTime, endVol, volUpCount, doInterrupt) )
				{
					// フェードインの失敗
					break;
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

		return result;
	}

	// fadeOutAndStop処理
	// 再生中の音をfadeOutさせてから停止する(再生位置は先頭に戻る)。
	// (再生中でない場合は何もしない)
	public boolean fadeOutAndStop(long fadeOutTime, float endVol, int volDownCount, boolean doInterrupt)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				// Nothing playing counts as success, which lets changeMedia switch from a paused
				// or stopped player.
				if(!mPlayer.isPlaying())
				{
					// 再生中でなければ何もしない
					result = true;
					break;
				}

				if (!fadeOut(fadeOutTime, endVol, volDownCount, doInterrupt))
				{
					break;
				}

				// After stopping, mVolume stays at endVol, so a later play starts at that level
				// unless the volume is set again.
				if (!stop())
				{
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);

	return result;

	}

	// fadeOutしてから次のメディアに切り替える。
	public boolean changeMedia(
			// ---------- これまでの音のFadeOut に関する設定 ----------
			long fadeOutTime,	float endVol,
			int volDownCount,
			// ---------- これからの音のStart に関する設定 ----------
			Context context,	int nextResourcedId,
			float nextStartVol,
			boolean nextLooping,
			// ----------その他の設定
			boolean doInterrupt
			)
	{
		boolean result = false;
		do
		{
			// The first media must come from an open method; changeMedia never creates the first
			// player.
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( !fadeOutAndStop(fadeOutTime, endVol, volDownCount, doInterrupt) )
				{
					// 処理失敗
					break;
				}

				// openResource resets and reuses the same player. If it fails, the player is
				// closed and the manager is left unopened.
				if (!openResource(context, nextResourcedId))
				{
					// リソースオープン失敗
					break;
				}

				// Overrides the 1f recorded by the open; playback starts at this level with no
				// fade-in.
				if (!setVolume(nextStartVol))
				{
					// 音量の設定に失敗
					break;
				}

				if (!setLooping(nextLooping))
				{
					// ループの設定に失敗
					break;
				}

				if (!play( ))
				{
					// 再生に失敗
					break;
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);
		return result;
	}

	/**
	 * Same sequence as the resource version, differing only in loading by path through openFile.
	 */
	public boolean changeMedia(
			// ---------- これまでの音のFadeOut に関する設定 ----------
			long fadeOutTime,	float endVol,
			int volDownCount,
			// ---------- これからの音のStart に関する設定 ----------
			String nextPath,
			float nextStartVol,
			boolean nextLooping,
			// ----------その他の設定
			boolean doInterrupt)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( !fadeOutAndStop(fadeOutTime, endVol, volDownCount, doInterrupt) )
				{
					// 処理失敗
					break;
				}

				if (!openFile(nextPath))
				{
					// リソースオープン失敗
					break;
				}

				if (!setVolume(nextStartVol))
				{
					// 音量の設定に失敗
					break;
				}

				if (!setLooping(nextLooping))
				{
					// ループの設定に失敗
					break;
				}

				if (!play( ))
				{
					// 再生に失敗
					break;
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);
		return result;
	}

	/**
	 * Same sequence, loading the whole descriptor through openFileDescriptor(fd); the caller keeps
	 * ownership of fd.
	 */
	public boolean changeMedia(
			// ---------- これまでの音のFadeOut に関する設定 ----------
			long fadeOutTime,	float endVol,
			int volDownCount,
			// ---------- これからのFileDescriptor設定 ----------
			FileDescriptor fd,
			// ---------- これからの音のStart に関する設定 ----------
			float nextStartVol,
			boolean nextLooping,
			// ----------その他の設定
			boolean doInterrupt)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( !fadeOutAndStop(fadeOutTime, endVol, volDownCount, doInterrupt) )
				{
					// 処理失敗
					break;
				}

				if (!openFileDescriptor(fd))
				{
					// リソースオープン失敗
					break;
				}

				if (!setVolume(nextStartVol))
				{
					// 音量の設定に失敗
					break;
				}

				if (!setLooping(nextLooping))
				{
					// ループの設定に失敗
					break;
				}

				if (!play( ))
				{
					// 再生に失敗
					break;
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);
		return result;
	}

	/**
	 * Same sequence, loading a range of the descriptor, where a negative offset or length makes
	 * the open fail.
	 */
	public boolean changeMedia(
			// ---------- これまでの音のFadeOut に関する設定 ----------
			long fadeOutTime,	float endVol,
			int volDownCount,
			// ---------- これからのFileDescriptor設定 ----------
			FileDescriptor fd,
			long offset,
			long length,
			// ---------- これからの音のStart に関する設定 ----------
			float nextStartVol,
			boolean nextLooping,
			// ----------その他の設定
			boolean doInterrupt)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( !fadeOutAndStop(fadeOutTime, endVol, volDownCount, doInterrupt) )
				{
					// 処理失敗
					break;
				}

				if (!openFileDescriptor(fd, offset, length))
				{
					// リソースオープン失敗
					break;
				}

				if (!setVolume(nextStartVol))
				{
					// 音量の設定に失敗
					break;
				}

				if (!setLooping(nextLooping))
				{
					// ループの設定に失敗
					break;
				}

				if (!play( ))
				{
					// 再生に失敗
					break;
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);
		return result;
	}


	// fadeOutしてから次のメディアに切り替える。
	public boolean changeMedia(
			// ---------- これまでの音のFadeOut に関する設定 ----------
			long fadeOutTime,	float endVol,
			int volDownCount,
			// ---------- これからのAssetFileDescriptor設定 ----------
			AssetFileDescriptor afd,
			// ---------- これからの音のStart に関する設定 ----------
			float nextStartVol,
			boolean nextLooping,
			// ----------その他の設定
			boolean doInterrupt)
	{
		boolean result = false;
		do
		{
			if(mPlayer == null)
			{
				// 初期化されていない
				break;
			}

			try
			{
				if( !fadeOutAndStop(fadeOutTime, endVol, volDownCount, doInterrupt) )
				{
					// 処理失敗
					break;
				}

				// A null afd fails here after the old media has already been stopped; the afd is
				// not closed by this chain.
				if (!openAssetFileDescriptor(afd))
				{
					// リソースオープン失敗
					break;
				}

				if (!setVolume(nextStartVol))
				{
					// 音量の設定に失敗
					break;
				}

				if (!setLooping(nextLooping))
				{
					// ループの設定に失敗
					break;
				}

				if (!play( ))
				{
					// 再生に失敗
					break;
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}

			result = true;

		}while(false);
		return result;
	}
}
