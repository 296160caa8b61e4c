/*
 * Checks HgeStatic's event-flag string and how user preferences are saved and loaded. setUp clears
 * the static state and declares two flags under game key "test". The first test round-trips the
 * flag string and checks the rejected forms. The second saves and reloads preferences, then writes
 * another version number so that the next load falls back to defaults.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

	@Before
	public void setUp() {
		// HgeStatic is static, so it is cleared first to keep earlier tests from leaking flags or
		// settings.
		HgeStatic.clear();
		HgeStatic.context = RuntimeEnvironment.getApplication();
		HgeStatic.gameReferenceKey = "test";
		assertTrue(HgeStatic.addEventSaveFlag("cleared"));
		// A flag name with a space is declared, so the saved string must quote it.
		assertTrue(HgeStatic.addEventSaveFlag("two words"));
	}

	@Test
	public void eventFlagsStringRoundTrip() {
		HgeStatic.setEventSaveFlag("two words", true);
		String saved = HgeStatic.getEventSaveFlagsString();
		// Each flag is saved as its quoted name followed by 0 or 1.
		assertTrue(saved, saved.contains("\"two words\" 1") && saved.contains("\"cleared\" 0"));

		HgeStatic.setEventSaveFlag("two words", false);
		// An undeclared name in the string is ignored, and the string is still accepted.
		assertTrue(HgeStatic.setEventSaveFlagsString(saved + " \"undeclared\" 1"));
		assertTrue(HgeStatic.getEventSaveFlag("two words"));
		assertFalse(HgeStatic.getEventSaveFlag("cleared"));
		assertFalse(HgeStatic.getEventSaveFlag("undeclared"));

		// A value other than 0 or 1 rejects the string, as does a name with no value.
		assertFalse(HgeStatic.setEventSaveFlagsString("\"cleared\" 2"));
		assertFalse(HgeStatic.setEventSaveFlagsString("\"cleared\""));
		// "resume" is reserved, so it cannot be declared as a flag.
		assertFalse("resume is reserved", HgeStatic.addEventSaveFlag("resume"));
	}

	@Test
	public void preferencesOfAnotherVersionAreNotLoaded() {
		HgeStatic.setEventSaveFlag("cleared", true);
		HgeStatic.eventBgmCurrentVolume = 0.5f;
		HgeStatic.saveUserPreferences();
		// Both values are changed after saving, so the load below must restore them.
		HgeStatic.setEventSaveFlag("cleared", false);
		HgeStatic.eventBgmCurrentVolume = 1.0f;

		HgeStatic.loadUserPreferences();
		assertTrue(HgeStatic.getEventSaveFlag("cleared"));
		assertEquals(0.5f, HgeStatic.eventBgmCurrentVolume, 0f);

		// A version number of 1 is written over the saved one, and the next load then ignores the
		// stored values.
		PreferenceManager.getDefaultSharedPreferences(HgeStatic.context).edit()
			.putInt(HgeStatic.getReferenceString(HgeStatic.context, R.string.usr_preferencesVersion), 1).commit();
		// The flag is reset first, so its false value shows the load did not restore the saved
		// true.
		HgeStatic.setEventSaveFlag("cleared", false);
		HgeStatic.loadUserPreferences();
		assertFalse(HgeStatic.getEventSaveFlag("cleared"));
		// The volume goes back to the default, not to the saved 0.5.
		assertEquals(HgeStatic.eventBgmDefaultVolume, HgeStatic.eventBgmCurrentVolume, 0f);
	}
}
