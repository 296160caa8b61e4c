/*
 * Drives the title screen of the bundled game the way a user would, with taps, a held touch, the
 * back key and the options menu. The state is read through private fields of T03_TitleScreen: the
 * current label, the decoded HgeTitle, the overlay picture and the sound player. Sounds are
 * counted from Robolectric's record of SoundPool.play calls, so each count is cumulative over the
 * test. The other tests check that the chosen orientation carries over to the scenario screen and
 * that the quit touch ends the app.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The title screen of the bundled game as a user uses it (boot/title.txt: *top, then *menu). */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

	// screen y of the *menu buttons: base rows 60, 300 and 380 scaled by 470/480; x 160 is inside them
	private static final float NEW_GAME = 88, MUSIC_OFF = 323, QUIT = 401;

	@Test
	public void touchesSoundsPressedPicturesFlagsBackKeyAndOptionsMenu() {
		AppHost host = new AppHost().launch().waitMs(1000);
		T03_TitleScreen title = (T03_TitleScreen) host.top();
		HgeImageOverlay picture = ReflectionHelpers.getField(title, "titleImage");
		// The title opens at *top.
		assertEquals("top", target(title));

		host.tap(160, 240).waitMs(800);                       // touch (*) @se:click goto *menu
		assertEquals("menu", target(title));
		assertEquals("boot/title/menu.png", picture.getCurrentContentName());
		// One sound plays, from the @se:click on the *top touch.
		assertEquals(1, playedSounds(title));
		assertEquals(3, hgeTitle(title).getInputTouchSize()); // @flg:resume and @flg:cleared are hidden

		// The down and up events are sent separately, because a tap would send both at once and
		// the pressed picture could not be seen.
		View root = title.getWindow().getDecorView();           // hold "music off": its pressed picture shows
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, MUSIC_OFF, 0));
		host.waitMs(100);
		Bitmap overlay = picture.getCurrentOverlayBitmap();
		// While the finger is down, the overlay has a non-zero pixel inside the button at x 157.
		assertNotEquals(0, overlay.getPixel(157, (int) MUSIC_OFF));
		assertEquals(1, playedSounds(title));                 // the sound comes on release
		// The release uses the same down time, so it ends the same gesture.
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 160, MUSIC_OFF, 0));
		host.waitMs(1500);
		// After release the pressed picture is cleared and the click sound plays.
		assertEquals(0, overlay.getPixel(157, (int) MUSIC_OFF));
		assertEquals(2, playedSounds(title));
		assertEquals("menu", target(title));                  // *quiet: bgm @stop, goto *menu
		// The *quiet target stopped the title's BGM.
		assertFalse(((HgeMediaManager) ReflectionHelpers.getField(title, "hgeMedia")).isPlaying());

		// The flag is set before going back to *top, so the next *menu selection shows the CG
		// touch.
		HgeStatic.setEventSaveFlag("cleared", true);
		host.back().waitMs(800);                              // key [back] @se:click goto *top
		assertEquals("top", target(title));
		// The back key's row also plays a click, so three sounds are counted.
		assertEquals(3, playedSounds(title));
		host.tap(160, 240).waitMs(800);
		assertEquals(4, hgeTitle(title).getInputTouchSize()); // the CG button shows once its flag is set

		// Continue closes the menu without a dialog.
		host.menu().click("Continue").waitMs(100);
		assertNull(host.dialog());
		host.menu().click("Quit");
		// Quit asks for confirmation; only Yes ends the app.
		assertTrue(host.dialogTexts().contains("Quit the app?"));
		host.click("Yes").waitMs(1500);
		assertTrue(host.ended());
	}

	@Test
	public void theChosenOrientationIsKeptForTheNextScreen() {
		AppHost host = new AppHost().launch().waitMs(1000);
		T03_TitleScreen title = (T03_TitleScreen) host.top();
		host.menu().click("Screen orientation").click("Landscape").click("OK");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, title.getRequestedOrientation());
		// The choice is kept in the static AppMain.screenOrientation, where the next screen can
		// read it.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppMain.screenOrientation);

		host.tap(160, 240).waitMs(800).tap(160, NEW_GAME).waitMs(1500);
		assertTrue(host.top() instanceof T07_ScenarioPlayer);
		// The scenario screen requests the same landscape orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.top().getRequestedOrientation());
	}

	@Test
	public void aQuitTouchEndsTheApp() {
		AppHost host = new AppHost().launch().waitMs(1000);
		// From *menu, the touch at y 401 quits the app with no confirm dialog.
		host.tap(160, 240).waitMs(800).tap(160, QUIT).waitMs(1500);
		assertTrue(host.ended());
	}

	private static String target(T03_TitleScreen title) {
		return ReflectionHelpers.getField(title, "titleSaveTarget");
	}

	private static HgeTitle hgeTitle(T03_TitleScreen title) {
		return ReflectionHelpers.getField(title, "hgeTitle");
	}

	/** SoundPool.play calls recorded by Robolectric for the title's HgeSoundManager. */
	private static int playedSounds(T03_TitleScreen title) {
		// The title's sound manager holds a wrapper in soundPool, and that wrapper holds the
		// Android SoundPool.
		Object manager = ReflectionHelpers.getField(ReflectionHelpers.getField(title, "hgeSound"), "soundPool");
		SoundPool pool = ReflectionHelpers.getField(manager, "soundPool");
		// Robolectric's shadow keeps a list of play calls; its size counts every sound played so
		// far.
		return ReflectionHelpers.<List<?>>getField(shadowOf(pool), "playedSounds").size();
	}
}
