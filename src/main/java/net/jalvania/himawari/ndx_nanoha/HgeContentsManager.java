/*
 * Resolves a content address to one source in a fixed order: packaged asset, then external file,
 * then archive entry. Each instance keeps the match and any stream it has handed out. perform_open
 * first releases whatever the instance held, then asks HgeContents about each source and records
 * the name, type, file or zip entry and a sequence number. The stream getters close the previously
 * handed-out handle before opening a new one, so close() or disposeInputInterface() can always
 * release it. An archive entry must be decoded to a file or to memory before getInputStream can
 * read it; the static exists* helpers open a throwaway instance and close it again.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.hishidama.zip.ZipEntry;

/**
 * ゲームコンテンツ受け取り
 */
final class HgeContentsManager {
	// デバッグ用
	private static final String CLASS_NAME = "HgeContentsManager";
	// リソースタイプ
	static class Type {
		/**
		 * Values that perform_open stores in contentType. clear() sets -1 instead, so getType()
		 * returns -1 until an open succeeds.
		 */
		public static final int ASSET = 1;
		public static final int GAMEINFO = 2;
		public static final int EXTERNAL = 3;
		public static final int ARCHIVE = 4;
	};

	// 最後に発行したハッシュ(スレッドセーフではない)
	private static int latestHash = 0;

	private String contentName;				// リソースのアドレス
	private int contentType;				// リソースタイプ
	private File contentFile;				// External ファイルオブジェクト
	private ZipEntry contentZipEntry;		// Archive ファイルオブジェクト
	/**
	 * Copy of latestHash taken at open time. It is used only in the verbose open and close logs to
	 * pair a close with its open, and it is -1 when nothing is open.
	 */
	private int contentHash;				// リソースのハッシュ

	/**
	 * At most one of the next four handles is set at a time, because every getter calls
	 * closeInputStream() before it stores a new one.
	 */
	private InputStream contentInputStream;	// Asset ファイルストリーム
	private FileInputStream contentFileInputStream;			// External ファイルストリーム
	private AssetFileDescriptor contentAssetFileDescriptor; // Asset ファイルディスクリプタ
	private ByteArrayInputStream contentByteArrayInputStream;	// Archive 疑似ファイルストリーム

	/**
	 * Set only by decodeArchiveEntryToMemory. While it is set, getInputStream serves it in
	 * preference to contentFile.
	 */
	private ByteArrayOutputStream contentByteArrayOutputStream;	// Archive メモリキャッシュ

	// オブジェクトを初期化
	private void clear() {
		// Drops references only and closes nothing, so callers must close the handles first, as
		// perform_close does.
		contentName = null;
		contentType = -1;
		contentFile = null;
		contentZipEntry = null;
		contentHash = -1;
		contentInputStream = null;
		contentFileInputStream = null;
		contentAssetFileDescriptor = null;
		contentByteArrayInputStream = null;
		contentByteArrayOutputStream = null;
	}

	// ファイルストリームを閉じる
	private boolean closeInputStream() {
		// Each handle is closed in its own try so that one failure still lets the others be
		// attempted. A handle whose close throws keeps its reference, and the false result stops
		// perform_close from clearing the instance and perform_open from reopening it.
		boolean isSuccess = true;
		try {
			if (contentInputStream != null) {
				contentInputStream.close();
				contentInputStream = null;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
			isSuccess = false;
		}
		try {
			if (contentFileInputStream != null) {
				contentFileInputStream.close();
				contentFileInputStream = null;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
			isSuccess = false;
		}
		try {
			if (contentAssetFileDescriptor != null) {
				contentAssetFileDescriptor.close();
				contentAssetFileDescriptor = null;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
			isSuccess = false;
		}
		try {
			if (contentByteArrayInputStream != null) {
				contentByteArrayInputStream.close();
				contentByteArrayInputStream = null;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	// メモリストリームを閉じる
	private boolean closeByteArrayOutputStream() {
		// Same rule as closeInputStream: on failure the buffer reference is kept and false is
		// returned.
		boolean isSuccess = true;
		try {
			if (contentByteArrayOutputStream != null) {
				contentByteArrayOutputStream.close();
				contentByteArrayOutputStream = null;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	//***********************************************************************
	//* Public Methods
	//***********************************************************************

	//----------------------------------------
	// パス存在確認
	// 少なくともリソースが存在していれば true
	//----------------------------------------

	/**
	 * アセットにアドレスが存在するか確認する
	 * @param	address		アドレス
	 * @return	存在していれば true
	 */
	public static boolean exists(String address) {
		// Checks all three sources. The trim and empty check here only avoid creating an instance,
		// because perform_open repeats them.
		if (address == null) return false;
		address = address.trim();
		if (address.length() == 0) return false;
		HgeContentsManager test = new HgeContentsManager();
		if (test.perform_open(address, false, false, false)) {
			test.perform_close(false);
			return true;
		}
		return false;
	}

	/**
	 * アセットにアドレスが存在するか確認する(アーカイブは展開済みファイルも確認する)
	 * @param	address		アドレス
	 * @return	存在していれば true
	 */
	public static boolean existsDecoded(String address) {
		// 引数確認
		if (address == null) return false;
		address = address.trim();
		if (address.length() == 0) return false;

		// アセットオブジェクト生成
		HgeContentsManager test = new HgeContentsManager();
		// For an asset or an external file, being found is enough. For an archive entry, an
		// already decoded file must also exist.
		if (!test.perform_open(address, false, false, false)) return false;

		// 存在はしているので、アーカイブなら展開済みファイルの存在も確認する
		boolean isSuccess = true;
		if (test.getType() == HgeContentsManager.Type.ARCHIVE) {
			if (test.checkArchiveEntryFile() == null) isSuccess = false;
		}
		test.perform_close(false);
		return isSuccess;
	}

	/**
	 * アセットにアドレスが存在するか確認する
	 * (アセットアーカイブは検索しない)
	 * @param	address		アドレス
	 * @return	存在していれば true
	 */
	public static boolean existsUnarchive(String address) {
		if (address == null) return false;
		address = address.trim();
		if (address.length() == 0) return false;
		HgeContentsManager test = new HgeContentsManager();
		// searchUnarchive=true skips the archive step, so only assets and external files are
		// checked.
		if (test.perform_open(address, true, false, false)) {
			test.perform_close(false);
			return true;
		}
		return false;
	}

	/**
	 * アセットにゲームインフォメーションが存在するか確認する
	 * (アセットアーカイブは検索しない)
	 * @param	address		アドレス
	 * @return	存在していれば true
	 */
	public static boolean existsGameinfo(String address) {
		if (address == null) return false;
		address = address.trim();
		if (address.length() == 0) return false;
		HgeContentsManager test = new HgeContentsManager();
		// searchGameinfo=true prefixes "boot/" and checks assets only, so "title.png" succeeds
		// only if the asset "boot/title.png" opens.
		if (test.perform_open(address, false, true, false)) {
			test.perform_close(false);
			return true;
		}
		return false;
	}

	//***********************************************************************
	//* オブジェクトを生成する
	//***********************************************************************
	public HgeContentsManager() {
		clear();
	}

	//***********************************************************************
	//* 全てのメソッドの成功時の返り値は true
	//***********************************************************************

	/**
	 * アセットを開く
	 * (ファイルは開かない)
	 * @param	address		アドレス
	 * @return	true=成功
	 */
	public boolean open(String address) {
		// Only locates the resource and records where it lives. Streams come later from the
		// getters.
		return perform_open(address, false, false, false);
	}

	/**
	 * アセットを開く(アセットアーカイブを検索しない)
	 * (ファイルは開かない)
	 * @param	address		アドレス
	 * @return	true=成功
	 */
	public boolean openUnarchive(String address) {
		return perform_open(address, true, false, false);
	}

	/**
	 * アセットを開く(ゲームインフォメーションを検索)
	 * (ファイルは開かない)
	 * @param	address		アドレス
	 * @return	true=成功
	 */
	public boolean openGameinfo(String address) {
		return perform_open(address, false, true, false);
	}

	/**
	 * アセットを開く
	 * @param	address			アドレス
	 * @param	searchUnarchive	検索時にアセットアーカイブを含めない
	 * @param	searchGameinfo	boot/ 以下のアセットのみ検索する
	 * @param	logDebug		オープン時のデバッグログを出力する
	 */
	private boolean perform_open(String address, boolean searchUnarchive, boolean searchGameinfo, boolean logDebug) {
		// まずは前回のオブジェクトが破棄出来ているかチェック
		if (!perform_close(logDebug)) return false;

		boolean isSuccess = false;
		try {
			if (address == null) throw new NullPointerException("name is null");
			address = address.trim();
			if (address.length() == 0) throw new IllegalArgumentException("name is empty");
			int tmpType = 0;
			File tmpFile = null;
			ZipEntry tmpZipEntry = null;
			// The counter advances on every call that gets past the empty check, found or not.
			// After three such opens the next one logs 4.
			int tmpHash = latestHash + 1;
			latestHash = tmpHash;
			// The prefix is added after trimming, so the stored name and every later HgeContents
			// lookup use the "boot/" path.
			if (searchGameinfo) address = "boot/" + address;
			if (logDebug) Log.v(CLASS_NAME, "open: " + address + "  (" + String.valueOf(tmpHash) + ")");

			//------------------------------------------------------------
			// その1(最初はアセットから)
			// InputStream が開けるかで確認する
			//------------------------------------------------------------
			if (!isSuccess) {
				// An asset counts as present only if a stream actually opens. The probe stream is
				// closed at once so no handle outlives the check; if that close throws, the catch
				// below makes the whole open fail.
				InputStream tmpInputStream = HgeContents.getAssetInputStream(address);
				if (tmpInputStream != null) {
					tmpInputStream.close();
					tmpType = HgeContentsManager.Type.ASSET;
					isSuccess = true;
				}
			}
			//------------------------------------------------------------
			// その2(外部ファイルを調べる)
			// ここではストリームは開かない
			//------------------------------------------------------------
			if ((!isSuccess) && (!searchGameinfo)) {
				// Checked only when the asset step failed and not in gameinfo mode. A non-null
				// File is taken as a match without opening it.
				tmpFile = HgeContents.getExternalFile(address);
				if (tmpFile != null) {
					tmpType = HgeContentsManager.Type.EXTERNAL;
					isSuccess = true;
				}
			}
			//------------------------------------------------------------
			// その3(アーカイブを調べる)
			// ここではストリームは開かない
			//------------------------------------------------------------
			if ((!isSuccess) && (!searchUnarchive) && (!searchGameinfo)) {
				// The lowest-priority source, checked only when neither flag is set. An asset or
				// external file with the same address hides the archive entry.
				tmpZipEntry = HgeContents.getArchiveZipEntry(address);
				if (tmpZipEntry != null) {
					tmpType = HgeContentsManager.Type.ARCHIVE;
					isSuccess = true;
				}
			}
			//------------------------------------------------------------
			// その4(見つかった結果を保存する)
			//------------------------------------------------------------
			if (isSuccess) {
				// Fields are written only after a match. A failed open therefore leaves the
				// instance cleared, because perform_close already ran at the top.
				contentName = address;
				contentType = tmpType;
				contentFile = tmpFile;
				contentZipEntry = tmpZipEntry;
				contentHash = tmpHash;
			} else if (logDebug) {
				Log.v(CLASS_NAME, "not found: " + address + "  (" + String.valueOf(tmpHash) + ")");
			}
		} catch (Exception tr) {
			tr.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * アセットを閉じる
	 */
	public boolean close() {
		return perform_close(false);
	}

	/**
	 * アセットを閉じる
	 * @param	logDebug		クローズ時のデバッグログを出力する
	 */
	private boolean perform_close(boolean logDebug) {
		// Returns false if any handle failed to close, and then leaves every field as it was.
		boolean isSuccess = false;
		if (logDebug && (contentName != null))
			Log.v(CLASS_NAME, "close: " + contentName + "  (" + String.valueOf(contentHash) + ")");
		// Short-circuit order: if an input handle fails to close, the memory buffer is not closed
		// either, and the instance stays as it is.
		if (closeInputStream() && closeByteArrayOutputStream()) {
			clear();
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * アドレスを取得する
	 */
	public String getName() {
		return contentName;
	}

	/**
	 * リソースのタイプを取得する
	 */
	public int getType() {
		return contentType;
	}

	/**
	 * 外部ファイルオブジェクトを取得する
	 */
	public File getFile() {
		return contentFile;
	}

	/**
	 * 内部圧縮オブジェクトを取得する
	 */
	public ZipEntry getZipEntry() {
		return contentZipEntry;
	}

	/**
	 * リソースのインプットストリームを取得する
	 * (展開済みアーカイブデータ受け取り可)
	 */
	public InputStream getInputStream() {
		InputStream tmpInputStream = null;
		// A stream returned by an earlier getter call is closed here. Callers must not keep
		// reading an old stream after asking for a new one.
		if (!closeInputStream()) return tmpInputStream;
		// Any exception is printed and null is returned, leaving no handle stored.
		try {
			if (contentType == HgeContentsManager.Type.ASSET) {
				tmpInputStream = HgeContents.getAssetInputStream(contentName);
				contentInputStream = tmpInputStream;
			} else if (contentByteArrayOutputStream != null) {
				// toByteArray copies the buffer, so each call yields an independent stream that
				// starts at offset 0.
				tmpInputStream = new ByteArrayInputStream(contentByteArrayOutputStream.toByteArray());
				contentByteArrayInputStream = (ByteArrayInputStream)tmpInputStream;
			} else if (contentFile != null) {
				tmpInputStream = new FileInputStream(contentFile);
				contentFileInputStream = (FileInputStream)tmpInputStream;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
		}
		return tmpInputStream;
	}

	/**
	 * リソースのファイルインプットストリームを取得する
	 * (AssetManager へのアクセス無し、展開済みアーカイブデータを含む)
	 */
	public FileInputStream getFileInputStream() {
		FileInputStream tmpFileInputStream = null;
		// Only works through contentFile. Returns null for assets and for archive entries with no
		// decoded file.
		if (!closeInputStream()) return tmpFileInputStream;
		try {
			if (contentFile != null) {
				tmpFileInputStream = new FileInputStream(contentFile);
				contentFileInputStream = tmpFileInputStream;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
		}
		return tmpFileInputStream;
	}

	/**
	 * リソースのファイルディスクリプタを取得する
	 * (ストリームは開いたまま保持する)
	 * (AssetManager へのアクセス無し、展開済みアーカイブデータを含む)
	 */
	public FileDescriptor getFileDescriptor() {
		FileDescriptor tmpFileDescriptor = null;
		if (!closeInputStream()) return tmpFileDescriptor;
		try {
			if (contentFile != null) {
				FileInputStream tmpFileInputStream = new FileInputStream(contentFile);
				contentFileInputStream = tmpFileInputStream;
				// The descriptor belongs to the stream kept in contentFileInputStream. It stays
				// valid only until that stream is closed by the next getter, close() or
				// disposeInputInterface().
				tmpFileDescriptor = tmpFileInputStream.getFD();
			}
		} catch (Exception tr) {
			tr.printStackTrace();
		}
		return tmpFileDescriptor;
	}

	/**
	 * リソースのアセットファイルディスクリプタを取得する
	 * (外部・アーカイブリソースでは null が返る)
	 */
	public AssetFileDescriptor getAssetFileDescriptor() {
		AssetFileDescriptor tmpAssetFileDescriptor = null;
		if (!closeInputStream()) return tmpAssetFileDescriptor;
		try {
			// Only assets have an AssetFileDescriptor; other types return null without touching
			// HgeContents.
			if (contentType == HgeContentsManager.Type.ASSET) {
				tmpAssetFileDescriptor = HgeContents.getAssetFileDescriptor(contentName);
				contentAssetFileDescriptor = tmpAssetFileDescriptor;
			}
		} catch (Exception tr) {
			tr.printStackTrace();
		}
		return tmpAssetFileDescriptor;
	}

	/**
	 * アセットアーカイブの内容をファイルに展開する
	 * (アセット・外部リソースでは常に false が返る)
	 * @param	checkInterrupt	割り込みを確認する場合 true
	 */
	public boolean decodeArchiveEntryToFile(boolean checkInterrupt) {
		boolean isSuccess = false;
		if (contentType != HgeContentsManager.Type.ARCHIVE) return isSuccess;
		// Any memory copy is released first, so a later getInputStream reads the file rather than
		// a stale buffer. If that release fails, nothing is decoded.
		if (!disposeArchiveEntryMemory()) return isSuccess;
		// checkInterrupt is passed straight through. A null result means failure, and contentFile
		// keeps its previous value.
		File tmpFile = HgeContents.getArchiveEntryFile(contentName, checkInterrupt);
		if (tmpFile != null) {
			contentFile = tmpFile;
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * アセットアーカイブの内容を指定ファイルに展開する
	 * (アセット・外部リソースでは常に false が返る)
	 * @param	outputFile		出力ファイル
	 * @param	checkInterrupt	割り込みを確認する場合 true
	 */
	public boolean decodeArchiveEntryToFile(File outputFile, boolean checkInterrupt) {
		boolean isSuccess = false;
		if (contentType != HgeContentsManager.Type.ARCHIVE) return isSuccess;
		if (!disposeArchiveEntryMemory()) return isSuccess;
		// Same flow as the overload above, but HgeContents writes to the caller's outputFile.
		File tmpFile = HgeContents.getArchiveEntryFile(contentName, outputFile, checkInterrupt);
		if (tmpFile != null) {
			contentFile = tmpFile;
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * アセットアーカイブの内容をメモリに展開する
	 * (アセット・外部リソースでは常に false が返る)
	 * @param	checkInterrupt	割り込みを確認する場合 true
	 */
	public boolean decodeArchiveEntryToMemory(boolean checkInterrupt) {
		boolean isSuccess = false;
		if (contentType != HgeContentsManager.Type.ARCHIVE) return isSuccess;
		if (!disposeArchiveEntryMemory()) return isSuccess;
		// Memory decoding leaves contentFile as it is, but getInputStream still prefers this
		// buffer over it.
		ByteArrayOutputStream tmpByteArrayOutputStream = HgeContents.getArchiveEntryByteArrayOutputStream(contentName, checkInterrupt);
		if (tmpByteArrayOutputStream != null) {
			contentByteArrayOutputStream = tmpByteArrayOutputStream;
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * アセットアーカイブの展開済みファイルの存在を確認する
	 * (アセット・外部リソースでは null が返る)
	 * @return	展開済みファイルが存在する場合はそのファイルオブジェクトを返す
	 */
	public File checkArchiveEntryFile() {
		File tmpFile = null;
		// Only consults HgeContents. Nothing is decoded here; it only picks up a file that already
		// exists.
		if (contentType != HgeContentsManager.Type.ARCHIVE) return tmpFile;
		tmpFile = HgeContents.checkArchiveEntryFile(contentName);
		if (tmpFile != null) {
			// The file is adopted only after the memory buffer is released. If that release fails,
			// null is returned even though the file exists.
			if (!disposeArchiveEntryMemory()) return  null;
			contentFile = tmpFile;
		}
		return tmpFile;
	}

	/**
	 * 取得された入力ストリームオブジェクトを閉じる
	 */
	public boolean disposeInputInterface() {
		// Releases the current handle but keeps the located resource, so the getters can be called
		// again without reopening.
		return closeInputStream();
	}

	/**
	 * Archive 展開メモリデータを破棄する
	 * (インプットインターフェイスは同時に閉じる)
	 */
	public boolean disposeArchiveEntryMemory() {
		boolean isSuccess = false;
		// With no buffer this returns true without touching the input handles. Otherwise the input
		// handles are closed too, since one may be a stream over this buffer's copy.
		if (contentByteArrayOutputStream == null) return true;	// 既に破棄済み
		if (closeInputStream() && closeByteArrayOutputStream()) {
			isSuccess = true;
		}
		return isSuccess;
	}
};
