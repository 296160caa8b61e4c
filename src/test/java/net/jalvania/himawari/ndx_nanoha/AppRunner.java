package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as a user would, step by step.
 *   mvn -q test -Dtest=AppRunner -Dsteps="wait 2000; tap 160 240; back; menu; click Quit"
 * Steps: wait MS, tap X Y, click TEXT, back, menu. After the launch and after each step it writes
 * target/shots/NN.png and prints the current activity, dialog texts and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost().launch();
		report(host, 0, "launch");
		// Steps are split on ';'; empty ones, such as after a trailing ';' or with no property,
		// are skipped and take no number.
		String[] steps = System.getProperty("steps", "").split(";");
		int n = 0;
		for (String step : steps) {
			// At most two parts, so a click text keeps its spaces, as in "click Back to title".
			String[] words = step.trim().split("\\s+", 2);
			switch (words[0]) {
			case "": continue;
			case "wait": host.waitMs(Long.parseLong(words[1])); break;
			case "tap":
				String[] xy = words[1].split("\\s+");
				host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "click": host.click(words[1]); break;
			case "back": host.back(); break;
			case "menu": host.menu(); break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
			// Shots after launch's 00 are numbered from 01; an unknown step throws and ends the
			// run.
			report(host, ++n, step.trim());
		}
	}

	private static void report(AppHost host, int n, String step) throws Exception {
		Activity top = host.top();
		System.out.println("[" + n + "] " + step + " -> activity: "
				+ (top == null ? "(app ended)" : top.getClass().getSimpleName())
				+ ", dialog: " + host.dialogTexts() + ", toasts: " + host.takeToasts());
		host.screenshot(new File(String.format("target/shots/%02d.png", n)));
	}
}
