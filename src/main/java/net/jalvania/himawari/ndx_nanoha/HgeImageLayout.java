/*
 * Shows images in two stacked HgeImageLayer views, a main layer with an overlay layer above it,
 * inside a caller's RelativeLayout. Callers fill an Options batch with clear and image commands.
 * perform_setOptions first resolves content names to real files, extracting archive entries when
 * needed. OptionsReader then computes each image's size and offset, compares the result with the
 * state stored in this object, decodes only what changed and hands the bitmaps to the views with
 * change animations. The stored state fields are assigned back only after every reader step
 * succeeds. The work runs on the caller's thread, has its view stage posted to uiHandler, or runs
 * on a background thread that reports through posted callbacks.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.jalvania.himawari.shared.BitmapCreater;
import net.jalvania.himawari.shared.BitmapManager;
import net.jalvania.himawari.shared.FileManager;

/**
 * Its fields are volatile because OptionsReader may write them from the uiHandler thread or
 * directly from a caller's thread, while a background SetOptionsRunnable reads them indirectly
 * through the same reader.
 */
final class HgeImageLayout {

	private static final String CLASS_NAME = "HgeImageLayout";
	private RelativeLayout targetLayout;
	private Context context;
	private Handler uiHandler;
	/**
	 * Both layers are created once in initialize and stay attached to targetLayout for the life of
	 * this object; only their bitmaps change.
	 */
	private HgeImageLayer mainLayer;
	private HgeImageLayer overlayLayer;
	private OptionsReader optionsReader;
	/**
	 * Last thread created by setOptionsAsync. It is stored before it starts so later calls can
	 * interrupt and join it, and it stays referenced after it ends; asyncThreadIsAlive then
	 * reports false.
	 */
	private Thread asyncThread;
	
	// 画像管理用フィールド
	private volatile File mainLayerFile;
	/**
	 * Placement of the displayed main image in target pixels. Left and top are offsets that may be
	 * negative, width and height are the scaled size, and the scales are the factors applied to
	 * the source. MAIN_IMAGE commands are compared against these to skip redraws, and RESIZE_MAIN
	 * reuses the scales; 0 for both scales means no scale has been recorded.
	 */
	private volatile int mainLayerImageBlankArea;
	private volatile int mainLayerLeft;
	private volatile int mainLayerTop;
	private volatile int mainLayerWidth;
	private volatile int mainLayerHeight;
	private volatile float mainLayerScaleX;
	private volatile float mainLayerScaleY;
	/**
	 * Parallel lists with one position per overlay entry, sorted by overlay index after any batch
	 * that changes them. The entry made by OVERLAY_SCROLL_IMAGE has index -1. OptionsReader
	 * reassigns these references on commit.
	 */
	private volatile ArrayList<Integer> overlayLayerIndex;
	private volatile ArrayList<File> overlayLayerFile;
	private volatile ArrayList<Integer> overlayLayerLeft;
	private volatile ArrayList<Integer> overlayLayerTop;
	private volatile ArrayList<Integer> overlayLayerWidth;
	private volatile ArrayList<Integer> overlayLayerHeight;
	/**
	 * Animations of the last committed batch; the next batch resets them before starting its own.
	 */
	private volatile Animation inAnimationOld;
	private volatile Animation outAnimationOld;
	
	// setOptions 時の返り値
	public static final int RESULT_READ_ERROR = 100;
	/**
	 * READ_ERROR covers a content that cannot be opened, an archive entry that fails to extract,
	 * or any exception while resolving files. VIEW_ERROR covers a failed OptionsReader run or a
	 * view stage that could not be posted to uiHandler.
	 */
	public static final int RESULT_VIEW_ERROR = 200;
	/**
	 * Produced only by the background path when the worker sees its interrupt flag;
	 * SetOptionsRunnable turns it into interruptedCallback, so it never leaves the public methods.
	 */
	private static final int RESULT_INTERRUPTED = 9999;
	public static final int RESULT_COMPLETED = -1;
	

	
	//------------------------------------------------------------//
	
	static class Options {
		/**
		 * Command codes stored in Options.command. OptionsReader throws on any other value, and
		 * that exception becomes a failed batch rather than escaping.
		 */
		static class Command {
			public static final int ALL_CLEAR = 0;
			public static final int MAIN_CLEAR = 100;
			public static final int MAIN_IMAGE = 110;
			public static final int OVERLAY_ALLCLEAR = 200;
			public static final int OVERLAY_CLEAR = 201;
			public static final int OVERLAY_IMAGE = 210;
			public static final int OVERLAY_SCROLL_IMAGE = 220;
		}
		/**
		 * Parallel lists where position idx across every list describes one command. Fields a
		 * command does not use hold null, and every add appends exactly one value to each list so
		 * all lengths stay equal.
		 */
		public final ArrayList<Integer> command;
		public final ArrayList<Integer> index;
		public final ArrayList<String> contentName;
		/**
		 * absoluteFile is either given by the caller or filled in from contentName by
		 * perform_setOptions or checkContentOptions. canonicalFile starts null and is set only by
		 * perform_setOptions; OptionsReader fails the batch if an image command still has it null.
		 */
		public final ArrayList<File> absoluteFile;
		public final ArrayList<File> canonicalFile;
		public final ArrayList<Boolean> forceUpdate;
		public final ArrayList<Integer> imageScale;
		public final ArrayList<Integer> imageBlankArea;
		public final ArrayList<Integer> imageAlign;
		public final ArrayList<Integer> imageScroll;
		public final ArrayList<Integer> left;
		public final ArrayList<Integer> top;
		public final ArrayList<Integer> moveX;
		public final ArrayList<Integer> moveY;
		public final ArrayList<Integer> moveDuration;
		public Options() {
			command = new ArrayList<Integer>();
			index = new ArrayList<Integer>();
			contentName = new ArrayList<String>();
			absoluteFile = new ArrayList<File>();
			canonicalFile = new ArrayList<File>();
			forceUpdate = new ArrayList<Boolean>();
			imageScale = new ArrayList<Integer>();
			imageBlankArea = new ArrayList<Integer>();
			imageAlign = new ArrayList<Integer>();
			imageScroll = new ArrayList<Integer>();
			left = new ArrayList<Integer>();
			top = new ArrayList<Integer>();
			moveX = new ArrayList<Integer>();
			moveY = new ArrayList<Integer>();
			moveDuration = new ArrayList<Integer>();
		}
		/**
		 * Empties every list together, which keeps the parallel positions aligned.
		 */
		public void clear() {
			command.clear();
			index.clear();
			contentName.clear();
			absoluteFile.clear();
			canonicalFile.clear();
			forceUpdate.clear();
			imageScale.clear();
			imageBlankArea.clear();
			imageAlign.clear();
			imageScroll.clear();
			left.clear();
			top.clear();
			moveX.clear();
			moveY.clear();
			moveDuration.clear();
		}
		/**
		 * The command is a primitive while every other value may be null. canonicalFile is always
		 * appended as null here and filled during resolution.
		 */
		private void add(
				final int command,
				final Integer index,
				final String contentName,
				final File file,
				final Boolean forceUpdate,
				final Integer imageScale,
				final Integer imageBlankArea,
				final Integer imageAlign,
				final Integer imageScroll,
				final Integer left,
				final Integer top,
				final Integer moveX,
				final Integer moveY,
				final Integer moveDuration) {
			this.command.add(command);
			this.index.add(index);
			this.contentName.add(contentName);
			this.absoluteFile.add(file);
			this.canonicalFile.add(null);
			this.forceUpdate.add(forceUpdate);
			this.imageScale.add(imageScale);
			this.imageBlankArea.add(imageBlankArea);
			this.imageAlign.add(imageAlign);
			this.imageScroll.add(imageScroll);
			this.left.add(left);
			this.top.add(top);
			this.moveX.add(moveX);
			this.moveY.add(moveY);
			this.moveDuration.add(moveDuration);
		}
		/**
		 * Clears both layers; every other field is null because OptionsReader reads none of them
		 * for this command.
		 */
		public void add_clearAllLayers() {
			add(Command.ALL_CLEAR,
					null,null,null,null,
					null,null,null,null,
					null,null,null,null,null);
		}
		public void add_clearMainLayer() {
			add(Command.MAIN_CLEAR,
					null,null,null,null,
					null,null,null,null,
					null,null,null,null,null);
		}
		/**
		 * Either imageAlign is set, or left and top are. OptionsReader aligns within the target
		 * when imageAlign is non-null; otherwise it treats left and top as source-pixel offsets
		 * multiplied by the computed scale.
		 */
		private void add_setMainLayerImage(final String contentName,
				final File file, final boolean forceUpdate,
				final int imageScale, final int imageBlankArea,
				final Integer imageAlign, final Integer left, final Integer top) {
			add(Command.MAIN_IMAGE,
					null,contentName,file,forceUpdate,
					imageScale,imageBlankArea,imageAlign,null,
					left,top,null,null,null);
		}
		/**
		 * The four public overloads choose between a content name and a file, and between
		 * alignment and an explicit offset. The offset variants take one more int, and that arity
		 * selects the overload.
		 */
		public void add_setMainLayerImage(final String contentName,
				final boolean forceUpdate, final int imageScale,
				final int imageBlankArea, final int imageAlign) {
			add_setMainLayerImage(contentName,null,forceUpdate,
					imageScale,imageBlankArea,imageAlign,null,null);
		}
		public void add_setMainLayerImage(final String contentName,
				final boolean forceUpdate, final int imageScale,
				final int imageBlankArea, final int left, final int top) {
			add_setMainLayerImage(contentName,null,forceUpdate,
					imageScale,imageBlankArea,null,left,top);
		}
		public void add_setMainLayerImage(final File file,
				final boolean forceUpdate, final int imageScale,
				final int imageBlankArea, final int imageAlign) {
			add_setMainLayerImage(null,file,forceUpdate,
					imageScale,imageBlankArea,imageAlign,null,null);
		}
		public void add_setMainLayerImage(final File file,
				final boolean forceUpdate, final int imageScale,
				final int imageBlankArea, final int left, final int top) {
			add_setMainLayerImage(null,file,forceUpdate,
					imageScale,imageBlankArea,null,left,top);
		}
		/**
		 * Drops every overlay entry while leaving the main layer alone.
		 */
		public void add_clearOverlayLayers() {
			add(Command.OVERLAY_ALLCLEAR,
					null,null,null,null,
					null,null,null,null,
					null,null,null,null,null);
		}
		/**
		 * Removes the overlay with this index. OptionsReader ignores it once a scroll image
		 * appears earlier in the same batch.
		 */
		public void add_clearOverlayLayer(final int index) {
			add(Command.OVERLAY_CLEAR,index,null,null,null,
					null,null,null,null,
					null,null,null,null,null);
		}
		/**
		 * forceUpdate and imageBlankArea stay null because OptionsReader reads them only for
		 * MAIN_IMAGE.
		 */
		private void add_setOverlayLayerImage(final int index,
				final String contentName, final File file,
				final int imageScale, final Integer imageAlign,
				final Integer left, final Integer top) {
			add(Command.OVERLAY_IMAGE,
					index,contentName,file,null,
					imageScale,null,imageAlign,null,
					left,top,null,null,null);
		}
		public void add_setOverlayLayerImage(final int index,
				final String contentName, final int imageScale,
				final int imageAlign) {
			add_setOverlayLayerImage(index,contentName,null,imageScale,imageAlign,null,null);
		}
		public void add_setOverlayLayerImage(final int index,
				final String contentName, final int imageScale,
				final int left, final int top) {
			add_setOverlayLayerImage(index,contentName,null,imageScale,null,left,top);
		}
		public void add_setOverlayLayerImage(final int index,
				final File file, final int imageScale,
				final int imageAlign) {
			add_setOverlayLayerImage(index,null,file,imageScale,imageAlign,null,null);
		}
		public void add_setOverlayLayerImage(final int index,
				final File file, final int imageScale,
				final int left, final int top) {
			add_setOverlayLayerImage(index,null,file,imageScale,null,left,top);
		}
		/**
		 * No index is taken because OptionsReader gives the scroll entry index -1. Either
		 * imageScroll picks an edge to scroll to, or moveX and moveY give the distance in source
		 * pixels; moveDuration is always supplied.
		 */
		private void add_setOverlayLayerScrollImage(final String contentName,
				final File file, final int imageScale,
				final Integer imageAlign, final Integer imageScroll,
				final Integer left, final Integer top,
				final Integer moveX, final Integer moveY, final int moveDuration) {
			add(Command.OVERLAY_SCROLL_IMAGE,
					null,contentName,file,null,
					imageScale,null,imageAlign,imageScroll,
					left,top,moveX,moveY,moveDuration);
		}
		/**
		 * The public overloads mirror the main-image ones: a content name or a file, combined with
		 * an align and scroll pair or with an explicit start offset and move distance.
		 */
		public void add_setOverlayLayerScrollImage(final String contentName,
				final int imageScale, final int imageAlign,
				final int imageScroll, final int moveDuration) {
			add_setOverlayLayerScrollImage(contentName,null,imageScale,imageAlign,imageScroll,null,null,null,null,moveDuration);
		}
		public void add_setOverlayLayerScrollImage(final String contentName,
				final int imageScale,
				final int left, final int top,
				final int moveX, final int moveY, final int moveDuration) {
			add_setOverlayLayerScrollImage(contentName,null,imageScale,null,null,left,top,moveX,moveY,moveDuration);
		}
		public void add_setOverlayLayerScrollImage(final File file,
				final int imageScale, final int imageAlign,
				final int imageScroll, final int moveDuration) {
			add_setOverlayLayerScrollImage(null,file,imageScale,imageAlign,imageScroll,null,null,null,null,moveDuration);
		}
		public void add_setOverlayLayerScrollImage(final File file,
				final int imageScale,
				final int left, final int top,
				final int moveX, final int moveY, final int moveDuration) {
			add_setOverlayLayerScrollImage(null,file,imageScale,null,null,left,top,moveX,moveY,moveDuration);
		}
	}
	
	//------------------------------------------------------------//
	
	static class ImageScale {
		/**
		 * Read in OptionsReader.p0100. NONE keeps the source size. RESIZE_IN and RESIZE_OUT scale
		 * both axes by one factor taken from either the width or the height ratio. RESIZE_FULL
		 * stretches each axis to the target. RESIZE_MAIN reuses the main image's scale. Unknown
		 * values behave like NONE.
		 */
		public static final int NONE        = 0;
		public static final int RESIZE_IN   = 1;
		public static final int RESIZE_OUT  = 2;
		public static final int RESIZE_FULL = 3;
		public static final int RESIZE_MAIN = 4;
	}
	static class ImageBlankArea {
		/**
		 * Applies only to the main image, and only when it is smaller than the target on an axis.
		 * NONE keeps a bitmap of the image's own size; the other values paint a target-sized
		 * canvas in that color and draw the image onto it.
		 */
		public static final int NONE        = 0;
		public static final int BLACK       = 1;
		public static final int WHITE       = 2;
		public static final int TRANSPARENT = 3;
	}
	/**
	 * These empty subclasses let callers reach HgeImageLayer's alignment, scroll and animation
	 * constants through this class.
	 */
	static class ImageAlign extends HgeImageLayer.ImageAlign {}
	static class ImageScroll extends HgeImageLayer.ImageScroll {}
	static class ImageChangeAnim extends HgeImageLayer.ImageChangeAnim {}
	
	//------------------------------------------------------------//
	
	private void initialize() {
		final RelativeLayout targetLayout = this.targetLayout;
		final Context context = this.context;
		final HgeImageLayer mainLayer = new HgeImageLayer(context);
		final HgeImageLayer overlayLayer = new HgeImageLayer(context);
		mainLayer.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		overlayLayer.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		targetLayout.addView(mainLayer);
		targetLayout.addView(overlayLayer);
		this.mainLayer = mainLayer;
		this.overlayLayer = overlayLayer;
		this.optionsReader = new OptionsReader(this);
		mainLayerFile = null;
		mainLayerImageBlankArea = ImageBlankArea.NONE;
		mainLayerLeft = 0;
		mainLayerTop = 0;
		mainLayerWidth = 0;
		mainLayerHeight = 0;
		mainLayerScaleX = 0f;
		mainLayerScaleY = 0f;
		overlayLayerIndex = new ArrayList<Integer>();
		overlayLayerFile = new ArrayList<File>();
		overlayLayerLeft = new ArrayList<Integer>();
		overlayLayerTop = new ArrayList<Integer>();
		overlayLayerWidth = new ArrayList<Integer>();
		overlayLayerHeight = new ArrayList<Integer>();
		inAnimationOld = null;
		outAnimationOld = null;
	}
	
	/**
	 * Empties the parallel overlay lists together; used after the overlay layer's bitmaps have
	 * been released.
	 */
	private void clear_overlayLayerArrays() {
		overlayLayerIndex.clear();
		overlayLayerFile.clear();
		overlayLayerLeft.clear();
		overlayLayerTop.clear();
		overlayLayerWidth.clear();
		overlayLayerHeight.clear();
	}
	
	// スレッド割り込みを行う。指定時間内に応答がなければ false を返す。
	// なお、Thread.currentThread() == asyncThread の場合は呼び出さないようにする。
	private boolean asyncThreadInterrupt(final long timeOutMs) {
		// Returns true when no thread exists or it has already ended. Otherwise it interrupts the
		// thread and waits up to timeOutMs. An interrupt of the waiting thread is only printed,
		// and the result depends solely on whether the worker is still alive afterwards.
		boolean result = true;
		final Thread asyncThread = this.asyncThread;
		if (asyncThread != null && asyncThread.isAlive()) {
			Log.d(CLASS_NAME,"asyncThread cancel");
			asyncThread.interrupt();
			try {
				asyncThread.join(timeOutMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (asyncThread.isAlive()) result = false;
		}
		return result;
	}
	
	/**
	 * False when setOptionsAsync has never created a thread, or when the stored one has ended or
	 * was never started.
	 */
	public boolean asyncThreadIsAlive() {
		final Thread asyncThread = this.asyncThread;
		return (asyncThread == null) ? false : asyncThread.isAlive();
	}
	
	// スレッド割り込みを行う。無応答時は InternalError を投げる。
	public void asyncThreadCancel() {
		// Waits at most 3000 ms. InternalError is an Error, so the catch (Exception) blocks in
		// this class do not absorb it and it reaches the caller.
		if (!asyncThreadInterrupt(3000L)) {
			throw new InternalError(
					"割り込み要求に対するスレッドからの応答がありません。");
		}
	}
	
	//------------------------------------------------------------//
	
	public HgeImageLayout(final RelativeLayout target, final Handler uiHandler) {
		// uiHandler is not checked here, but setOptionsUiPost, setOptionsAsync and the worker's
		// callbacks all post through it.
		if (target == null) throw new NullPointerException("target == null");
		this.targetLayout = target;
		this.context = target.getContext();
		this.uiHandler = uiHandler;
		initialize();
	}
	
	/**
	 * Cancels any background run first, then releases the bitmaps of both layers.
	 */
	public boolean recycle() {
		asyncThreadCancel();
		return perform_recycle();
	}
	
	/**
	 * Both layers are attempted even if the first fails. Bookkeeping is reset only for a layer
	 * whose bitmaps were released: the overlay lists are emptied, and only mainLayerFile is nulled
	 * while the placement fields keep their values. With mainLayerFile null, the next MAIN_IMAGE
	 * never equals the stored file, so it is redrawn.
	 */
	private boolean perform_recycle() {
		try {
			boolean result = true;
			if (!overlayLayer.recycleLayerBitmaps()) {
				result = false;
			} else {
				clear_overlayLayerArrays();
			}
			if (!mainLayer.recycleLayerBitmaps()) {
				result = false;
			} else {
				mainLayerFile = null;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Applies alpha, in the 0 to 255 range of Drawable.setAlpha, to a new ColorDrawable and
	 * installs it as the target's background. Any exception yields false.
	 */
	public boolean setBackgroundColor(final int color, final int alpha) {
		boolean result = true;
		try {
			final Drawable backgroundDrawable = new ColorDrawable(color);
			backgroundDrawable.setAlpha(alpha);
			targetLayout.setBackgroundDrawable(backgroundDrawable);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Changes the current background in place. If the layout has no background, getBackground
	 * returns null, the call throws inside the try, and the method returns false.
	 */
	public boolean setBackgroundAlpha(final int alpha) {
		boolean result = true;
		try {
			final Drawable backgroundDrawable = targetLayout.getBackground();
			backgroundDrawable.setAlpha(alpha);
			backgroundDrawable.invalidateSelf();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	//------------------------------------------------------------//
	
	private boolean perform_setCanonicalOptions(
			final Options options,
			final int imageChangeAnim,
			final long animDuration) {
		// Runs the view stage for options whose canonicalFile entries are filled. The reader
		// touches views, so this must run on the thread that owns them; setOptions calls it
		// directly, and the other paths go through SetCanonicalOptionsRunnable on uiHandler.
		return optionsReader.setOptions(
				options,
				imageChangeAnim,
				animDuration);
	}
	
	/**
	 * Fully synchronous: resolution and view update both run on the calling thread, and the result
	 * is one of the RESULT codes. Interruption is not checked because usedAsyncThread is false.
	 */
	public int setOptions(
			final Options options,
			final int imageChangeAnim,
			final long animDuration,
			final boolean useUiHandler) {
		asyncThreadCancel();
		return perform_setOptions(
				options,
				imageChangeAnim,
				animDuration,
				false,
				null, null,
				false,
				null, null);
	}
	
	/**
	 * Resolves files on the calling thread and posts the view stage to uiHandler. RESULT_COMPLETED
	 * here only means the stage was queued; its outcome arrives later as postCompCallback or
	 * postFailedCallback, each posted again to uiHandler.
	 */
	public int setOptionsUiPost(
			final Options options,
			final int imageChangeAnim,
			final long animDuration,
			final Runnable postCompCallback,
			final Runnable postFailedCallback) {
		asyncThreadCancel();
		return perform_setOptions(
				options,
				imageChangeAnim,
				animDuration,
				true,
				postCompCallback,
				postFailedCallback,
				false,
				null, null);
	}
	
	/**
	 * Returns false only when startedCallback could not be posted; the new thread is then stored
	 * but never started. startedCallback is posted before the thread starts, so it is queued ahead
	 * of anything the worker posts. All outcomes are reported through the callbacks.
	 */
	public boolean setOptionsAsync(
			final Options options,
			final int imageChangeAnim,
			final long animDuration,
			final Runnable startedCallback,
			final Runnable completedCallback,
			final Runnable readErrorCallback,
			final Runnable viewErrorCallback,
			final Runnable interruptedCallback,
			final Runnable progOpenCallback,
			final Runnable progCloseCallback) {
		asyncThreadCancel();
		boolean result = true;
		if (result) {
			final Thread asyncThread = new Thread(new SetOptionsRunnable(
					options,
					imageChangeAnim,
					animDuration,
					completedCallback,
					readErrorCallback,
					viewErrorCallback,
					interruptedCallback,
					progOpenCallback,
					progCloseCallback));
			// Assigned before start so a later asyncThreadCancel can find and interrupt this run.
			this.asyncThread = asyncThread;
			if (startedCallback != null) {
				if (!uiHandler.post(startedCallback)) result = false;
			}
			if (result) asyncThread.start();
		}
		return result;
	}
	
	// 返り値が RESULT_COMPLETED (-1) 以外の場合はエラー
	private int perform_setOptions(
			final Options options,
			final int imageChangeAnim,
			final long animDuration,
			final boolean useUiHandler,
			final Runnable postCompCallback,
			final Runnable postFailedCallback,
			final boolean usedAsyncThread,
			final Runnable progOpenCallback,
			final Runnable progCloseCallback) {
		
		// Two stages. First, each image command that has no absoluteFile gets its content opened,
		// an archive entry extracted if needed, and both absoluteFile and canonicalFile recorded;
		// the first failure stops the loop. Second, OptionsReader runs directly or is posted. For
		// example, the batch [MAIN_CLEAR, MAIN_IMAGE "x"] skips position 0, resolves "x" at
		// position 1, and reaches the view stage only if that succeeds.
		int result = RESULT_COMPLETED;
		final Handler uiHandler = this.uiHandler;
		// One manager serves every entry; it is opened and closed per entry.
		final HgeContentsManager content = new HgeContentsManager();
		// Ensures progOpenCallback is posted at most once per batch, on the first archive entry
		// that needs extraction.
		boolean calledProgOpen = false;
		try {
			// コンテンツ名のみが指定されている場合は、コンテンツを開いて
			// 実ファイルを取得し、必要ならアーカイブから展開する
			final int cnt = options.command.size();
			for (int idx=0; idx<cnt; idx++) {
				switch (options.command.get(idx)) {
				case Options.Command.MAIN_IMAGE:
				case Options.Command.OVERLAY_IMAGE:
				case Options.Command.OVERLAY_SCROLL_IMAGE: {
					File absoluteFile =
							options.absoluteFile.get(idx);
					if (absoluteFile == null) {
						// Each step rechecks result, so a failure skips the remaining steps but
						// still reaches content.close below.
						if (result == RESULT_COMPLETED) {
							if (!content.open(options.contentName.get(idx))) {
								result = RESULT_READ_ERROR;
							}
						}
						if (result == RESULT_COMPLETED) {
							// アーカイブ内のエントリ
							if (content.getType() == HgeContentsManager.Type.ARCHIVE) {
								// A null from checkArchiveEntryFile makes the code decode the
								// entry to a file; otherwise the entry is used as it is.
								if (content.checkArchiveEntryFile() == null) {
									if (result == RESULT_COMPLETED) {
										// Checked before extraction and before the progress
										// callback, and only on the background path. isInterrupted
										// does not clear the flag, so the later check sees it as
										// well.
										if (usedAsyncThread && Thread.currentThread().isInterrupted()) {
											result = RESULT_INTERRUPTED;
										} else {
											if (!calledProgOpen &&
													usedAsyncThread && progOpenCallback != null) {
												uiHandler.post(progOpenCallback);
												calledProgOpen = true;
											}
										}
									}
									if (result == RESULT_COMPLETED) {
										if (!content.decodeArchiveEntryToFile(usedAsyncThread)) {
											result = RESULT_READ_ERROR;
										}
										// Checked again after extraction because the interrupt may
										// arrive while decoding. It overrides a read error from
										// the same step.
										if (usedAsyncThread && Thread.currentThread().isInterrupted()) {
											result = RESULT_INTERRUPTED;
										}
									}
								}
							}
						}
						if (result == RESULT_COMPLETED) {
							absoluteFile = content.getFile();
							// Writes the resolved file back into the caller's Options, so the same
							// object afterwards holds files, and a later run skips resolution for
							// these entries.
							options.absoluteFile.set(idx, absoluteFile);
						}
						// Called even when open failed, so every entry ends with the manager
						// closed.
						content.close();
					}
					if (result == RESULT_COMPLETED) {
						// Runs for every image command, including those whose absoluteFile the
						// caller supplied. OptionsReader needs this value and compares it with the
						// stored files.
						options.canonicalFile.set(idx,
								FileManager.getCanonicalFile(absoluteFile));
					}
					break;
				}
				}
				if (result != RESULT_COMPLETED) break;
			}
		} catch (Exception e) {
			// Any exception during resolution, including one from FileManager, is reported as a
			// read error.
			e.printStackTrace();
			result = RESULT_READ_ERROR;
		}
		
		// 進捗表示を閉じる
		if (result == RESULT_COMPLETED &&
				calledProgOpen && usedAsyncThread && progCloseCallback != null) {
			// Posted only when every entry resolved and progress was opened earlier. After a
			// failure or an interruption, this method posts no close.
			uiHandler.post(progCloseCallback);
		}
		
		if (result == RESULT_COMPLETED) {
			if (useUiHandler) {
				// Handler.post returns false when the handler's looper is exiting, and that case
				// is reported as a view error.
				if (!uiHandler.post(new SetCanonicalOptionsRunnable(
						options,
						imageChangeAnim,
						animDuration,
						postCompCallback,
						postFailedCallback))) result = RESULT_VIEW_ERROR;
			} else {
				if (!perform_setCanonicalOptions(
						options,
						imageChangeAnim,
						animDuration)) result = RESULT_VIEW_ERROR;
			}
		}
		return result;
	}
	
	//------------------------------------------------------------//
	
	public boolean checkContentOptions(final Options options) {
		// Resolves content names to files without extracting archive entries or computing
		// canonical files. It returns false if any entry could not be opened or is an archive
		// entry that would need extraction, but keeps checking the rest and still fills
		// absoluteFile for those that succeeded.
		asyncThreadCancel();
		return perform_checkContentOptions(options);
	}
	
	private boolean perform_checkContentOptions(final Options options) {
		boolean result = true;
		final HgeContentsManager content =
				new HgeContentsManager();
		final int cnt = options.command.size();
		for (int idx=0; idx<cnt; idx++) {
			switch (options.command.get(idx)) {
			case Options.Command.MAIN_IMAGE:
			case Options.Command.OVERLAY_IMAGE:
			case Options.Command.OVERLAY_SCROLL_IMAGE: {
				// The do-while(false) lets break skip an entry that already has a file while still
				// reaching the outer break.
				do {
					final File absoluteFile =
							options.absoluteFile.get(idx);
					if (absoluteFile != null) break;
					boolean cCheck = true;
					if (cCheck) {
						if (!content.open(options.contentName.get(idx))) cCheck = false;
					}
					if (cCheck) {
						// アーカイブ内のエントリ
						if (content.getType() == HgeContentsManager.Type.ARCHIVE &&
								content.checkArchiveEntryFile() == null) cCheck = false;
					}
					if (cCheck) {
						options.absoluteFile.set(idx, content.getFile());
					} else {
						result = false;
					}
					// Closed after every entry, whether it succeeded or not.
					content.close();
				} while (false);
				break;
			}
			}
		}
		return result;
	}
	
	//------------------------------------------------------------//
	
	private static class OptionsReader {
		
		/**
		 * The layout whose stored fields are read at the start of a batch and written back on
		 * success.
		 */
		private HgeImageLayout parent;
		/**
		 * Inputs of the current batch. The reader is one object reused for every batch, so
		 * setOptions resets all per-batch fields first.
		 */
		private Options options;
		private int imageChangeAnim;
		private long animDuration;
		
		/**
		 * A new decoder is made per batch and shared by every step. Each use first calls
		 * setOptions(file) to load that file's information.
		 */
		private BitmapCreater.BitmapDecoder bitmapDecoder;
		
		// 新しい背景画像の情報
		private File nw_mainFile;
		/**
		 * Values to commit for the main layer. They start as the stored values, are overwritten by
		 * p0200 when a new main image is built, and nw_mainFile is set to null in p0400 when the
		 * main layer is cleared.
		 */
		private int nw_mainImageBlankArea;
		private int nw_mainLeft;
		private int nw_mainTop;
		private int nw_mainWidth;
		private int nw_mainHeight;
		private float nw_mainScaleX;
		private float nw_mainScaleY;
		
		/**
		 * These start as the parent's own list objects and are replaced only by p0320. When a
		 * batch has no overlay requests, p0320 returns early, so clear_nw_overlayArrays in p0400
		 * then empties the parent's lists directly.
		 */
		private ArrayList<Integer> nw_overlayIndex;
		private ArrayList<File> nw_overlayFile;
		private ArrayList<Integer> nw_overlayLeft;
		private ArrayList<Integer> nw_overlayTop;
		private ArrayList<Integer> nw_overlayWidth;
		private ArrayList<Integer> nw_overlayHeight;
		
		// 更新分析用フィールド
		private boolean f_mainClear;
		private File f_mainFile;
		private int f_mainImageBlankArea;
		private int f_mainLeft;
		private int f_mainTop;
		private int f_mainWidth;
		private int f_mainHeight;
		/**
		 * Scale used by RESIZE_MAIN. It starts from the stored main scale and follows each
		 * accepted MAIN_IMAGE in the batch, so an overlay placed after a new main image in the
		 * same batch uses the new main scale.
		 */
		private float f_mainLastScaleX;
		private float f_mainLastScaleY;
		
		/**
		 * f_overlayAllClear means the merged list starts empty. A nonzero MoveX or MoveY means
		 * scroll mode, and StartX, StartY and MoveDuration describe that scroll. The per-index
		 * lists hold set or clear requests, with a clear flag per entry.
		 */
		private boolean f_overlayAllClear;
		private int f_overlayStartX;
		private int f_overlayStartY;
		private int f_overlayMoveX;
		private int f_overlayMoveY;
		private int f_overlayMoveDuration;
		private ArrayList<Integer> f_overlayIndex;
		private ArrayList<Boolean> f_overlayClear;
		private ArrayList<File> f_overlayFile;
		private ArrayList<Integer> f_overlayLeft;
		private ArrayList<Integer> f_overlayTop;
		private ArrayList<Integer> f_overlayWidth;
		private ArrayList<Integer> f_overlayHeight;
		
		/**
		 * Bitmaps built for this batch: the main image, the overlay (composited, or the single
		 * scroll image), and a canvas of overlay entries that stay unchanged. p0400 hands each to
		 * a view or recycles it.
		 */
		private Bitmap bitmap_main;
		private Bitmap bitmap_overlay;
		private Bitmap bitmap_overlayKeep;
		
		/**
		 * Created in p0400; on commit they become the parent's old animations.
		 */
		private Animation inAnimation;
		private Animation outAnimation;
		
		public OptionsReader( HgeImageLayout parent ) {
			this.parent = parent;
		}
		
		/**
		 * The argument records whether a clear was requested. The last-scale fields are left
		 * untouched.
		 */
		private void clear_f_main( boolean f_clear ) {
			f_mainClear = f_clear;
			f_mainFile = null;
			f_mainImageBlankArea = ImageBlankArea.NONE;
			f_mainLeft = 0;
			f_mainTop = 0;
			f_mainWidth = 0;
			f_mainHeight = 0;
		}
		
		/**
		 * Resets the scroll values and empties the request lists, creating each list on first use
		 * because they are null before the first batch.
		 */
		private void clear_f_overlay( boolean f_allClear ) {
			f_overlayAllClear = f_allClear;
			f_overlayStartX = 0;
			f_overlayStartY = 0;
			f_overlayMoveX = 0;
			f_overlayMoveY = 0;
			f_overlayMoveDuration = 0;
			ArrayList<Integer> u_arrayInt;
			ArrayList<Boolean> u_arrayBool;
			ArrayList<File> u_arrayFile;
			u_arrayInt = f_overlayIndex;
			u_arrayBool = f_overlayClear;
			u_arrayFile = f_overlayFile;
			if (u_arrayInt == null) {
				f_overlayIndex = new ArrayList<Integer>();
			} else {
				u_arrayInt.clear();
			}
			if (u_arrayBool == null) {
				f_overlayClear = new ArrayList<Boolean>();
			} else {
				u_arrayBool.clear();
			}
			if (u_arrayFile == null) {
				f_overlayFile = new ArrayList<File>();
			} else {
				u_arrayFile.clear();
			}
			u_arrayInt = f_overlayLeft;
			if (u_arrayInt == null) {
				f_overlayLeft = new ArrayList<Integer>();
			} else {
				u_arrayInt.clear();
			}
			u_arrayInt = f_overlayTop;
			if (u_arrayInt == null) {
				f_overlayTop = new ArrayList<Integer>();
			} else {
				u_arrayInt.clear();
			}
			u_arrayInt = f_overlayWidth;
			if (u_arrayInt == null) {
				f_overlayWidth = new ArrayList<Integer>();
			} else {
				u_arrayInt.clear();
			}
			u_arrayInt = f_overlayHeight;
			if (u_arrayInt == null) {
				f_overlayHeight = new ArrayList<Integer>();
			} else {
				u_arrayInt.clear();
			}
		}
		
		/**
		 * Empties the lists in place, affecting whatever list objects nw_overlay* currently point
		 * to.
		 */
		private void clear_nw_overlayArrays() {
			nw_overlayIndex.clear();
			nw_overlayFile.clear();
			nw_overlayLeft.clear();
			nw_overlayTop.clear();
			nw_overlayWidth.clear();
			nw_overlayHeight.clear();
		}
		
		/**
		 * Appends one entry to every request list so positions stay aligned; a pure clear request
		 * passes null for the file and geometry.
		 */
		private void add_f_overlayArrays(
				final int index,
				final boolean clear,
				final File file,
				final Integer left,
				final Integer top,
				final Integer width,
				final Integer height ) {
			f_overlayIndex.add(index);
			f_overlayClear.add(clear);
			f_overlayFile.add(file);
			f_overlayLeft.add(left);
			f_overlayTop.add(top);
			f_overlayWidth.add(width);
			f_overlayHeight.add(height);
		}
		
		/**
		 * arrayIdx is a list position. The int argument selects ArrayList.remove(int), even on the
		 * Integer lists, so it never removes by value.
		 */
		private void remove_f_overlayArrays( int arrayIdx ) {
			f_overlayIndex.remove(arrayIdx);
			f_overlayClear.remove(arrayIdx);
			f_overlayFile.remove(arrayIdx);
			f_overlayLeft.remove(arrayIdx);
			f_overlayTop.remove(arrayIdx);
			f_overlayWidth.remove(arrayIdx);
			f_overlayHeight.remove(arrayIdx);
		}
		
		public boolean setOptions( Options u_options, int u_imageChangeAnim, long u_animDuration ) {
			// Runs the steps in order, each only if all earlier ones succeeded. p0100 turns
			// commands into requests, p0200 builds the main bitmap, and p0300 drops overlay
			// requests that change nothing. p0310 paints unchanged overlays into the keep canvas,
			// p0320 merges requests into the new overlay lists, p0330 paints the overlay bitmap
			// and p0400 hands the bitmaps to the views.
			options = u_options;
			imageChangeAnim = u_imageChangeAnim;
			animDuration = u_animDuration;
			bitmapDecoder = new BitmapCreater.BitmapDecoder();
			boolean result = true;
			
			// 画像管理用フィールドの取得
			final HgeImageLayout parent = this.parent;
			float tempScaleX = parent.mainLayerScaleX;
			float tempScaleY = parent.mainLayerScaleY;
			nw_mainFile = parent.mainLayerFile;
			nw_mainImageBlankArea = parent.mainLayerImageBlankArea;
			nw_mainLeft = parent.mainLayerLeft;
			nw_mainTop = parent.mainLayerTop;
			nw_mainWidth = parent.mainLayerWidth;
			nw_mainHeight = parent.mainLayerHeight;
			nw_mainScaleX = tempScaleX;
			nw_mainScaleY = tempScaleY;
			nw_overlayIndex = parent.overlayLayerIndex;
			nw_overlayFile = parent.overlayLayerFile;
			nw_overlayLeft = parent.overlayLayerLeft;
			nw_overlayTop = parent.overlayLayerTop;
			nw_overlayWidth = parent.overlayLayerWidth;
			nw_overlayHeight = parent.overlayLayerHeight;
			bitmap_main = null;
			bitmap_overlay = null;
			bitmap_overlayKeep = null;
			inAnimation = null;
			outAnimation = null;
			clear_f_main(false);
			clear_f_overlay(false);
			f_mainLastScaleX = tempScaleX;
			f_mainLastScaleY = tempScaleY;
			
			if (result) {
				if (!p0100_adjust_options()) result = false;
			}
			if (result) {
				if (!p0200_create_bitmap_main()) result = false;
			}
			if (result) {
				if (!p0300_adjust_f_overlay()) result = false;
			}
			if (result) {
				if (!p0310_create_bitmap_overlayBg()) result = false;
			}
			if (result) {
				if (!p0320_adjust_nw_overlay()) result = false;
			}
			if (result) {
				if (!p0330_create_bitmap_overlay()) result = false;
			}
			if (result) {
				if (!p0400_refresh_views()) result = false;
			}
			
			// 全て問題なければ、生成された情報を画像管理用フィールドにセット
			if (result) {
				// Reached only when every step succeeded. The animations are stored as well so the
				// next batch can reset them.
				parent.mainLayerFile = nw_mainFile;
				parent.mainLayerImageBlankArea = nw_mainImageBlankArea;
				parent.mainLayerLeft = nw_mainLeft;
				parent.mainLayerTop = nw_mainTop;
				parent.mainLayerWidth = nw_mainWidth;
				parent.mainLayerHeight = nw_mainHeight;
				parent.mainLayerScaleX = nw_mainScaleX;
				parent.mainLayerScaleY = nw_mainScaleY;
				parent.overlayLayerIndex = nw_overlayIndex;
				parent.overlayLayerFile = nw_overlayFile;
				parent.overlayLayerLeft = nw_overlayLeft;
				parent.overlayLayerTop = nw_overlayTop;
				parent.overlayLayerWidth = nw_overlayWidth;
				parent.overlayLayerHeight = nw_overlayHeight;
				parent.inAnimationOld = inAnimation;
				parent.outAnimationOld = outAnimation;
			}
			return result;
		}
		
		/**
		 * Uses the target's current width and height, so the target must already be laid out. A
		 * zero size makes every RESIZE_IN, RESIZE_OUT and RESIZE_FULL scale 0, because the
		 * comparison 0 < 0 fails and picks 0/src_width or 0/src_height.
		 */
		private boolean p0100_adjust_options() {
			try {
				boolean result = true;
				
				final HgeImageLayout parent = this.parent;
				final RelativeLayout targetLayout = parent.targetLayout;
				final int taWidth = targetLayout.getWidth();
				final int taHeight = targetLayout.getHeight();
				final Options options = this.options;
				final BitmapCreater.BitmapDecoder tempDecoder = this.bitmapDecoder;
				final File par_mainFile = parent.mainLayerFile;
				final int par_mainImageBlankArea = parent.mainLayerImageBlankArea;
				final int par_mainLeft = parent.mainLayerLeft;
				final int par_mainTop = parent.mainLayerTop;
				final int par_mainWidth = parent.mainLayerWidth;
				final int par_mainHeight = parent.mainLayerHeight;
				final ArrayList<Integer> f_overlayIndex = this.f_overlayIndex;
				final ArrayList<Boolean> f_overlayClear = this.f_overlayClear;
				final ArrayList<File> f_overlayFile = this.f_overlayFile;
				final ArrayList<Integer> f_overlayLeft = this.f_overlayLeft;
				final ArrayList<Integer> f_overlayTop = this.f_overlayTop;
				final ArrayList<Integer> f_overlayWidth = this.f_overlayWidth;
				final ArrayList<Integer> f_overlayHeight = this.f_overlayHeight;
				final int cnt = options.command.size();
				
				// オプションを順次取り出し、更新分析用フィールドを更新する
				for (int idx=0; idx<cnt; idx++) {
					// -1 marks values that this command has not set.
					int opt_command = -1,
						opt_index = -1,
						opt_scale = -1, opt_blankArea = -1,
						opt_align = -1, opt_scroll = -1,
						opt_left = 0, opt_top = 0,
						opt_moveX = 0, opt_moveY = 0;
					File opt_file = null;
					int src_width = 0, src_height = 0,
						dst_width = 0, dst_height = 0;
					float src_aspectXtoY = 0f;
					float opt_scaleX = 0f;
					float opt_scaleY = 0f;
					opt_command = options.command.get(idx);
					// クリア系コマンドはここで反映し、画像系コマンドは配置とサイズを算出する
					switch (opt_command) {
					case Options.Command.ALL_CLEAR: {
						clear_f_main(true);
						clear_f_overlay(true);
						break;
					}
					case Options.Command.MAIN_CLEAR: {
						clear_f_main(true);
						break;
					}
					case Options.Command.OVERLAY_ALLCLEAR: {
						clear_f_overlay(true);
						break;
					}
					case Options.Command.OVERLAY_CLEAR: {
						// スクロールが指定されている場合、OVERLAY_CLEAR は無視する
						if (f_overlayMoveX == 0 && f_overlayMoveY == 0) {
							opt_index = options.index.get(idx);
							// indexOf receives the boxed int and searches by value, returning the
							// list position of that overlay index, or -1 if it is absent.
							final int f_arrIdx = f_overlayIndex.indexOf(opt_index);
							if (f_arrIdx == -1) {
								// クリアする要素が存在しない場合は新規作成
								add_f_overlayArrays(
										opt_index,
										true,
										null, null, null, null, null);
							} else {
								// 存在する場合は、クリアフラグを立てる
								f_overlayClear.set(f_arrIdx, true);
							}
						}
						break;
					}
					case Options.Command.MAIN_IMAGE:
					case Options.Command.OVERLAY_IMAGE:
					case Options.Command.OVERLAY_SCROLL_IMAGE: {
						// スクロールが指定されている場合、OVERLAY_IMAGE は無視する
						if (opt_command == Options.Command.OVERLAY_IMAGE &&
								(f_overlayMoveX != 0 || f_overlayMoveY != 0)) continue;
						do {
							opt_file = options.canonicalFile.get(idx);
							// ファイルが未設定の場合は例外
							if (opt_file == null) {
								throw new RuntimeException(
										"options.canonicalFile が未設定です。");
							}
							// Loads the file's header information. A failure ends the whole batch
							// once result is checked after the switch.
							if (!tempDecoder.setOptions(opt_file)) {
								result = false; break;
							}
							src_width = tempDecoder.getWidth();
							src_height = tempDecoder.getHeight();
							src_aspectXtoY = tempDecoder.getAspectXtoY();
							// The decoder reports -1 when it could not read the size or aspect.
							if (src_width == -1 || src_height == -1 || src_aspectXtoY == -1f) {
								result = false; break;
							}
							// サイズ加工処理を実行する
							switch (opt_scale = options.imageScale.get(idx)) {
							case ImageScale.NONE:
							default: {
								opt_scaleX = 1f;
								opt_scaleY = 1f;
								break;
							}
							case ImageScale.RESIZE_IN: {
								// Both axes get one factor. For example, with a 480-wide target
								// and a 1000-wide source, the width branch gives 480/1000 = 0.48;
								// otherwise the height ratio is used.
								if ((int)(taWidth*src_aspectXtoY) < taHeight) {
									opt_scaleX = opt_scaleY = (float)taWidth/src_width;
								} else {
									opt_scaleX = opt_scaleY = (float)taHeight/src_height;
								}
								break;
							}
							case ImageScale.RESIZE_OUT: {
								// Uses the same test as RESIZE_IN but picks the other ratio.
								if ((int)(taWidth*src_aspectXtoY) < taHeight) {
									opt_scaleX = opt_scaleY = (float)taHeight/src_height;
								} else {
									opt_scaleX = opt_scaleY = (float)taWidth/src_width;
								}
								break;
							}
							case ImageScale.RESIZE_FULL: {
								// The axes scale independently. For example, a 480x800 target and
								// a 1000x500 source give 0.48 horizontally and 1.6 vertically.
								opt_scaleX = (float)taWidth/src_width;
								opt_scaleY = (float)taHeight/src_height;
								break;
							}
							case ImageScale.RESIZE_MAIN: {
								float record_scaleX = f_mainLastScaleX;
								float record_scaleY = f_mainLastScaleY;
								// Both zero means no main scale has been recorded yet, so the
								// source keeps its size.
								if (record_scaleX == 0f && record_scaleY == 0f) {
									opt_scaleX = 1f;
									opt_scaleY = 1f;
								} else {
									opt_scaleX = record_scaleX;
									opt_scaleY = record_scaleY;
								}
								break;
							}
							}
							// The cast truncates toward zero, which can leave the result one pixel
							// short of the target.
							dst_width = (int)(src_width*opt_scaleX);
							dst_height = (int)(src_height*opt_scaleY);
							// 表示区域との 1px の誤差は表示区域に合わせる
							if (dst_width + 1 == taWidth || dst_width - 1 == taWidth) {
								// For example, 479 or 481 against a 480 target becomes 480, and
								// the scale is recomputed so the offsets below use the matching
								// factor.
								dst_width = taWidth;
								opt_scaleX = (float)taWidth/src_width;
							}
							if (dst_height + 1 == taHeight || dst_height - 1 == taHeight) {
								dst_height = taHeight;
								opt_scaleY = (float)taHeight/src_height;
							}
							// 表示区域に対する配置とオフセットを算出する
							// （1:左, 2:上, 4:右, 8:下）
							Integer opt_align_obj = options.imageAlign.get(idx);
							if (opt_align_obj == null) {
								// The offset is in source pixels. For example, left 100 at scale
								// 0.5 gives opt_left -50, so source column 100 lands at the
								// target's left edge.
								opt_left = (int)(-options.left.get(idx)*opt_scaleX);
								opt_top = (int)(-options.top.get(idx)*opt_scaleY);
							} else {
								opt_align = opt_align_obj;
								// Centers by default. Each flag then replaces one axis, and RIGHT
								// and BOTTOM are checked last, so they win over LEFT and TOP. For
								// example, target 480 and image 400 give 40 when centered, 0 with
								// LEFT, and 80 with RIGHT.
								opt_left = (int)((taWidth-dst_width)/2f);
								opt_top = (int)((taHeight-dst_height)/2f);
								if ((opt_align&ImageAlign.LEFT) == ImageAlign.LEFT) opt_left = 0;
								if ((opt_align&ImageAlign.TOP) == ImageAlign.TOP) opt_top = 0;
								if ((opt_align&ImageAlign.RIGHT) == ImageAlign.RIGHT) opt_left = taWidth-dst_width;
								if ((opt_align&ImageAlign.BOTTOM) == ImageAlign.BOTTOM) opt_top = taHeight-dst_height;
							}
						} while (false);
						break;
					}
					default: {
						throw new RuntimeException(
								"サポート外の options.command です。");
					}
					}
					if (!result) break;
					// リストを更新する
					switch (opt_command) {
					case Options.Command.ALL_CLEAR:
					case Options.Command.MAIN_CLEAR:
					case Options.Command.OVERLAY_ALLCLEAR:
					case Options.Command.OVERLAY_CLEAR: {
						break;
					}
					case Options.Command.MAIN_IMAGE: {
						opt_blankArea = options.imageBlankArea.get(idx);
						// Compares against the stored state, not earlier commands of this batch;
						// forceUpdate skips the comparison.
						if (options.forceUpdate.get(idx) || !opt_file.equals(par_mainFile) ||
								opt_blankArea != par_mainImageBlankArea ||
								opt_left != par_mainLeft || opt_top != par_mainTop ||
								dst_width != par_mainWidth || dst_height != par_mainHeight) {
							// 変更がある場合は更新する
							f_mainFile = opt_file;
							f_mainImageBlankArea = opt_blankArea;
							f_mainLeft = opt_left;
							f_mainTop = opt_top;
							f_mainWidth = dst_width;
							f_mainHeight = dst_height;
							f_mainLastScaleX = opt_scaleX;
							f_mainLastScaleY = opt_scaleY;
						} else {
							// 変更がない場合はクリアフラグを折る（メイン要素の更新を行わない）
							clear_f_main(false);
							// Resetting also drops a MAIN_CLEAR or MAIN_IMAGE earlier in this
							// batch. For example, [MAIN_CLEAR, MAIN_IMAGE identical to the shown
							// image] leaves the main layer untouched, with the scale restored to
							// the stored one.
							f_mainLastScaleX = parent.mainLayerScaleX;
							f_mainLastScaleY = parent.mainLayerScaleY;
						}
						break;
					}
					case Options.Command.OVERLAY_IMAGE: {
						opt_index = options.index.get(idx);
						final int f_arrIdx = f_overlayIndex.indexOf(opt_index);
						// Overwriting keeps the existing clear flag. After OVERLAY_CLEAR then
						// OVERLAY_IMAGE for one index, the entry carries both a file and the flag,
						// and p0320 treats it as a set.
						if (f_arrIdx == -1) {
							// 存在しない場合は新規作成
							add_f_overlayArrays(
									opt_index,
									false,
									opt_file, opt_left, opt_top, dst_width, dst_height);
						} else {
							// 存在する場合は上書き
							f_overlayFile.set(f_arrIdx, opt_file);
							f_overlayLeft.set(f_arrIdx, opt_left);
							f_overlayTop.set(f_arrIdx, opt_top);
							f_overlayWidth.set(f_arrIdx, dst_width);
							f_overlayHeight.set(f_arrIdx, dst_height);
						}
						break;
					}
					case Options.Command.OVERLAY_SCROLL_IMAGE: {
						
						// スクロールするオーバーレイを指定する場合は、
						// 他を全てクリアとする
						clear_f_overlay(true);
						
						// スクロールの開始点と目的座標を算出する
						// （1:左, 2:上, 4:右, 8:下）
						Integer opt_scroll_obj = options.imageScroll.get(idx);
						if (opt_scroll_obj == null) {
							// Converts source pixels to target pixels. For example, moveX 100 at
							// scale 0.5 gives 50.
							opt_moveX = (int)(options.moveX.get(idx)*opt_scaleX);
							opt_moveY = (int)(options.moveY.get(idx)*opt_scaleY);
						} else {
							opt_scroll = opt_scroll_obj;
							opt_moveX = 0;
							opt_moveY = 0;
							// The distance makes the chosen edge meet the target edge. For
							// example, target 480, image 960 and opt_left 0 with RIGHT give moveX
							// -480, so the image ends at left -480 with its right edge at the
							// target's.
							if ((opt_scroll&ImageScroll.LEFT) == ImageScroll.LEFT) opt_moveX = -opt_left;
							if ((opt_scroll&ImageScroll.TOP) == ImageScroll.TOP) opt_moveY = -opt_top;
							if ((opt_scroll&ImageScroll.RIGHT) == ImageScroll.RIGHT) opt_moveX = taWidth-dst_width-opt_left;
							if ((opt_scroll&ImageScroll.BOTTOM) == ImageScroll.BOTTOM) opt_moveY = taHeight-dst_height-opt_top;
						}
						
						// 追加処理
						f_overlayStartX = opt_left;
						f_overlayStartY = opt_top;
						f_overlayMoveX = opt_moveX;
						f_overlayMoveY = opt_moveY;
						f_overlayMoveDuration = options.moveDuration.get(idx);
						// Index -1 marks the scroll entry; p0300 relies on a negative index to
						// find a stored scroll entry.
						add_f_overlayArrays(
								-1,
								false,
								opt_file, opt_left, opt_top, dst_width, dst_height);
						
						break;
					}
					default: {
						throw new RuntimeException(
								"サポート外の options.command です。");
					}
					}
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Builds a bitmap only when p0100 kept a new main image. Otherwise it returns true with
		 * bitmap_main null, and p0400 then clears the main layer only if f_mainClear is set.
		 */
		private boolean p0200_create_bitmap_main() {
			boolean result = true;
			Bitmap bitmap_temp = null;
			try {
				final File f_mainFile = this.f_mainFile;
				if (f_mainFile == null) return result;
				final int f_mainImageBlankArea = this.f_mainImageBlankArea;
				final int f_mainLeft = this.f_mainLeft;
				final int f_mainTop = this.f_mainTop;
				final int f_mainWidth = this.f_mainWidth;
				final int f_mainHeight = this.f_mainHeight;
				final BitmapCreater.BitmapDecoder tempDecoder = this.bitmapDecoder;
				
				// nw_*** に直接反映させる
				nw_mainFile = f_mainFile;
				nw_mainImageBlankArea = f_mainImageBlankArea;
				nw_mainLeft = f_mainLeft;
				nw_mainTop = f_mainTop;
				nw_mainWidth = f_mainWidth;
				nw_mainHeight = f_mainHeight;
				nw_mainScaleX = f_mainLastScaleX;
				nw_mainScaleY = f_mainLastScaleY;
				
				if (result) {
					if (!tempDecoder.setOptions(f_mainFile)) result = false;
				}
				if (result) {
					// The decoder loads a reduced bitmap sized for the wanted width and height,
					// and the code below scales it exactly.
					if (!tempDecoder.setSampleSize(f_mainWidth,f_mainHeight)) result = false;
				}
				if (result) {
					try {
						bitmap_temp = tempDecoder.createBitmap(f_mainFile);
						if (bitmap_temp == null) result = false;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						Log.e(CLASS_NAME,"メモリが足りません。");
						result = false;
					}
				}
				do {
					if (!result) break;
					// 余白を生成する場合の新しい bitmap
					Bitmap newBitmap = null;
					switch (f_mainImageBlankArea) {
					case ImageBlankArea.BLACK:
					case ImageBlankArea.WHITE:
					case ImageBlankArea.TRANSPARENT: {
						final RelativeLayout targetLayout = parent.targetLayout;
						final int taWidth = targetLayout.getWidth();
						final int taHeight = targetLayout.getHeight();
						// A canvas is painted only when the image is smaller than the target on at
						// least one axis; otherwise the plain scaled path below runs.
						if (f_mainWidth < taWidth || f_mainHeight < taHeight) {
							// 余白付き bitmap 上での画像の配置を算出する
							int dst_left = f_mainLeft;
							int dst_top = f_mainTop;
							// Clamps the image inside the canvas. For example, with target height
							// 800, image height 600 and top 250, the limit is 200, so dst_top
							// becomes 200; a negative offset becomes 0.
							if (dst_left > taWidth-f_mainWidth) dst_left = taWidth-f_mainWidth;
							if (dst_left < 0) dst_left = 0;
							if (dst_top > taHeight-f_mainHeight) dst_top = taHeight-f_mainHeight;
							if (dst_top < 0) dst_top = 0;
							int dst_width = taWidth;
							int dst_height = taHeight;
							// The canvas is the larger of target and image on each axis; for
							// example, target 480x800 and image 600x400 give 600x800.
							if (dst_width < f_mainWidth) dst_width = f_mainWidth;
							if (dst_height < f_mainHeight) dst_height = f_mainHeight;
							try {
								int dst_color;
								switch (f_mainImageBlankArea) {
								case ImageBlankArea.BLACK: {
									dst_color = Color.BLACK;
									break;
								}
								case ImageBlankArea.WHITE: {
									dst_color = Color.WHITE;
									break;
								}
								default: {
									dst_color = Color.TRANSPARENT;
									break;
								}
								}
								newBitmap = BitmapCreater.createPainted(
										dst_color, dst_width, dst_height, Bitmap.Config.ARGB_8888);
								if (newBitmap == null) {
									result = false; break;
								}
								if (!BitmapManager.overpaintScaled(
										newBitmap, dst_left, dst_top, bitmap_temp,
										f_mainWidth, f_mainHeight, true,false)) result = false;
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								Log.e(CLASS_NAME,"メモリが足りません。");
								result = false;
							}
						}
						break;
					}
					}
					if (!result) break;
					// Reached with no canvas when the blank area is NONE or the image already
					// covers the target.
					if (newBitmap == null) {
						// リサイズ後の bitmap を生成する
						try {
							newBitmap = BitmapCreater.createScaled(
									bitmap_temp, f_mainWidth, f_mainHeight, Bitmap.Config.ARGB_8888, true, false);
							if (newBitmap == null) result = false;
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							Log.e(CLASS_NAME,"メモリが足りません。");
							result = false;
						}
					}
					bitmap_main = newBitmap;
				} while (false);
				
				// The decoded source is recycled on both the success and the failure path; only
				// the scaled or painted copy is kept.
				if (bitmap_temp != null) {
					bitmap_temp.recycle();
					bitmap_temp = null;
				}
				return result; 
			} catch (Exception e) {
				e.printStackTrace();
				if (bitmap_temp != null) {
					bitmap_temp.recycle();
					bitmap_temp = null;
				}
				return false;
			}
		}
		
		/**
		 * Removes overlay requests that would not change anything and adds clear requests for
		 * stored scroll entries, so p0310 and p0320 see only real changes.
		 */
		private boolean p0300_adjust_f_overlay() {
			try {
				boolean result = true;
				
				// 以下のまとめによる記述
				//  1. 現在の表示から変化のない要素は f_***Arrays から除去
				//  2. 現在のスクロール用要素が新しい指定に存在しない場合は、クリアフラグを立てて追加
				
				final boolean f_overlayAllClear = this.f_overlayAllClear;
				final ArrayList<Integer> f_overlayIndex = this.f_overlayIndex;
				final ArrayList<Boolean> f_overlayClear = this.f_overlayClear;
				final ArrayList<File> f_overlayFile = this.f_overlayFile;
				final ArrayList<Integer> f_overlayLeft = this.f_overlayLeft;
				final ArrayList<Integer> f_overlayTop = this.f_overlayTop;
				final ArrayList<Integer> f_overlayWidth = this.f_overlayWidth;
				final ArrayList<Integer> f_overlayHeight = this.f_overlayHeight;
				final HgeImageLayout parent = this.parent;
				final ArrayList<Integer> par_overlayIndex = parent.overlayLayerIndex;
				final ArrayList<File> par_overlayFile = parent.overlayLayerFile;
				final ArrayList<Integer> par_overlayLeft = parent.overlayLayerLeft;
				final ArrayList<Integer> par_overlayTop = parent.overlayLayerTop;
				final ArrayList<Integer> par_overlayWidth = parent.overlayLayerWidth;
				final ArrayList<Integer> par_overlayHeight = parent.overlayLayerHeight;
				
				// Walks the stored entries and matches each one to a request by overlay index.
				for (int par_arrIdx=0,cnt=par_overlayIndex.size(); par_arrIdx<cnt; par_arrIdx++) {
					
					File par_file = par_overlayFile.get(par_arrIdx);
					if (par_file == null) continue; // 既にクリア済みの要素は検査しない
					int par_index = par_overlayIndex.get(par_arrIdx);
					int f_arrIdx = f_overlayIndex.indexOf(par_index);
					// A stored entry without a request stays as it is, except a scroll entry,
					// which gets a clear request. Any batch that does not re-add the scroll image
					// therefore removes it.
					if (f_arrIdx == -1) {
						// 存在しない場合
						if (par_index < 0) {
							// スクロール用は問答無用でクリアフラグを立てる
							add_f_overlayArrays(par_index,true,null,null,null,null,null);
						}
					} else {
						
						File f_file = f_overlayFile.get(f_arrIdx);
						// A pure clear request has no file and is always kept.
						if (f_file == null) continue;
						final int par_left = par_overlayLeft.get(par_arrIdx);
						final int par_top = par_overlayTop.get(par_arrIdx);
						final int par_width = par_overlayWidth.get(par_arrIdx);
						final int par_height = par_overlayHeight.get(par_arrIdx);
						final int f_left = f_overlayLeft.get(f_arrIdx);
						final int f_top = f_overlayTop.get(f_arrIdx);
						final int f_width = f_overlayWidth.get(f_arrIdx);
						final int f_height = f_overlayHeight.get(f_arrIdx);
						
						// For example, stored index 2 with file a at (0,0) and size 100x100, and a
						// request for the same values with no clear flags, is removed, so index 2
						// is neither redrawn nor counted as changed.
						if (par_file.equals(f_file) && par_left == f_left && par_top == f_top &&
								par_width == f_width && par_height == f_height &&
								!f_overlayAllClear && !f_overlayClear.get(f_arrIdx)) {
							// 要素に全く変化がなく、クリアフラグが折れている場合は除去
							remove_f_overlayArrays(f_arrIdx);
						}
					}
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		private boolean p0310_create_bitmap_overlayBg() {
			boolean result = true;
			Bitmap bitmap_temp = null;
			try {
				
				// 変更のないオーバーレイ要素を背景として bitmap にする
				
				final ArrayList<Integer> f_overlayIndex = this.f_overlayIndex;
				final ArrayList<Integer> par_overlayIndex = this.parent.overlayLayerIndex;
				final int par_arrSize = par_overlayIndex.size();
				
				// 背景計算が必要か否かを判断
				if (f_overlayAllClear || f_overlayIndex.size() <= 0 || par_arrSize <= 0) return result;
				
				final HgeImageLayout parent = this.parent;
				final RelativeLayout targetLayout = parent.targetLayout;
				final int taWidth = targetLayout.getWidth();
				final int taHeight = targetLayout.getHeight();
				final BitmapCreater.BitmapDecoder tempDecoder = this.bitmapDecoder;
				final ArrayList<File> par_overlayFile = this.parent.overlayLayerFile;
				final ArrayList<Integer> par_overlayLeft = this.parent.overlayLayerLeft;
				final ArrayList<Integer> par_overlayTop = this.parent.overlayLayerTop;
				final ArrayList<Integer> par_overlayWidth = this.parent.overlayLayerWidth;
				final ArrayList<Integer> par_overlayHeight = this.parent.overlayLayerHeight;
				for (int par_arrIdx=0; par_arrIdx<par_arrSize; par_arrIdx++) {
					final File par_file = par_overlayFile.get(par_arrIdx);
					if (par_file == null) continue; // 既にクリア済みの要素は検査しない
					final int par_index = par_overlayIndex.get(par_arrIdx);
					final int f_arrIdx = f_overlayIndex.indexOf(par_index);
					// Entries that still have a request are skipped; only stored entries left
					// untouched go into the keep canvas.
					if (f_arrIdx != -1) continue; // 変更対象の要素はスキップ
					final int par_width = par_overlayWidth.get(par_arrIdx);
					final int par_height = par_overlayHeight.get(par_arrIdx);
					
					// 元画像の情報を取得し、縮小に必要なサンプルサイズなど
					// を既に用意された BitmapDecoder に反映させる
					if (result) {
						if (!tempDecoder.setOptions(par_file)) {
							result = false; break;
						}
					}
					if (result) {
						if (!tempDecoder.setSampleSize(par_width,par_height)) {
							result = false; break;
						}
					}
					if (result) {
						try {
							bitmap_temp = tempDecoder.createBitmap(par_file);
							if (bitmap_temp == null) {
								result = false; break;
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							Log.e(CLASS_NAME,"メモリが足りません。");
							result = false;
						}
					}
					// 背景用 bitmap を生成する
					if (result && bitmap_overlayKeep == null) {
						try {
							bitmap_overlayKeep = BitmapCreater.createPainted(
									Color.TRANSPARENT,taWidth,taHeight,Bitmap.Config.ARGB_8888);
							if (bitmap_overlayKeep == null) {
								result = false;
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							Log.e(CLASS_NAME,"メモリが足りません。");
							result = false;
						}
					}
					if (result) {
						final int par_left = par_overlayLeft.get(par_arrIdx);
						final int par_top = par_overlayTop.get(par_arrIdx);
						// Each entry is drawn at its stored offset and scaled to its stored size.
						if (!BitmapManager.overpaintScaled(
								bitmap_overlayKeep, par_left, par_top, bitmap_temp,
								par_width, par_height, true,false)) result = false;
					}
					if (bitmap_temp != null) {
						bitmap_temp.recycle();
						bitmap_temp = null;
					}
					if (!result) break;
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				if (bitmap_temp != null) {
					bitmap_temp.recycle();
					bitmap_temp = null;
				}
				return false;
			}
		}
		
		private boolean p0320_adjust_nw_overlay() {
			try {
				boolean result = true;
				
				// 以下のまとめによる記述
				//  1. f_*** の内容で nw_overlay を追加・削除・上書きする
				//  2. インデックス順にソートする
				
				final ArrayList<Integer> f_overlayIndex = this.f_overlayIndex;
				final int f_arrSize = f_overlayIndex.size();
				// With no requests, nw_overlay* keep the references taken from the parent.
				if (f_arrSize <= 0) return result;
				
				final ArrayList<Boolean> f_overlayClear = this.f_overlayClear;
				final ArrayList<File> f_overlayFile = this.f_overlayFile;
				final ArrayList<Integer> f_overlayLeft = this.f_overlayLeft;
				final ArrayList<Integer> f_overlayTop = this.f_overlayTop;
				final ArrayList<Integer> f_overlayWidth = this.f_overlayWidth;
				final ArrayList<Integer> f_overlayHeight = this.f_overlayHeight;
				
				// 新しいオーバーレイ情報の生成
				final boolean f_overlayAllClear = this.f_overlayAllClear;
				final ArrayList<Integer> nw_overlayIndex;
				final ArrayList<File> nw_overlayFile;
				final ArrayList<Integer> nw_overlayLeft;
				final ArrayList<Integer> nw_overlayTop;
				final ArrayList<Integer> nw_overlayWidth;
				final ArrayList<Integer> nw_overlayHeight;
				// An all-clear starts from empty lists; otherwise copies are made, so the parent's
				// lists stay unchanged until commit.
				if (f_overlayAllClear) {
					nw_overlayIndex = new ArrayList<Integer>();
					nw_overlayFile = new ArrayList<File>();
					nw_overlayLeft = new ArrayList<Integer>();
					nw_overlayTop = new ArrayList<Integer>();
					nw_overlayWidth = new ArrayList<Integer>();
					nw_overlayHeight = new ArrayList<Integer>();
				} else {
					final HgeImageLayout parent = this.parent;
					nw_overlayIndex = new ArrayList<Integer>(parent.overlayLayerIndex);
					nw_overlayFile = new ArrayList<File>(parent.overlayLayerFile);
					nw_overlayLeft = new ArrayList<Integer>(parent.overlayLayerLeft);
					nw_overlayTop = new ArrayList<Integer>(parent.overlayLayerTop);
					nw_overlayWidth = new ArrayList<Integer>(parent.overlayLayerWidth);
					nw_overlayHeight = new ArrayList<Integer>(parent.overlayLayerHeight);
				}
				//-----------------------------------------------------------------------------------------------------------------------
				for (int f_arrIdx=0; f_arrIdx<f_arrSize; f_arrIdx++) {
					final int f_index = f_overlayIndex.get(f_arrIdx);
					final File f_file = f_overlayFile.get(f_arrIdx);
					final int nw_arrIdx = nw_overlayIndex.indexOf(f_index);
					// An absent index is added unless the request is a pure clear (no file, flag
					// set); clearing something that is not there does nothing.
					if (nw_arrIdx == -1) {
						// クリア対象が存在しない場合は新規登録か、何もしない（無視するだけ）
						if (f_file != null || !f_overlayClear.get(f_arrIdx)) {
							nw_overlayIndex.add(f_index);
							nw_overlayFile.add(f_file);
							nw_overlayLeft.add(f_overlayLeft.get(f_arrIdx));
							nw_overlayTop.add(f_overlayTop.get(f_arrIdx));
							nw_overlayWidth.add(f_overlayWidth.get(f_arrIdx));
							nw_overlayHeight.add(f_overlayHeight.get(f_arrIdx));
						}
					} else if (f_file == null && f_overlayClear.get(f_arrIdx)) {
						// クリアフラグが立っている場合は削除
						nw_overlayIndex.remove(nw_arrIdx);
						nw_overlayFile.remove(nw_arrIdx);
						nw_overlayLeft.remove(nw_arrIdx);
						nw_overlayTop.remove(nw_arrIdx);
						nw_overlayWidth.remove(nw_arrIdx);
						nw_overlayHeight.remove(nw_arrIdx);
					} else {
						// それ以外の場合は上書き
						nw_overlayFile.set(nw_arrIdx,f_file);
						nw_overlayLeft.set(nw_arrIdx,f_overlayLeft.get(f_arrIdx));
						nw_overlayTop.set(nw_arrIdx,f_overlayTop.get(f_arrIdx));
						nw_overlayWidth.set(nw_arrIdx,f_overlayWidth.get(f_arrIdx));
						nw_overlayHeight.set(nw_arrIdx,f_overlayHeight.get(f_arrIdx));
					}
				}
				
				int nw_arrSize = nw_overlayIndex.size();
				// Case 0 sets the all-clear flag and then falls through into case 1, which stores
				// the lists. Zero or one entries need no sorting.
				switch (nw_arrSize) {
				case 0: {
					// リストが全て空なら、その旨をフラグに伝える
					this.f_overlayAllClear = true;
				}
				case 1: {
					this.nw_overlayIndex = nw_overlayIndex;
					this.nw_overlayFile = nw_overlayFile;
					this.nw_overlayLeft = nw_overlayLeft;
					this.nw_overlayTop = nw_overlayTop;
					this.nw_overlayWidth = nw_overlayWidth;
					this.nw_overlayHeight = nw_overlayHeight;
					return result;
				}
				}
				
				{
					// ソートする
					final ArrayList<Integer> srt_overlayIndex =
							new ArrayList<Integer>(nw_overlayIndex);
					// For example, indexes [3, 1, 2] become [1, 2, 3], and the other lists are
					// rebuilt in that order below.
					Collections.sort(srt_overlayIndex);
					if (srt_overlayIndex.equals(nw_overlayIndex)) {
						// 既にソート済みの場合はそのまま使用する
						this.nw_overlayIndex = nw_overlayIndex;
						this.nw_overlayFile = nw_overlayFile;
						this.nw_overlayLeft = nw_overlayLeft;
						this.nw_overlayTop = nw_overlayTop;
						this.nw_overlayWidth = nw_overlayWidth;
						this.nw_overlayHeight = nw_overlayHeight;
						return result;
					}
					final ArrayList<File> srt_overlayFile =
							new ArrayList<File>(nw_arrSize);
					final ArrayList<Integer> srt_overlayLeft =
							new ArrayList<Integer>(nw_arrSize);
					final ArrayList<Integer> srt_overlayTop =
							new ArrayList<Integer>(nw_arrSize);
					final ArrayList<Integer> srt_overlayWidth =
							new ArrayList<Integer>(nw_arrSize);
					final ArrayList<Integer> srt_overlayHeight =
							new ArrayList<Integer>(nw_arrSize);
					for (int srt_arrIdx=0; srt_arrIdx<nw_arrSize; srt_arrIdx++) {
						// Finds each sorted index's position in the unsorted lists and copies that
						// entry's values.
						final int nw_arrIdx =
								nw_overlayIndex.indexOf(
										srt_overlayIndex.get(srt_arrIdx));
						srt_overlayFile.add(nw_overlayFile.get(nw_arrIdx));
						srt_overlayLeft.add(nw_overlayLeft.get(nw_arrIdx));
						srt_overlayTop.add(nw_overlayTop.get(nw_arrIdx));
						srt_overlayWidth.add(nw_overlayWidth.get(nw_arrIdx));
						srt_overlayHeight.add(nw_overlayHeight.get(nw_arrIdx));
					}
					
					this.nw_overlayIndex = srt_overlayIndex;
					this.nw_overlayFile = srt_overlayFile;
					this.nw_overlayLeft = srt_overlayLeft;
					this.nw_overlayTop = srt_overlayTop;
					this.nw_overlayWidth = srt_overlayWidth;
					this.nw_overlayHeight = srt_overlayHeight;
				}
				
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		private boolean p0330_create_bitmap_overlay() {
			boolean result = true;
			Bitmap bitmap_temp = null;
			try {
				final int nw_arrSize = nw_overlayIndex.size();
				// Returns with no overlay bitmap when no requests remain or the merged list is
				// empty. With f_overlayAllClear set, p0400 then clears the overlay layer; without
				// it, the overlay stays as shown.
				if (f_overlayIndex.size() <= 0 || nw_arrSize <= 0) return result; // 変更・適用点なし
				
				final ArrayList<File> nw_overlayFile = this.nw_overlayFile;
				final ArrayList<Integer> nw_overlayLeft = this.nw_overlayLeft;
				final ArrayList<Integer> nw_overlayTop = this.nw_overlayTop;
				final ArrayList<Integer> nw_overlayWidth = this.nw_overlayWidth;
				final ArrayList<Integer> nw_overlayHeight = this.nw_overlayHeight;
				final BitmapCreater.BitmapDecoder tempDecoder = this.bitmapDecoder;
				
				//-----------------------------------------------------------------------------------------------------------------------
				for (int nw_arrIdx=0; nw_arrIdx<nw_arrSize; nw_arrIdx++) {
					do {
						final File nw_file = nw_overlayFile.get(nw_arrIdx);
						if (nw_file == null) break; // 既にクリア済みの要素は検査しない
						final int nw_width = nw_overlayWidth.get(nw_arrIdx);
						final int nw_height = nw_overlayHeight.get(nw_arrIdx);
						
						// 元画像の情報を取得し、縮小に必要なサンプルサイズなど
						// を既に用意された BitmapDecoder に反映させる
						if (result) {
							if (!tempDecoder.setOptions(nw_file)) {
								result = false; break;
							}
						}
						if (result) {
							if (!tempDecoder.setSampleSize(nw_width,nw_height)) {
								result = false; break;
							}
						}
						if (result) {
							try {
								bitmap_temp = tempDecoder.createBitmap(nw_file);
								if (bitmap_temp == null) {
									result = false; break;
								}
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								Log.e(CLASS_NAME,"メモリが足りません。");
								result = false;
							}
						}
						//-----------------------------------------------------------------------------------------------------------------------
						// 新しい bitmap を生成する
						if (result) {
							do {
								// In scroll mode, the entry becomes one bitmap of its own scaled
								// size, which the layer moves. A second entry reaching here
								// throws, and the throw ends the batch as a failure.
								if (f_overlayMoveX != 0 || f_overlayMoveY != 0) {
									try {
										if (bitmap_overlay != null) {
											throw new RuntimeException(
													"オーバーレイ画像の多重スクロールは未サポートです。");
										}
										bitmap_overlay = BitmapCreater.createScaled(
												bitmap_temp,nw_width,nw_height,Bitmap.Config.ARGB_8888,true,false);
										if (bitmap_overlay == null) result = false;
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
										Log.e(CLASS_NAME,"メモリが足りません。");
										result = false;
									}
									break;
								}
								final int nw_left = nw_overlayLeft.get(nw_arrIdx);
								final int nw_top = nw_overlayTop.get(nw_arrIdx);
								try {
									// In static mode, a transparent target-sized canvas is created
									// on the first entry. Entries are painted in list order,
									// sorted by index, so higher indexes end up on top.
									if (bitmap_overlay == null) {
										final HgeImageLayout parent = this.parent;
										final RelativeLayout targetLayout = parent.targetLayout;
										bitmap_overlay = BitmapCreater.createPainted(
												Color.TRANSPARENT,
												targetLayout.getWidth(),targetLayout.getHeight(),Bitmap.Config.ARGB_8888);
									}
									if (bitmap_overlay == null) {
										result = false;
									} else {
										if (!BitmapManager.overpaintScaled(
												bitmap_overlay,nw_left,nw_top,bitmap_temp,
												nw_width,nw_height,true,false)) result = false;
									}
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									Log.e(CLASS_NAME,"メモリが足りません。");
									result = false;
								}
							} while (false);
						}
						// The decoded source is recycled every iteration, so at most one is held
						// at a time.
						if (bitmap_temp != null) {
							bitmap_temp.recycle();
							bitmap_temp = null;
						}
					} while (false);
					if (!result) break;
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				if (bitmap_temp != null) {
					bitmap_temp.recycle();
					bitmap_temp = null;
				}
				return false;
			}
		}
		
		/**
		 * Hands the prepared bitmaps to the views, or clears layers when a clear was requested,
		 * and recycles any bitmap a view did not receive. It touches views, so it runs on the
		 * thread that calls OptionsReader.setOptions.
		 */
		private boolean p0400_refresh_views() {
			
			boolean result = true;
			
			final HgeImageLayer mainLayer = this.parent.mainLayer;
			final HgeImageLayer overlayLayer = this.parent.overlayLayer;
			
			final Bitmap bitmap_main = this.bitmap_main;
			final Bitmap bitmap_overlay = this.bitmap_overlay;
			final Bitmap bitmap_overlayKeep = this.bitmap_overlayKeep;
			Animation inAnimation = null;
			Animation outAnimation = null;
			
			if (result) {
				final int imageChangeAnim = this.imageChangeAnim;
				final long animDuration = this.animDuration;
				// One in and out pair, built from the batch's animation type and duration, is
				// shared by both layers.
				inAnimation = HgeImageLayer.getLayerInAnimation(imageChangeAnim,animDuration);
				outAnimation = HgeImageLayer.getLayerOutAnimation(imageChangeAnim,animDuration);
				this.inAnimation = inAnimation;
				this.outAnimation = outAnimation;
			}
			
			if (result) {
				if (bitmap_main == null) {
					// With no new bitmap and no clear request, the main layer is left untouched.
					if (f_mainClear) {
						nw_mainFile = null;
						if (!mainLayer.setLayerImageClear(outAnimation)) {
							result = false;
						}
					}
				} else {
					if (!mainLayer.setLayerImageBitmap(
							bitmap_main, inAnimation, outAnimation, null)) {
						result = false;
					}
				}
			} else {
				// A bitmap that was not handed to the view is recycled here.
				if (bitmap_main != null) bitmap_main.recycle();
			}
			
			if (result) {
				if (bitmap_overlay == null) {
					if (f_overlayAllClear) {
						// The lists are emptied before the layer clears; when nw_overlay* still
						// reference the parent's lists, those lists are emptied directly.
						clear_nw_overlayArrays();
						if (!overlayLayer.setLayerImageClear(outAnimation)) {
							result = false;
						}
					}
					// The keep canvas is not given to the view in this branch, so it is recycled.
					if (bitmap_overlayKeep != null) bitmap_overlayKeep.recycle();
				} else {
					final int f_overlayMoveX = this.f_overlayMoveX;
					final int f_overlayMoveY = this.f_overlayMoveY;
					if (f_overlayMoveX == 0 && f_overlayMoveY == 0) {
						if (!overlayLayer.setLayerImageBitmap(
								bitmap_overlay,inAnimation,outAnimation,bitmap_overlayKeep)) {
							result = false;
						}
					} else {
						// bitmap_overlayKeep is null here, because OVERLAY_SCROLL_IMAGE sets the
						// all-clear flag and p0310 returns early under that flag.
						if (!overlayLayer.setLayerScrollBitmap(
								bitmap_overlay,f_overlayStartX,f_overlayStartY,
								f_overlayMoveX,f_overlayMoveY,f_overlayMoveDuration,
								inAnimation,outAnimation,null)) {
							result = false;
						}
					}
				}
			} else {
				if (bitmap_overlay != null) bitmap_overlay.recycle();
				if (bitmap_overlayKeep != null) bitmap_overlayKeep.recycle();
			}
			
			// 直前のインアニメ、アウトアニメをクリア
			if (result) {
				try {
					// Resets the previous batch's animations before starting the new pair; the
					// pair is stored in the parent on commit.
					if (parent.inAnimationOld != null) parent.inAnimationOld.reset();
					if (parent.outAnimationOld != null) parent.outAnimationOld.reset();
					if (inAnimation != null) inAnimation.start();
					if (outAnimation != null) outAnimation.start();
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
			}

			return result;
		}
		
	}
	
	//------------------------------------------------------------//
	
	private class SetOptionsRunnable implements Runnable {
		/**
		 * Carries one setOptionsAsync call's arguments onto the background thread.
		 */
		private Options options;
		private int imageChangeAnim;
		private long animDuration;
		private Runnable completedCallback;
		private Runnable readErrorCallback;
		private Runnable viewErrorCallback;
		private Runnable interruptedCallback;
		private Runnable progOpenCallback;
		private Runnable progCloseCallback;
		public SetOptionsRunnable(
				final Options options,
				final int imageChangeAnim,
				final long animDuration,
				final Runnable completedCallback,
				final Runnable readErrorCallback,
				final Runnable viewErrorCallback,
				final Runnable interruptedCallback,
				final Runnable progOpenCallback,
				final Runnable progCloseCallback) {
			this.options = options;
			this.imageChangeAnim = imageChangeAnim;
			this.animDuration = animDuration;
			this.completedCallback = completedCallback;
			this.readErrorCallback = readErrorCallback;
			this.viewErrorCallback = viewErrorCallback;
			this.interruptedCallback = interruptedCallback;
			this.progOpenCallback = progOpenCallback;
			this.progCloseCallback = progCloseCallback;
		}
		@Override
		public void run() {
			// Runs on the worker thread with interruption checks enabled and the view stage posted
			// to uiHandler. completedCallback and viewErrorCallback become the view stage's
			// outcome callbacks, so success is reported only from the UI side.
			final int result = perform_setOptions(
					options,
					imageChangeAnim,
					animDuration,
					true,
					completedCallback, viewErrorCallback,
					true,
					progOpenCallback, progCloseCallback);
			// RESULT_COMPLETED posts nothing here because the posted view stage reports completion
			// itself.
			switch (result) {
			case RESULT_READ_ERROR: {
				if (readErrorCallback != null) {
					uiHandler.post(readErrorCallback);
				}
				break;
			}
			case RESULT_VIEW_ERROR: {
				if (viewErrorCallback != null) {
					uiHandler.post(viewErrorCallback);
				}
				break;
			}
			case RESULT_INTERRUPTED: {
				if (interruptedCallback != null) {
					uiHandler.post(interruptedCallback);
				}
				break;
			}
			}
		}
	}
	
	/**
	 * Carries the view stage onto uiHandler's thread for setOptionsUiPost and the background path.
	 */
	private class SetCanonicalOptionsRunnable implements Runnable {
		private Options options;
		private int imageChangeAnim;
		private long animDuration;
		private Runnable completedCallback;
		private Runnable failedCallback;
		
		public SetCanonicalOptionsRunnable(
				final Options options,
				final int imageChangeAnim,
				final long animDuration,
				final Runnable completedCallback,
				final Runnable failedCallback) {
			this.options = options;
			this.imageChangeAnim = imageChangeAnim;
			this.animDuration = animDuration;
			this.completedCallback = completedCallback;
			this.failedCallback = failedCallback;
		}
		@Override
		public void run() {
			// Runs on uiHandler's thread. The callbacks are posted rather than called, so they run
			// after this run returns.
			final boolean result = perform_setCanonicalOptions(
					options,
					imageChangeAnim,
					animDuration);
			if (result) {
				if (completedCallback != null) {
					uiHandler.post(completedCallback);
				}
			} else {
				if (failedCallback != null) {
					uiHandler.post(failedCallback);
				}
			}
		}
	}
	
}
