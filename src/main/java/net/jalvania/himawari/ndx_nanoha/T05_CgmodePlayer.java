/*
 * Shows the images listed in a script one at a time, with optional looping background music, as a
 * full-screen Activity. A tap moves to the next image and Back moves to the previous one. At
 * either end, a second press fades the screen out and finishes. onStart loads the script text and
 * the current image and music position, either from the launching Intent or from default
 * SharedPreferences; onStop writes them back. onResume turns currentEventType into a resume event,
 * and onWindowFocusChanged sizes the views and calls startEvent. startEvent decodes the script and
 * runs EventReader, which starts the music and/or image work that the event type needs. The nested
 * Dialog class tracks which dialog is open so it can be reopened after recreation.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import net.jalvania.himawari.shared.MathManager;
import net.jalvania.himawari.shared.ToastManager;

public final class T05_CgmodePlayer extends Activity {

	private static final String CLASS_NAME = T05_CgmodePlayer.class.getSimpleName();
	
	/**
	 * Written with the saved state in onStop; onStart ignores the saved values and shows a toast
	 * when the stored version differs from this one.
	 */
	private static final int PREFERENCES_VERSION = 20120311;
	
	/**
	 * Values for currentEventType. onResume maps NONE to CREATE, UPDATE to RESUME_UPDATE (290) and
	 * PAUSE to RESUME. The image-step methods set UPDATE, and EventReader.refreshComplete sets
	 * PAUSE once no image load is pending.
	 */
	private static final int EVENT_NONE = 0;
	private static final int EVENT_CREATE = 100;
	private static final int EVENT_RESUME = 200;
	private static final int EVENT_RESUME_UPDATE = EVENT_RESUME + 90;
	private static final int EVENT_UPDATE = 300;
	private static final int EVENT_PAUSE = 900;
	
	// view id of the cg image, used as anchor for the progress image
	private static final int ID_CGMODE_IMAGE = 100;
	
	// interface
	private Handler handler;
	/**
	 * Owns every dialog of this screen and records which one is open, for restoring after pause or
	 * recreation.
	 */
	private Dialog dialog;
	/**
	 * Runs one event at a time: picks the music and image work for currentEventType, performs it,
	 * then marks the screen idle.
	 */
	private EventReader eventReader;
	
	private RelativeLayout mainLayout;
	private HgeImageSwitcher cgmodeImage;
	private ImageView progressImage;
	private AnimationDrawable progressImageDrawable;
	/**
	 * Becomes true only when the fade-in of the progress image ends; stop and cancel use it to
	 * choose between fading out and hiding at once.
	 */
	private boolean progressImageAnimStarted;
	/**
	 * Height per unit of width: onWindowFocusChanged multiplies the layout width by it to get the
	 * image height.
	 */
	private float cgmodeImageAspectXtoY;
	/**
	 * Computed in onWindowFocusChanged from the layout size and passed to the dialog builders as
	 * their base size.
	 */
	private int dialogBaseWidth;
	private int dialogBaseHeight;
	private float dipMagnification;
	private float dipToPxScale;
	private ToastManager toast;
	
	/**
	 * Cleared whenever setup fails, a required global is null or no script is loaded; most input
	 * and event handling checks it first.
	 */
	private boolean f_created;
	/**
	 * Set in onPause and cleared in onResume; isPaused also counts a finishing Activity.
	 */
	private boolean f_paused;
	/**
	 * Set by onRestart, onStart and onResume, and cleared in onWindowFocusChanged once focus
	 * arrives; while set, isFocused is false and taps and keys are ignored.
	 */
	private boolean f_starting;
	/**
	 * Set by fadeOutAndFinish so the screen counts as finishing during the fade, before
	 * super.finish runs.
	 */
	private boolean f_finishing;
	private Context context;
	/**
	 * Taken from HgeStatic.latestAppHash in initialize; onStop saves state only while the two are
	 * still equal.
	 */
	private long procAppHash;
	
	private int currentEventType;
	/**
	 * Last measured layout size; onWindowFocusChanged redoes sizing only when the measured size
	 * differs from these.
	 */
	private int mainLayoutWidth, mainLayoutHeight;
	
	// app variables
	private String cgmodeScriptContent;
	/**
	 * Music position to resume from. onPause and fadeOutAndFinish take it from the player while it
	 * plays; onStart sets -1 when nothing was restored, and only a value above 0 resumes with a
	 * fade-in.
	 */
	private int cgmodeContentBgmPosition;
	/**
	 * Index into hgeCgmode.getImageContents(); 0 is the first image.
	 */
	private int cgmodeContentImageId;
	/**
	 * Set by the first tap on the last image; the next tap on it fades out and finishes. Cleared
	 * whenever the index moves forward.
	 */
	private boolean cgmodeImageNextQuit;
	/**
	 * Same two-press rule for Back on the first image.
	 */
	private boolean cgmodeImagePreviousQuit;
	private HgeCgmode hgeCgmode;
	private HgeMediaManager hgeMedia;
	
	// dialog
	private int restore_dialogKey;
	
	/**
	 * Builds the view tree and resets every field; onCreate calls it before anything else reads
	 * them. Both child views start with zero size until onWindowFocusChanged knows the layout
	 * size.
	 */
	private void initialize() {
		Handler handler = new Handler();
		RelativeLayout mainLayout = new RelativeLayout(this);
		HgeImageSwitcher cgmodeImage = new HgeImageSwitcher(this, handler);
		ImageView progressImage = new ImageView(this);
		
		// layout params
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.setGravity(Gravity.CENTER);
		cgmodeImage.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		cgmodeImage.setBackgroundColor(Color.TRANSPARENT);
		cgmodeImage.setScaleType(ImageView.ScaleType.CENTER);
		progressImage.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		progressImage.setBackgroundColor(Color.TRANSPARENT);
		// onCreate casts this view's drawable to AnimationDrawable; a resource of another type
		// would throw there and be caught as a creation failure.
		progressImage.setImageResource(android.R.drawable.ic_popup_sync);
		progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// view
		mainLayout.addView(cgmodeImage);
		mainLayout.addView(progressImage);
		setContentView(mainLayout);
		
		// variables
		f_created = false;
		f_paused = false;
		f_starting = false;
		f_finishing = false;
		dipMagnification = 0F;
		dipToPxScale = 0F;
		mainLayoutWidth = 0;
		mainLayoutHeight = 0;
		cgmodeImageAspectXtoY = 0F;
		dialogBaseWidth = 0;
		dialogBaseHeight = 0;
		cgmodeScriptContent = null;
		cgmodeContentBgmPosition = 0;
		cgmodeContentImageId = 0;
		cgmodeImageNextQuit = false;
		cgmodeImagePreviousQuit = false;
		hgeCgmode = null;
		hgeMedia = null;
		progressImageDrawable = null;
		progressImageAnimStarted = false;
		toast = null;
		context = this;
		// Fixes which app session this screen belongs to; see onStop.
		procAppHash = HgeStatic.latestAppHash;
		
		// objects
		this.handler = handler;
		dialog = new Dialog(this);
		eventReader = new EventReader(this);
		
		currentEventType = EVENT_NONE;
		
		// dialog
		restore_dialogKey = Dialog.KEY_NONE;
		
		this.mainLayout = mainLayout;
		this.cgmodeImage = cgmodeImage;
		this.progressImage = progressImage;
	}

	/* onCreate 第1 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each failure inside the try leaves f_created false, and onResume then shows the
		// creation-error dialog instead of starting.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initialize();
		
		// intent
		Intent intent = new Intent();
		// Default result for the caller: canceled, with open style Resume. finish() replaces it
		// only when the global Activity or engine is missing.
		intent.putExtra(getString(R.string.t03_intentExtra_openStyle),
				getString(R.string.app_string_Resume));
		setResult(Activity.RESULT_CANCELED, intent);
		
		f_starting = true;
		try {
			// finish() is called first so the forced-finish result is set, then the throw skips
			// the rest of the setup.
			if (AppMain.activity == null) {
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}
			if (HgeStatic.gameEngine == null)
				throw new NullPointerException("gameEngine == null");
			
			// refresh resources
			setRequestedOrientation(AppMain.screenOrientation);
			Resources res = getResources();
			dipMagnification = HgeStatic.getDipMagnification(res);
			dipToPxScale = res.getDisplayMetrics().density;
			
			// parts
			RelativeLayout mainLayout = this.mainLayout;
			mainLayout.setOnClickListener(
					new MainLayoutOnClickListener());
			// Stays hidden until onResume finds the screen created and shows it.
			mainLayout.setVisibility(View.INVISIBLE);
			mainLayoutWidth = 0;
			mainLayoutHeight = 0;
			
			// image
			HgeImageSwitcher cgmodeImage = this.cgmodeImage;
			cgmodeImage.setChangeAnimation(HgeImageSwitcher.ChangeAnimation.SIMPLEFADE, HgeStatic.imageChangeFadeInOutTime);
			HgeBitmapDecoder bitmapDecoder = new HgeBitmapDecoder();
			bitmapDecoder.setOptionsByGameinfoContent(HgeStatic.scenarioImageBase);
			// The decoder is set up from the scenario image base setting only to read its aspect
			// ratio.
			cgmodeImageAspectXtoY = bitmapDecoder.getAspectXtoY();
			
			// progress image
			ImageView progressImage = this.progressImage;
			progressImage.setVisibility(View.INVISIBLE);
			progressImageDrawable = (AnimationDrawable) progressImage.getDrawable();
			
			// objects
			hgeCgmode = new HgeCgmode();
			hgeMedia = new HgeMediaManager(handler);
			toast = new ToastManager(context, Toast.LENGTH_SHORT);
			
			// Reached only when every step above succeeded.
			f_created = true;
		} catch (Exception e) {
			e.printStackTrace();
			f_created = false;
		}
	}

	/* onDestory 最後 */
	@Override
	protected void onDestroy() {
		// Closes any open dialog and frees the image and media resources; hgeMedia is null if
		// onCreate failed before it was made.
		dialog.dismiss();
		cgmodeImage.recycle();
		if (hgeMedia != null) hgeMedia.close();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Marks the result as a forced finish when the global Activity or engine is gone, so the
		// caller can react; otherwise the result from onCreate stands.
		if (AppMain.activity == null || HgeStatic.gameEngine == null) {
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.app_intentExtra_forceFinish), true);
			setResult(Activity.RESULT_CANCELED, intent);
		}
		super.finish();
	}
	
	@Override
	protected void onRestart() {
		// Rechecks the globals on return from the stopped state; it can only clear f_created,
		// never set it.
		super.onRestart();
		f_starting = true;
		try {
			if (AppMain.activity == null) {
				finish();
				throw new NullPointerException("AppMain.activity == null");
			}
			if (HgeStatic.gameEngine == null)
				throw new NullPointerException("gameEngine == null");
		} catch (NullPointerException e) {
			e.printStackTrace();
			f_created = false;
		}
	}
	
	/* onStart 第2 */
	@Override
	protected void onStart() {
		// Chooses where the script and positions come from. The defaults ("" script, -1 positions)
		// are also what a failed or not-created screen ends up with, and an empty script makes
		// onResume treat the screen as not created.
		super.onStart();
		f_starting = true;
		
		String pref_cgmodeScriptContent = "";
		int pref_cgmodeContentBgmPosition = -1;
		int pref_cgmodeContentImageId = -1;
		
		if (isCreated()) {
			final Intent intent = getIntent();
			final String intentExtra_openStyle =
				intent.getStringExtra(getString(R.string.t05_intentExtra_openStyle));
			final String intentExtra_scriptContent =
				intent.getStringExtra(getString(R.string.t05_intentExtra_scriptContent));
			
			// A New launch takes the script from the Intent and rewrites the open style to Resume
			// in the same Intent. A later onStart of this instance therefore reads the saved
			// preferences instead of the Intent's script.
			if (intentExtra_openStyle.equals(getString(R.string.app_string_New))) {
				
				intent.putExtra(getString(R.string.t05_intentExtra_openStyle),
						getString(R.string.app_string_Resume));
				if (intentExtra_scriptContent != null)
					pref_cgmodeScriptContent = intentExtra_scriptContent;
				
			} else {
			
				final Context context = this.context;
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				try {
					// A missing or different version keeps the defaults. Example: stored version 0
					// gives script "", so onResume clears f_created and shows the creation error.
					if (pref.getInt(HgeStatic.getReferenceString(context,
							R.string.t05_preferencesVersion),
							0) != PREFERENCES_VERSION) {
						// discord preferences
						Toast.makeText(this,
								getString(R.string.app_toastMessage_discordResumeVer),
								Toast.LENGTH_LONG).show();
					} else {
						pref_cgmodeScriptContent = pref.getString(HgeStatic.getReferenceString(context,
								R.string.t05_cgmodeScriptContent),
								pref_cgmodeScriptContent);
						pref_cgmodeContentBgmPosition = pref.getInt(HgeStatic.getReferenceString(context,
								R.string.t05_cgmodeContentBgmPosition),
								pref_cgmodeContentBgmPosition);
						pref_cgmodeContentImageId = pref.getInt(HgeStatic.getReferenceString(context,
								R.string.t05_cgmodeContentImageId),
								pref_cgmodeContentImageId);
					}
					
				} catch (Exception e) {
					// Any read failure empties the script so the screen is not started with
					// partial data.
					e.printStackTrace();
					pref_cgmodeScriptContent = "";
				}
			}
		}
		
		// Always assigned, so cgmodeScriptContent is non-null when onResume checks its length even
		// if the screen was not created.
		cgmodeScriptContent = pref_cgmodeScriptContent;
		cgmodeContentBgmPosition = pref_cgmodeContentBgmPosition;
		// -1 means no saved image, so playback starts at index 0.
		if (pref_cgmodeContentImageId == -1)
			cgmodeContentImageId = 0;
		else
			cgmodeContentImageId = pref_cgmodeContentImageId;
	}
	
	/* onStop 第2 */
	@Override
	protected void onStop() {
		// Snapshot of the values written below; they include the music position that onPause
		// stored just before.
		final String p_cgmodeScriptContent = cgmodeScriptContent;
		final int p_cgmodeContentBgmPosition = cgmodeContentBgmPosition;
		final int p_cgmodeContentImageId = cgmodeContentImageId;
		
		// 保存
		if (isCreated() && procAppHash == HgeStatic.latestAppHash) {
			final Context context = this.context;
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor editor = pref.edit();
			
			// The version is written with the data so that onStart accepts it next time.
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t05_preferencesVersion),
					PREFERENCES_VERSION);
			editor.putString(HgeStatic.getReferenceString(context, R.string.t05_cgmodeScriptContent),
					p_cgmodeScriptContent);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t05_cgmodeContentBgmPosition),
					p_cgmodeContentBgmPosition);
			editor.putInt(HgeStatic.getReferenceString(context, R.string.t05_cgmodeContentImageId),
					p_cgmodeContentImageId);
			
			// commit writes synchronously before the Activity is stopped.
			editor.commit();
			HgeStatic.saveUserPreferences();
		}
		super.onStop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The key is only stored here; onWindowFocusChanged reopens that dialog via dialog.setKey
		// when the screen starts.
		super.onRestoreInstanceState(savedInstanceState);
		
		// 再生成時に保存したデータを各退避変数に戻す
		restore_dialogKey = savedInstanceState.getInt(
				getString(R.string.t05_state_dialogKey),
				Dialog.KEY_NONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Drops everything super saved, including view state, so the dialog key is the only thing
		// carried across recreation.
		outState.clear();
		
		// dialog
		final int state_dialogKey;
		// While starting, the restored dialog has not been reopened yet, so the pending key is
		// passed on. An error dialog is saved as KEY_NONE, so error dialogs are never restored.
		if(isStarting()) {
			state_dialogKey = restore_dialogKey;
		} else {
			final Dialog dialog = this.dialog;
			if(dialog.isErrorShowing())
				state_dialogKey = Dialog.KEY_NONE;
			else
				state_dialogKey = dialog.getKey();
		}
		outState.putInt(
				getString(R.string.t05_state_dialogKey),
				state_dialogKey);
	}
	
	/* onResume 第3 */
	@Override
	protected void onResume() {
		// Clears the paused flag and re-enters the start phase so that the next window focus
		// starts an event.
		super.onResume();
		f_paused = false;
		f_starting = true;
		
		// check resume data
		if(isCreated() && cgmodeScriptContent.length() == 0) {
			f_created = false;
		}
		
		// event
		if(isCreated()) {
			// Types not listed keep their value. Example: pausing while the first image still
			// loads leaves CREATE, so the whole create event runs again.
			int et = currentEventType;
			switch(currentEventType) {
			case EVENT_NONE: et = EVENT_CREATE; break;
			case EVENT_UPDATE: et = EVENT_RESUME_UPDATE; break;
			case EVENT_PAUSE: et = EVENT_RESUME; break;
			}
			currentEventType = et;
		}
		
		// view
		if(isCreated())
			mainLayout.setVisibility(View.VISIBLE);
		// The creation error offers only closing; its buttons call finish.
		if(!isCreated() && !isFinishing())
			dialog.showActivityCreateError();
	}
	
	/* onPause 第4 */
	@Override
	protected void onPause() {
		// Saves the music position only while music plays, then stops and closes the player. The
		// pending image load is also cancelled, because its work is redone by the next resume
		// event.
		super.onPause();
		f_paused = true;
		
		// hge
		final HgeMediaManager hgeMedia = this.hgeMedia;
		if (hgeMedia != null) {
			if (hgeMedia.isPlaying())
				cgmodeContentBgmPosition = hgeMedia.getCurrentPosition();
			hgeMedia.stop();
			hgeMedia.closeAsync(null, null);
		}
		
		// image
		eventReader.asyncInterrupt();
		
		// others
		final ToastManager toast = this.toast;
		// toast is null when onCreate failed before creating it.
		if (toast != null) toast.cancel();
		
		// dialog record
		final Dialog dialog = this.dialog;
		// An open error dialog stays on screen and is not recorded. Any other dialog's key is kept
		// for the next focus, and the dialog is closed with the layout hidden.
		if(dialog.isErrorShowing()) {
			restore_dialogKey = Dialog.KEY_NONE;
		} else {
			restore_dialogKey = dialog.getKey();
			mainLayout.setVisibility(View.INVISIBLE);
			dialog.dismiss();
		}
		
		HgeContents.release();
	}
	
	private boolean isCreated() {
		return f_created;
	}
	
	/**
	 * True only after creation succeeded, outside pause and finishing, and after the start phase
	 * ended.
	 */
	private boolean isFocused() {
		return isCreated() && !isPaused() && !isStarting();
	}
	
	/**
	 * Counts the fade-out of fadeOutAndFinish as paused, so input stops at once.
	 */
	private boolean isPaused() {
		return f_paused || isFinishing();
	}
	
	private boolean isStarting() {
		return f_starting;
	}
	
	/**
	 * Also true during the fade-out of fadeOutAndFinish, which blocks a second fade from starting.
	 */
	@Override
	public boolean isFinishing() {
		if(super.isFinishing()) {
			return true;
		} else {
			return f_finishing;
		}
	}
	
	/* フォーカス取得時 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizing runs whenever the measured size changed, not only on focus gain; the event start
		// at the end needs focus.
		super.onWindowFocusChanged(hasFocus);
		
		final RelativeLayout mainLayout = this.mainLayout;
		
		// view size
		int ww = mainLayout.getWidth();
		int hh = mainLayout.getHeight();
		if(!isPaused()
				&& (mainLayoutWidth != ww
				|| mainLayoutHeight != hh)) {
			
			mainLayout.requestLayout();
			mainLayoutWidth = ww;
			mainLayoutHeight = hh;
			
			// image
			HgeImageSwitcher cgmodeImage = this.cgmodeImage;
			final float imageAspect = cgmodeImageAspectXtoY;
			ww = mainLayoutWidth;
			// Fits the image inside the layout. Example with aspect 0.75: 1080x1920 gives
			// 1080x810; 1920x1080 gives 1440, which is taller than 1080, so it becomes 1080 high
			// and 1440 wide.
			hh = MathManager.ceil(ww * imageAspect);
			if(hh > mainLayoutHeight) {
				hh = mainLayoutHeight;
				ww = MathManager.ceil(hh / imageAspect);
			}
			// The id must be set before the progress image's rules below refer to it.
			cgmodeImage.setId(ID_CGMODE_IMAGE);
			cgmodeImage.setLayoutParams(
					new RelativeLayout.LayoutParams(ww, hh));
			// Darkens the area behind the image. Example: mainImageBackgroundAlpha 0.25 gives
			// alpha (int)(255 * 0.75) = 191.
			cgmodeImage.setBackgroundColor(Color.argb(
					(int)(255 * (1F - HgeStatic.mainImageBackgroundAlpha)), 0, 0, 0));
			cgmodeImage.setDecodeBaseSize(ww, hh);
			
			// progressImage
			ImageView progressImage = this.progressImage;
			final int ds = 24;
			// A 24 dp square in pixels. Example: magnification 1.0 and density 2.0 give 48 px. It
			// sits in the image's top-right corner.
			final int base = (int)(ds * dipMagnification * dipToPxScale);
			final RelativeLayout.LayoutParams para =
				new RelativeLayout.LayoutParams(base, base);
			para.addRule(RelativeLayout.ALIGN_TOP, ID_CGMODE_IMAGE);
			para.addRule(RelativeLayout.ALIGN_RIGHT, ID_CGMODE_IMAGE);
			progressImage.setLayoutParams(para);
			
			// dialog size
			if(mainLayoutWidth < mainLayoutHeight) {
				dialogBaseWidth = mainLayoutWidth;
				dialogBaseHeight = (int)((mainLayoutWidth + mainLayoutHeight) / 2F);
			} else {
				dialogBaseWidth = (int)((mainLayoutWidth + mainLayoutHeight) / 2F);
				dialogBaseHeight = mainLayoutHeight;
			}
		}
		
		// event
		if(hasFocus && isCreated() && isStarting()) {
			final Dialog dialog = this.dialog;
			if(!dialog.isErrorShowing()) {
				dialog.setKey(restore_dialogKey);
				startEvent();
			}
			f_starting = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is not passed to super.onKeyDown. It steps back only when focused and is ignored
		// otherwise; all other keys go to super.
		boolean supered = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(isFocused())
				cgmodeImagePrevious();
			break;
		default:
			supered = super.onKeyDown(keyCode, event);
			break;
		}
		
		return supered;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows this screen's own option dialog and returns false, so the system options menu is
		// never displayed.
		if(isFocused())
			dialog.showDialogMenuByOptions();
		return false;
	}
	
	/*------------------------------ OTHERS --------------------------------*/
	
	private class MainLayoutOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Taps count only while idle (EVENT_PAUSE), so taps during an image load are ignored.
			if(isFocused() && currentEventType == EVENT_PAUSE) {
				cgmodeImageNext();
			}
		}
	}
	
	/**
	 * Runs once: the isFinishing check blocks repeats, and setting f_finishing makes isFocused
	 * false, so taps and keys stop. Music fades over the same time as the layout, and its position
	 * is kept for onStop to save.
	 */
	final void fadeOutAndFinish() {
		if(!isFinishing()) {
			f_finishing = true;
			toast.cancel();
			
			final HgeAnimation.FadeOutAnimation finishAnim =
				new HgeAnimation.FadeOutAnimation();
			finishAnim.setAnimationListener(new MainLayoutFinishAnimListener());
			// Keeps the layout faded until the end listener hides it and finishes.
			finishAnim.setFillAfter(true);
			
			final HgeMediaManager hgeMedia = this.hgeMedia;
			if(hgeMedia.isPlaying()) {
				cgmodeContentBgmPosition = hgeMedia.getCurrentPosition();
				hgeMedia.fadeOutAndStopAsync(finishAnim.getDuration(), null, null);
			}
			
			mainLayout.startAnimation(finishAnim);
		}
	}
	
	/**
	 * Example with 5 images at index 4: the first tap only shows the last-image toast and the
	 * second fades out. Before that, each tap adds 1 and starts an UPDATE event.
	 */
	private void cgmodeImageNext() {
		
		if(cgmodeContentImageId + 1 == hgeCgmode.getImageContents().size()) {
			if(cgmodeImageNextQuit) {
				fadeOutAndFinish();
			} else {
				cgmodeImageNextQuit = true;
				toast.show(getString(R.string.app_toastMessage_lastImage));
			}
		} else {
			cgmodeImageNextQuit = false;
			toast.cancel();
			
			++cgmodeContentImageId;
			currentEventType = EVENT_UPDATE;
			startEvent();
		}
	}
	
	private void cgmodeImagePrevious() {
		
		// Index 0 is the first image: the first press there shows a toast and the second fades
		// out; otherwise the index drops by 1 and an UPDATE event starts.
		if(cgmodeContentImageId - 1 == -1) {
			if(cgmodeImagePreviousQuit) {
				
				fadeOutAndFinish();
			} else {
				cgmodeImagePreviousQuit = true;
				toast.show(getString(R.string.app_toastMessage_firstImage));
			}
		} else {
			cgmodeImagePreviousQuit = false;
			toast.cancel();
			
			--cgmodeContentImageId;
			currentEventType = EVENT_UPDATE;
			startEvent();
		}
	}
	
	/**
	 * Starts the spinning frames at once, but the view fades in only after 300 ms (lasting 200
	 * ms), so short loads never show the icon.
	 */
	final void progressImageAnimStart() {
		progressImageDrawable.start();
		
		ImageView image = progressImage;
		image.clearAnimation();
		image.setVisibility(View.VISIBLE);
		
		Animation anim = new HgeAnimation.FadeInAnimation();
		anim.setStartOffset(300);
		anim.setDuration(200);
		anim.setAnimationListener(new ProgressImageStartAnimListener());
		image.startAnimation(anim);
	}
	
	private class ProgressImageStartAnimListener
			implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
			// do nothing.
		}
		public void onAnimationRepeat(Animation animation) {
			// do nothing.
		}
		public void onAnimationEnd(Animation animation) {
			// Marks the icon fully shown, so a later stop fades it out instead of hiding it.
			progressImageAnimStarted = true;
		}
	}
	
	/**
	 * clearAnimation cancels a fade-in still waiting; since the started flag is then still false,
	 * the icon is hidden directly.
	 */
	final void progressImageAnimStop() {
		progressImageDrawable.stop();
		
		ImageView image = progressImage;
		image.clearAnimation();
		if(!progressImageAnimStarted) {
			image.setVisibility(View.INVISIBLE);
		} else {
			Animation anim = new HgeAnimation.FadeOutAnimation();
			anim.setDuration(200);
			anim.setAnimationListener(new ProgressImageStopAnimListener());
			image.startAnimation(anim);
		}
	}
		
	/**
	 * Same as progressImageAnimStop, but the fade-out has zero duration.
	 */
	final void progressImageAnimCancel() {
		progressImageDrawable.stop();
		
		ImageView image = progressImage;
		image.clearAnimation();
		if(!progressImageAnimStarted) {
			image.setVisibility(View.INVISIBLE);
		} else {
			Animation anim = new HgeAnimation.FadeOutAnimation();
			anim.setDuration(0);
			anim.setAnimationListener(new ProgressImageStopAnimListener());
			image.startAnimation(anim);
		}
	}
	
	private class ProgressImageStopAnimListener
			implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
			// do nothing.
		}
		public void onAnimationRepeat(Animation animation) {
			// do nothing.
		}
		public void onAnimationEnd(Animation animation) {
			// Hides the icon and resets the flag so the next start behaves like the first.
			progressImage.setVisibility(View.INVISIBLE);
			progressImageAnimStarted = false;
		}
	}
	
	/**
	 * Returns false when an error dialog was shown. Every event type except CREATE resets the
	 * toast helper first.
	 */
	private boolean startEvent() {
		boolean result = true;
		switch(currentEventType) {
		case EVENT_CREATE:
			break;
		case EVENT_RESUME:
			toast.reset();
			break;
		case EVENT_RESUME_UPDATE:
			toast.reset();
			break;
		case EVENT_UPDATE:
			toast.reset();
			break;
		}
		
		// selfcheck
		if(result) {
			HgeCgmode hgeCgmode = this.hgeCgmode;
			// The script is decoded only while hgeCgmode has no script name. A failed decode, or a
			// script with no images, shows the decode error, whose retry button calls this method
			// again.
			if (hgeCgmode.getScriptContentName() == null) {
				if(!hgeCgmode.setScriptContent(cgmodeScriptContent)) {
					dialog.showScriptDecodeError();
					result = false;
				} else if(hgeCgmode.getImageContents().size() == 0) {
					dialog.showScriptDecodeError();
					result = false;
				}
			}
		}
		
		// start
		if(result) {
			try {
				// Exceptions from the reader show the refresh error dialog, which offers a retry.
				result = eventReader.start();
			} catch (Exception e) {
				e.printStackTrace();
				dialog.showActivityRefreshError();
				result = false;
			}
		}
		
		return result;
	}
	
	/*------------------------------ dialog --------------------------------*/
	
	static class Dialog {
		
		/**
		 * Identify the non-error dialogs, so the open one can be saved as an int and reopened by
		 * setKey.
		 */
		public static final int KEY_NONE = 0;
		public static final int KEY_MENU_OPTIONS = 100;
		public static final int KEY_SELECT_ORIENTATION = 200;
		public static final int KEY_INQUIRE_BACK_TO_TITLE = 300;
		
		private T05_CgmodePlayer parent;
		private HgeDialog.DialogMenu dialogMenuByOptions;
		private AlertDialog dialogSelectOrientation;
		private AlertDialog dialogInquireBackToTitle;
		private AlertDialog dialogActivityCreateError;
		private AlertDialog dialogActivityRefreshError;
		private AlertDialog dialogContentFileReadError;
		private AlertDialog dialogScriptDecodeError;
		
		public Dialog(T05_CgmodePlayer parent) {
			this.parent = parent;
		}

		/**
		 * Closes and forgets every dialog. Each show method calls this before creating its own
		 * dialog, so at most one dialog is tracked at a time.
		 */
		public void dismiss() {
			final HgeDialog.DialogMenu menuOptions = this.dialogMenuByOptions;
			final AlertDialog selectOrientation = this.dialogSelectOrientation;
			final AlertDialog backToTitle = this.dialogInquireBackToTitle;
			
			if (menuOptions != null) {
				menuOptions.dismiss();
				this.dialogMenuByOptions = null;
			}
			if (selectOrientation != null) {
				selectOrientation.dismiss();
				this.dialogSelectOrientation = null;
			}
			if (backToTitle != null) {
				backToTitle.dismiss();
				this.dialogInquireBackToTitle = null;
			}
			
			final AlertDialog activityCreateError = dialogActivityCreateError;
			final AlertDialog activityRefreshError = dialogActivityRefreshError;
			final AlertDialog contentFileReadError = dialogContentFileReadError;
			final AlertDialog scriptDecodeError = dialogScriptDecodeError;
			
			if (activityCreateError != null) {
				activityCreateError.dismiss();
				dialogActivityCreateError = null;
			}
			if (activityRefreshError != null) {
				activityRefreshError.dismiss();
				dialogActivityRefreshError = null;
			}
			if (contentFileReadError != null) {
				contentFileReadError.dismiss();
				dialogContentFileReadError = null;
			}
			if (scriptDecodeError != null) {
				scriptDecodeError.dismiss();
				dialogScriptDecodeError = null;
			}
		}
		
		/**
		 * Only the four error dialogs count; the menu and inquiry dialogs do not block other
		 * dialogs.
		 */
		public boolean isErrorShowing() {
			boolean result = false;
			final AlertDialog activityCreateError = dialogActivityCreateError;
			final AlertDialog activityRefreshError = dialogActivityRefreshError;
			final AlertDialog contentFileReadError = dialogContentFileReadError;
			final AlertDialog scriptDecodeError = dialogScriptDecodeError;
			
			if (activityCreateError != null && activityCreateError.isShowing())
				result = true;
			if (activityRefreshError != null && activityRefreshError.isShowing())
				result = true;
			if (contentFileReadError != null && contentFileReadError.isShowing())
				result = true;
			if (scriptDecodeError != null && scriptDecodeError.isShowing())
				result = true;
			
			return result;
		}
		
		/**
		 * Returns KEY_NONE when no non-error dialog is visible, including after the user closed
		 * one.
		 */
		public int getKey() {
			
			int result = KEY_NONE;
			final HgeDialog.DialogMenu optionsMenu = this.dialogMenuByOptions;
			final AlertDialog selectOrientation = this.dialogSelectOrientation;
			final AlertDialog inquireBackToTitle = this.dialogInquireBackToTitle;
			
			if (optionsMenu != null && optionsMenu.isShowing())
				result = KEY_MENU_OPTIONS;
			if (selectOrientation != null && selectOrientation.isShowing())
				result = KEY_SELECT_ORIENTATION;
			if (inquireBackToTitle != null && inquireBackToTitle.isShowing())
				result = KEY_INQUIRE_BACK_TO_TITLE;
			
			return result;
		}
		
		/**
		 * Unknown keys, like KEY_NONE, open nothing.
		 */
		public void setKey(int key) {
			
			switch(key) {
			case KEY_NONE:
				break;
			case KEY_MENU_OPTIONS:
				showDialogMenuByOptions();
				break;
			case KEY_SELECT_ORIENTATION:
				showSelectOrientation();
				break;
			case KEY_INQUIRE_BACK_TO_TITLE:
				showInquireBackToTitle();
				break;
			}
		}
		
		/**
		 * Not shown while an error dialog is open. The three item labels pair by position with the
		 * three Runnables below.
		 */
		public void showDialogMenuByOptions() {
			if(!isErrorShowing()) {
				dismiss();
				final T05_CgmodePlayer parent = this.parent;
				
				// eventlistener
				class Item1ContinueGameRunnable implements Runnable {
					public void run() {
						
					}
				}
				class Item2SelectOrientationRunnable implements Runnable {
					public void run() {
						showSelectOrientation();
					}
				}
				class Item3BackToTitleRunnable implements Runnable {
					public void run() {
						showInquireBackToTitle();
					}
				}
				
				// create
				HgeDialog.DialogMenu dialogMenuByOptions =
					new HgeDialog.DialogMenu(parent.context,
							parent.dialogBaseWidth,
							parent.dialogBaseHeight,
							new String[] {
								parent.getString(R.string.app_dialogItem_continueGame),
								parent.getString(R.string.app_dialogItem_selectOrientation),
								parent.getString(R.string.app_dialogItem_backToTitle) },
							parent.handler,
							new Runnable[] {
								new T05_CgmodePlayerDialogItemContinueGameRunnable(this),
								new Item2SelectOrientationRunnable(),
								new Item3BackToTitleRunnable() });
				this.dialogMenuByOptions = dialogMenuByOptions;
				dialogMenuByOptions.show();
			}
		}
		
		/**
		 * The selected radio item reflects the current setting; any value other than the three
		 * listed selects item 0. A choice is stored in AppMain.screenOrientation, so later screens
		 * reapply it in onCreate.
		 */
		public void showSelectOrientation() {
			if(!isErrorShowing()) {
				dismiss();
				final T05_CgmodePlayer parent = this.parent;
				
				// eventlistener
				class Item1AndroidSetting implements Runnable {
					public void run() {
						AppMain.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
						parent.setRequestedOrientation(AppMain.screenOrientation);
					}
				}
				class Item2FixedPortrait implements Runnable {
					public void run() {
						AppMain.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						parent.setRequestedOrientation(AppMain.screenOrientation);
					}
				}
				class Item3FixedLandscape implements Runnable {
					public void run() {
						AppMain.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						parent.setRequestedOrientation(AppMain.screenOrientation);
					}
				}
				
				// create
				int index = 0;
				switch (AppMain.screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: index = 2; break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: index = 1; break;
				case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: index = 0; break;
				}
				HgeDialog.RadioButtonDialog builder =
					new HgeDialog.RadioButtonDialog(
							parent.context, 
							new String[] {
								parent.getString(R.string.app_dialogItem_useAndroidSetting),
								parent.getString(R.string.app_dialogItem_fixedPortrait),
								parent.getString(R.string.app_dialogItem_fixedLandscape) },
							index,
							parent.handler,
							new Runnable[] {
								new Item1AndroidSetting(),
								new Item2FixedPortrait(),
								new Item3FixedLandscape() });
				builder.setTitle(R.string.app_dialogTitle_orientation);
				builder.setCancelable(true);
				dialogSelectOrientation = builder.show(parent.dialogBaseWidth);
			}
		}
		/**
		 * Only the positive button acts; it fades out and finishes this screen.
		 */
		public void showInquireBackToTitle() {
			
			if(!isErrorShowing()) {
				dismiss();
				final T05_CgmodePlayer parent = this.parent;
				
				// eventlistener
				class PositiveOnClickListener implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						parent.fadeOutAndFinish();
					}
				}
				
				// create
				HgeDialog.InquireDialog builder =
					new HgeDialog.InquireDialog(parent.context);
				builder.setMessage(R.string.app_dialogMessage_inquireBackToTitle);
				builder.setPositiveButton(
						new PositiveOnClickListener());
				builder.setCancelable(true);
				dialogInquireBackToTitle = builder.show();
			}
		}
		/**
		 * Unlike the other errors, this one always replaces the current dialog, and it has no
		 * retry button, so it can only close the screen.
		 */
		public void showActivityCreateError() {
			dismiss();
			final T05_CgmodePlayer parent = this.parent;
			HgeDialog.ActivityCreateError builder =
				new HgeDialog.ActivityCreateError(parent.context);
			builder.setNegativeButton(
					new DialogErrorNegativeButton());
			builder.setOnCancelListener(
					new DialogErrorOnCancelListener());
			builder.setCancelable(true);
			dialogActivityCreateError = builder.show();
		}
		/**
		 * Positive retries the event; negative or cancel finishes the Activity.
		 */
		public void showActivityRefreshError() {
			if(!isErrorShowing()) {
				dismiss();
				final T05_CgmodePlayer parent = this.parent;
				HgeDialog.ActivityRefreshError builder =
					new HgeDialog.ActivityRefreshError(parent.context);
				builder.setPositiveButton(
						new DialogErrorPositiveButton());
				builder.setNegativeButton(
						new DialogErrorNegativeButton());
				builder.setOnCancelListener(
						new DialogErrorOnCancelListener());
				builder.setCancelable(true);
				dialogActivityRefreshError = builder.show();
			}
		}
		public void showContentFileReadError() {
			if(!isErrorShowing()) {
				dismiss();
				final T05_CgmodePlayer parent = this.parent;
				HgeDialog.ContentFileReadError builder =
					new HgeDialog.ContentFileReadError(parent.context);
				builder.setPositiveButton(
						new DialogErrorPositiveButton());
				builder.setNegativeButton(
						new DialogErrorNegativeButton());
				builder.setOnCancelListener(
						new DialogErrorOnCancelListener());
				builder.setCancelable(true);
				dialogContentFileReadError = builder.show();
			}
		}
		public void showScriptDecodeError() {
			if(!isErrorShowing()) {
				dismiss();
				final T05_CgmodePlayer parent = this.parent;
				HgeDialog.ScriptDecodeError builder =
					new HgeDialog.ScriptDecodeError(parent.context);
				builder.setPositiveButton(
						new DialogErrorPositiveButton());
				builder.setNegativeButton(
						new DialogErrorNegativeButton());
				builder.setOnCancelListener(
						new DialogErrorOnCancelListener());
				builder.setCancelable(true);
				dialogScriptDecodeError = builder.show();
			}
		}
		
		private class DialogErrorPositiveButton
				implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				// startEvent
				T05_CgmodePlayer par_parent = Dialog.this.parent;
				// Retries with the current event type; during the start phase it does nothing,
				// because onWindowFocusChanged will start the event.
				if(!par_parent.isStarting()) {
					Dialog.this.dismiss();
					par_parent.startEvent();
				}
			}
		}
		private class DialogErrorNegativeButton
				implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				Dialog.this.parent.finish();
			}
		}
		private class DialogErrorOnCancelListener
				implements DialogInterface.OnCancelListener {
			public void onCancel(DialogInterface dialog) {
				Dialog.this.parent.finish();
			}
		}
	}
	
	/*------------------------------ event --------------------------------*/
	
	static class EventReader {
		private T05_CgmodePlayer parent;
		/**
		 * True from an accepted image request until asyncInterrupt clears it; refreshComplete sets
		 * the idle state only while it is false.
		 */
		boolean processingCgmodeImage;
		/**
		 * Whether this start cancelled a running image load; it lets refreshActivity_cgmodeImage
		 * skip reloading the image that is already shown.
		 */
		private boolean afterAsyncInterrupted;
		private boolean event_cgmodeImage;
		private boolean event_hgeMedia;
		/**
		 * Incremented by each start; the value at request time is passed with the async callbacks
		 * of that request.
		 */
		int latestHash = 0;
		
		public EventReader(T05_CgmodePlayer parent) {
			this.parent = parent;
			processingCgmodeImage = false;
			afterAsyncInterrupted = false;
		}
		
		public boolean isProcessing() {
			boolean result = false;
			if(processingCgmodeImage) result = true;
			return result;
		}
		
		public boolean asyncInterrupt() {
			boolean result = false;
			if(processingCgmodeImage) {
				parent.cgmodeImage.asyncThreadCancel();
				processingCgmodeImage = false;
				result = true;
			}
			
			return result;
		}
		
		/**
		 * Three stages run in order and each runs only if the previous one returned true; any
		 * exception shows the refresh error and stops.
		 */
		public boolean start() {
			// asyncInterrupt
			boolean result = true;
			afterAsyncInterrupted = asyncInterrupt();
			++latestHash;
			
			// Reset so no flag is left from the previous event; EVENT_NONE and EVENT_PAUSE leave
			// both false, so such an event only marks the screen idle.
			this.event_hgeMedia = false;
			this.event_cgmodeImage = false;
			
			if(result) {
				try {
					result = getEventContents();
				} catch (Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			if(result) {
				try {
					result = refreshActivity();
				} catch (Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			if(result) {
				try {
					result = refreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
					parent.dialog.showActivityRefreshError();
					result = false;
				}
			}
			return result;
		}
		
		/*---------- getEventContents ----------*/
		
		private boolean getEventContents() {
			
			boolean result = true;
			// CREATE and RESUME_UPDATE need music and image, RESUME only music (the image is still
			// shown), and UPDATE only the new image.
			switch(parent.currentEventType) {
			case EVENT_CREATE:
			case EVENT_RESUME_UPDATE:
				event_hgeMedia = true;
				event_cgmodeImage = true;
				break;
			case EVENT_RESUME:
				event_hgeMedia = true;
				event_cgmodeImage = false;
				break;
			case EVENT_UPDATE:
				event_hgeMedia = false;
				event_cgmodeImage = true;
				break;
			}
			
			// result
			return result;
		}
		
		/*---------- refreshActivity ----------*/
		
		private boolean refreshActivity() {
			boolean result = true;
			
			// Music is handled only when the script names a background music content.
			if(result && event_hgeMedia
					&& parent.hgeCgmode.getBgmContent() != null)
				result = refreshActivity_hgeMedia();
			if(result && event_cgmodeImage)
				result = refreshActivity_cgmodeImage();
			
			return result;
		}
		
		private boolean refreshActivity_hgeMedia() {
			boolean result = true;
			
			final T05_CgmodePlayer parent = this.parent;
			final HgeMediaManager hgeMedia = parent.hgeMedia;
			
			// Music already playing is left as it is.
			if(!hgeMedia.isPlaying()) {
				final HgeCgmode hgeCgmode = parent.hgeCgmode;
				if(result && !hgeMedia.openUnarchiveContent(
						hgeCgmode.getBgmContent())) {
					parent.dialog.showContentFileReadError();
					result = false;
				}
				if(result) {
					int bgmPosition = parent.cgmodeContentBgmPosition;
					// A saved position above 0 resumes there with a fade-in of twice
					// mediaFadeInOutCountTime plus 1; 0 or -1 plays from the start.
					if(bgmPosition > 0) {
						if(!hgeMedia.playAndFadeInAsync(
								bgmPosition,
								true,
								hgeCgmode.getBgmVolCtrl(),
								(HgeStatic.mediaFadeInOutCountTime * 2L) + 1L,
								null,
								null)) {
							parent.dialog.showActivityRefreshError();
							result = false;
						}
					} else {
						if(!hgeMedia.playAsync(
								true,
								hgeCgmode.getBgmVolCtrl(),
								null,
								null)) {
							parent.dialog.showActivityRefreshError();
							result = false;
						}
					}
				}
			}
			
			return result;
		}
		
		private boolean refreshActivity_cgmodeImage() {
			boolean result = true;
			int metResult;
			String contentImageName = null;
			
			final T05_CgmodePlayer parent = this.parent;
			final Dialog dialog = parent.dialog;
			final HgeImageSwitcher cgmodeImage = parent.cgmodeImage;
			
			// select image name
			if(result) {
				try {
					final HgeCgmode hgeCgmode = parent.hgeCgmode;
					// An index outside the image list throws here and shows the refresh error.
					contentImageName = hgeCgmode.getImageContents().get(
							parent.cgmodeContentImageId);
				} catch (Exception e) {
					e.printStackTrace();
					dialog.showActivityRefreshError();
					result = false;
				}
			}
			
			// skip when the interrupted image is already the current one
			boolean process = true;
			if(result
					&& afterAsyncInterrupted
					&& contentImageName.equals(cgmodeImage
							.getCurrentContentName()))
				process = false;
			// When skipped, processingCgmodeImage stays false after asyncInterrupt, so
			// refreshComplete marks the screen idle at once.
			if(result && process) {
				// An already decoded image is posted to the view directly; any other image is
				// decoded asynchronously, with callbacks for completion, errors, interruption and
				// the progress icon.
				if (HgeContentsManager.existsDecoded(contentImageName)) {
					metResult = cgmodeImage.setContentUiPost(
							contentImageName,
							new T05_CgmodePlayerEventReaderPostCompCallback(this),
							new T05_CgmodePlayerEventReaderPostFailedCallback(this, dialog));
					switch (metResult) {
					case HgeImageSwitcher.RESULT_COMPLETED:
						processingCgmodeImage = true;
						break;
					default:
						dialog.showActivityRefreshError();
						result = false;
					}
				
				} else {
					// The hash of this request, handed to the callbacks together with the request.
					final int procHash = latestHash;
					boolean asyncResult = cgmodeImage.setContentAsync(
							contentImageName,
							new T05_CgmodePlayerEventReaderCompletedCallback(this, procHash),
							new T05_CgmodePlayerEventReaderReadErrorCallback(this, procHash, dialog),
							new T05_CgmodePlayerEventReaderViewErrorCallback(this, procHash, dialog),
							new T05_CgmodePlayerEventReaderInterruptedCallback(this, parent),
							new T05_CgmodePlayerEventReaderProgOpenCallback(this, parent),
							new T05_CgmodePlayerEventReaderProgCloseCallback(this, parent));
					if(asyncResult) {
						processingCgmodeImage = true;
					} else {
						dialog.showActivityRefreshError();
						result = false;
					}
				}
			}
			
			// result
			return result;
		}
		
		/*---------- refreshComplete ----------*/
		
		final boolean refreshComplete() {
			
			// if > processing, break.
			if(!isProcessing())
				parent.currentEventType = EVENT_PAUSE;
			
			// result
			return true;
		}
		
	}
	
	/*------------------------------ animation --------------------------------*/
	
	private class MainLayoutFinishAnimListener
			implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
			// do nothing.
		}
		/**
		 * Runs after the fade-out of fadeOutAndFinish; the layout stays hidden while the Activity
		 * closes.
		 */
		public void onAnimationEnd(Animation animation) {
			mainLayout.setVisibility(View.INVISIBLE);
			finish();
		}
	}
	
}
