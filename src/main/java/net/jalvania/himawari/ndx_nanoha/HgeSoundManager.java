/*
 * Loads a set of keyed sound effects into a SoundPoolManager and plays them by key.
 * openGameinfoContentsMap discards any earlier pool, opens a new one sized to the largest of
 * maxStreams, the map size and 1, and loads each map value as an asset descriptor under its key;
 * play and close pass straight to the pool.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.util.Map;

import net.jalvania.himawari.shared.SoundPoolManager;

/**
 *
 * タイトル画面の効果音に関する操作(効果音の読み込み・鳴動)を行うクラス<br>
 *
 */
final class HgeSoundManager
{
	private static final String CLASS_NAME = "HgeSoundManager";

	private SoundPoolManager soundPool;

	/**
	 *
	 * コンストラクタ。
	 *
	 */
	public HgeSoundManager()
	{
		this.soundPool = new SoundPoolManager();
	}

	/**
	 *
	 * ゲームインフォメーション(boot/ 以下のアセット)から効果音をまとめて読み込みます。<br>
	 * 以前に読み込まれていた効果音は破棄されます。
	 *
	 * @param contentsMap
	 *            キー と コンテンツ名 のMap (null の場合は何も読み込みません)
	 * @param maxStreams
	 *            同時に鳴動できるストリーム数 (Mapの件数より小さい場合はMapの件数)
	 * @return 全て読み込めた場合は true
	 *
	 */
	public boolean openGameinfoContentsMap(Map<String, String> contentsMap, int maxStreams)
	{
		boolean result = true;
		SoundPoolManager sp = this.soundPool;

		//以前の効果音を破棄
		if (result)
		{
			if (!sp.close()) result = false;
		}

		//読み込むものが無ければ終了
		if (result)
		{
			// A null or empty map returns true with the old pool closed and no new one opened.
			if (contentsMap == null || contentsMap.isEmpty()) return true;
		}

		//SoundPool作成 (登録キー数の上限もストリーム数と同じ)
		if (result)
		{
			// Example: maxStreams 4 with 6 entries gives 6; maxStreams -1 with 3 entries gives 3.
			int streams = Math.max(Math.max(maxStreams, contentsMap.size()), 1);
			if (!sp.open(streams)) result = false;
		}

		//効果音の読み込み
		if (result)
		{
			HgeContentsManager cm = new HgeContentsManager();

			for (Map.Entry<String, String> entry : contentsMap.entrySet())
			{
				String key = entry.getKey();
				String contentName = entry.getValue();

				boolean loaded = false;

				//ゲームインフォメーションはアセットのみ (AssetFileDescriptorで開く)
				if (cm.openGameinfo(contentName) && cm.getType() == HgeContentsManager.Type.ASSET)
				{
					AssetFileDescriptor afd = cm.getAssetFileDescriptor();
					if (afd != null && sp.setStream(key, afd)) loaded = true;
				}
				// One manager serves every entry and is closed after each, loaded or not.
				cm.close();

				if (!loaded)
				{
					Log.w(CLASS_NAME, "sound load failed: " + key + " " + contentName);
					result = false;
					break;
				}
			}
		}

		if (!result)
		{
			// Loading is all-or-nothing: the first failure breaks the loop and the pool is closed,
			// discarding sounds already loaded.
			sp.close();
		}

		return result;
	}

	/**
	 *
	 * 効果音を鳴動します。
	 *
	 * @param key
	 *            効果音のキー
	 * @return 鳴動できた場合は true
	 *
	 */
	public boolean play(String key)
	{
		return this.soundPool.play(key);
	}

	/**
	 *
	 * 全ての効果音を破棄します。
	 *
	 * @return 成功した場合は true
	 *
	 */
	public boolean close()
	{
		return this.soundPool.close();
	}
}
