package net.jalvania.himawari.ndx_nanoha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric: what Android's activity manager, window manager and
 * input give the app. It launches AppMain, starts each activity that one starts for a result (pausing
 * and stopping the one below), hands a finished activity's result back and resumes the one below, lets
 * time pass on the main looper and the engine's worker threads, and delivers taps and keys to the top
 * window (a showing dialog, else the top activity).
 */
public final class AppHost {

	/**
	 * Every data source reports this duration and no preparation delay, so playback has a length
	 * that ends within ordinary test waits.
	 */
	private static final int MEDIA_DURATION_MS = 1500;

	/**
	 * One activity on the stack with the request code it was started for; -1 marks AppMain, which
	 * was started for no result.
	 */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The last element is the top activity.
	 */
	private final List<Entry> stack = new ArrayList<>();
	/** The simple names of the activities started, in order. */
	public final List<String> started = new ArrayList<>();
	/**
	 * Toasts counted so far, to tell new ones from those already reported.
	 */
	private int toastCount;
	private final List<String> newToasts = new ArrayList<>();

	/**
	 * The provider must be set before any activity plays media, since players created afterwards
	 * take their info from it.
	 */
	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
	}

	/** Starts the app as the launcher does, and lets it settle. */
	public AppHost launch() {
		return start().waitMs(500);
	}

	/** Creates and resumes AppMain only: what it starts comes with the next wait. */
	public AppHost start() {
		push(Robolectric.buildActivity(AppMain.class), -1);
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public boolean ended() {
		return stack.isEmpty();
	}

	/** The dialog shown last that is still showing, or null. */
	public Dialog dialog() {
		// Dismissed dialogs stay in this list, so the search runs from the newest one for one
		// still showing.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** The texts shown in the top dialog, or an empty list. */
	public List<String> dialogTexts() {
		List<String> texts = new ArrayList<>();
		Dialog dialog = dialog();
		if (dialog != null) collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The toasts shown since the last call. */
	public List<String> takeToasts() {
		List<String> toasts = new ArrayList<>(newToasts);
		newToasts.clear();
		return toasts;
	}

	/** Lets ms of time pass: the main looper's clock and, alongside, the engine's worker threads. */
	public AppHost waitMs(long ms) {
		// Steps of 20 ms: 4 ms of real sleep lets worker threads run, then the looper clock moves
		// 20 ms and starts and finishes are applied. Waits round up: 30 ms makes two steps (40
		// ms), 0 makes none.
		for (long t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(4);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps stepping.
				Thread.currentThread().interrupt();
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			pump();
		}
		return this;
	}

	/** A tap at x,y of the top window. */
	public AppHost tap(float x, float y) {
		View root = topRoot();
		if (root == null) return this;
		// x and y are screen coordinates; inside a dialog they are shifted by its centred origin.
		float[] at = toWindow(root, x, y);
		long down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
		root.dispatchTouchEvent(event);
		event.recycle();
		// 60 ms between down and up stays well below the long-press timeout, so the pair counts as
		// a tap.
		waitMs(60);
		event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0);
		root.dispatchTouchEvent(event);
		event.recycle();
		return waitMs(40);
	}

	/** A click on the view of the top window that shows this text. */
	public AppHost click(String text) {
		View view = findText(topRoot(), text);
		if (view == null) throw new IllegalStateException("no view shows \"" + text + "\"");
		// Text views are often not clickable themselves: climb to the nearest clickable ancestor,
		// but stop at a list row.
		while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) {
			view = (View) view.getParent();
		}
		// A list row's click goes through performItemClick so the list's item listener receives
		// its position.
		if (view.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		return waitMs(60);
	}

	public AppHost back() {
		return key(KeyEvent.KEYCODE_BACK);
	}

	public AppHost menu() {
		return key(KeyEvent.KEYCODE_MENU);
	}

	private AppHost key(int keyCode) {
		View root = topRoot();
		if (root == null) return this;
		long down = SystemClock.uptimeMillis();
		root.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
		root.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
		return waitMs(60);
	}

	/** Writes a PNG of the screen: the top activity with a showing dialog centred over it. */
	public void screenshot(File file) throws IOException {
		Activity activity = top();
		if (activity == null) return;
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero size, which a decor not yet laid out has.
		int width = Math.max(1, decor.getWidth());
		int height = Math.max(1, decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawingTimeNow(decor);
		decor.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View dialogDecor = dialog.getWindow().getDecorView();
			drawingTimeNow(dialogDecor);
			// Half-transparent black under the dialog, as the platform dims the window below it.
			canvas.drawColor(Color.argb(128, 0, 0, 0));
			float[] origin = dialogOrigin(dialogDecor);
			canvas.translate(origin[0], origin[1]);
			dialogDecor.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** View animations are drawn at the window's drawing time, which nothing advances here: set it to now. */
	private static void drawingTimeNow(View root) {
		// Null while the view is not attached; then there is nothing to set.
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
	}

	//------------------------------------------------------------------------------------------//

	private void push(ActivityController<? extends Activity> controller, int requestCode) {
		// Platform order: the one below pauses before the new one is created, and stops only after
		// the new one is resumed, visible and focused.
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) below.controller.pause();
		stack.add(new Entry(controller, requestCode));
		started.add(controller.get().getClass().getSimpleName());
		controller.create().start().postCreate(null).resume().visible();
		// Drains what onResume posted before focus arrives.
		ShadowLooper.idleMainLooper();
		controller.windowFocusChanged(true);
		if (below != null) below.controller.stop();
	}

	/** Starts what the top activity asked for, and closes what finished, as the activity manager does. */
	private void pump() {
		// Only the latest toast's text is readable, so if the count jumps from 3 to 5 within one
		// step, one text is recorded.
		int count = ShadowToast.shownToastCount();
		if (count > toastCount) {
			toastCount = count;
			newToasts.add(ShadowToast.getTextOfLatestToast());
		}
		// Loops so a chain settles within one step: a finish can uncover an activity that has
		// itself started or finished.
		while (!stack.isEmpty()) {
			Entry entry = stack.get(stack.size() - 1);
			Activity activity = entry.controller.get();
			ShadowActivity shadow = shadowOf(activity);
			ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
			if (next != null) {
				push(Robolectric.buildActivity(activityClass(next.intent), next.intent), next.requestCode);
			} else if (ReflectionHelpers.<Boolean>getField(activity, "mFinished")) {
				int resultCode = shadow.getResultCode();
				Intent data = shadow.getResultIntent();
				entry.controller.pause().stop().destroy();
				stack.remove(stack.size() - 1);
				// The root finished, so the app has ended and ended() becomes true.
				if (stack.isEmpty()) return;
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
				// Restart, deliver the result, then resume: onActivityResult sees the activity
				// started but not yet resumed.
				below.restart();
				shadowOf(below.get()).callOnActivityResult(entry.requestCode, resultCode, data);
				below.resume();
				ShadowLooper.idleMainLooper();
				below.windowFocusChanged(true);
			} else {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// Only explicit intents work here; an intent without a component fails.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private View topRoot() {
		Dialog dialog = dialog();
		if (dialog != null) return dialog.getWindow().getDecorView();
		Activity activity = top();
		return activity == null ? null : activity.getWindow().getDecorView();
	}

	private float[] dialogOrigin(View dialogDecor) {
		// Centred on the top activity: a 280-wide dialog on a 320-wide screen sits at x = (320 -
		// 280) / 2 = 20.
		View decor = top().getWindow().getDecorView();
		return new float[] {
			(decor.getWidth() - dialogDecor.getWidth()) / 2f,
			(decor.getHeight() - dialogDecor.getHeight()) / 2f };
	}

	private float[] toWindow(View root, float x, float y) {
		Dialog dialog = dialog();
		// Only the dialog's own window is shifted; taps on the activity pass through unchanged.
		if (dialog != null && root == dialog.getWindow().getDecorView()) {
			float[] origin = dialogOrigin(root);
			return new float[] { x - origin[0], y - origin[1] };
		}
		return new float[] { x, y };
	}

	private static View findText(View view, String text) {
		// Depth-first in child order, so the first visible match wins; a hidden view's whole
		// subtree is skipped.
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out, so blank labels never appear in dialogTexts.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
		}
	}
}
