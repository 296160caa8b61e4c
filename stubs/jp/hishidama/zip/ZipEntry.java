/*
 * A stand-in for jp.hishidama.zip.ZipEntry (Hishidama's zip library, not served by any registry),
 * written for this project. It holds a zip4j FileHeader and provides only the members the project calls.
 */
package jp.hishidama.zip;

import net.lingala.zip4j.model.FileHeader;

public class ZipEntry
{
	private final FileHeader header;

	ZipEntry(FileHeader header)
	{
		this.header = header;
	}

	FileHeader getFileHeader()
	{
		return header;
	}

	public String getName()
	{
		return header.getFileName();
	}

	public boolean isDirectory()
	{
		return header.isDirectory();
	}

	/** Last modified time in milliseconds since the epoch, or -1 if the entry has none. */
	public long getTime()
	{
		if (header.getLastModifiedTime() == 0) {
			return -1;
		}
		return header.getLastModifiedTimeEpoch();
	}

	/** Uncompressed size in bytes, or -1 if not known. */
	public long getSize()
	{
		long size = header.getUncompressedSize();
		return size < 0 ? -1 : size;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
