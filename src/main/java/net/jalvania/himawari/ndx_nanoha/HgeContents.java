/*
 * Resolves game content by name from four sources under one shared lock: packaged assets, files
 * under the game-info and game directories, and a list of zip archives. The archives are opened
 * lazily into the shared archiveFile array on the first archive lookup, are searched from the last
 * to the first, and are closed by release. Entries pulled out of an archive are cached as files in
 * the contents temp directory, and later lookups reuse them. Most failures are printed and turned
 * into a null or false result rather than thrown.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.hishidama.zip.ZipEntry;

import net.jalvania.himawari.shared.FileManager;
import net.jalvania.himawari.shared.InfoZipManager;

final class HgeContents{
	private static final String CLASS_NAME = "HgeContents";

	//-------------------------------------------------
	//
	//	ハイブロック排他制御
	//
	//

	private static final Object hgeContentsLock	= new Object();

	/**
	 * Returns false if any archive failed to close; in that case archiveFile stays set, and the
	 * next open tries closing it again.
	 */
	public static boolean release(){
		synchronized(hgeContentsLock){
			return perform_release();
		}
	}

	private static boolean perform_release(){
		boolean result = true;

		if( result && !closeArchiveFiles() ){
			result = false;
		}

		return result;
	}

	//-------------------------------------------------
	//
	//	アセットファイル関係
	//
	//

	public static InputStream getAssetInputStream(String name){

		synchronized(hgeContentsLock){

			return perform_getAssetInputStream( name );

		}

	}

	/**
	 * A name that is null or blank after trimming throws, and the catch prints it and returns
	 * null; an asset that can't be opened gives null silently through the inner IOException catch.
	 */
	private static InputStream perform_getAssetInputStream(String name){

		InputStream inputstream = null;


		try{

			try{

				if( name == null ){ throw new NullPointerException("name is null"); }
				name = name.trim();
				if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

				inputstream = HgeStatic.context.getResources().getAssets().open(name, AssetManager.ACCESS_RANDOM);

			}catch( IOException e ){
				/* do nothing */
			}

		}catch( Exception e ){
			e.printStackTrace();
		}

		return inputstream;

	}

	//---------------------------------

	public static AssetFileDescriptor getAssetFileDescriptor(String name){

		synchronized(hgeContentsLock){

			return perform_getAssetFileDescriptor( name );

		}

	}

	/**
	 * Same rules as perform_getAssetInputStream, but through openFd, which gives a descriptor with
	 * offset and length into the packaged file.
	 */
	private static AssetFileDescriptor perform_getAssetFileDescriptor(String name){

		AssetFileDescriptor assetfile = null;

		try{

			try{

				if( name == null ){ throw new NullPointerException("name is null"); }
				name = name.trim();
				if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

				assetfile = HgeStatic.context.getAssets().openFd(name);

			}catch( IOException e ){
				/* do nothing */
			}

		}catch( Exception e ){
			e.printStackTrace();
		}

		return assetfile;

	}

	//-------------------------------------------------
	//
	//	外部ファイル関係
	//
	//

	public static File getGameinfoFile(String name){

		synchronized(hgeContentsLock){

			return perform_getGameinfoFile( name );

		}

	}

	/**
	 * Returns a canonical file only for an existing, readable regular file under the game-info
	 * work directory; a directory, a missing path or an unreadable file all end as null.
	 */
	private static File perform_getGameinfoFile(String name){

		File external_file = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			// The name goes through safetyRelativePath before it is joined to the work directory.
			external_file = new File( HgeStatic.getGameinfoWorkDirectory(false) , FileManager.safetyRelativePath(name) );

			if( external_file.exists() && external_file.isFile() ){

				if( !external_file.canRead() ){
					throw new RuntimeException("ファイルへのアクセス権限がありません。");
				}

				external_file = FileManager.getCanonicalFile( external_file );

			}else{
				external_file = null;
			}

		}catch( Exception e ){

			e.printStackTrace();

			external_file = null;

		}

		return external_file;

	}

	//---------------------------------

	public static File getExternalFile(String name){

		synchronized(hgeContentsLock){

			return perform_getExternalFile( name );

		}

	}

	/**
	 * Same checks as perform_getGameinfoFile, but rooted at HgeStatic.gameDirectory, and null
	 * whenever that directory is unset.
	 */
	private static File perform_getExternalFile(String name){

		File external_file = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			if( HgeStatic.gameDirectory != null ){
				external_file = new File( HgeStatic.gameDirectory , FileManager.safetyRelativePath(name) );

				if( external_file.exists() && external_file.isFile() ){

					if( !external_file.canRead() ){
						throw new RuntimeException("ファイルへのアクセス権限がありません。");
					}

					external_file = FileManager.getCanonicalFile( external_file );

				}else{
					external_file = null;
				}

			}

		}catch( Exception e ){

			e.printStackTrace();

			external_file = null;

		}

		return external_file;

	}

	//-------------------------------------------------
	//
	//	アーカイブファイル関係
	//
	//

	private static volatile InfoZipManager[] archiveFile = null;

	static class ArchiveEncoding
		extends InfoZipManager.Encoding{ /* do nothing */ }

	static class PasswordEncoding
		extends InfoZipManager.Encoding{ /* do nothing */ }

	//---------------------------------

	static final String ptoc(String s){
		return null;
	}

	// 難読化されたパスワード文字列を復号する（失敗時は null）
	static final String ctop(String s){

		String result = null;

		try{

			if( s == null ){
				return result;
			}

			StringBuilder hb = new StringBuilder(); /* HexBuffer */
			int sm = s.length();
			// Builds hb by prepending, taking characters alternately from the front and the back;
			// for "abcd" the steps give "a", "da", "bda", then "cbda".
			for( int i = sm;i>0;i-- ){
				if( i % 2 == 0 ){
					hb.insert( 0 , s.charAt( (sm-i)/2 ) );
				}else{
					hb.insert( 0 , s.charAt( (sm-(sm-i)/2)-1 ) );
				}
			}

			StringBuilder cb = new StringBuilder(); /* CharBuffer */
			int hm = hb.length();
			int hc;
			String hs;
			StringBuilder cs = new StringBuilder(); /* CharStringBuilder */
			for( int hexIndex = 0;hexIndex<hm; ){
				// Each group is one length digit followed by that many hex digits.
				hc = Integer.parseInt( hb.substring( hexIndex , ++hexIndex ) );

				hs = hb.substring( hexIndex , hexIndex+hc );
				int hsm;
				int hsi = 0;
				hsm = hs.length()-1;
				cs.setLength( 0 );
				cs.append( Integer.decode( "0x" + hs ) );
				// Leading hex zeros survive as leading decimal zeros, except the group's last
				// character; for hs "00a", 0xa gives "10" and two zeros are prepended, giving
				// "0010".
				for( ;hsi<hsm; ){
					if( hs.charAt(hsi) == '0' ){
						hsi++;
					}else{
						break;
					}
					cs.insert( 0 , '0' );
				}

				cb.append( cs );
				hexIndex+=hc;
			}

			int cp;
			int cm = cb.length();
			// The digit shift is 10 minus the last digit; with last digit 3 the shift is 7, so a 5
			// becomes 12 % 10 = 2, and the last digit itself becomes 0 before it is cut off.
			cp = 10 - Integer.parseInt( cb.substring( cm-1 ) );
			for( int i=0;i<cm;i++ ){
				cb.replace( i , i+1 , String.valueOf( Math.abs( Integer.parseInt( cb.substring( i , i+1 ) ) + cp ) % 10 ) );
			}
			cb.setLength( --cm );

			StringBuilder r = new StringBuilder();
			int cc;
			for( int i = 0;i<cm; ){
				// One digit gives the width of the next decimal character code; for "265", the
				// width is 2 and the code is 65.
				cc = Integer.parseInt( cb.substring( i , ++i ) );

				r.append( (char) Integer.parseInt( cb.substring( i , i+cc ) ) );
				i+=cc;
			}

			result = r.toString();

		}catch( Exception e ){
		}catch( Error e ){
		}

		return result;

	}

	//---------------------------------

	public static ZipEntry getArchiveZipEntry(String name){

		synchronized(hgeContentsLock){

			return perform_getArchiveZipEntry( name );

		}

	}

	/**
	 * Returns null for a missing name or a name found only as a directory.
	 */
	private static ZipEntry perform_getArchiveZipEntry(String name){

		ZipEntry entry = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			if( archiveFile == null ){
				// openArchiveFiles returns true without creating the array when no archive files
				// are configured, so archiveFile is checked again.
				if( !openArchiveFiles() || archiveFile == null ){ return entry; }
			}

			// 後に登録されたアーカイブを優先して検索
			InfoZipManager[] archives = archiveFile;
			ZipEntry zipEntry;
			// With three archives, index 2 is checked first. A directory entry doesn't stop the
			// search, so an earlier archive can still supply a file of the same name.
			for( int arcIndex = archives.length-1;arcIndex>=0;arcIndex-- ){
				InfoZipManager $archiveFile = archives[arcIndex];
				if( $archiveFile != null ){
					zipEntry = $archiveFile.getEntry( name );
					if( zipEntry != null && !zipEntry.isDirectory() ){
						entry = zipEntry;
						break;
					}
				}
			}

		}catch( Exception e ){

			e.printStackTrace();

			entry = null;

		}

		return entry;

	}

	//---------------------------------

	public static ByteArrayOutputStream getArchiveEntryByteArrayOutputStream(String name , boolean checkInterrupt){

		synchronized(hgeContentsLock){

			return perform_getArchiveEntryByteArrayOutputStream( name , checkInterrupt );

		}

	}

	/**
	 * Reads the first matching file entry into memory using HgeStatic.fileDecodeBufferSize. If
	 * that read gives null, the loop still stops, so no earlier archive is tried.
	 */
	private static ByteArrayOutputStream perform_getArchiveEntryByteArrayOutputStream(String name , boolean checkInterrupt){

		ByteArrayOutputStream ostream = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			if( archiveFile == null ){
				if( !openArchiveFiles() || archiveFile == null ){ return ostream; }
			}

			// 後に登録されたアーカイブを優先して検索
			InfoZipManager[] archives = archiveFile;
			ZipEntry entry;
			for( int arcIndex = archives.length-1;arcIndex>=0;arcIndex-- ){
				InfoZipManager $archiveFile = archives[arcIndex];
				if( $archiveFile != null ){
					entry = $archiveFile.getEntry( name );
					if( entry != null && !entry.isDirectory() ){
						ostream = $archiveFile.getEntryByteArrayOutputStream( name , HgeStatic.fileDecodeBufferSize , checkInterrupt );
						break;
					}
				}
			}

		}catch( Exception e ){

			e.printStackTrace();

			ostream = null;

		}

		return ostream;

	}

	//---------------------------------

	public static File getArchiveEntryFile(String name , boolean checkInterrupt){

		synchronized(hgeContentsLock){

			return perform_getArchiveEntryFile( name , checkInterrupt );

		}

	}

	public static File getArchiveEntryFile(String name , File outputFile , boolean checkInterrupt){

		synchronized(hgeContentsLock){

			return perform_getArchiveEntryFile( name , outputFile , checkInterrupt );

		}

	}

	/**
	 * Uses the extracted copy in the contents temp directory when one exists; otherwise it
	 * extracts to that same path. A directory at that path, or an unreadable file there, makes the
	 * result null.
	 */
	private static File perform_getArchiveEntryFile(String name , boolean checkInterrupt){

		File getfile = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			getfile = new File( HgeStatic.getContentsTempDirectory(true) , FileManager.safetyRelativePath(name) );

			if( getfile.exists() ){
				if( !getfile.isFile() ){
					throw new RuntimeException("name は、ディレクトリとして出力先に存在します。");
				}
				if( !getfile.canRead() ){
					throw new RuntimeException("ファイルへのアクセス権限がありません。");
				}
				getfile = FileManager.getCanonicalFile(getfile);
			}else{
				getfile = perform_getArchiveEntryFile(name , getfile , checkInterrupt);
			}

		}catch( Exception e ){

			e.printStackTrace();

			getfile = null;

		}

		return getfile;

	}

	/**
	 * Extracts into outputFile, which must not already exist, and creates missing parent
	 * directories first. An outputFile with no parent hits a NullPointerException, which is caught
	 * and gives null. If no archive holds the name, null is returned, but the parent directories
	 * may already have been created.
	 */
	private static File perform_getArchiveEntryFile(String name , File outputFile , boolean checkInterrupt){

		File getfile = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			if( outputFile == null ){ throw new NullPointerException("outputFile is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			if( outputFile.exists() ){
				throw new RuntimeException("outputFile は既に存在します。");
			}

			if( archiveFile == null ){
				if( !openArchiveFiles() || archiveFile == null ){ return getfile; }
			}

			//-----：-----：-----：-----：-----
			// ファイル実体の作成
			if( !outputFile.getParentFile().exists() ){
				if( !outputFile.getParentFile().mkdirs() ){
					throw new RuntimeException("出力先のディレクトリが作成できません。");
				}
			}

			// 後に登録されたアーカイブを優先して検索
			InfoZipManager[] archives = archiveFile;
			ZipEntry entry;
			for( int arcIndex = archives.length-1;arcIndex>=0;arcIndex-- ){
				InfoZipManager $archiveFile = archives[arcIndex];
				if( $archiveFile != null ){
					entry = $archiveFile.getEntry( name );
					if( entry != null && !entry.isDirectory() ){
						getfile = $archiveFile.getEntryFile( name , outputFile , HgeStatic.fileDecodeBufferSize , checkInterrupt );

						// A failed extraction must not leave a partial file that later cache
						// lookups would reuse. The InternalError is not an Exception, so it
						// escapes the catch below and reaches the caller.
						if( getfile == null && outputFile.exists() && !outputFile.delete() ){
							throw new InternalError("Disk I/O Error");
						}
						break;

					}
				}
			}

		}catch( Exception e ){

			e.printStackTrace();

			getfile = null;

		}

		return getfile;

	}

	//---------------------------------

	public static File checkArchiveEntryFile(String name){

		synchronized(hgeContentsLock){

			return perform_checkArchiveEntryFile( name );

		}

	}

	/**
	 * Only inspects the extraction cache and never opens archives, so it returns null for entries
	 * not yet extracted.
	 */
	private static File perform_checkArchiveEntryFile(String name){

		File getfile = null;

		try{

			if( name == null ){ throw new NullPointerException("name is null"); }
			name = name.trim();
			if( name.length() == 0 ){ throw new IllegalArgumentException("name is empty"); }

			//-----：-----：-----：-----：-----
			// ファイルキャッシュの確認
			File out_file = new File( HgeStatic.getContentsTempDirectory(true) , FileManager.safetyRelativePath(name) );

			if( out_file.exists() ){
				if( !out_file.isFile() ){
					throw new RuntimeException("name は、ディレクトリとして出力先に存在します。");
				}
				if( !out_file.canRead() ){
					throw new RuntimeException("ファイルへのアクセス権限がありません。");
				}

				getfile = FileManager.getCanonicalFile( out_file );
			}

		}catch( Exception e ){

			e.printStackTrace();

			getfile = null;

		}

		return getfile;

	}

	//---------------------------------

	private static boolean openArchiveFiles(){

		boolean result = true;

		// Any earlier set is closed first; if that fails, nothing is opened and the result is
		// false.
		if( !closeArchiveFiles() ){
			result = false;
		}else if( HgeStatic.gameArchiveFile != null ){

			//-----：-----：-----：-----：-----
			// ファイルオープン

			try{

				File[] gameArchiveFile = HgeStatic.gameArchiveFile;
				String[] gameArchiveFileEncoding = HgeStatic.gameArchiveFileEncoding;
				String[] gameArchivePassword = HgeStatic.gameArchivePassword;
				String[] gameArchivePasswordEncoding = HgeStatic.gameArchivePasswordEncoding;

				// The four HgeStatic arrays are parallel and are read at the same index i.
				int gameArchiveCount = gameArchiveFile.length;

				archiveFile = new InfoZipManager[gameArchiveCount];

				for( int i=0;i<gameArchiveCount;i++ ){
					InfoZipManager $archiveFile = new InfoZipManager();
					File $gameArchiveFile = gameArchiveFile[i];
					String $gameArchiveFileEncoding = gameArchiveFileEncoding[i];
					String $gameArchivePassword = gameArchivePassword[i];
					String $gameArchivePasswordEncoding = gameArchivePasswordEncoding[i];

					if( $gameArchiveFile != null ){
						if( result && !$archiveFile.openFile( $gameArchiveFile , $gameArchiveFileEncoding ) ){
							result = false;
						}
						// Stored passwords pass through ctop before use and are set only when
						// present; CRC checking is then turned on for each opened archive.
						if( result && $gameArchivePassword != null && !$archiveFile.setPassword( ctop( $gameArchivePassword ) , $gameArchivePasswordEncoding ) ){
							result = false;
						}

						if( result && !$archiveFile.setCheckCrc( true ) ){
							result = false;
						}
					}

					archiveFile[i] = $archiveFile;

					// The first failure stops the loop. Slots after it stay null, and the close
					// below skips them.
					if( !result ){ break; }
				}

			}catch( Exception e ){
				e.printStackTrace();
				result = false;
			}

			if( result ){
				Log.d(CLASS_NAME,"archiveFiles opened");
			}else{
				Log.e(CLASS_NAME,"archiveFiles can not open");

				//-----：-----：-----：-----：-----
				// 登録済みの全てのファイルをクローズ
				if( !closeArchiveFiles() ){ throw new InternalError("Disk I/O Error"); }

			}

		}

		return result;

	}

	//-----：-----：-----：-----：-----：-----：-----：-----：-----

	private static boolean closeArchiveFiles(){

		boolean result = true;

		// With nothing opened this counts as success.
		if( archiveFile == null ){ return result; }

		try{

			int cnt = archiveFile.length;
			// Keeps closing the rest after a failure, so as many archives as possible are
			// released.
			for( int arcIndex = 0;arcIndex<cnt;arcIndex++ ){
				InfoZipManager $archiveFile = archiveFile[arcIndex];
				if( $archiveFile != null && !$archiveFile.close() ){
					result = false;
				}
			}

		}catch( Exception e ){
			e.printStackTrace();
			result = false;
		}

		// The array is cleared only when every close succeeded, which leaves failed ones in place
		// for a retry.
		if( result ){
			archiveFile = null;
			Log.d(CLASS_NAME,"archiveFiles closed");
		}else{
			Log.e(CLASS_NAME,"archiveFiles can not close");
		}

		return result;

	}

	//-------------------------------------------------

}
