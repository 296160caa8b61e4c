/*
 * Checks that HgeTitle decodes the bundled boot/title.txt into labelled targets, each with BGM, an
 * image, touch rectangles and key bindings. setUp launches the app first so that the precache and
 * flag lists exist, then calls decodeScript once. The tests select a target with setEventTarget or
 * setInputTarget and read the getters that a title screen uses. addRow uses reflection to feed
 * extra touch or key rows into a private target "t", so that malformed rows can be checked one by
 * one.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.KeyEvent;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** How HgeTitle decodes a title script (game-format.md section 4), on the bundled boot/title.txt. */
@RunWith(RobolectricTestRunner.class)
public class HgeTitleTest {

	private HgeTitle title;

	@Before
	public void decodeTheBundledTitle() {
		// decodeScript runs after launch because the title rows refer to flags and precaches that
		// the launch loads.
		new AppHost().launch();    // loads the bundled game: precaches.txt and flags.txt
		title = new HgeTitle();
		// Each test relies on this decode; every target getter below reads the result.
		assertTrue(title.decodeScript());
	}

	@Test
	public void targetsRunTheirRowsAndFollowGoto() {
		assertTrue(title.setEventTarget(""));           // the rows before the first label, then goto *top
		assertEquals("top", title.getTarget());
		assertEquals("bgm/title.wav", title.getPlayBgmName());
		assertEquals(0.7f, title.getPlayBgmVolCtrl(), 1e-6f);
		assertEquals("title/top.png", title.getImageName());
		assertEquals(0, title.getInputTouchIndex(5000, 5000)); // touch (*) is the whole screen
		int back = title.getInputKeyIndex(KeyEvent.KEYCODE_BACK);
		// At *top the back key is bound to quit.
		assertEquals(HgeTitle.Command.QUITGAME, title.getInputKeyCommand(back));

		assertTrue(title.setEventTarget("quiet"));      // bgm @stop, goto *menu
		assertEquals("menu", title.getTarget());
		// After bgm @stop the target reports a stop and no BGM name to play.
		assertTrue(title.getStopBgm());
		assertNull(title.getPlayBgmName());
		assertEquals("title/menu.png", title.getImageName());

		// A label that is not in the script is refused.
		assertFalse(title.setEventTarget("nowhere"));
	}

	@Test
	public void touchRectanglesOptionsAndFlags() {
		assertTrue(title.setEventTarget("menu"));
		assertEquals(3, title.getInputTouchSize());      // @flg:resume (nothing saved) and @flg:cleared hidden
		assertEquals(new RectF(40, 60, 280, 120), title.getInputTouchRectF(0)); // inclusive (l,t,r,b)
		assertEquals("title/btn_prs.png", title.getInputTouchPressImage(0));
		assertEquals("click", title.getInputTouchSoundKey(0));
		assertEquals(HgeTitle.Command.OPEN_SCENARIO, title.getInputTouchCommand(0));
		assertEquals("scenario/main.txt", title.getInputTouchCmdContent(0));
		assertEquals(HgeTitle.Command.GOTO_TARGET, title.getInputTouchCommand(1));
		assertEquals("quiet", title.getInputTouchCmdContent(1));
		assertEquals(HgeTitle.Command.QUITGAME, title.getInputTouchCommand(2));
		// The precache map is keyed by the touch rectangle and gives the picture shown for that
		// button.
		assertEquals("title/btn_quit.png", title.getInputTouchImagePrecaches().get(title.getInputTouchRectF(2)));
		// Only the sound keys used by the current target are precached.
		assertEquals(Map.of("click", "se/click.wav"), title.getSoundPrecaches());
		int back = title.getInputKeyIndex(KeyEvent.KEYCODE_BACK);
		assertEquals("click", title.getInputKeySoundKey(back));
		// On *menu the back key plays a click and goes to *top.
		assertEquals("top", title.getInputKeyCmdContent(back));

		// Touch visibility is settled when a target is selected, so setting the flag takes effect
		// only after *menu is selected again.
		HgeStatic.setEventSaveFlag("cleared", true);
		assertTrue(title.setInputTarget("menu"));
		assertEquals(4, title.getInputTouchSize());
		// Indexes count only the visible touches, so showing the gallery touch changes which touch
		// index 1 names.
		assertEquals(HgeTitle.Command.OPEN_CGMODE, title.getInputTouchCommand(1));
		assertEquals("cg/gallery.txt", title.getInputTouchCmdContent(1));
	}

	@Test
	public void badRectanglesAreDroppedAndUnknownCommandsDoNothing() {
		addRow("touch (10,10,5,20) quit");                 // right < left
		addRow("touch (-1,0,9,9) quit");                   // negative
		addRow("touch (1,2,3) quit");                      // three numbers
		addRow("touch (0,0,9,9) @foo @se:click jump *top"); // unknown option skipped, unknown command
		addRow("touch (20,0,29,9) goto top");              // goto without *
		addRow("touch (30,0,39,9) quit");
		addRow("key [home] quit");                         // only back is a key
		addRow("key [back] scenario x");                   // a key may only goto or quit
		// A touch row whose numbers lack parentheses throws instead of being dropped.
		assertThrows(RuntimeException.class, () -> addRow("touch 0,0,9,9 quit"));

		// Only three of the six touch rows survive: (0,0,9,9), the goto without a star, and
		// (30,0,39,9).
		assertTrue(title.setInputTarget("t"));
		assertEquals(3, title.getInputTouchSize());
		// The point 9.5, 9.5 still hits rectangle 0 although its right and bottom are 9, because
		// the row's bounds are inclusive.
		assertEquals(0, title.getInputTouchIndex(9.5f, 9.5f));
		// This point lay only inside the dropped (10,10,5,20) row, so nothing is hit.
		assertEquals(-1, title.getInputTouchIndex(12, 15));
		assertEquals(HgeTitle.Command.NONE, title.getInputTouchCommand(0));
		assertEquals("click", title.getInputTouchSoundKey(0));
		assertEquals(HgeTitle.Command.NONE, title.getInputTouchCommand(1));
		assertEquals(HgeTitle.Command.QUITGAME, title.getInputTouchCommand(2));
		// The [home] row is dropped and the [back] row is kept, with no command.
		assertEquals(1, title.getInputKeySize());
		assertEquals(HgeTitle.Command.NONE, title.getInputKeyCommand(0));
	}

	/** Decodes one touch or key row into target "t", as decodeScript does for a row of boot/title.txt. */
	private void addRow(String row) {
		// The creator, list and precaches are the same private objects that decodeScript fills, so
		// the rows land in the decoded title under target "t".
		Object creater = ReflectionHelpers.getField(title, "eventListCreater");
		Object list = ReflectionHelpers.getField(title, "eventList");
		Object precaches = ReflectionHelpers.getField(title, "precaches");
		// The parameter types passed are the runtime classes of the fields, so the lookup finds
		// only a method declared with exactly those types.
		ReflectionHelpers.callInstanceMethod(creater, row.startsWith("touch") ? "HGE100_touch" : "HGE100_key",
				ClassParameter.from((Class<Object>) list.getClass(), list),
				ClassParameter.from((Class<Object>) precaches.getClass(), precaches),
				ClassParameter.from(String.class, "t"),
				ClassParameter.from(String.class, row));
	}
}
