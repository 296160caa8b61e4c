/*
 * Turns a CG-mode content name into a background music path, a volume factor and an ordered list
 * of image paths, choosing the method by the global engine setting. setScriptContent builds a
 * fresh reader and fills it either from a fixed table (nanohadx) or by parsing a text script read
 * through the contents manager (HGE100). The reader is kept only if loading succeeds. The getters
 * then read the reader's fields and return null while nothing is loaded, so they always reflect
 * the latest successful call.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.util.Log;

import java.util.ArrayList;

import net.jalvania.himawari.shared.StringManager;
import net.jalvania.himawari.shared.TextStreamReader;

/*package-private*/ final class HgeCgmode
{
	private final static String CLASS_NAME = "HgeCgmode";

	/**
	 * Null means no content is loaded; every getter checks this before touching the reader.
	 */
	private CgmodeScriptReader reader;
	/**
	 * Set only after a successful load, so it always matches the reader's data.
	 */
	private String contentName;

	private static class CgmodeScriptReader
	{
		public final ArrayList<String> imageContents = new ArrayList<String>();
		public String bgmContent;
		public Float  bgmVolCtrl;

		public CgmodeScriptReader()
		{
		}

		/**
		 * Empties all three results so that a failed load leaves nothing half-filled behind.
		 */
		public void clear()
		{
			bgmContent = null;
			bgmVolCtrl = null;
			imageContents.clear();
		}

		/**
		 * Fills the results from a fixed table keyed by the exact content name. An unknown name
		 * throws, the exception is caught, and the method clears the results and returns false.
		 */
		public boolean NANOHADX(String contentName)
		{
			clear();

			try {
				// A local alias of the field, so the adds below go into the reader's own list.
				@SuppressWarnings("hiding")
				ArrayList<String> imageContents = this.imageContents;

				if (contentName.equals("scenario/cg1_1.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081212_1_2.wav";
					imageContents.add("image/nanoha1_1.png");
					imageContents.add("image/nanoha1_2.png");
					imageContents.add("image/nanoha1_3.png");
				}
				else if (contentName.equals("scenario/cg1_2.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081212_1_2.wav";
					imageContents.add("image/nanoha2_1.png");
					imageContents.add("image/nanoha2_2.png");
					imageContents.add("image/nanoha2_3.png");
				}
				else if (contentName.equals("scenario/cg1_3.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081212_1_2.wav";
					imageContents.add("image/nanoha3_1.png");
					imageContents.add("image/nanoha3_2.png");
					imageContents.add("image/nanoha3_3.png");
				}
				else if (contentName.equals("scenario/cg2_1.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081211_3_.wav";
					imageContents.add("image/fate1_0.png");
					imageContents.add("image/fate1_1.png");
					imageContents.add("image/fate1_2.png");
					imageContents.add("image/fate1_2_2.png");
					imageContents.add("image/fate1_3.png");
				}
				else if (contentName.equals("scenario/cg2_2.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081211_3_.wav";
					imageContents.add("image/fate2_0.png");
					imageContents.add("image/fate2_1.png");
					imageContents.add("image/fate2_2.png");
					imageContents.add("image/fate2_3.png");
				}
				else if (contentName.equals("scenario/cg2_3.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081204_1_.wav";
					imageContents.add("image/fate3_1.png");
					imageContents.add("image/fate3_2.png");
					imageContents.add("image/fate3_3.png");
				}
				else if (contentName.equals("scenario/cg3_1.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081212_2_2__.wav";
					imageContents.add("image/vita1_1.png");
					imageContents.add("image/vita1_2.png");
					imageContents.add("image/vita1_3.png");
				}
				else if (contentName.equals("scenario/cg3_2.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081212_2_2__.wav";
					imageContents.add("image/vita2_0.png");
					imageContents.add("image/vita2_0_2.png");
					imageContents.add("image/vita2_1.png");
					imageContents.add("image/vita2_2.png");
					imageContents.add("image/vita2_3.png");
				}
				else if (contentName.equals("scenario/cg3_3.txt")) {
					this.bgmContent = "nanohadx_bgm/nanohadx_081212_2_2__.wav";
					imageContents.add("image/vita3_1.png");
					imageContents.add("image/vita3_2.png");
					imageContents.add("image/vita3_3.png");
				}
				else {
					throw new RuntimeException("サポート外の ContentName です。");
				}

				// Every name in the table gets full volume, so the factor is fixed here after any
				// match.
				this.bgmVolCtrl = 1.0f;

				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			clear();
			return false;
		}

		/**
		 * Reads the script line by line. Lines whose header is "bgm" set the music, and every
		 * other non-empty header is appended as an image path, in file order. If opening fails the
		 * method returns false with results already cleared. Both streams are closed in every case
		 * by the finally block.
		 */
		public boolean HGE100(String contentName)
		{
			clear();

			HgeContentsManager cm = new HgeContentsManager();
			TextStreamReader tsr = new TextStreamReader();

			try {
				boolean isOpened = true;

				if (isOpened) {
					isOpened = cm.open(contentName);
				}

				// Archive entries must be decoded into memory before an input stream can be taken
				// from them.
				if (isOpened && cm.getType() == HgeContentsManager.Type.ARCHIVE) {
					isOpened = cm.decodeArchiveEntryToMemory(false);
				}

				if (isOpened) {
					isOpened = tsr.openInputStream(cm.getInputStream(), HgeStatic.textStreamEncoding, HgeStatic.fileStreamBufferSize);
				}

				if (isOpened) {
					String  textLine, textHeader;

					@SuppressWarnings("hiding")
					ArrayList<String> imageContents = this.imageContents;

					for ( ;; ) {
						textLine = tsr.readLine();
						if (textLine == null) break;

						textLine = StringManager.trimSpaceTab(textLine);
						if (textLine.length() == 0) continue;

						// a line that cannot be parsed is reported and skipped
						try {
							textHeader = HgeStatic.getRowScriptHeader(textLine);
							if (textHeader == null) {
								throw new RuntimeException("行スクリプトが解読できません。");
							}

							if (textHeader.equals("bgm")) {
								HGE100_bgm(textLine);
							}
							else {
								if (textHeader.length() != 0) {
									imageContents.add(textHeader);
								}
							}
						}
						catch (RuntimeException e) {
							// A bad line is logged and skipped, and the loop goes on to the next
							// line.
							Log.e(CLASS_NAME, e.getMessage());
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				return isOpened;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				tsr.close();
				cm.close();
			}

			clear();
			return false;
		}

		private void HGE100_bgm(final String textLine)
		{
			String header, bgmFileName = "", volumeText = "";

			String text;
			text = HgeStatic.getRowScriptDataSource(textLine);
			if (text == null) throw new RuntimeException("bgm が解読できません。");

			for( ;; ) {
				header = HgeStatic.getRowScriptHeader(text);
				if (header == null) throw new RuntimeException("bgm -> options が解読できません。");

				// The first header without the option prefix ends the loop and is kept for use as
				// the file name.
				if (!header.startsWith("@vol:")) break;

				volumeText = StringManager.trimSpaceTab(header.substring("@vol:".length()));

				text = HgeStatic.getRowScriptDataSource(text);
				if (text == null) throw new RuntimeException("bgm -> options が解読できません。");
			}

			if (text.length() != 0) {
				bgmFileName = header;
			}

			this.bgmContent = bgmFileName;
			// The default volume is 1.0 unless a valid volume option overrides it below.
			this.bgmVolCtrl = 1.0f;

			if (volumeText.length() != 0) {
				try {
					float num_volume;
					// Unparsable text yields -1.0, which fails the range check. The throw is
					// caught just below, so the factor stays 1.0.
					num_volume = StringManager.parseFloat(volumeText, -1.0f);
					if (num_volume >= 0.0f && num_volume <= 100.0f) {
						// The percentage is mapped to a factor, e.g. "50" gives 0.5 and "150" is
						// rejected.
						this.bgmVolCtrl = num_volume / 100.0f;
					}
					else {
						throw new RuntimeException("playbgm -> volume の記述が不正です。");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void clear()
	{
		this.reader = null;
		this.contentName = null;
	}

	public HgeCgmode()
	{
	}

	public boolean setScriptContent(String cgmodeContentName)
	{
		clear();

		boolean isOpened = false;

		try {
			// Only "nanohadx" and "HGE100" are accepted; any other value throws and the load
			// fails.
			final String gameEngine = HgeStatic.gameEngine;

			CgmodeScriptReader cgr = new CgmodeScriptReader();
			// Assigned before loading so the reader can be inspected, but clear() drops it again
			// on failure.
			this.reader = cgr;

			if (gameEngine.equals("nanohadx")) {
				isOpened = cgr.NANOHADX(cgmodeContentName);
			}
			else if (gameEngine.equals("HGE100")) {
				isOpened = cgr.HGE100(cgmodeContentName);
			}
			else {
				throw new RuntimeException("GameEngine is unknown");
			}

			if (isOpened) {
				this.contentName = cgmodeContentName;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpened) {
			clear();
		}

		return isOpened;
	}

	public String getScriptContentName()
	{
		if (this.reader == null) return null;
		return this.contentName;
	}

	public String getBgmContent()
	{
		if (this.reader == null) return null;
		return this.reader.bgmContent;
	}

	public Float getBgmVolCtrl()
	{
		if (this.reader == null) return null;
		return this.reader.bgmVolCtrl;
	}

	public ArrayList<String> getImageContents()
	{
		if (this.reader == null) return null;
		// Returns the reader's own list, not a copy, so changes by the caller affect this object.
		return this.reader.imageContents;
	}
}
