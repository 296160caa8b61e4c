/*
 * Robolectric tests of app start-up. A launch through AppHost walks AppMain, the game selector and
 * the title screen, and loads the bundled game. A selector that is paused as its load ends must
 * load again when resumed and finish with RESULT_OK. A package whose property.txt lacks the
 * required key must show the unknown-error dialog, whose quit button ends the app. That broken
 * package is a copy of the built resource archive with one asset replaced, read through a context
 * that returns the copy's resources.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startLoadsTheBundledGameAndShowsTheTitle() {
		// launch already waits 500 ms; the extra 1500 ms lets the selector's load run and the
		// title screen open.
		AppHost host = new AppHost().launch().waitMs(1500);

		assertEquals(Arrays.asList("AppMain", "T02_GameSelector", "T03_TitleScreen"), host.started);
		assertEquals("hge_minimal", HgeStatic.gameReferenceKey);
		HgeImageOverlay titleImage = ReflectionHelpers.getField(host.top(), "titleImage");
		assertEquals("boot/title/top.png", titleImage.getCurrentContentName());
		HgeMediaManager hgeMedia = ReflectionHelpers.getField(host.top(), "hgeMedia");
		assertTrue(hgeMedia.isPlaying());
	}

	@Test
	public void leavingAsTheLoadEndsLoadsAgainOnReturn() throws Exception {
		Robolectric.buildActivity(AppMain.class).setup();
		// The selector is driven by hand rather than through AppHost, so its pause and resume can
		// be placed against the end of the load.
		ActivityController<T02_GameSelector> controller = Robolectric.buildActivity(T02_GameSelector.class)
				.create().start().postCreate(null).resume().visible();
		T02_GameSelector selector = controller.get();
		selector.onWindowFocusChanged(true);
		Thread.sleep(1000);	// the load ends; its callback waits on the main looper

		controller.pause();	// Home
		ShadowLooper.idleMainLooper();
		assertFalse(selector.isFinishing());
		controller.resume();
		selector.onWindowFocusChanged(true);
		// Polls up to 50 times at 100 ms each, about five seconds, for the resumed selector to
		// finish.
		for (int i = 0; i < 50 && !selector.isFinishing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals("hge_minimal", HgeStatic.gameReferenceKey);
	}

	@Test
	public void missingMandatoryPropertyShowsTheUnknownErrorAndQuitEndsTheApp() throws Exception {
		AppHost host = new AppHost().start();
		// The context is swapped after start() but before any wait, so AppMain exists but the
		// selector's load reads the broken property.txt.
		HgeStatic.context = withPropertyTxt(HgeStatic.context, "game_reference_key broken\n");
		host.waitMs(1500);

		assertEquals("T02_GameSelector", host.top().getClass().getSimpleName());
		assertTrue(host.dialogTexts().contains(host.top().getString(R.string.app_dialogMessage_unknownError)));
		host.click(host.top().getString(R.string.app_dialogButton_quit)).waitMs(500);
		assertTrue(host.ended());
	}

	/** The app's context over a copy of its package whose property.txt holds only this text. */
	private static ContextWrapper withPropertyTxt(android.content.Context app, String propertyTxt) throws Exception {
		File apk = File.createTempFile("broken", ".ap_");
		apk.deleteOnExit();
		// Copies every entry of the built resource package and replaces only the contents of
		// assets/property.txt.
		try (ZipFile in = new ZipFile("target/resources.ap_");
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals("assets/property.txt")) {
					out.write(propertyTxt.getBytes("US-ASCII"));
				} else {
					try (InputStream data = in.getInputStream(entry)) {
						data.transferTo(out);
					}
				}
			}
		}
		// The AssetManager constructor and addAssetPath are hidden API, so reflection builds one
		// over the copy.
		AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
		Resources appResources = app.getResources();
		Resources resources = new Resources(assets, appResources.getDisplayMetrics(), appResources.getConfiguration());
		// Only getResources is overridden: assets come from the copy, and everything else goes to
		// the app's context.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}
}
