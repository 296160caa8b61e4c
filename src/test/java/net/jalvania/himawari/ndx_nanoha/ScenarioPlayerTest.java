/*
 * Plays the bundled scenario/main.txt from a new game, one page per tap, and checks text, picture,
 * BGM, voice and flags through the private fields of T07_ScenarioPlayer. newGame taps through *top
 * and *menu to reach page 1, and the later taps follow the script in order, so each assertion
 * depends on the ones before it. The second test covers the auto-mode button, the options menu,
 * the LB and RB buttons and the back key.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A new game from the title plays scenario/main.txt in T07, page by page, and returns to the title. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioPlayerTest {

	/**
	 * The first tap moves the title from *top to *menu; the tap at y 88 is the new-game touch.
	 */
	private static T07_ScenarioPlayer newGame(AppHost host) {
		host.waitMs(1500).tap(160, 240).waitMs(1500).tap(160, 88).waitMs(500);
		return (T07_ScenarioPlayer) host.top();
	}

	/**
	 * The return type is taken from the assignment, so callers read a typed field without a cast.
	 */
	private static <T> T field(Object object, String name) {
		return ReflectionHelpers.getField(object, name);
	}

	private static String text(T07_ScenarioPlayer t07) {
		return ReflectionHelpers.<HgeTextSwitcher>getField(t07, "messageText").getText();
	}

	private static String picture(T07_ScenarioPlayer t07) {
		return ReflectionHelpers.<HgeImageSwitcher>getField(t07, "mainImage").getCurrentContentName();
	}

	/** The BGM that HgeMediaManager has open, or null when it is not playing. */
	private static String bgm(T07_ScenarioPlayer t07) {
		HgeMediaManager media = field(t07, "hgeMedia");
		// The name is read only while playing, so a stopped player gives null and not the last
		// opened name.
		return media.isPlaying() ? ReflectionHelpers.<HgeContentsManager>getField(media, "content").getName() : null;
	}

	@Test
	public void newGamePlaysThePagesAndReturnsToTheTitle() {
		AppHost host = new AppHost().launch();
		T07_ScenarioPlayer t07 = newGame(host);
		assertEquals("scenario/main.txt", field(t07, "scenarioScriptContent"));
		assertEquals("Hello. This is page 1.\n", text(t07));
		assertEquals("image/bg1.png", picture(t07));
		assertEquals("bgm/scene.wav", bgm(t07));
		assertTrue(ReflectionHelpers.<HgeVoiceManager>getField(t07, "hgeVoice").isPlaying());
		// Both corner buttons are shown on page 1; the second test taps them.
		assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(t07, "customLbButton").getVisibility());
		assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(t07, "customRbButton").getVisibility());

		// The call *common row adds a line to page 2's text.
		host.tap(160, 240);
		assertEquals("Hello. This is page 1.\n\nPage 2: msgn keeps the line open, and msg ends it.\n"
				+ "(this line is inserted by call *common)\n", text(t07));
		// Page 2 changes the BGM to bgm/title.wav.
		assertEquals("bgm/title.wav", bgm(t07));

		host.tap(160, 240).waitMs(500); // a tap right after a page is taken
		assertSame(t07, host.top()); // "title menu" lacks its star: skipped, the page is shown
		assertEquals("Page 3: window cleared, picture flashed.\n", text(t07));
		assertEquals("image/bg2.png", picture(t07));
		// Page 3 sets the voice volume to 0.5 and the flag "cleared".
		assertEquals(0.5f, (Float) field(t07, "scenarioSaveVoiceVolCtrl"), 0f);
		assertTrue(HgeStatic.getEventSaveFlag("cleared"));

		// Page 4 blanks the picture and stops the music, so both helpers return null.
		host.tap(160, 360).waitMs(1500);
		assertEquals("Page 4: blank picture, music stopped.\n", text(t07));
		assertNull(picture(t07));
		assertNull(bgm(t07));

		// The history dialog holds the text of the earlier pages.
		host.tap(300, 20).waitMs(200); // the message-history button
		String history = String.join("\n", host.dialogTexts());
		// The history text is the failure message, to show what was there.
		assertTrue(history, history.contains("Page 2: msgn") && history.contains("Page 4: blank picture"));
		// Back closes the dialog, and the tap at the top centre leads on to scenario/next.txt in a
		// new activity.
		host.back().tap(160, 20).waitMs(2500);
		T07_ScenarioPlayer next = (T07_ScenarioPlayer) host.top();
		assertNotSame(t07, next);
		assertEquals("This is scenario/next.txt.\nTap once more to return to the title.\n", text(next));
		assertTrue(HgeStatic.getEventSaveFlag("visited_next"));

		host.tap(160, 240).waitMs(1500);
		assertTrue(host.top() instanceof T03_TitleScreen);
		// The script reached its end, so no resume save is left.
		assertFalse(T07_ScenarioPlayer.isResumeSaved()); // the script has ended: nothing to resume
	}

	@Test
	public void buttonsMenuAndBackKey() {
		AppHost host = new AppHost().launch();
		T07_ScenarioPlayer t07 = newGame(host);
		ImageButton auto = field(t07, "autoModeButton");
		Object autoMode = field(t07, "autoMode");
		// A 100 ms base time and no time per character make auto mode advance soon after the voice
		// ends.
		HgeStatic.messageTextAutoModeBaseTime = 100L;
		HgeStatic.messageTextAutoModeCharTime = 0L;
		host.tap(20, 20);
		assertTrue((Boolean) field(autoMode, "f_playing"));
		// The icon is compared by identity with the cached "on" bitmap, so the button must use
		// that exact cached object.
		assertSame(ReflectionHelpers.getStaticField(HgeStatic.class, "cache_btnAutoModeOnBitmap"),
				((BitmapDrawable) auto.getDrawable().getCurrent()).getBitmap());
		// Polls, for at most 100 waits of 200 ms, until scenarioSavePauseIndex is no longer 8.
		for (int i = 0; i < 100 && (Integer) field(t07, "scenarioSavePauseIndex") == 8; i++) host.waitMs(200);
		assertTrue(text(t07), text(t07).contains("Page 2:")); // on by itself once the voice has ended
		host.tap(20, 20);
		assertFalse((Boolean) field(autoMode, "f_playing"));
		assertSame(ReflectionHelpers.getStaticField(HgeStatic.class, "cache_btnAutoModeOffBitmap"),
				((BitmapDrawable) auto.getDrawable().getCurrent()).getBitmap());

		// Continue only closes the menu, with no dialog.
		host.menu().click("Continue");
		assertNull(host.dialog());
		host.menu().click("Screen orientation").click("Portrait").click("OK");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, t07.getRequestedOrientation());
		host.menu().click("Back to title");
		assertTrue(host.dialogTexts().contains("Back to the title?"));
		// Back to title asks for a confirmation first; Yes is the step that switches the screen.
		host.click("Yes").waitMs(1500);
		assertTrue(host.top() instanceof T03_TitleScreen);

		newGame(host);
		host.tap(20, 450).waitMs(1500); // LB: title *menu
		assertTrue(host.top() instanceof T03_TitleScreen);
		t07 = (T07_ScenarioPlayer) host.tap(160, 88).waitMs(500).top(); // the title is at *menu already
		// The RB button opens the next scenario in a new activity.
		host.tap(300, 450).waitMs(1500); // RB: scenario scenario/next.txt
		assertEquals("scenario/next.txt", field(host.top(), "scenarioScriptContent"));
		assertNotSame(t07, host.top());
		// Back from that scenario goes straight to the title.
		host.back().waitMs(1500);
		assertTrue(host.top() instanceof T03_TitleScreen);
	}
}
