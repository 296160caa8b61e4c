/*
 * Static helpers that turn paths into canonical Files, vet user-supplied relative paths, and walk
 * a directory tree recursively to collect matching entries. The canonical helpers throw
 * IOException for entries that do not exist and retry once on NoSuchElementException. The parse
 * variants swallow those failures and return null instead. Each public search method creates a new
 * list and passes it to a private recursive worker, which appends matches depth-first in listFiles
 * order. The worker stops early once resultMax is reached or, when asked, on thread interruption,
 * which the public method then logs.
 */
package net.jalvania.himawari.shared;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

@SuppressWarnings("unused")
public class FileManager
	{
	private static final String CLASS_NAME = "FileManager";



	/**
	 * Returns null for a null path, a missing entry or any IOException during canonicalization, so
	 * callers test for null rather than catch.
	 */
	public static final File parseCanonicalFile(final String path)
		{
		File file = null;
		if(path != null)
			{
			try
				{
				file = getCanonicalFile(new File(path));
				}
				catch(IOException e){}
			}
		return file;
		}


	/**
	 * Same null-on-failure contract as the String overload, for a File already in hand.
	 */
	public static final File parseCanonicalFile(final File file)
		{
		File resultFile = null;
		if(file != null)
			{
			try
				{
				resultFile = getCanonicalFile(file);
				}
				catch(IOException e){}
			}
		return resultFile;
		}


	/**
	 * Precondition: file is non-null and exists; a missing entry raises IOException carrying its
	 * path. If the retry also throws NoSuchElementException, that exception propagates to the
	 * caller.
	 */
	public static final String getCanonicalPath(final File file) throws IOException
		{
		if(file.exists() == false)
			{
			throw new IOException("not exists: "+file.getPath());
			}

		String path;
		try
			{
			path = file.getCanonicalPath();
			}
		 catch(NoSuchElementException e)
			{
			//暫定処理：再度の呼び出しを試みる
			path = file.getCanonicalPath();
			}

		return path;
		}


	/**
	 * Same contract as getCanonicalPath, but yields the File rather than its path string.
	 */
	public static final File getCanonicalFile(final File file) throws IOException
		{
		if(file.exists() == false)
			{
			throw new IOException("not exists: "+file.getPath());
			}

		File canonicalFile;
		try
			{
			canonicalFile = file.getCanonicalFile();
			}
		 catch(NoSuchElementException e)
			{
			//暫定処理：再度の呼び出しを試みる
			canonicalFile = file.getCanonicalFile();
			}

		return canonicalFile;
		}


	/**
	 * Returns the original relpath unchanged, quotes and spaces included, when its cleaned form
	 * passes, otherwise null. It walks the slash-separated segments and tracks depth: a normal
	 * name adds 1, ".." subtracts 1, "." is ignored. For example, "a/../b" goes 1, 0, 1 and is
	 * accepted, while "../x" drops to -1 and is rejected.
	 */
	public static final String safetyRelativePath(String relpath)
		{
		if(relpath == null)
			{
			return null;
			}

		String checkPath
		 = StringManager.removeDoubleQuote(relpath , true);	//先頭と末尾の二重引用符を取り除く
		checkPath
		 = StringManager.trimSpaceTab(checkPath);				//先頭と末尾の空白とタブを取り除く

		//絶対パスはNG
		if(checkPath.startsWith("/") == true)
			{
			return null;
			}

		//利用できない文字が含まれている場合はNG
		if((checkPath.indexOf('\"') != -1) || (checkPath.indexOf("//") != -1)) {
			return null;
		}

		int deepnest = 0;
		int start = 0;
		while(true)
			{
			int offset = checkPath.indexOf('/' , start);
			String name = (offset == -1)? checkPath.substring(start): checkPath.substring(start , offset);
			// Since "//" was rejected earlier, an empty segment only arises at the end of the
			// string, after a trailing slash, or for empty input, and it ends the scan.
			if(name.length() == 0)
				{
				break;
				}
			else if(name.equals(".."))
				{
				deepnest--;
				if(deepnest < 0)
					{
					// -1 marks rejection and is tested once the loop exits.
					start = -1;
					break;
					}
				}
			else if(name.equals("."))
				{
				//NOP
				}
			else
				{
				//名前(読み飛ばしたい名前を除く)に . だけの物はNG
				if(name.replaceAll("\\." , "").length() == 0)
					{
					start = -1;
					break;
					}
				deepnest++;
				}
			// Skips the segment and, when a slash followed it, the slash too; after the last
			// segment, offset is -1 and the next pass reads an empty name and stops.
			start += name.length();
			if(offset != -1)
				{
				start++;
				}
			}
		if(start == -1)
			{
			return null;
			}

		return relpath;
		}


	/**
	 * With regularExpression, name must match the whole file name as a regex; otherwise it is
	 * compared ignoring case. findRange lets directories match as well, but directories are
	 * descended either way. A resultMax of -1 means no limit. The list may be partial if the
	 * thread was interrupted.
	 */
	public static final ArrayList<File> filesSearch(final File target
	 , final String name , final boolean regularExpression , final boolean findRange
	 , final boolean containHiddenFile , final String[] skipNames , int resultMax , final boolean mustInterruptStop)
		{
		ArrayList<File> files = new ArrayList<File>();
		perform_filesSearch(files , target , name , regularExpression
		 , findRange , containHiddenFile , skipNames , resultMax , mustInterruptStop);

		if((mustInterruptStop == true) && (Thread.currentThread().isInterrupted() == true))
			{
			Log.d(CLASS_NAME , "interrupted");
			}

		return files;
		}


	/**
	 * Skips unreadable entries, hidden ones unless containHiddenFile is set, and any whose name
	 * equals a skipNames entry ignoring case; a skipped directory is not descended.
	 */
	private static final void perform_filesSearch(ArrayList<File> resultFiles
	 , final File target , final String name , final boolean regularExpression , final boolean findRange
	 , final boolean containHiddenFile , final String[] skipNames , final int resultMax , final boolean mustInterruptStop)
		{
		if(Thread.currentThread().isInterrupted() &&  mustInterruptStop)
			{
			return;
			}
		// Checked on entry because an earlier sibling's recursion may already have filled the
		// list.
		if((resultMax != -1) && (resultFiles.size() >= resultMax))
			{
			return;
			}

		// listFiles yields null when target is not a directory or cannot be listed, which ends
		// this branch quietly.
		File[] children = target.listFiles();
		if(children == null)
			{
			return;
			}

		int skipNamesNum = 0;
		if(skipNames != null)
			{
			skipNamesNum = skipNames.length;
			}

		int childrenNum = children.length;
		for(int i = 0 ; i < childrenNum ; i++)
			{
			File file = children[i];
			if((file.canRead()	== true) && ((containHiddenFile == true) || (file.isHidden() == false)))
				{
				String fileName = file.getName();

				//明らかに検索対象ではないファイルはスキップ
				boolean skip = false;
				if(skipNamesNum != 0)
					{
					for(int j = 0 ; j < skipNamesNum ; j++)
						{
						if(fileName.equalsIgnoreCase(skipNames[j]) == true)
							 {
							 skip = true;
							 break;
							 }
						}
					}

				if(skip == false)
					{
					if(file.isFile() == true)
						{
						if(regularExpression == true)
							{
							if(fileName.matches(name) == true)
								{
								resultFiles.add(file);
								}
							}
						else if(fileName.equalsIgnoreCase(name) == true)
							{
							resultFiles.add(file);
							}
						}
					else if(file.isDirectory() == true)
						{
						if(findRange == true)
							{
							if(regularExpression == true)
								{
								if(fileName.matches(name) == true)
									{
									resultFiles.add(file);
									}
								}
							else if(fileName.equalsIgnoreCase(name) == true)
								{
								resultFiles.add(file);
								}
							}

						//ディレクトリなのでさらに潜っていく
						perform_filesSearch(resultFiles , file , name
						 , regularExpression , findRange , containHiddenFile , skipNames , resultMax , mustInterruptStop);
						}
					}
				}

			// Checked after every child, so a limit reached deep in recursion also stops each
			// enclosing loop.
			if((resultMax != -1) && (resultFiles.size() >= resultMax))
				{
				return;
				}

			// Interruption is polled only on every 20th child (i = 0, 20, 40, ...), so up to 19
			// more entries may be handled here; the entry check catches it on the next recursive
			// call.
			if((mustInterruptStop == true) && ((i % 20) == 0) && (Thread.currentThread().isInterrupted() == true))
				{
				return;
				}
			}
		}


	/**
	 * Like filesSearch, but only directories can match; regular files are never added.
	 */
	public static final ArrayList<File> directoriesSearch(final File target
	 , final String name , final boolean regularExpression
	 , final boolean containHiddenFile , final String[] skipNames , int resultMax , final boolean mustInterruptStop)
		{
		ArrayList<File> files = new ArrayList<File>();

		perform_directoriesSearch(files , target , name , regularExpression
		 , containHiddenFile , skipNames , resultMax , mustInterruptStop);

		if((mustInterruptStop == true) && (Thread.currentThread().isInterrupted() == true))
			{
			Log.d(CLASS_NAME , "interrupted");
			}

		return files;
		}


	private static final void perform_directoriesSearch(ArrayList<File> resultFiles
	 , File target , String name , final boolean regularExpression
	 , final boolean containHiddenFile , final String[] skipNames , final int resultMax , final boolean mustInterruptStop)
		{
		if(Thread.currentThread().isInterrupted() && (mustInterruptStop == true))
			{
			return;
			}
		if((resultMax != -1) && (resultFiles.size() >= resultMax))
			{
			return;
			}

		File[] children = target.listFiles();
		if(children == null)
			{
			return;
			}

		int skipNamesNum = 0;
		if(skipNames != null)
			{
			skipNamesNum = skipNames.length;
			}

		int childrenNum = children.length;
		for(int i = 0 ; i < childrenNum ; i++)
			{
			File file = children[i];
			if((file.canRead()	== true) && ((containHiddenFile == true) || (file.isHidden() == false)))
				{
				String fileName = file.getName();

				//明らかに検索対象ではないファイルはスキップ
				boolean skip = false;
				if(skipNamesNum != 0)
					{
					for(int j = 0 ; j < skipNamesNum ; j++)
						{
						if(fileName.equalsIgnoreCase(skipNames[j]) == true)
							 {
							 skip = true;
							 break;
							 }
						}
					}

				if(skip == false)
					{
					// A matching directory is added before its own contents, so it precedes its
					// descendants in the result.
					if(file.isDirectory() == true)
						{
						if(regularExpression == true)
							{
							if(fileName.matches(name) == true)
								{
								resultFiles.add(file);
								}
							}
						else if(fileName.equalsIgnoreCase(name) == true)
							{
							resultFiles.add(file);
							}

						//ディレクトリなのでさらに潜っていく
						perform_directoriesSearch(resultFiles , file
						 , name , regularExpression
						 , containHiddenFile , skipNames , resultMax , mustInterruptStop);
						}
					}
				}

			if((resultMax != -1) && (resultFiles.size() >= resultMax))
				{
				return;
				}

			if((mustInterruptStop == true) && ((i % 20) == 0) && (Thread.currentThread().isInterrupted() == true))
				{
				return;
				}
			}
		}
	}
