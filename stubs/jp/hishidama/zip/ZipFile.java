/*
 * A stand-in for jp.hishidama.zip.ZipFile (Hishidama's zip library, not served by any registry),
 * written for this project. It hands on to net.lingala.zip4j (ZipCrypto and AES encrypted zips,
 * file names in a given encoding) and provides only the members the project calls.
 */
package jp.hishidama.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.Zip4jConfig;

public class ZipFile
{
	private final net.lingala.zip4j.ZipFile zip;
	private char[] password;

	public ZipFile(String name, String encoding) throws IOException
	{
		this(new File(name), encoding);
	}

	/**
	 * Opens a zip file and reads its central directory.
	 * @param encoding charset name of the entry names (entries flagged as UTF-8 are read as UTF-8)
	 */
	public ZipFile(File file, String encoding) throws IOException
	{
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		zip = new net.lingala.zip4j.ZipFile(file);
		if (encoding != null) {
			zip.setCharset(Charset.forName(encoding));
		}
		zip.getFileHeaders();	// reads the central directory now, so a bad file fails here
	}

	public void close() throws IOException
	{
		zip.close();
	}

	/**
	 * Sets the password as the bytes that the zip's encryption keys are made from.
	 * Each byte becomes one char 0..255, which zip4j turns back into the same byte when it is not told
	 * to use UTF-8 for passwords (see getInputStream).
	 */
	public void setPassword(byte[] password)
	{
		if (password == null) {
			this.password = null;
			return;
		}
		char[] chars = new char[password.length];
		for (int i = 0; i < password.length; i++) {
			chars[i] = (char) (password[i] & 0xff);
		}
		this.password = chars;
	}

	/**
	 * Nothing to do: zip4j always checks the CRC (or the AES MAC) when an entry is read to its end,
	 * and throws an IOException on a mismatch.
	 */
	public void setCheckCrc(boolean check)
	{
	}

	public Iterator<ZipEntry> getEntriesIterator() throws IOException
	{
		List<FileHeader> headers = zip.getFileHeaders();
		List<ZipEntry> entries = new ArrayList<ZipEntry>(headers.size());
		for (FileHeader header : headers) {
			entries.add(new ZipEntry(header));
		}
		return entries.iterator();
	}

	/** Returns the entry of that name, or null if there is none. */
	public ZipEntry getEntry(String name) throws IOException
	{
		FileHeader header = zip.getFileHeader(name);
		return header == null ? null : new ZipEntry(header);
	}

	/**
	 * Opens the entry's data, decrypted and inflated. The caller closes the stream.
	 * zip4j's own ZipFile.getInputStream always turns the password into UTF-8 bytes,
	 * so the stream is opened here with UTF-8 for passwords turned off.
	 */
	public InputStream getInputStream(ZipEntry entry) throws IOException
	{
		FileHeader header = entry.getFileHeader();
		FileInputStream in = new FileInputStream(zip.getFile());
		try {
			in.getChannel().position(header.getOffsetLocalHeader());
			ZipInputStream zin = new ZipInputStream(in, password,
					new Zip4jConfig(zip.getCharset(), zip.getBufferSize(), false));
			zin.getNextEntry(header, false);
			return zin;
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
}
