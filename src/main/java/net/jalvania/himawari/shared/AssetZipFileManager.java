/*
 * Reads entries of a zip held in an AssetFileDescriptor, either passed in or opened from an
 * AssetManager. openFD stores the descriptor; each read method then closes the current streams and
 * builds a FileInputStream on a duplicate of it, moved to the asset's start offset and wrapped in
 * a ZipInputStream scanned entry by entry from the start. Only one stream pair is held, so a
 * stream returned by one call is closed by the next read call or by close. Failures are printed
 * and reported as false or null, except an OutOfMemoryError while buffering an entry.
 */
package net.jalvania.himawari.shared;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * AssetFileDescriptor経由でassetのzipファイルのエントリを読み込む.
 * </p>
 */
public class AssetZipFileManager
{
	
	/**
	 * 読み取り元AssetFileDescriptor.
	 */
	private volatile AssetFileDescriptor	sourceAfd;
	
	/**
	 * AssetFileDescriptorをクローズするか？
	 */
	private volatile boolean				needAfdClose;
	
	/**
	 * AssetFileDescriptorから生成されたInputStream
	 */
	private volatile FileInputStream		sourceFileInputStream;
	
	/**
	 * InputStreamから生成されたZipInputStream
	 */
	private volatile ZipInputStream			sourceZipInputStream;
	
	
	/**
	 * メンバ変数のクリア.
	 */
	private void clear()
	{
		// Only drops the references; close and closeInputStream do the closing first.
		sourceAfd = null;
		needAfdClose = false;
		sourceFileInputStream = null;
		sourceZipInputStream = null;
	}
	
	/**
	 * 入力ストリームの全部またはいずれかのクローズ.
	 * nullのものは何もしない
	 *
	 * @return true 成功、false 失敗
	 */
	private boolean closeInputStream()
	{
		boolean result;
		
		result = true;
		
		try
		{
			// The zip stream is closed before the file stream beneath it, each in its own try so a
			// failure in the first still lets the second close; a stream whose close throws keeps
			// its field and makes the result false, so read methods return null.
			if (sourceZipInputStream != null)
			{
				sourceZipInputStream.closeEntry();
				sourceZipInputStream.close();
				sourceZipInputStream = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		try
		{
			if (sourceFileInputStream != null)
			{
				sourceFileInputStream.close();
				sourceFileInputStream = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	
	public AssetZipFileManager()
	{
		clear();
	}
	
	
	// needAfdClose = false
	public boolean openFD(AssetFileDescriptor afd)
	{
		boolean result;
		
		result = false;
		
		// close must succeed first, else this returns false and the earlier descriptor stays. The
		// clear inside close leaves needAfdClose false, so closing the given descriptor stays with
		// the caller.
		if (close())
		{
			try
			{
				if (afd == null)
				{
					throw new NullPointerException("afd == null");
				}
				
				sourceAfd = afd;
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				close();
			}
		}
		
		return result;
	}
	
	public boolean openFD(AssetManager asset, String fileName)
	{
		boolean result;
		
		result = false;
		
		if (close())
		{
			try
			{
				if (asset == null)
				{
					throw new NullPointerException("asset == null");
				}
				
				if (fileName == null)
				{
					throw new NullPointerException("fileName == null");
				}
				
				// A descriptor opened here belongs to this object; needAfdClose makes close
				// release it.
				sourceAfd = asset.openFd(fileName);
				needAfdClose = true;
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				close();
			}
		}
		
		return result;
	}
	
	public boolean close()
	{
		boolean result;
		
		result = false;
		
		try
		{
			// The descriptor is closed and the fields cleared only after both streams closed; if
			// either step fails the result is false and the fields stay, so openFD refuses to
			// replace them until a close succeeds.
			if (closeInputStream())
			{
				if (needAfdClose)
				{
					sourceAfd.close();
				}
				
				clear();
				result = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 入力ストリームを破棄する.
	 */
	public boolean disposeInputInterface()
	{
		return closeInputStream();
	}
	
	private void perform_createSourceZipInputStream() throws Exception
	{
		// Needs a stored descriptor and no open streams; callers run closeInputStream first to
		// meet the last two.
		if (sourceAfd == null)
		{
			throw new RuntimeException("sourceAfd == null");
		}
		
		if (sourceFileInputStream != null)
		{
			throw new RuntimeException("sourceFileInputStream != null");
		}
		
		if (sourceZipInputStream != null)
		{
			throw new RuntimeException("sourceZipInputStream != null");
		}
		
		// dup gives the stream its own file descriptor, which AutoCloseInputStream closes with the
		// stream while the stored descriptor stays open; the asset can start partway into a larger
		// file, so the channel moves to getStartOffset before the zip reader sees a byte.
		sourceFileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(sourceAfd.getParcelFileDescriptor().dup());
		sourceFileInputStream.getChannel().position(sourceAfd.getStartOffset());
		sourceZipInputStream = new ZipInputStream(sourceFileInputStream);
	}
	
	private ZipEntry perform_createSourceZipInputStream(String name) throws Exception
	{
		final ZipInputStream zipInputStream;
		ZipEntry entry;
		
		perform_createSourceZipInputStream();

		zipInputStream = sourceZipInputStream;
		entry = null;
		
		for (;;)
		{
			// Stops at the first entry whose name matches ignoring case, so with entries A.txt and
			// a.TXT a request for a.txt finds A.txt and leaves the stream at its data; reaching
			// the end returns null.
			entry = zipInputStream.getNextEntry();
			
			if (entry == null || entry.getName().equalsIgnoreCase(name))
			{
				break;
			}
			
			zipInputStream.closeEntry();
		}
		
		return entry;
	}
	
	
	public ZipInputStream getZipInputStream()
	{
		ZipInputStream zipInputStream;
		
		zipInputStream = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					perform_createSourceZipInputStream();
					// Returned before the first entry and still owned here; the next read call or
					// close closes it.
					zipInputStream = sourceZipInputStream;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return zipInputStream;
	}
	
	/**
	 * ZipFile内のエントリ名の一覧を得る.
	 *
	 * @param containDirectory ディレクトリを含める場合true、含めない場合false
	 *
	 * @return エントリ名のリスト、読み取りに失敗した場合null
	 */
	public ArrayList<String> getEntriesNameList(boolean containDirectory)
	{
		ArrayList<String> nameList;
		
		nameList = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					ZipInputStream zipInputStream;
					ZipEntry entry;
					
					perform_createSourceZipInputStream();

					nameList = new ArrayList<String>();
					zipInputStream = sourceZipInputStream;
					
					for (;;)
					{
						entry = zipInputStream.getNextEntry();
						
						if (entry == null)
						{
							break;
						}
						
						// isDirectory marks names ending in a slash, so with false the entries
						// img/ and img/a.png give only img/a.png. An empty zip yields an empty
						// list; a read error yields null.
						if (containDirectory || entry.isDirectory() == false)
						{
							nameList.add(entry.getName());
						}
						
						zipInputStream.closeEntry();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					nameList = null;
				}
			}
		}

		return nameList;
	}

	/**
	 * ZipEntryを得る.
	 *
	 * @param name 対象ファイルのZipFile内における名前
	 *
	 * @return 見つかったZipEntry、見つからない場合でも取得に失敗した場合でもnull
	 */
	public ZipEntry getEntry(String name)
	{
		ZipEntry entry;

		entry = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					// A null name throws inside the try and, like a missing entry or read error,
					// ends as null.
					if (name == null)
					{
						throw new NullPointerException("name == null");
					}
					entry = perform_createSourceZipInputStream(name);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return entry;
	}
	
	
	
	
	public ZipInputStream getEntryZipInputStream(String name)
	{
		ZipInputStream zipInputStream;
		
		zipInputStream = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					if (name == null)
					{
						throw new NullPointerException("name == null");
					}
					
					if (perform_createSourceZipInputStream(name) == null)
					{
						throw new RuntimeException("zipEntry does not exists");
					}

					// Returned at the entry's data; reads give -1 at the end of that entry, not of
					// the archive.
					zipInputStream = sourceZipInputStream;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return zipInputStream;
	}
	
	
	public ByteArrayOutputStream getEntryByteArrayOutputStream(String name, int bufferSize, boolean checkInterrupt)
			throws OutOfMemoryError
	{
		ZipInputStream zipInputStream;
		ByteArrayOutputStream byteArrayOutputStream;
		
		byteArrayOutputStream = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					ZipEntry zipEntry;
					
					if (name == null)
					{
						throw new NullPointerException("name == null");
					}
					
					if (bufferSize < 1)
					{
						throw new IllegalArgumentException("bufferSize < 1");
					}
					
					zipEntry = perform_createSourceZipInputStream(name);
					
					if (zipEntry == null)
					{
						throw new RuntimeException("zipEntry does not exists");
					}
					
					if (zipEntry.isDirectory())
					{
						throw new RuntimeException("zipEntry is directory");
					}
					
					zipInputStream = sourceZipInputStream;
					byteArrayOutputStream = new ByteArrayOutputStream();
					
					if (true)
					{
						final byte[] buf;
						int readByte;
						int cnt;
						
						buf = new byte[bufferSize];
						
						cnt = 0;
						
						for (;;)
						{
							if (checkInterrupt)
							{
								// The flag is tested before the 1st, 21st, 41st read and so on;
								// with bufferSize 8192 that is at most 20 × 8192 = 163840 bytes
								// between checks. isInterrupted leaves the flag set, so the test
								// after the loop sees it and returns null for the partial data.
								if ((cnt++ % 20) == 0)
								{
									if (Thread.currentThread().isInterrupted())
									{
										Log.d(getClass().getSimpleName(), "interrupted");
										break;
									}
								}
							}
							
							if ((readByte = zipInputStream.read(buf)) == -1)
							{
								break;
							}
							
							byteArrayOutputStream.write(buf, 0, readByte);
						}
						
						if (checkInterrupt)
						{
							// チェックする場合は実行中に途中で処理を中断する可能性がある
							if (Thread.currentThread().isInterrupted())
							{
								byteArrayOutputStream.close();
								byteArrayOutputStream = null;
							}
						}
					}
				}
				catch (OutOfMemoryError e)
				{
					// OutOfMemoryError is rethrown to the caller, while other failures end as
					// null.
					if (byteArrayOutputStream != null)
					{
						try
						{
							byteArrayOutputStream.close();
						}
						catch (IOException e1)
						{
						}
					}
					
					throw e;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					
					if (byteArrayOutputStream != null)
					{
						try
						{
							byteArrayOutputStream.close();
						}
						catch (IOException e1)
						{
						}
					}
					
					byteArrayOutputStream = null;
				}
			}
		}
		
		return byteArrayOutputStream;
	}
	
	
	public File getEntryFile(String name, File outputFile, int bufferSize, boolean checkInterrupt)
	{
		ZipInputStream zipInputStream;
		FileOutputStream outputStream;
		File file;
		
		file = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					ZipEntry entry;
					
					if (name == null)
					{
						throw new NullPointerException("name == null");
					}
					
					if (outputFile == null)
					{
						throw new NullPointerException("outputFile == null");
					}
					
					if (bufferSize < 1)
					{
						throw new IllegalArgumentException("bufferSize < 1");
					}
					
					entry = perform_createSourceZipInputStream(name);
					
					if (entry == null)
					{
						throw new RuntimeException("zipEntry does not exists");
					}
					
					if (entry.isDirectory())
					{
						throw new RuntimeException("zipEntry is directory");
					}
					
					// An existing file is never overwritten; the call fails and returns null.
					if (outputFile.exists())
					{
						throw new RuntimeException("outputFile exists");
					}
					
					zipInputStream = sourceZipInputStream;
					outputStream = null;
					
					try
					{
						outputStream = new FileOutputStream(outputFile);
						
						if (true)
						{
							final byte[] buf;
							int cnt;
							int readByte;
							
							buf = new byte[bufferSize];
							
							cnt = 0;
							
							for (;;)
							{
								if (checkInterrupt)
								{
									if ((cnt++ % 20) == 0)
									{
										if (Thread.currentThread().isInterrupted())
										{
											Log.d(getClass().getSimpleName(), "interrupted");
											break;
										}
									}
								}
								
								if ((readByte = zipInputStream.read(buf)) == -1)
								{
									break;
								}
								outputStream.write(buf, 0, readByte);
							}
							
							// outputStream becomes null only after a clean close, which tells the
							// finally block the copy finished; otherwise it closes the stream and
							// deletes the partial file, and the exception goes on to the outer
							// catch.
							outputStream.close();
							outputStream = null;
						}
					}
					finally
					{
						if (outputStream != null)
						{
							try
							{
								outputStream.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							outputFile.delete();
						}
					}
					
					// An interrupted copy is deleted and gives null; otherwise the entry's time,
					// when set, becomes the file's modification time, ignoring failures, and
					// FileManager.getCanonicalFile's result is returned.
					if (checkInterrupt && Thread.currentThread().isInterrupted())
					{
						file = null;
						outputFile.delete();
						
					}
					else
					{
						try
						{
							final long time;
							if ((time = entry.getTime()) != -1)
							{
								outputFile.setLastModified(time);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						file = FileManager.getCanonicalFile(outputFile);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					file = null;
				}
			}
		}
		
		return file;
	}
	
	
	public File getEntryFile(String name, String outputPathName, int bufferSize, boolean checkInterrupt)
	{
		File file;
		
		file = null;
		
		if (closeInputStream())
		{
			if (sourceAfd != null)
			{
				try
				{
					if (name == null)
					{
						throw new NullPointerException("name == null");
					}
					
					if (outputPathName == null)
					{
						throw new NullPointerException("outputPathName == null");
					}
					
					if (bufferSize < 1)
					{
						throw new IllegalArgumentException("bufferSize < 1");
					}
					
					// The delegate repeats these checks, closes the streams again and reads the
					// entry from the start.
					file = getEntryFile(name, new File(outputPathName), bufferSize, checkInterrupt);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return file;
	}
	

}
