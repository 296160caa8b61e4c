/*
 * Walks the app through leaving a scenario, reopening it from the title's resume touch, and
 * restarting the app. AppHost drives the screens with taps and simulated waits, and the private
 * state of each activity is read through reflection. The resume flag is static state in
 * T07_ScenarioPlayer, and event flags are read from HgeStatic, so each step depends on the ones
 * before it. The second test calls the title's command runner directly, because with nothing saved
 * the resume touch is hidden.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Leaving a scenario keeps its page; the title's resume touch reopens it; flags outlive a restart. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

	private static String text(T07_ScenarioPlayer t07) {
		return ReflectionHelpers.<HgeTextSwitcher>getField(t07, "messageText").getText();
	}

	private static int menuTouches(AppHost host) {
		return ReflectionHelpers.<HgeTitle>getField(host.top(), "hgeTitle").getInputTouchSize();
	}

	@Test
	public void leavingKeepsThePageAndTheResumeTouchReopensIt() {
		// A tap on *top moves the title to *menu, where the touches are counted.
		AppHost host = new AppHost().launch().waitMs(1500).tap(160, 240).waitMs(1500);
		assertEquals(3, menuTouches(host));	// no resume yet: its touch is hidden
		host.tap(160, 88).waitMs(1500);	// new game, page 1
		T07_ScenarioPlayer left = (T07_ScenarioPlayer) host.top();
		// Back leaves the scenario for the title, which opens at *top, so a second tap is needed
		// to reach *menu again.
		host.back().waitMs(2500).tap(160, 240).waitMs(1500);
		assertTrue(host.top() instanceof T03_TitleScreen);
		// The save is held statically, so it outlives the scenario activity that made it.
		assertTrue(T07_ScenarioPlayer.isResumeSaved());
		assertEquals(4, menuTouches(host));

		host.tap(160, 166).waitMs(500);	// @flg:resume scenario @resume
		T07_ScenarioPlayer resumed = (T07_ScenarioPlayer) host.top();
		// Resuming builds a new activity and restores the page, picture, BGM and voice from the
		// save.
		assertNotSame(left, resumed);
		assertEquals("Hello. This is page 1.\n", text(resumed));
		assertEquals("image/bg1.png", ReflectionHelpers.<HgeImageSwitcher>getField(resumed, "mainImage").getCurrentContentName());
		HgeMediaManager bgm = ReflectionHelpers.getField(resumed, "hgeMedia");
		assertTrue(bgm.isPlaying());
		assertEquals("bgm/scene.wav", ReflectionHelpers.<HgeContentsManager>getField(bgm, "content").getName());
		assertTrue(ReflectionHelpers.<HgeVoiceManager>getField(resumed, "hgeVoice").isPlaying());

		// Two taps from page 1 reach page 3, which shows that the resumed player keeps counting
		// pages from where it was left.
		host.tap(160, 240).waitMs(1500).tap(160, 240).waitMs(1500);	// the next taps go on from there
		assertEquals("Page 3: window cleared, picture flashed.\n", text(resumed));

		// the flag set on page 3 is saved, and a new start of the app loads it
		host.back().waitMs(2500);
		// The app is quit through the options menu and its confirm dialog, which also saves the
		// preferences.
		host.menu().click("Quit").click("Yes").waitMs(1500);
		assertTrue(host.ended());
		// A fresh AppHost stands for a new start of the app, so the flag can only come from the
		// saved preferences.
		host = new AppHost().launch().waitMs(1500).tap(160, 240).waitMs(1500);
		assertTrue(HgeStatic.getEventSaveFlag("cleared"));
		assertEquals(5, menuTouches(host));	// resume and the CG gallery
	}

	@Test
	public void withNothingSavedTheResumeCommandShowsAToastAndStays() throws Exception {
		AppHost host = new AppHost().launch().waitMs(1500);
		assertFalse(T07_ScenarioPlayer.isResumeSaved());
		// Any toast from launch is taken first, so the list checked below holds only the toast
		// from this command.
		host.takeToasts();
		Object reader = ReflectionHelpers.getField(host.top(), "eventReader");
		// Running the command that the resume touch holds, with nothing saved, keeps the title on
		// screen.
		ReflectionHelpers.callInstanceMethod(reader, "runCommand",
				ReflectionHelpers.ClassParameter.from(int.class, HgeTitle.Command.OPEN_SCENARIO),
				ReflectionHelpers.ClassParameter.from(String.class, "@resume"));
		host.waitMs(1000);
		assertTrue(host.top() instanceof T03_TitleScreen);
		assertEquals(Collections.singletonList(host.top().getString(R.string.app_toastMessage_noScenarioResume)), host.takeToasts());
	}
}
