/*
 * Robolectric tests of the CG gallery. galleryFromTitle drives the app through AppHost and sets
 * the cleared flag so the title's menu shows the CG button. It opens the gallery and checks the
 * first picture and the looping gallery BGM. It then leaves the gallery three ways: tapping past
 * the last picture, pressing back past the first, and choosing the options menu's Back to title.
 * After each exit it checks that the title resumed unchanged. The other tests decode gallery
 * scripts written to a temporary game directory, and check that a script with no pictures ends in
 * the read-error dialog with no BGM.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.jalvania.himawari.shared.MediaPlayerManager;

/** The CG gallery (T05_CgmodePlayer + HgeCgmode), opened from the title's cgmode touch. */
@RunWith(RobolectricTestRunner.class)
public class CgmodePlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Toast texts shown at the two ends of the picture list.
	 */
	private static final String LAST = "This is the last picture.";
	private static final String FIRST = "This is the first picture.";

	/** From the title's *menu, taps the CG button (rect (40,220,279,279) of the 320x480 title). */
	private static T05_CgmodePlayer openGallery(AppHost host) {
		// The wait lets the gallery activity start and load its first picture before the check.
		host.tap(160, 245).waitMs(2500);
		assertTrue(host.top() instanceof T05_CgmodePlayer);
		return (T05_CgmodePlayer) host.top();
	}

	private static String picture(Activity cg) {
		return ((HgeImageSwitcher) ReflectionHelpers.getField(cg, "cgmodeImage")).getCurrentContentName();
	}

	private static MediaPlayerManager bgm(Activity activity) {
		// Reaches the MediaPlayerManager held inside the activity's hgeMedia field by reflection.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "hgeMedia"), "player");
	}

	/** Back on the title: the same target, picture and BGM as when the gallery was opened. */
	private static void assertTitleResumed(AppHost host) {
		Activity title = host.top();
		assertTrue(title instanceof T03_TitleScreen);
		assertEquals("menu", ReflectionHelpers.getField(title, "titleSaveTarget"));
		assertEquals("boot/title/menu.png", ((HgeImageOverlay) ReflectionHelpers.getField(title, "titleImage")).getCurrentContentName());
		assertEquals("bgm/title.wav", ReflectionHelpers.getField(title, "titleSaveBgmName"));
		assertTrue(bgm(title).isPlaying());
		// 0.7 is the title's own BGM volume, which must come back after the gallery's 0.6.
		assertEquals(0.7f, bgm(title).getVolume(), 0.001f);
	}

	@Test
	public void galleryFromTitle() {
		AppHost host = new AppHost().launch().waitMs(2000);
		assertTrue(HgeStatic.setEventSaveFlag("cleared", true));	// as page 3 of scenario/main.txt does
		host.tap(160, 240).waitMs(1500);	// *top -> *menu, whose CG button now shows

		// first picture, gallery BGM (bgm @vol:60, looping); tap forward, last-picture toast, tap out
		T05_CgmodePlayer cg = openGallery(host);
		assertEquals("image/bg1.png", picture(cg));
		assertTrue(bgm(cg).isPlaying());
		assertTrue(bgm(cg).isLooping());
		assertEquals(0.6f, bgm(cg).getVolume(), 0.001f);
		// A tap on the picture area moves one picture forward.
		host.tap(160, 200).waitMs(1500);
		assertEquals("image/bg2.png", picture(cg));
		// Drops toasts from earlier steps so the next check sees only the last-picture toast.
		host.takeToasts();
		host.tap(160, 200).waitMs(1500);
		assertEquals(Collections.singletonList(LAST), host.takeToasts());
		assertEquals("image/bg2.png", picture(cg));
		// A second tap after the toast leaves the gallery for the title.
		host.tap(160, 200).waitMs(2500);
		assertTitleResumed(host);

		// back key: previous picture, first-picture toast, back out
		cg = openGallery(host);
		assertEquals("image/bg1.png", picture(cg));
		host.tap(160, 200).waitMs(1500);
		host.back().waitMs(1500);
		assertEquals("image/bg1.png", picture(cg));
		host.takeToasts();
		host.back().waitMs(1000);
		assertEquals(Collections.singletonList(FIRST), host.takeToasts());
		// On the first picture, the first back only shows a toast; the gallery stays on top.
		assertSame(cg, host.top());
		host.back().waitMs(2500);
		assertTitleResumed(host);

		// options menu: continue closes it, back to title asks and leaves
		cg = openGallery(host);
		host.menu().waitMs(500);
		assertEquals(Arrays.asList("Menu", "Continue", "Screen orientation", "Back to title"), host.dialogTexts());
		host.click("Continue").waitMs(500);
		// Continue closes the menu dialog entirely.
		assertNull(host.dialog());
		host.tap(160, 200).waitMs(1500);
		assertEquals("image/bg2.png", picture(cg));
		host.menu().waitMs(500);
		host.click("Back to title").waitMs(500);
		// Back to title asks for confirmation, and Yes leaves.
		host.click("Yes").waitMs(2500);
		assertTitleResumed(host);
	}

	private HgeCgmode decode(String script) throws Exception {
		// The script goes into the temporary folder, which the test below makes the game
		// directory.
		Files.write(new File(folder.getRoot(), "cg.txt").toPath(), script.getBytes(StandardCharsets.US_ASCII));
		HgeCgmode cgmode = new HgeCgmode();
		assertTrue(cgmode.setScriptContent("cg.txt"));
		return cgmode;
	}

	@Test
	public void decodesPictureRowsAndBgmRow() throws Exception {
		// Static engine state is reset and pointed at the temporary folder, so setScriptContent
		// finds cg.txt there.
		HgeStatic.context = RuntimeEnvironment.getApplication();
		HgeStatic.clear();
		HgeStatic.gameEngine = "HGE100";
		HgeStatic.gameDirectory = folder.getRoot();	// external lookup: gameDirectory/<name>

		// one picture per row (its first word), comments and empty rows skipped; the last bgm row wins
		HgeCgmode cgmode = decode("// gallery\nbgm bgm/a.wav\n\n  image/p1.png  ignored words\n"
				+ "image/p2.png // note\nbgm @vol:60 bgm/b.wav\n");
		assertEquals(Arrays.asList("image/p1.png", "image/p2.png"), cgmode.getImageContents());
		assertEquals("bgm/b.wav", cgmode.getBgmContent());
		// @vol:60 becomes a volume factor of 0.6.
		assertEquals(0.6f, cgmode.getBgmVolCtrl(), 0.0001f);

		// @vol outside 0..100 keeps 100 %; no bgm row means no BGM
		cgmode = decode("bgm @vol:150 bgm/c.wav\nimage/p1.png\n");
		assertEquals("bgm/c.wav", cgmode.getBgmContent());
		// 150 lies outside 0..100, so the factor stays 1.0.
		assertEquals(1.0f, cgmode.getBgmVolCtrl(), 0.0001f);
		assertNull(decode("image/p1.png\n").getBgmContent());

		// a missing script is not decoded
		assertFalse(new HgeCgmode().setScriptContent("missing.txt"));
	}

	@Test
	public void scriptWithoutPicturesIsScriptDecodeError() throws Exception {
		AppHost host = new AppHost().launch().waitMs(2000);
		Files.write(new File(folder.getRoot(), "empty.txt").toPath(),
				"// no pictures\nbgm @vol:60 bgm/title.wav\n".getBytes(StandardCharsets.US_ASCII));
		HgeStatic.gameDirectory = folder.getRoot();

		Activity app = host.top();
		// The gallery is started directly, with openStyle New and the empty script, not from the
		// title.
		Intent intent = new Intent(app, T05_CgmodePlayer.class)
				.putExtra(app.getString(R.string.t05_intentExtra_openStyle), app.getString(R.string.app_string_New))
				.putExtra(app.getString(R.string.t05_intentExtra_scriptContent), "empty.txt");
		ActivityController<T05_CgmodePlayer> controller = Robolectric.buildActivity(T05_CgmodePlayer.class, intent).setup();
		// Window focus and an idle looper let the decode run and show its error dialog.
		controller.windowFocusChanged(true);
		ShadowLooper.idleMainLooper();

		List<String> texts = host.dialogTexts();
		assertTrue(texts.toString(), texts.contains("The script could not be read."));
		assertFalse(bgm(controller.get()).isPlaying());
	}
}
