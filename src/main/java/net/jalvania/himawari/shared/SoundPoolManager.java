/*
 * Wraps one Android SoundPool so callers load, play, stop and unload sounds by string key instead
 * of numeric id. Three parallel arrays sized by open() share a slot index: the key, the id
 * returned by load, and the id returned by the key's last play; a null key marks a free slot. A
 * null soundPool means closed, and the public methods then return false or -1. open() must succeed
 * before setStream or play, and close() stops every registered key before releasing the pool.
 */
package net.jalvania.himawari.shared;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.FileDescriptor;

public class SoundPoolManager {
	private SoundPool soundPool;
	/**
	 * Boxed so clear() can null it; it is only unboxed while the pool is open.
	 */
	private Float soundVolume;
	/**
	 * Entry i of this array and the two below belong to the same sound; all three get the open()
	 * length, which is also the registration limit.
	 */
	private String[] soundStreamKeys;
	private Integer[] soundStreamIds;
	private int[] soundStreamLastIds;
	
	/**
	 * Returns to the closed state, so soundPool == null is the only flag the other methods need to
	 * test.
	 */
	private void clear() {
		this.soundPool = null;
		this.soundVolume = null;
		this.soundStreamKeys = null;
		this.soundStreamIds = null;
		this.soundStreamLastIds = null;
	}
	
	public SoundPoolManager() {
		this.clear();
	}

	/**
	 * The argument sets both SoundPool's simultaneous-play limit and the number of key slots.
	 * Reopening discards all registrations, and if close() fails the old pool stays in place and
	 * false is returned.
	 */
	public boolean open(int default_max_Streams) {
		boolean result;
		int max_streams = default_max_Streams;
		
		result = this.close();
		if (result == false) {
			/*Nop*/
		} else {
			try {
				this.soundPool = new SoundPool(max_streams, AudioManager.STREAM_MUSIC, 0);
				// Volume starts at full scale and play() applies it to both channels.
				this.soundVolume = 1.0f;
				this.soundStreamKeys = new String[max_streams];
				this.soundStreamIds = new Integer[max_streams];
				this.soundStreamLastIds = new int[max_streams];
				
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				this.close();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Closing an already closed manager succeeds. If stopping any key fails, the pool is neither
	 * released nor cleared, so the call can be retried.
	 */
	public boolean close() {
		boolean result;
		
		if (this.soundPool == null) {
			result = true;
			this.clear();
		} else {
			try {
				result = this.stop();

				if (result == false) {
					/*Nop*/
				} else {
					this.soundPool.release();
					this.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * A null key (NullPointerException from checkStreamKey), a key already present or a full table
	 * each land in the catch block and return false before anything is loaded. SoundPool loads
	 * asynchronously, so true means the sample is queued.
	 */
	public boolean setStream(String key, Context context, int resid) {
		boolean result;

		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				if (checkStreamKey(key)) {
					throw new RuntimeException("key is exists");
				}
				
				if (this.getStreamCount() >= this.getStreamMaxCount()) {
					throw new RuntimeException("登録済みの Stream の数が上限に達しています。");
				}
				
				int stream_id;
				stream_id = this.soundPool.load(context, resid, 1);
				// If no slot can be taken, the sample just loaded is unloaded so nothing stays in
				// the pool without a key.
				if (this.addStreamKey(key, stream_id) == false) {
					this.soundPool.unload(stream_id);
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Same checks and rollback as the resource overload, loading from a file path.
	 */
	public boolean setStream(String key, String path) {
		boolean result;

		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				if (checkStreamKey(key)) {
					throw new RuntimeException("key is exists");
				}
				
				if (this.getStreamCount() >= this.getStreamMaxCount()) {
					throw new RuntimeException("登録済みの Stream の数が上限に達しています。");
				}
				
				int stream_id;
				stream_id = this.soundPool.load(path, 1);
				if (this.addStreamKey(key, stream_id) == false) {
					this.soundPool.unload(stream_id);
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Same checks and rollback, loading from an asset descriptor.
	 */
	public boolean setStream(String key, AssetFileDescriptor afd) {
		boolean result;

		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				if (checkStreamKey(key)) {
					throw new RuntimeException("key is exists");
				}
				
				if (this.getStreamCount() >= this.getStreamMaxCount()) {
					throw new RuntimeException("登録済みの Stream の数が上限に達しています。");
				}
				
				int stream_id;
				stream_id = this.soundPool.load(afd, 1);
				if (this.addStreamKey(key, stream_id) == false) {
					this.soundPool.unload(stream_id);
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Same checks and rollback, loading the given byte range of a file descriptor.
	 */
	public boolean setStream(String key, FileDescriptor fd, long offset, long length) {
		boolean result;

		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				if (checkStreamKey(key)) {
					throw new RuntimeException("key is exists");
				}
				
				if (this.getStreamCount() >= this.getStreamMaxCount()) {
					throw new RuntimeException("登録済みの Stream の数が上限に達しています。");
				}
				
				int stream_id;
				stream_id = this.soundPool.load(fd, offset, length, 1);
				if (this.addStreamKey(key, stream_id) == false) {
					this.soundPool.unload(stream_id);
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * An unknown key counts as success, so removing twice is harmless; the freed slot is reused by
	 * the next setStream.
	 */
	public boolean removeStream(String key) {
		boolean result;

		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				Integer stream_id;
				
				stream_id = this.getStreamId(key);
				if (stream_id == null) {
					result = true;
				} else {
					this.soundPool.unload(stream_id);
					this.removeStreamKey(key);
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Only later play() calls use the new value; it is stored as given.
	 */
	public boolean setVolume(float volume) {
		boolean result;
		
		if (this.soundPool == null) {
			result = false;
		} else {
			this.soundVolume = volume;
			result = true;
		}

		return result;
	}
	
	public float getVolume() {
		float result;
		
		if (this.soundPool == null) {
			result = -1;
		} else {
			result = this.soundVolume;
		}

		return result;
	}
	
	/**
	 * Counts non-null keys; setStream rejects a new key once this equals getStreamMaxCount, e.g. 3
	 * of 3.
	 */
	public int getStreamCount() {
		int result;
		
		if (this.soundPool == null) {
			result = -1;
		} else {
			int cnt = 0;
			for (String skey : this.soundStreamKeys) {
				if (skey != null) {
					cnt += 1;
				}
			}
			result = cnt;
		}
		
		return result;
	}

	public int getStreamMaxCount() {
		int result;
		
		if (this.soundPool == null) {
			result = -1;
		} else {
			result = this.soundStreamKeys.length;
		}
		
		return result;
	}

	/**
	 * The id SoundPool returns is stored in the key's slot even when it is 0, SoundPool's failure
	 * value, and that 0 makes the call return false. Only the latest play per key is kept, so
	 * replaying a looping sound overwrites the id stop(key) will use.
	 */
	public boolean play(String key, int priority, int loop, float rate) {
		boolean result;
		
		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				Integer stream_id;
				
				stream_id = this.getStreamId(key);
				if (stream_id == null) {
					result = false;
				} else {
					float stream_volume;
					
					stream_volume = this.soundVolume;
					
					int stream_lastid;
					stream_lastid = this.soundPool.play(stream_id.intValue(), stream_volume, stream_volume, priority, loop, rate);
					this.soundStreamLastIds[this.getStreamIndex(key)] = stream_lastid;
					if (stream_lastid == 0) {
						result = false;
					} else {
						result = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Defaults: priority 1, no loop, normal rate 1.0.
	 */
	public boolean play(String key) {
		return this.play(key, 1, 0, 1.0f);
	}
	
	/**
	 * Stops keys in slot order and quits at the first failure. With no keys registered it returns
	 * true, which lets close() proceed.
	 */
	public boolean stop() {
		boolean result;
		
		if (this.soundPool == null) {
			result = false;
		} else {
			result = true;
			for (String skey : this.soundStreamKeys) {
				if (skey != null) {
					if (this.stop(skey) == false) {
						result = false;
						break;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Stops only the instance from the key's last play(); for a key never played the stored id is
	 * the int default 0.
	 */
	public boolean stop(String key) {
		boolean result;
		
		if (this.soundPool == null) {
			result = false;
		} else {
			try {
				Integer stream_id;
				
				stream_id = this.getStreamId(key);
				if (stream_id == null) {
					result = false;
				} else {
					this.soundPool.stop(this.soundStreamLastIds[this.getStreamIndex(key)]);
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

	// Stream key の追加
	private boolean addStreamKey(String key, int stream_id) {
		// Takes the first free slot, so slots emptied by removals are reused.
		boolean result = false;
		
		if (key == null) {
			result = false;	// key は指定必須
		} else {
			if (this.checkStreamKey(key)) {
				result = false;	// 既に登録済
			} else {
				for (int idx = 0; idx < this.soundStreamKeys.length; idx++) {
					if (this.soundStreamKeys[idx] == null) {
						this.soundStreamKeys[idx] = key;
						this.soundStreamIds[idx] = stream_id;
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}

	// Stream key の削除
	private boolean removeStreamKey(String key) {
		boolean result;
		
		int idx = this.getStreamIndex(key);
		if (idx == -1) {
			result = false;
		} else {
			this.soundStreamKeys[idx] = null;
			this.soundStreamIds[idx] = null;
			result = true;
		}
		
		return result;
	}
	
	// Stream key のチェック
	private boolean checkStreamKey(String key) throws NullPointerException {
		// Unlike getStreamIndex, a null key throws here, which the setStream methods turn into
		// false through their catch blocks.
		if (key == null) {
			throw new NullPointerException("key is null");
		}
		
		boolean result_truefalse;
		
		if (this.getStreamIndex(key) == -1) {
			result_truefalse = false;
		} else {
			result_truefalse = true;
		}
		
		return result_truefalse;
	}
	
	// Stream key の Index を取得する
	private int getStreamIndex(String key) {
		// Linear equals search that skips free slots; -1 for a null or absent key.
		int result;
		
		if (key == null) {
			result = -1;	// key は指定必須
		} else {
			result = -1;
			for (int idx = 0; idx < this.soundStreamKeys.length; idx++) {
				if (this.soundStreamKeys[idx] != null) {
					if (key.equals(this.soundStreamKeys[idx])) {
						result = idx;
						break;
					}
				}
			}
		}
		
		return result;
	}

	// Stream key の Stream Id を取得する
	private Integer getStreamId(String key) {
		// Null means not registered: play and stop treat it as failure, removeStream as nothing to
		// do.
		Integer result;
		
		int idx = this.getStreamIndex(key);
		if (idx == -1) {
			result = null;
		} else {
			result = this.soundStreamIds[idx];
		}
		
		return result;
	}
}
