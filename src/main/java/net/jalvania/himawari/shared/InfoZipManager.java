/*
 * Keeps one ZIP archive open at a time in a volatile field and offers helpers to list its entries
 * and read one entry into memory, into a stream or into a new file. Call openFile first; it closes
 * any archive already open. Then optionally call setPassword and setCheckCrc, then read entries,
 * then call close. Each method copies the field into a local before using it, so its null check
 * and later calls use the same archive reference. Most failures are printed and reported as false
 * or null rather than thrown, except an OutOfMemoryError while reading an entry into memory.
 */
package net.jalvania.himawari.shared;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipFile;

@SuppressWarnings("unused")
public class InfoZipManager
	{
	/**
	 * Encoding names that callers can pass as the encoding argument of openFile and setPassword.
	 */
	public static class Encoding
		{
		public static final String ASCII	= "ASCII"	;
		public static final String EUC_JP	= "EUC_JP"	;
		public static final String ISO2022JP= "ISO2022JP";
		public static final String MS932	= "MS932"	;
		public static final String SJIS		= "SJIS"	;
		public static final String UTF8		= "UTF8"	;
		}



	/**
	 * The currently open archive, or null when none is open; volatile makes a new value written by
	 * one thread visible to readers in other threads.
	 */
	private volatile ZipFile zipFile;



	private void clear()
		{
		this.zipFile = null;
		}


	public InfoZipManager()
		{
		this.clear();
		}


	/**
	 * Closes any previous archive first, and opens nothing if that close fails. A null argument or
	 * a failing ZipFile constructor is printed, and close runs again so the field ends up null and
	 * false is returned.
	 */
	public boolean openFile(final File file , final String encoding)
		{
		boolean rc = false;
		if(this.close() == true)
			{
			try
				{
				if(file == null)
					{
					throw new NullPointerException("file == null");
					}
				if(encoding == null)
					{
					throw new NullPointerException("encoding == null");
					}
				this.zipFile = new ZipFile(file , encoding);

				rc = true;
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				this.close();
				}
			}
		return rc;
		}


	/**
	 * Same steps as the File overload, but the archive is named by a path string.
	 */
	public boolean openFile(final String pathName , final String encoding)
		{
		boolean rc = false;
		if(this.close() == true)
			{
			try
				{
				if(pathName == null)
					{
					throw new NullPointerException("pathName == null");
					}
				if(encoding == null)
					{
					throw new NullPointerException("encoding == null");
					}
				this.zipFile = new ZipFile(pathName , encoding);

				rc = true;
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				this.close();
				}
			}
		return rc;
		}


	/**
	 * Returns true even when nothing was open. The field is cleared only after zipFile.close()
	 * succeeds, so after a failed close the old archive stays referenced and openFile returns
	 * false.
	 */
	public boolean close()
		{
		boolean rc = false;
		try
			{
			ZipFile zipFile = this.zipFile;
			if(zipFile != null)
				{
				zipFile.close();
				}
			this.clear();

			rc = true;
			}
		 catch(Exception e)
			{
			e.printStackTrace();
			}
		return rc;
		}


	/**
	 * ZIPファイルにパスワードをセットします。
	 * @param password パスワード文字列
	 * @param encoding パスワードのエンコーディング名
	 * @return 実行結果 : true=成功, false=失敗
	 */
	public boolean setPassword(final String password , final String encoding)
		{
		boolean rc = false;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			try
				{
				if(password == null)
					{
					throw new NullPointerException("password == null");
					}
				if(encoding == null)
					{
					throw new NullPointerException("encoding == null");
					}
				// getBytes with an encoding name the platform does not support throws, which the
				// catch turns into a false result.
				zipFile.setPassword(password.getBytes(encoding));	//TODO 例外は無視すべきでないか？

				rc = true;
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		return rc;
		}


	/**
	 * Returns false when no archive is open, so callers cannot tell that case from a library
	 * failure.
	 */
	public boolean setCheckCrc(final boolean check)
		{
		boolean rc = false;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			try
				{
				zipFile.setCheckCrc(check);

				rc = true;
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		return rc;
		}


	/**
	 * Returns null when no archive is open or the library call throws; callers must check before
	 * iterating.
	 */
	public Iterator<ZipEntry> getEntriesIterator()
		{
		Iterator<ZipEntry> entries = null;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			try
				{
				entries = zipFile.getEntriesIterator();
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		return entries;
		}


	/**
	 * A null result means no archive is open or iteration failed, and any partial list is
	 * discarded; an empty list means no entry matched. If "a/" is marked as a directory and
	 * "a/b.txt" is not, false yields ["a/b.txt"] and true yields both names.
	 */
	public ArrayList<String> getEntriesNameList(final boolean containDirectory)
		{
		ArrayList<String> nameList = null;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			try
				{
				nameList = new ArrayList<String>();
				for(Iterator<ZipEntry> zi = zipFile.getEntriesIterator() ; zi.hasNext() ; )
					{
					ZipEntry e = zi.next();
					if((containDirectory == true) || (e.isDirectory() == false))
						{
						nameList.add(e.getName());
						}
					}
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				nameList = null;
				}
			}
		return nameList;
		}


	public ZipEntry getEntry(final String entryName)
		{
		ZipEntry zipEntry = null;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			try
				{
				if(entryName == null)
					{
					throw new NullPointerException("name == null");
					}
				// Looks the name up twice; a null from the first lookup leaves zipEntry null, so a
				// missing entry returns null without an exception being printed.
				if(zipFile.getEntry(entryName) != null)
					{
					zipEntry = zipFile.getEntry(entryName);
					}
				 else
					{
					//nop
					}
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		return zipEntry;
		}


	/**
	 * The returned stream belongs to the caller, who must close it; a missing entry or null name
	 * yields null.
	 */
	public InputStream getEntryInputStream(final String entryName)
		{
		InputStream inputStream = null;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			try
				{
				if(entryName == null)
					{
					throw new NullPointerException("name == null");
					}
				ZipEntry zipEntry = zipFile.getEntry(entryName);
				if(zipEntry == null)
					{
					throw new RuntimeException("zipEntry does not exists");
					}
				inputStream = zipFile.getInputStream(zipEntry);
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		return inputStream;
		}


	/**
	 * ZIPファイル内の指定エントリーのバイト配列をメモリ上に読み込みます。
	 * @param entryName エントリー名
	 * @param bufferSize ファイルI/Oで使用するバッファーサイズ
	 * @param mustInterruptStop 中断への対応の要不要
	 * @return 実行結果 (配列の出力stream,エラーの場合はnull)
	 * @throws java.lang.OutOfMemoryError 想定より少ないメモリー数しか確保できなかった
	 */
	public ByteArrayOutputStream getEntryByteArrayOutputStream(final String entryName
	 , final int bufferSize , final boolean mustInterruptStop) throws OutOfMemoryError
		{
		// Stays null for no open archive, invalid arguments, a missing or directory entry,
		// interruption or an I/O failure, so a non-null result always holds the whole entry.
		ByteArrayOutputStream result = null;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			InputStream inputStream = null;
			ByteArrayOutputStream outputStream = null;
			try
				{
				if(entryName == null)
					{
					throw new NullPointerException("name == null");
					}
				if(bufferSize < 1)
					{
					throw new IllegalArgumentException("bufferSize < 1");
					}
				ZipEntry zipEntry = zipFile.getEntry(entryName);
				if(zipEntry == null)
					{
					throw new RuntimeException("zipEntry does not exists");
					}
				else if(zipEntry.isDirectory() == true)
					{
					throw new RuntimeException("zipEntry is directory");
					}
				inputStream = zipFile.getInputStream(zipEntry);
				outputStream = new ByteArrayOutputStream();

				byte[] buffer = new byte[bufferSize];
				// Interruption is checked only before reads 0, 20, 40 and so on. With bufferSize
				// 4096, up to 81920 bytes can be read between two checks.
				for(int n , i = 0 ; ; i++)
					{
					//20回に1回、読み込み前に中断を確認する
					if(mustInterruptStop == true)
						{
						if((i % 20) == 0)
							{
							if(Thread.currentThread().isInterrupted())
								{
								Log.d(this.getClass().getSimpleName() , "interrupted");
								break;
								}
							}
						}
					if((n = inputStream.read(buffer)) == -1)
						{
						break;
						}
					outputStream.write(buffer , 0 , n);
					}

				// Checking again after the loop tells an interrupted break apart from end of
				// stream; an interrupt set after the last read also discards the data.
				// isInterrupted leaves the flag set for the caller.
				if((mustInterruptStop == true) && (Thread.currentThread().isInterrupted() == true))
					{
					outputStream.close();
					outputStream = null;
					}
				else
					{
					//成功
					result = outputStream;
					}
				}
			 catch(OutOfMemoryError e)
				{
				// Both streams are closed, then the error is rethrown so callers see memory
				// shortage instead of a null result; the finally block may try to close the input
				// again.
				if(outputStream != null)
					{
					try{outputStream.close();}catch(IOException e1){}
					}
				if(inputStream != null)
					{
					try{inputStream.close();}catch(IOException e1){}
					}
				throw e;
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				if(outputStream != null)
					{
					try{outputStream.close();}catch(IOException e1){}
					}
				}
			finally
				{
				// Runs on every path, so the entry stream is closed whether reading succeeded,
				// failed or was interrupted.
				if(inputStream != null)
					{
					try{inputStream.close();}catch(IOException e){e.printStackTrace();}
					}
				}
			}
		return result;
		}


	/**
	 * ZIPファイル内の指定エントリーをファイルとして書き出します。
	 * @param entryName エントリー名
	 * @param outputFile 展開先ファイル
	 * @param bufferSize ファイルI/Oで使用するバッファーサイズ
	 * @param mustInterruptStop 中断への対応の要不要
	 * @return 実行結果 (出力先のファイル,エラーの場合はnull)
	 */
	public File getEntryFile(final String entryName , final File outputFile
	 , final int bufferSize , final boolean mustInterruptStop)
		{
		// Stays null unless the whole entry is written. An existing outputFile is rejected before
		// anything is opened, so extraction never overwrites a file.
		File rc = null;
		ZipFile zipFile = this.zipFile;
		if(zipFile != null)
			{
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			try
				{
				if(entryName == null)
					{
					throw new NullPointerException("name == null");
					}
				if(outputFile == null)
					{
					throw new NullPointerException("outputFile == null");
					}
				if(bufferSize < 1)
					{
					throw new IllegalArgumentException("bufferSize < 1");
					}
				ZipEntry zipEntry = zipFile.getEntry(entryName);
				if(zipEntry == null)
					{
					throw new RuntimeException("zipEntry does not exists");
					}
				else if(zipEntry.isDirectory() == true)
					{
					throw new RuntimeException("zipEntry is directory");
					}
				else if(outputFile.exists() == true)
					{
					throw new RuntimeException("outputFile exists");
					}
				inputStream = zipFile.getInputStream(zipEntry);
				outputStream = new FileOutputStream(outputFile);

				byte[] buffer = new byte[bufferSize];
				for(int n , i = 0 ; ; i++)
					{
					//20回に1回、読み込み前に中断を確認する
					if(mustInterruptStop == true)
						{
						if((i % 20) == 0)
							{
							if(Thread.currentThread().isInterrupted())
								{
								Log.d(this.getClass().getSimpleName() , "interrupted");
								break;
								}
							}
						}
					if((n = inputStream.read(buffer)) == -1)
						{
						break;
						}
					outputStream.write(buffer , 0 , n);
					}
				// Closing and nulling here means the finally block deletes the file only when an
				// exception escaped before this point.
				outputStream.close();
				outputStream = null;

				if((mustInterruptStop == true) && (Thread.currentThread().isInterrupted() == true))
					{
					// A partly written file is removed after interruption, and rc stays null.
					outputFile.delete();
					}
				else
					{
					// A failure to copy the entry's timestamp is caught on its own, so it does not
					// fail an extraction whose bytes were written.
					try
						{
						long time = zipEntry.getTime();
						if(time != -1)	//有効なタイムスタンプがある
							{
							//展開したファイルの最終更新時間とZIPエントリーに設定されている最終更新時間とを合わせる
							outputFile.setLastModified(time);
							}
						}
					 catch(Exception e)
						{
						e.printStackTrace();
						}

					//成功
					rc = FileManager.getCanonicalFile(outputFile);
					}
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			finally
				{
				// Still non-null only if writing threw, so the partial output file is closed and
				// then deleted.
				if(outputStream != null)
					{
					try{outputStream.close();}catch(IOException e){e.printStackTrace();}
					outputFile.delete();
					}
				if(inputStream != null)
					{
					try{inputStream.close();}catch(IOException e){e.printStackTrace();}
					}
				}
			}
		return rc;
		}


	/**
	 * Repeats the argument checks, then wraps the path in a File and delegates; returns null when
	 * no archive is open.
	 */
	public File getEntryFile(final String entryName , final String outputPathName
	 , final int bufferSize , final boolean mustInterruptStop)
		{
		File rc = null;
		if(this.zipFile != null)
			{
			try
				{
				if(entryName == null)
					{
					throw new NullPointerException("name == null");
					}
				if(outputPathName == null)
					{
					throw new NullPointerException("outputPathName == null");
					}
				if(bufferSize < 1)
					{
					throw new IllegalArgumentException("bufferSize < 1");
					}
				rc = this.getEntryFile(
				 entryName , new File(outputPathName) , bufferSize , mustInterruptStop);
				}
			 catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		return rc;
		}
	}
