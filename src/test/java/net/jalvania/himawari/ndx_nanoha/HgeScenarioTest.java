/*
 * Robolectric tests of HgeScenario under HGE100. Each script is decoded from ASCII bytes.
 * setEventIndex then moves to an event index, and the getters report the page that runs from there
 * to the next stop. The trailing comments give the event indices each script line produces, which
 * is where the later indices come from. The tests cover pages that end at a pause, a title or a
 * scenario row, an inline call, window clearing, and a bad title row that is logged and skipped.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** HgeScenario (HGE100): decoding a script and walking it page by page. */
@RunWith(RobolectricTestRunner.class)
public class HgeScenarioTest {

	/**
	 * Sets the static engine settings the decoder reads; the script itself is given as ASCII
	 * bytes.
	 */
	private static HgeScenario decode(String script) {
		HgeStatic.gameEngine = "HGE100";
		HgeStatic.textStreamEncoding = "MS932";
		HgeStatic.fileStreamBufferSize = 8192;
		HgeScenario scenario = new HgeScenario();
		assertTrue(scenario.openInputStream(new ByteArrayInputStream(script.getBytes(StandardCharsets.US_ASCII))));
		assertTrue(scenario.decodeScript());
		return scenario;
	}

	@Test
	public void pagesEndAtPauseTitleOrScenarioAndInlineCalls() {
		HgeScenario s = decode(String.join("\n",
				"image @flash image/a.png",   // 0
				"bgm @vol:50 bgm/a.wav",      // 1
				"msgn one",                   // 2
				"msg \" two \"",              // 3, 4
				"voice voice/v.wav",          // 5
				"call *sub",                  // 6
				"pause @msg:return",          // 7, 8
				"msg three",                  // 9, 10
				"flgset cleared",             // 11
				"title *menu",                // 12
				"image @blank",               // 13
				"bgm @stop",                  // 14
				"scenario scenario/next.txt", // 15
				"msg last",                   // 16, 17
				"*sub",
				"msg sub",
				"lbbtn @img:lb @prs:lb_prs title *menu",
				"rbbtn scenario scenario/next.txt"));

		assertTrue(s.setEventIndex(0));
		// The first page runs to the pause at index 7 and takes in the call to *sub on the way.
		assertEquals(Integer.valueOf(7), s.getPauseIndex());
		assertEquals("image/a.png", s.getImageName());
		assertTrue(s.getImageFlash());
		assertEquals("bgm/a.wav", s.getPlayBgmName());
		assertTrue(s.getPlayBgmLoop());
		assertEquals(0.5f, s.getPlayBgmVolCtrl(), 0f);
		// msgn one ends without a line break, the quoted msg keeps its spaces, and *sub's msg
		// joins the same page through the call.
		assertEquals("one two \nsub\n", s.getMessage());
		assertEquals("voice/v.wav", s.getVoiceName());
		assertEquals("lb", s.getLbButton().imageKey);
		assertEquals("lb_prs", s.getLbButton().pressImgKey);
		assertEquals(HgeScenario.ScriptType.OPEN_TITLE, s.getLbButton().scriptType);
		assertEquals("menu", s.getLbButton().scriptContent);
		assertEquals(HgeScenario.ScriptType.OPEN_SCENARIO, s.getRbButton().scriptType);
		assertEquals("scenario/next.txt", s.getRbButton().scriptContent);
		// A page that ends at a pause has no script to open.
		assertNull(s.getScriptType());

		assertTrue(s.setEventIndex(8)); // the page after pause @msg:return starts on a new line
		assertEquals("\nthree\n", s.getMessage());
		assertEquals(Arrays.asList("cleared"), s.getSaveFlags());
		assertNull(s.getVoiceName());
		assertNull(s.getImageName());
		// This page ends at the title row, index 12, which names the script to open.
		assertEquals(Integer.valueOf(12), s.getPauseIndex());
		assertEquals(Integer.valueOf(HgeScenario.ScriptType.OPEN_TITLE), s.getScriptType());
		assertEquals("menu", s.getScriptContent());

		// Index 13 is the first event after the title row.
		assertTrue(s.setEventIndex(13));
		assertTrue(s.getImageClear());
		assertTrue(s.getStopBgm());
		// A page with no msg gives a null message, not an empty one.
		assertNull(s.getMessage());
		assertEquals(Integer.valueOf(15), s.getPauseIndex());
		assertEquals(Integer.valueOf(HgeScenario.ScriptType.OPEN_SCENARIO), s.getScriptType());
		assertEquals("scenario/next.txt", s.getScriptContent());

		assertTrue(s.setEventIndex(16)); // the end of the script: no pause
		assertEquals("last\n", s.getMessage());
		assertNull(s.getPauseIndex());
	}

	@Test
	public void clearEmptiesTheWindowText() {
		HgeScenario s = decode(String.join("\n",
				"msg kept",            // 0, 1
				"pause @msg:clear",    // 2, 3
				"msg gone",            // 4, 5
				"msg @clear",          // 6
				"msg @clear fresh",    // 7, 8, 9
				"pause"));             // 10
		assertTrue(s.setEventIndex(0));
		assertFalse(s.getMessageClear());
		assertEquals("kept\n", s.getMessage());
		// Index 3 follows pause @msg:clear, so the clear flag is set, and msg @clear wipes "gone",
		// leaving only "fresh".
		assertTrue(s.setEventIndex(3));
		assertTrue(s.getMessageClear());
		assertEquals("fresh\n", s.getMessage());
		assertEquals(Integer.valueOf(10), s.getPauseIndex());
	}

	@Test
	public void aHarmlessMistakeIsLoggedAndSkipped() {
		ShadowLog.clear();
		HgeScenario s = decode(String.join("\n",
				"msg before",
				"title menu",
				"pause inside",
				"msg after",
				"pause"));
		// The title row lacks the * label, so the debug list marks it as an error.
		assertTrue(s.getDebugEventList().toString().contains("[ERROR]  title menu"));
		assertTrue(s.setEventIndex(0));
		// The page runs past both the bad title row and pause inside, so both messages join it.
		assertEquals("before\nafter\n", s.getMessage());
		assertNull(s.getScriptType());
		assertEquals(Integer.valueOf(6), s.getPauseIndex());
		// Exactly one HgeScenario error log names the title row.
		long errors = ShadowLog.getLogsForTag("HgeScenario").stream()
				.filter(log -> log.type == Log.ERROR && log.msg.contains("title menu")).count();
		assertEquals(1, errors);
	}
}
