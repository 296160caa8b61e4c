/*
 * Shows one image at a time using two stacked full-size ImageViews, alternating which one receives
 * the next bitmap so the outgoing and incoming pictures can be animated against each other, with a
 * third view above them for a white flash overlay. Content is opened by name through
 * HgeContentsManager, decoded at a reduced sample size and scaled to a base size, then handed to
 * perform_setImageBitmap, which swaps the views and records the current slot, name, bitmap and
 * scale factors. Every public loading or clearing method first stops any running background load
 * through asyncThreadCancel. A load can run synchronously, post its view update to the UI Handler,
 * or run entirely on a worker thread that reports results through callbacks posted to that
 * Handler.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.jalvania.himawari.shared.BitmapCreater;

@SuppressWarnings("ucd")
final class HgeImageSwitcher extends RelativeLayout {

	private	static	final	String		CLASS_NAME	= "HgeImageSwitcher";

	/**
	 * Selects how perform_setImageBitmap animates a swap; values outside these constants take the
	 * default branch there, which behaves like NONE.
	 */
	static class ChangeAnimation {
		public static final int NONE				= 0;
		public static final int SIMPLEFADE			= 1;
		public static final int CROSSFADE			= 2;
		public static final int FLASH_SIMPLEFADE	= 3;
		public static final int FLASH_CROSSFADE		= 4;
	};

	/**
	 * Body of the worker thread started by setContentAsync; the completion callback travels with
	 * the posted view update, so only failures and interruption are dispatched from here.
	 */
	private class SetContentRunnable implements Runnable {
		private	String	contentName;
		private	Runnable	completedCallback;
		private	Runnable	readErrorCallback;
		private	Runnable	viewErrorCallback;
		private	Runnable	interruptedCallback;
		private	Runnable	progOpenCallback;
		private	Runnable	progCloseCallback;

		public SetContentRunnable(String contentName, Runnable completedCallback, Runnable readErrorCallback, Runnable viewErrorCallback, Runnable interruptedCallback, Runnable progOpenCallback, Runnable progCloseCallback) {
			this.contentName			= contentName;
			this.completedCallback		= completedCallback;
			this.readErrorCallback		= readErrorCallback;
			this.viewErrorCallback		= viewErrorCallback;
			this.interruptedCallback	= interruptedCallback;
			this.progOpenCallback		= progOpenCallback;
			this.progCloseCallback		= progCloseCallback;
		}

		@Override
		public void run() {
			// useUiHandler true makes the decode and view change run on the UI thread;
			// usedAsyncThread true enables the interrupt checks and progress callbacks during
			// archive extraction. RESULT_COMPLETED matches no case, so nothing is posted here for
			// success.
			int result = perform_setContent(this.contentName, true, this.completedCallback, viewErrorCallback, true, progOpenCallback, progCloseCallback);
			switch (result) {
			case RESULT_READ_ERROR:
				if (this.readErrorCallback != null) {
					// Handler.post returns false when the target looper is exiting; the
					// InternalError then ends the worker thread.
					if (!uiHandler.post(this.readErrorCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
				break;
			case RESULT_VIEW_ERROR:
				if (this.viewErrorCallback != null) {
					if (!uiHandler.post(this.viewErrorCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
				break;
			case RESULT_INTERRUPTED:
				if (interruptedCallback != null) {
					if (!uiHandler.post(this.interruptedCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
				break;
			}
		}
	};

	/**
	 * Posted to the UI Handler to decode and display an already opened content;
	 * perform_setCanonicalContent closes that content on every path, so the runnable owns it once
	 * queued.
	 */
	private class SetCanonicalContentRunnable implements Runnable {
		private	HgeContentsManager	content;
		private	Runnable				completedCallback;
		private	Runnable				failedCallback;

		public SetCanonicalContentRunnable(HgeContentsManager content, Runnable completedCallback, Runnable failedCallback) {
			this.content = content;
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run() {
			boolean result = perform_setCanonicalContent(this.content);

			if (result) {
				if (this.completedCallback != null) {
					if (!uiHandler.post(this.completedCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
			}
			else {
				if (this.failedCallback != null) {
					if (!uiHandler.post(this.failedCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
			}
		}
	};

	/**
	 * Runs perform_clearImage on the UI thread for clearImageUiPost and posts the matching
	 * callback afterwards.
	 */
	private class ClearImageRunnable implements Runnable {
		private	Runnable	completedCallback;
		private	Runnable	failedCallback;

		public ClearImageRunnable(Runnable completedCallback, Runnable failedCallback) {
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}

		@Override
		public void run() {
			boolean result = perform_clearImage();

			if (result) {
				if (this.completedCallback != null) {
					if (!uiHandler.post(this.completedCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
			}
			else {
				if (this.failedCallback != null) {
					if (!uiHandler.post(this.failedCallback)) {
						throw new InternalError("workerThread post callback failed.");
					}
				}
			}
		}
	};

	/**
	 * Codes returned by the int-returning load methods; RESULT_INTERRUPTED is private because it
	 * only reaches SetContentRunnable.
	 */
	public	static	final	int								RESULT_COMPLETED		= -1;
	public	static	final	int								RESULT_READ_ERROR		= 100;
	public	static	final	int								RESULT_VIEW_ERROR		= 200;
	private	static	final	int								RESULT_INTERRUPTED		= 9999;

	/**
	 * Name of the content shown in the current slot; null when nothing is shown or after
	 * clearImage.
	 */
	private	volatile	String						currentContentName;
	/**
	 * The two alternating image slots; currentViewId indexes the one in front.
	 */
	private						ImageView[]					imageViews;
	/**
	 * Topmost overlay used only by the flash animations.
	 */
	private						ImageView					extraAnimView;
	/**
	 * Bitmaps owned by each slot; a slot's bitmap is recycled when that slot is reused or in
	 * perform_recycle.
	 */
	private						Bitmap[]					imageBitmaps;
	/**
	 * Per-slot ratio of the displayed bitmap size to the source image size, as computed in
	 * perform_setCanonicalContent.
	 */
	private						float[]						imageScaleXSizes;
	private						float[]						imageScaleYSizes;
	/**
	 * -1 while no slot has been filled, otherwise 0 or 1.
	 */
	private	volatile	int							currentViewId;
	/**
	 * -1 means the base size falls back to the view's own width or height.
	 */
	private	volatile	int							decodeBaseWidth;
	private	volatile	int							decodeBaseHeight;
	private	volatile	int							changeAnimation;
	private	volatile	long							animateDuration;
	/**
	 * When false, the very first image (no old slot) appears without any animation.
	 */
	private	volatile	boolean						animateFirst;
	/**
	 * The last worker started by setContentAsync; it is replaced only after asyncThreadCancel has
	 * confirmed the previous one stopped.
	 */
	private						Thread						asyncThread;
	/**
	 * The one-argument constructor leaves this null, so the UiPost and Async paths need the
	 * two-argument constructor.
	 */
	private						Handler						uiHandler;
	//--------------------------------------
	private boolean asyncThreadInterrupt(long millis) {
		boolean result = true;
		Thread thread = this.asyncThread;
		if (thread != null) {
			if (thread.isAlive()) {
				Log.d(CLASS_NAME, "asyncThread cancel");
				thread.interrupt();
				try {
					thread.join(millis);
				}
				catch (InterruptedException e) {
					// If the caller itself is interrupted during the wait, the join ends early and
					// the liveness check below decides the result.
					e.printStackTrace();
				}
				if (thread.isAlive()) {
					result = false;
				}
			}
		}
		return result;
	}
	//--------------------------------------
	public boolean asyncThreadIsAlive() {
		if (this.asyncThread == null) {
			return false;
		}
		else {
			return this.asyncThread.isAlive();
		}
	}
	//--------------------------------------
	public void asyncThreadCancel() {
		// Waits up to 3000 ms; a worker that has not stopped by then turns every loading or
		// clearing call into an InternalError.
		if (!asyncThreadInterrupt(3000)) {
			throw new InternalError("割り込み要求に対するスレッドからの応答がありません。");
		}
	}
	//--------------------------------------
	private void initialize(Context context) {
		ImageView[] hgeImageViews = new ImageView[2];
		ImageView hgeExtraAnimView = new ImageView(context);

		final int cnt = hgeImageViews.length; // cnt=2
		for (int i=0; i<cnt; i++) {
			ImageView elem = new ImageView(context);
			elem.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			elem.setBackgroundColor(Color.TRANSPARENT);

			hgeImageViews[i] = elem;
			this.addView(elem);
		}
		hgeExtraAnimView.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		hgeExtraAnimView.setBackgroundColor(Color.TRANSPARENT);
		this.addView(hgeExtraAnimView);

		this.imageViews = hgeImageViews;
		this.imageBitmaps = new Bitmap[2];
		this.imageScaleXSizes = new float[2];
		this.imageScaleYSizes = new float[2];
		this.extraAnimView = hgeExtraAnimView;
		this.currentViewId = -1;
		this.currentContentName = null;
		this.decodeBaseWidth = -1;
		this.decodeBaseHeight = -1;
		this.changeAnimation = ChangeAnimation.NONE;
		this.animateDuration = 0;
		this.animateFirst = true;
	}
	//--------------------------------------
	public HgeImageSwitcher(Context context) {
		this(context, null);
	}
	//--------------------------------------
	public HgeImageSwitcher(Context context, Handler uiHandler) {
		super(context);
		this.uiHandler = uiHandler;
		initialize(context);
	}
	//--------------------------------------
	public boolean recycle() {
		asyncThreadCancel();

		return perform_recycle();
	}
	//--------------------------------------
	private boolean perform_recycle() {
		boolean result = true;

		try {
			ImageView[] imageViews = this.imageViews;
			Bitmap[] imageBitmaps = this.imageBitmaps;
			float[] imageScaleXSizes = this.imageScaleXSizes;
			float[] imageScaleYSizes = this.imageScaleYSizes;

			final int cnt = imageViews.length; // cnt=2
			for (int i=0; i<cnt; i++) {
				// The drawable is detached before the bitmap is recycled so the view no longer
				// refers to released pixels.
				imageViews[i].setImageDrawable(null);
				if (imageBitmaps[i] != null) {
					imageBitmaps[i].recycle();
				}
				imageBitmaps[i] = null;
				imageScaleXSizes[i] = 0;
				imageScaleYSizes[i] = 0;
			}
			this.currentViewId = -1;
			this.currentContentName = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	//--------------------------------------
	public boolean setDecodeBaseSize(int width, int height) {
		boolean result = true;

		try {
			if (width < 0) {
				throw new IllegalArgumentException("width < 0");
			}
			if (height < 0) {
				throw new IllegalArgumentException("height < 0");
			}
			this.decodeBaseWidth = width;
			this.decodeBaseHeight = height;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	//--------------------------------------
	public boolean clearDecodeBaseSize() {
		this.decodeBaseWidth = -1;
		this.decodeBaseHeight = -1;

		return true;
	}
	//--------------------------------------
	public int getDecodeBaseWidth() {
		// Example: after clearDecodeBaseSize on a view 480 pixels wide this returns 480; before
		// layout getWidth returns 0.
		int width = this.decodeBaseWidth;
		if (width == -1) {
			width = getWidth();
		}

		return width;
	}
	//--------------------------------------
	public int getDecodeBaseHeight() {
		int height = this.decodeBaseHeight;
		if (height == -1) {
			height = getHeight();
		}

		return height;
	}
	//--------------------------------------
	public boolean setChangeAnimation(int animationType, long duration) {
		boolean result = true;

		try {
			if (duration < 0) {
				throw new IllegalArgumentException("duration < 0");
			}
			this.changeAnimation = animationType;
			this.animateDuration = duration;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	//--------------------------------------
	public int getChangeAnimation() {
		return this.changeAnimation;
	}
	//--------------------------------------
	public boolean setAnimateDuration(long duration) {
		boolean result = true;

		try {
			if (duration < 0) {
				throw new IllegalArgumentException("duration < 0");
			}
			this.animateDuration = duration;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	//--------------------------------------
	public long getAnimateDuration() {
		return this.animateDuration;
	}
	//--------------------------------------
	public boolean setAnimateFirst(boolean animateFirst) {
		this.animateFirst = animateFirst;

		return true;
	}
	//--------------------------------------
	public boolean getAnimateFirst() {
		return this.animateFirst;
	}
	//--------------------------------------
	public boolean	setScaleType(ImageView.ScaleType scaleType) {
		boolean	result	= true;

		try {
			final	ImageView[]	imageViews	= this.imageViews;

			final	int	cnt	= imageViews.length;

			for (int i=0; i<cnt; ++i) {
				imageViews[i].setScaleType(scaleType);
			}

		} catch (Exception e) {
			e.printStackTrace();
			result	= false;
		}

		return result;
	}
	//--------------------------------------
	public ImageView.ScaleType getScaleType() {
		return this.imageViews[0].getScaleType();
	}
	//--------------------------------------
	public boolean setAlpha(int alpha) {
		boolean	result	= true;

		try {
			final	ImageView[]	imageViews	= this.imageViews;

			final	int	cnt	= imageViews.length;

			for (int i=0; i<cnt; ++i) {
				imageViews[i].setAlpha(alpha);
			}

		} catch (Exception e) {
			e.printStackTrace();
			result	= false;
		}

		return result;
	}
	//--------------------------------------
	public String getCurrentContentName() {
		// After clearImage the slot is set but the stored name is null, so null is returned then
		// too.
		return (this.currentViewId == -1 ? null : this.currentContentName);
	}
	//--------------------------------------
	public Drawable getCurrentDrawable() {
		Drawable drawable = null;

		final int currentViewId = this.currentViewId;
		if (currentViewId != -1) {
			// After clearImage the current slot holds a transparent placeholder drawable and a
			// null bitmap; the bitmap check returns null instead of that placeholder.
			if (this.imageBitmaps[currentViewId] != null) {
				drawable = this.imageViews[currentViewId].getDrawable();
			}
		}

		return drawable;
	}
	//--------------------------------------
	public Bitmap getCurrentBitmap() {
		final int currentViewId = this.currentViewId;
		return (currentViewId == -1 ? null : this.imageBitmaps[currentViewId]);
	}
	//--------------------------------------
	public float getCurrentScaleXSize() {
		final int currentViewId = this.currentViewId;
		if (currentViewId == -1) {
			return 0;
		}
		else {
			return this.imageScaleXSizes[currentViewId];
		}
	}
	//--------------------------------------
	public float getCurrentScaleYSize() {
		final int currentViewId = this.currentViewId;
		if (currentViewId == -1) {
			return 0;
		}
		else {
			return this.imageScaleYSizes[currentViewId];
		}
	}
	//--------------------------------------
	private boolean perform_setImageBitmap(Bitmap bitmap, float scaleXSize, float scaleYSize, String contentName) {
		boolean result = true;

		try {
			final ImageView[]		imageViews = this.imageViews;
			final ImageView			extraAnimView = this.extraAnimView;
			final int				oldViewId = this.currentViewId;
			// From -1 or 1 the target is 0, from 0 it is 1; for example the first image goes to
			// slot 0, the second to 1, the third back to 0.
			final int				newViewId = (oldViewId == 0 ? 1 : 0);
			final ImageView			newView = imageViews[newViewId];
			final ImageView			oldView = (oldViewId == -1 ? null : imageViews[oldViewId]);
			Animation				animeNew = null;
			Animation				animeOld = null;
			Animation				animeExt = null;
			Drawable				drawableExt = null;
			final int				changeAnime = this.changeAnimation;
			final long				duration = this.animateDuration;

			// 表示アニメーションオブジェクトの準備
			if ((oldViewId != -1) || this.animateFirst) {
				switch (changeAnime) {
				// The old slot is hidden at once by a zero-length fade-out, and fillAfter keeps it
				// hidden after the animation ends.
				case ChangeAnimation.NONE:
					if (oldViewId != -1) {
						animeOld = new HgeAnimation.FadeOutAnimation();
						animeOld.setDuration(0);
						animeOld.setFillAfter(true);
					}
					break;
				case ChangeAnimation.SIMPLEFADE:
					// Only one view animates: the new image fades in over the old one, or when
					// clearing, the old slot fades out instead because a transparent placeholder
					// cannot cover it.
					if (bitmap == null) {
						if (oldViewId != -1) {
							animeOld = new HgeAnimation.FadeOutAnimation();
							animeOld.setDuration(duration);
							animeOld.setFillAfter(true);
						}
					}
					else {
						animeNew = new HgeAnimation.FadeInAnimation();
						animeNew.setDuration(duration);
					}
					break;
				case ChangeAnimation.CROSSFADE:
					// Both fade over the same duration; the old slot stays invisible afterwards
					// through fillAfter.
					animeNew = new HgeAnimation.FadeInAnimation();
					animeNew.setDuration(duration);
					if (oldViewId != -1) {
						animeOld = new HgeAnimation.FadeOutAnimation();
						animeOld.setDuration(duration);
						animeOld.setFillAfter(true);
					}
					break;
				// Chooses the same slot animations as SIMPLEFADE; the flash is added by the
				// overlay switch below.
				case ChangeAnimation.FLASH_SIMPLEFADE:
					if (bitmap == null) {
						if (oldViewId != -1) {
							animeOld = new HgeAnimation.FadeOutAnimation();
							animeOld.setDuration(duration);
							animeOld.setFillAfter(true);
						}
					}
					else {
						animeNew = new HgeAnimation.FadeInAnimation();
						animeNew.setDuration(duration);
					}
					break;
				case ChangeAnimation.FLASH_CROSSFADE:
					animeNew = new HgeAnimation.FadeInAnimation();
					animeNew.setDuration(duration);
					if (oldViewId != -1) {
						animeOld = new HgeAnimation.FadeOutAnimation();
						animeOld.setDuration(duration);
						animeOld.setFillAfter(true);
					}
					break;
				// Unknown types behave like NONE.
				default:
					if (oldViewId != -1) {
						animeOld = new HgeAnimation.FadeOutAnimation();
						animeOld.setDuration(0);
						animeOld.setFillAfter(true);
					}
				}

				switch (changeAnime) {
				case ChangeAnimation.FLASH_SIMPLEFADE:
				case ChangeAnimation.FLASH_CROSSFADE:
					drawableExt = new ColorDrawable(Color.WHITE);
					// Arguments go to HgeAnimation.BlinkAnimation as they stand; the blink lasts
					// 1.7 times the swap duration, truncated, so 500 ms gives 850 ms.
					animeExt = new HgeAnimation.BlinkAnimation(0.00f, 0.95f, 2);
					animeExt.setDuration((long)(duration * 1.7));
					animeExt.setFillAfter(true);
					break;
				}
			}

			// 表示イメージの変更
			if (bitmap == null) {
				// A null bitmap means clearing: the front slot draws nothing.
				newView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			else {
				newView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
			}
			// 表示イメージ情報の更新
			if (true) {
				try {
					// The bitmap recycled here belongs to the image from two swaps ago, which this
					// slot's drawable no longer shows after the line above.
					if (this.imageBitmaps[newViewId] != null) {
						this.imageBitmaps[newViewId].recycle();
					}
					this.imageBitmaps[newViewId] = bitmap;
					this.imageScaleXSizes[newViewId] = scaleXSize;
					this.imageScaleYSizes[newViewId] = scaleYSize;
					// newView を最前面にする
					newView.bringToFront();
					// アニメーションを開始する
					newView.setAnimation(animeNew);
					// oldView is null when nothing was shown, so only the new slot gets an
					// animation.
					if (oldView != null) {
						oldView.setAnimation(animeOld);
					}
					// setAnimation only attaches the animations; starting both here makes the
					// incoming and outgoing fades begin together.
					if (animeNew != null) {
						animeNew.start();
					}
					if (animeOld != null) {
						animeOld.start();
					}
					// The overlay is raised after the new slot so the flash draws above both
					// images.
					if (animeExt != null) {
						if (drawableExt != null) {
							extraAnimView.setImageDrawable(drawableExt);
						}
						extraAnimView.bringToFront();
						extraAnimView.startAnimation(animeExt);
					}
				}
				catch (Exception e) {
					// The new slot's drawable is removed before the exception propagates to the
					// outer handler, which returns false.
					newView.setImageDrawable(null);
					throw e;
				}
			}
			// 完了
			this.currentViewId = newViewId;
			this.currentContentName = contentName;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	//--------------------------------------
	public boolean clearImage() {
		asyncThreadCancel();

		return perform_clearImage();
	}
	//--------------------------------------
	public boolean clearImageUiPost(Runnable completedCallback, Runnable failedCallback) {
		asyncThreadCancel();

		return uiHandler.post(new ClearImageRunnable(completedCallback, failedCallback));
	}
	//--------------------------------------
	private boolean perform_clearImage() {
		boolean result = true;

		if (result) {
			if (!perform_setImageBitmap(null, 0, 0, null)) {
				result = false;
			}
		}

		return result;
	}
	//--------------------------------------
	private boolean perform_setCanonicalContent(HgeContentsManager content) {
		boolean result = true;

		// Read once so the sample-size step and the scaling step use the same bounds.
		final	int					maxWidth	= getDecodeBaseWidth();
		final	int					maxHeight	= getDecodeBaseHeight();
		BitmapCreater.BitmapDecoder	bitmapDecoder	= new BitmapCreater.BitmapDecoder();
		int					srcWidth		= 0;
		int					srcHeight		= 0;
		Bitmap				bitmap_temp		= null;
		Bitmap				bitmap			= null;

		if (result) {
			// 画像の実データを読み込みません。サイズだけを読み込みます。
			if (!bitmapDecoder.setOptions(content.getInputStream())) {
				result = false;
			}
			else {
				srcWidth = bitmapDecoder.getWidth();
				srcHeight = bitmapDecoder.getHeight();
			}
		}
		if (result) {
			if (!bitmapDecoder.setSampleSize(maxWidth, maxHeight)) {
				result = false;
			}
		}
		if (result) {
			try {
				// Out-of-memory during decoding becomes a false result instead of propagating.
				bitmap_temp = bitmapDecoder.createBitmap(content.getInputStream());
				if (bitmap_temp == null) {
					result = false;
				}
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.e(CLASS_NAME, "メモリが足りません。");
				result = false;
			}
		}
		if (result) {
			try {
				bitmap = BitmapCreater.createScaled(bitmap_temp, maxWidth, maxHeight, Bitmap.Config.ARGB_8888, true, false);
				if (bitmap == null) {
					result = false;
				}
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.e(CLASS_NAME, "メモリが足りません。");
				result = false;
			}
		}
		// The intermediate decode is always released; only the scaled bitmap can survive.
		if (bitmap_temp != null) {
			bitmap_temp.recycle();
		}
		if (result) {
			// Example: a 2000-pixel-wide source scaled to 500 gives 0.25; a zero source size gives
			// 0 rather than dividing.
			float scaleX = ((srcWidth == 0 ? 0 : (float)bitmap.getWidth() / (float)srcWidth));
			float scaleY = ((srcHeight == 0 ? 0 : (float)bitmap.getHeight() / (float)srcHeight));
			if (!perform_setImageBitmap(bitmap, scaleX, scaleY, content.getName())) {
				result = false;
			}
		}
		// On success the bitmap belongs to its slot; on any failure, including a failed swap, it
		// is released here.
		if (!result) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		content.close();

		return result;
	}
	//--------------------------------------
	public int setContent(String contentName) {
		asyncThreadCancel();

		return perform_setContent(contentName, false, null, null, false, null, null);
	}
	//--------------------------------------
	public int setContentUiPost(String contentName, Runnable completedCallback, Runnable failedCallback) {
		asyncThreadCancel();

		return perform_setContent(contentName, true, completedCallback, failedCallback, false, null, null);
	}
	//--------------------------------------
	public boolean setContentAsync(String contentName, Runnable completedCallback, Runnable readErrorCallback, Runnable viewErrorCallback, Runnable interruptedCallback, Runnable progOpenCallback, Runnable progCloseCallback) {
		asyncThreadCancel();

		this.asyncThread = new Thread(new SetContentRunnable(contentName, completedCallback, readErrorCallback, viewErrorCallback, interruptedCallback, progOpenCallback, progCloseCallback));
		this.asyncThread.start();

		return true;
	}
	//--------------------------------------
	private int perform_setContent(String contentName, boolean useUiHandler, Runnable completedCallback, Runnable failedCallback, boolean usedAsyncThread, Runnable progOpenCallback, Runnable progCloseCallback) {
		int result = RESULT_COMPLETED;

		HgeContentsManager content = new HgeContentsManager();

		if (result == RESULT_COMPLETED) {
			if (!content.open(contentName)) {
				result = RESULT_READ_ERROR;
			}
		}

		if (result == RESULT_COMPLETED) {
			switch (content.getType()) {
			case HgeContentsManager.Type.ARCHIVE:
				// アーカイブ内のエントリがまだファイルに展開されていなければ展開する
				if (content.checkArchiveEntryFile() == null) {
					//-----
					if (result == RESULT_COMPLETED) {
						// The interrupt is checked before extraction starts, and the progress-open
						// callback is posted only when extraction is actually needed on the
						// worker.
						if (usedAsyncThread && Thread.currentThread().isInterrupted()) {
							result = RESULT_INTERRUPTED;
						}
						else {
							if (usedAsyncThread && progOpenCallback != null) {
								uiHandler.post(progOpenCallback);
							}
						}
					}
					//-----
					if (result == RESULT_COMPLETED) {
						// An interrupt seen after extraction overrides a read error, so a failed
						// extraction on an interrupted thread reports RESULT_INTERRUPTED.
						if (!content.decodeArchiveEntryToFile(usedAsyncThread)) {
							result = RESULT_READ_ERROR;
						}
						if (usedAsyncThread && Thread.currentThread().isInterrupted()) {
							result = RESULT_INTERRUPTED;
						}
					}
					//-----
					if (result == RESULT_COMPLETED) {
						// The progress-close callback is posted only after a successful
						// extraction; after an error or interruption only the open callback was
						// posted.
						if (usedAsyncThread && progCloseCallback != null) {
							uiHandler.post(progCloseCallback);
						}
					}
				}
				break;
			}
		}

		if (result == RESULT_COMPLETED) {
			if (useUiHandler) {
				if (!uiHandler.post(new SetCanonicalContentRunnable(content, completedCallback, failedCallback))) {
					result = RESULT_VIEW_ERROR;
				}
			}
			else {
				if (!perform_setCanonicalContent(content)) {
					result = RESULT_VIEW_ERROR;
				}
			}
		}

		// Every failure code releases the content here, since no display step took ownership of
		// it.
		if (result != RESULT_COMPLETED) {
			content.close();
		}

		return result;
	}
	//--------------------------------------
	public int setUnarchiveContent(String contentName) {
		asyncThreadCancel();

		return perform_setUnarchiveContent(contentName, false, null, null);
	}
	//--------------------------------------
	public int setUnarchiveContentUiPost(String contentName, Runnable completedCallback, Runnable failedCallback) {
		asyncThreadCancel();

		return perform_setUnarchiveContent(contentName, true, completedCallback, failedCallback);
	}
	//--------------------------------------
	private int perform_setUnarchiveContent(String contentName, boolean useUiHandler, Runnable completedCallback, Runnable failedCallback) {
		int result = RESULT_COMPLETED;

		HgeContentsManager content = new HgeContentsManager();

		if (result == RESULT_COMPLETED) {
			if (!content.openUnarchive(contentName)) {
				result = RESULT_READ_ERROR;
			}
		}

		if (result == RESULT_COMPLETED) {
			if (useUiHandler) {
				if (!uiHandler.post(new SetCanonicalContentRunnable(content, completedCallback, failedCallback))) {
					result = RESULT_VIEW_ERROR;
				}
			}
			else {
				if (!perform_setCanonicalContent(content)) {
					result = RESULT_VIEW_ERROR;
				}
			}
		}

		if (result != RESULT_COMPLETED) {
			content.close();
		}

		return result;
	}
	//--------------------------------------
	public int setGameinfoContent(String contentName) {
		asyncThreadCancel();

		return perform_setGameinfoContent(contentName, false, null, null);
	}
	//--------------------------------------
	public int setGameinfoContentUiPost(String contentName, Runnable completedCallback, Runnable failedCallback) {
		asyncThreadCancel();

		return perform_setGameinfoContent(contentName, true, completedCallback, failedCallback);
	}
	//--------------------------------------
	private int perform_setGameinfoContent(String contentName, boolean useUiHandler, Runnable completedCallback, Runnable failedCallback) {
		int result = RESULT_COMPLETED;

		HgeContentsManager content = new HgeContentsManager();

		if (result == RESULT_COMPLETED) {
			if (!content.openGameinfo(contentName)) {
				result = RESULT_READ_ERROR;
			}
		}

		if (result == RESULT_COMPLETED) {
			if (useUiHandler) {
				if (!uiHandler.post(new SetCanonicalContentRunnable(content, completedCallback, failedCallback))) {
					result = RESULT_VIEW_ERROR;
				}
			}
			else {
				if (!perform_setCanonicalContent(content)) {
					result = RESULT_VIEW_ERROR;
				}
			}
		}

		if (result != RESULT_COMPLETED) {
			content.close();
		}

		return result;
	}
	//--------------------------------------
}
