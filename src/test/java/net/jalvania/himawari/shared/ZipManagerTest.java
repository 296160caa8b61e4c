/*
 * Reads zip entries through AssetZipFileManager, which takes a file descriptor with an offset as
 * an asset does, and through InfoZipManager, which takes a plain file. setUp writes a zip after
 * 100 zero bytes, so the asset reader must honour the descriptor's offset. The second test
 * rewrites the zip with one stored entry whose data no longer matches its CRC. It checks that both
 * readers return null and delete the part of the output file they wrote.
 */
package net.jalvania.himawari.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading entries of a zip through a descriptor (AssetZipFileManager) and a file (InfoZipManager). */
@RunWith(RobolectricTestRunner.class)
public class ZipManagerTest {

	/**
	 * TemporaryFolder gives each test an empty folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File dir;
	private File zip;

	@Before
	public void writeZip() throws Exception {
		dir = folder.getRoot();
		zip = new File(dir, "font.zip");
		try (FileOutputStream file = new FileOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
			// The bytes go to the file before ZipOutputStream writes anything, so the zip, and the
			// offsets it records, start at byte 100.
			file.write(new byte[100]);	// the zip starts inside its package, as an asset does
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("first".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("font.ttf"));
			out.write(new byte[4096]);
		}
	}

	private AssetZipFileManager openAssetZip(long offset) throws Exception {
		AssetZipFileManager manager = new AssetZipFileManager();
		// The descriptor covers only the zip: it starts at offset and runs to the end of the file.
		manager.openFD(new AssetFileDescriptor(ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY), offset, zip.length() - offset));
		return manager;
	}

	@Test
	public void theDescriptorServesOneReadAfterAnother() throws Exception {
		// Offset 100 skips the padding written in setUp.
		AssetZipFileManager manager = openAssetZip(100);

		assertEquals(Arrays.asList("a.txt", "font.ttf"), manager.getEntriesNameList(false));
		assertNotNull(manager.getEntry("font.ttf"));
		// The same descriptor serves several reads in a row; each one must start from the entry
		// and not from where the last read stopped.
		assertArrayEquals("first".getBytes("UTF-8"), manager.getEntryByteArrayOutputStream("a.txt", 64, false).toByteArray());
		File out = manager.getEntryFile("font.ttf", new File(dir, "font.ttf"), 512, true);
		// The whole 4096-byte entry is copied to the output file.
		assertEquals(4096, out.length());
		manager.close();
	}

	@Test
	public void aReadThatFailsMidwayLeavesNoFileBehind() throws Exception {
		byte[] data = new byte[4096];
		Arrays.fill(data, (byte) 'x');
		ZipEntry entry = new ZipEntry("bad.ttf");
		// A stored entry keeps its bytes as written, so the run of x's can be found in the file;
		// stored entries need their size and CRC set before writing.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		// The zip is rewritten without padding, so the asset reader below opens it at offset 0.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(entry);
			out.write(data);
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index is the byte index; the byte
		// 100 past the first "xxxx" lies inside the 4096 x's.
		bytes[new String(bytes, "ISO-8859-1").indexOf("xxxx") + 100] = 'y';	// the CRC no longer matches
		Files.write(zip.toPath(), bytes);
		InfoZipManager infoZip = new InfoZipManager();
		infoZip.openFile(zip, InfoZipManager.Encoding.UTF8);
		File assetOut = new File(dir, "asset.ttf");
		File infoOut = new File(dir, "info.ttf");

		// On the CRC failure each reader returns null and leaves no output file.
		assertNull(openAssetZip(0).getEntryFile("bad.ttf", assetOut, 512, false));
		assertFalse(assetOut.exists());
		assertNull(infoZip.getEntryFile("bad.ttf", infoOut, 512, false));
		assertFalse(infoOut.exists());
	}
}
