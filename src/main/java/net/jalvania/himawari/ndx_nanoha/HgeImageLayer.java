/*
 * A two-slot image layer swaps bitmaps by alternating between two stacked full-size ImageViews.
 * Each set call gives the currently focused slot the out animation, empties the other slot and
 * recycles its bitmap, then loads the new bitmap there, brings it to the front and marks it
 * focused. The outgoing slot keeps its bitmap during the out animation; that bitmap is recycled on
 * the next set or clear call, when the slot is no longer focused. The scroll variants place the
 * drawable by offset or alignment and then pan it with a Scroller. The pan starts at once, or
 * after the in animation ends through a shared listener, which also drops and recycles the
 * background bitmap shown beneath during the change.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Holds exactly two LayerResView children, and at most one slot is focused at a time: a set call
 * focuses one, and a clear call leaves none.
 */
final class HgeImageLayer extends RelativeLayout {


	//--------------------------------------------------
	// enum
	//--------------------------------------------------
	static class ImageChangeAnim {
		/**
		 * Codes for getLayerInAnimation and getLayerOutAnimation; any other value is handled like
		 * NONE.
		 */
		public static final int NONE = 0;
		public static final int CROSSFADE = 1;
	}
	/**
	 * Bit flags for the alignment overload of setImageDrawable. CENTER sets no bits, so both
	 * offsets stay 0 and the CENTER scale type keeps the drawable centered. If LEFT and RIGHT are
	 * both set, RIGHT wins because it is tested later; TOP and BOTTOM behave the same way.
	 */
	static class ImageAlign {
		public static final int CENTER = 0;
		public static final int LEFT   = 1 << 0;
		public static final int TOP    = 1 << 1;
		public static final int RIGHT  = 1 << 2;
		public static final int BOTTOM = 1 << 3;
	}
	/**
	 * Bit flags for startScroll(direction, duration); an axis with no flag gets zero movement.
	 */
	static class ImageScroll {
		public static final int LEFT   = 1 << 0;
		public static final int TOP    = 1 << 1;
		public static final int RIGHT  = 1 << 2;
		public static final int BOTTOM = 1 << 3;
	}
	
	
	//--------------------------------------------------
	// static member
	//--------------------------------------------------
	public static Animation getLayerInAnimation(final int imageChangeAnim,
			long duration) {
		final Animation animation;
		// NONE and unknown codes give null, so the new slot shows at once and the scroll methods
		// start panning immediately.
		switch(imageChangeAnim) {
			case ImageChangeAnim.NONE:
				animation = null;
				break;
			case ImageChangeAnim.CROSSFADE:
				animation = new HgeAnimation.FadeInAnimation();
				animation.setDuration(duration);
				break;
			default:
				animation = null;
				break;
		}
		return animation;
	}
	public static Animation getLayerOutAnimation(final int imageChangeAnim,
			long duration) {
		final Animation animation;
		// Never returns null: NONE and unknown codes get the same fade-out class with zero
		// duration, and fillAfter keeps its end state once it finishes.
		switch(imageChangeAnim) {
			case ImageChangeAnim.NONE:
			default:
				animation = new HgeAnimation.FadeOutAnimation();
				animation.setDuration(0);
				animation.setFillAfter(true);
				break;
			case ImageChangeAnim.CROSSFADE:
				animation = new HgeAnimation.FadeOutAnimation();
				animation.setDuration(duration);
				animation.setFillAfter(true);
				break;
		}
		return animation;
	}
	
	
	//--------------------------------------------------
	// var
	//--------------------------------------------------
	private final int imageSize = 2;
	private LayerResView[] image;
	/**
	 * True only for the slot showing the most recently set image.
	 */
	private boolean[] image_focused;
	/**
	 * Bitmap owned by each slot; the bitmap passed to a set call is stored here and later recycled
	 * by this class.
	 */
	private Bitmap[] image_bitmap;
	/**
	 * Background bitmap shown beneath the slots during a change; recycled on the next set, clear
	 * or recycle call, or when a scroll in-animation ends.
	 */
	private Bitmap bg_keepBitmap;
	/**
	 * Created lazily and shared by both setLayerScrollBitmap overloads; each call overwrites its
	 * target and scroll values.
	 */
	private InAnimListenerForScroll inAnimListenerForScroll;
	
	
	//--------------------------------------------------
	// class
	//--------------------------------------------------
	// LayerResView
	private static class LayerResView extends ImageView {
		/**
		 * Gates computeScroll; every new drawable, animation or scroll request resets it, which
		 * stops any pan in progress.
		 */
		private boolean f_scrolling;
		private Scroller scroller;
		public LayerResView(Context context) {
			super(context);
			final RelativeLayout.LayoutParams params
				= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
												  ViewGroup.LayoutParams.FILL_PARENT);
			// CENTER draws the drawable at its intrinsic size, centered, so every scroll offset
			// below is measured from that centered position.
			setScaleType(ImageView.ScaleType.CENTER);
			setLayoutParams(params);
			f_scrolling = false;
		}
		@Override
		public void setImageDrawable(Drawable drawable) {
			f_scrolling = false;
			// Resets any offset left by an earlier placement or pan.
			scrollTo(0, 0);
			super.setImageDrawable(drawable);
		}
		/**
		 * Places the drawable so its top-left corner lands at (pointX, pointY) in view
		 * coordinates, using the view's current size; a view not yet laid out reports 0.
		 */
		public void setImageDrawable(Drawable drawable, int pointX, int pointY) {
			f_scrolling = false;
			int contentWidth = 0, contentHeight = 0;
			if (drawable != null) {
				contentWidth = drawable.getIntrinsicWidth();
				contentHeight = drawable.getIntrinsicHeight();
				// An intrinsic size of -1 means the drawable has none, so it is treated as 0.
				if (contentWidth == -1)  contentWidth = 0;
				if (contentHeight == -1) contentHeight = 0;
			}
			// Example: view 480 wide, drawable 800, pointX 0 gives scrollX = round(-160) - 0 =
			// -160, which shifts the centered drawable (left edge at -160) right so its left edge
			// sits at 0.
			scrollTo(Math.round((getWidth() - contentWidth)/2.0f) - pointX,
					 Math.round((getHeight() - contentHeight)/2.0f) - pointY);
			super.setImageDrawable(drawable);
		}
		public void setImageDrawable(Drawable drawable, int direction) {
			f_scrolling = false;
			int contentWidth = 0, contentHeight = 0;
			if (drawable != null) {
				contentWidth = drawable.getIntrinsicWidth();
				contentHeight = drawable.getIntrinsicHeight();
				if (contentWidth == -1)  contentWidth = 0;
				if (contentHeight == -1) contentHeight = 0;
			}
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			int moveX = 0, moveY = 0;
			// LEFT uses the same offset as pointX 0. RIGHT uses the opposite sign; for 800 on 480
			// that is +160, moving the centered right edge from 640 to 480.
			if ((direction & ImageAlign.LEFT) == ImageAlign.LEFT)
				moveX = Math.round((viewWidth - contentWidth)/2.0f);
			if ((direction & ImageAlign.TOP) == ImageAlign.TOP)
				moveY = Math.round((viewHeight - contentHeight)/2.0f);
			if ((direction & ImageAlign.RIGHT) == ImageAlign.RIGHT)
				moveX = Math.round((contentWidth - viewWidth)/2.0f);
			if ((direction & ImageAlign.BOTTOM) == ImageAlign.BOTTOM)
				moveY = Math.round((contentHeight - viewHeight)/2.0f);
			scrollTo(moveX, moveY);
			super.setImageDrawable(drawable);
		}
		@Override
		public void setAnimation(Animation animation) {
			f_scrolling = false;
			super.setAnimation(animation);
		}
		/**
		 * moveX and moveY are deltas from the current scroll position. The Scroller is created on
		 * first use with a linear interpolator, and computeScroll moves the view on later draws.
		 */
		public void startScroll(int moveX, int moveY, int duration) {
			f_scrolling = false;
			if (scroller == null)
				scroller = new Scroller(getContext(), HgeAnimation.LINEAR_INTERPOLATOR);
			scroller.startScroll(getScrollX(), getScrollY(), moveX, moveY, duration);
			f_scrolling = true;
		}
		/**
		 * Turns alignment flags into a delta from the current offset. Example: left-aligned at
		 * scrollX -160, RIGHT, view 480, drawable 800: target 160, so moveX = 320.
		 */
		public void startScroll(int direction, int duration) {
			f_scrolling = false;
			final Drawable drawable = getDrawable();
			int contentWidth = 0, contentHeight = 0;
			if (drawable != null) {
				contentWidth = drawable.getIntrinsicWidth();
				contentHeight = drawable.getIntrinsicHeight();
				if (contentWidth == -1)  contentWidth = 0;
				if (contentHeight == -1) contentHeight = 0;
			}
			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			final int currentX = getScrollX();
			final int currentY = getScrollY();
			int moveX = 0, moveY = 0;
			if ((direction & ImageScroll.LEFT) == ImageScroll.LEFT)
				moveX = Math.round((viewWidth - contentWidth)/2.0f) - currentX;
			if ((direction & ImageScroll.TOP) == ImageScroll.TOP)
				moveY = Math.round((viewHeight - contentHeight)/2.0f) - currentY;
			if ((direction & ImageScroll.RIGHT) == ImageScroll.RIGHT)
				moveX = Math.round((contentWidth - viewWidth)/2.0f) - currentX;
			if ((direction & ImageScroll.BOTTOM) == ImageScroll.BOTTOM)
				moveY = Math.round((contentHeight - viewHeight)/2.0f) - currentY;
			startScroll(moveX, moveY, duration);
		}
		@Override
		public void computeScroll() {
			if (f_scrolling) {
				final Scroller scroller = this.scroller;
				if (scroller.computeScrollOffset()) {
					scrollTo(scroller.getCurrX(), scroller.getCurrY());
				} else {
					f_scrolling = false;
					scrollTo(scroller.getFinalX(), scroller.getFinalY());
				}
				postInvalidate();
			}
		}
	}
	
	// InAnimListenerForScroll
	private static class InAnimListenerForScroll implements Animation.AnimationListener {
		private LayerResView resView;
		private int imageScroll;
		private int moveX, moveY;
		private int duration;
		private HgeImageLayer parent;
		public InAnimListenerForScroll(HgeImageLayer imageLayer) {
			super();
			this.parent = imageLayer;
		}
		/**
		 * Direction mode: the pan target comes from ImageScroll flags at the moment the animation
		 * ends.
		 */
		public void setLayerResView(LayerResView resView, int direction, int startDuration) {
			this.resView = resView;
			this.imageScroll = direction;
			this.moveX = 0;
			this.moveY = 0;
			this.duration = startDuration;
		}
		public void setLayerResView(LayerResView resView, int moveX, int moveY, int startDuration) {
			this.resView = resView;
			// -1 selects offset mode in onAnimationEnd.
			this.imageScroll = -1;
			this.moveX = moveX;
			this.moveY = moveY;
			this.duration = startDuration;
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			final HgeImageLayer parent = this.parent;
			// The background only covers the slot change, so it is released before the pan begins.
			parent.setBackgroundDrawable(null);
			if (parent.bg_keepBitmap != null) {
				parent.bg_keepBitmap.recycle();
				parent.bg_keepBitmap = null;
			}
			final int imageScroll = this.imageScroll;
			if (imageScroll == -1)
				resView.startScroll(moveX, moveY, duration);
			else
				resView.startScroll(imageScroll, duration);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	
	//--------------------------------------------------
	// function
	//--------------------------------------------------
	// constructor
	public HgeImageLayer(Context context) {
		super(context);
		
		final int imageSize = this.imageSize;
		final LayerResView[] image = new LayerResView[imageSize];
		final boolean[] image_focused = new boolean[imageSize];
		final Bitmap[] image_bitmap = new Bitmap[imageSize];
		for (int index = 0; index < imageSize; index++) {
			final LayerResView resView = new LayerResView(context);
			resView.setImageDrawable(null);
			image[index] = resView;
			image_focused[index] = false;
			image_bitmap[index] = null;
		}
		for (int index = 0; index < imageSize; index++) {
			addView(image[index]);
		}
		this.image = image;
		this.image_focused = image_focused;
		this.image_bitmap = image_bitmap;
		
		setBackgroundDrawable(null);
		bg_keepBitmap = null;
	}
	
	// finalize
	@Override
	protected void finalize() throws Throwable {
		recycleLayerBitmaps();
		super.finalize();
	}
	
	// recycle
	public boolean recycleLayerBitmaps() {
		try {
			final int imageSize = this.imageSize;
			final LayerResView[] image = this.image;
			final boolean[] image_focused = this.image_focused;
			final Bitmap[] image_bitmap = this.image_bitmap;
			LayerResView resView;
			for (int index = 0; index < imageSize; index++) {
				resView = image[index];
				resView.setAnimation(null);
				resView.setImageDrawable(null);
				image_focused[index] = false;
				if (image_bitmap[index] != null) {
					image_bitmap[index].recycle();
					image_bitmap[index] = null;
				}
			}
			setBackgroundDrawable(null);
			if (bg_keepBitmap != null) {
				bg_keepBitmap.recycle();
				bg_keepBitmap = null;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// clear
	public boolean setLayerImageClear(Animation outAnimation) {
		try {
			final int imageSize = this.imageSize;
			final LayerResView[] image = this.image;
			final boolean[] image_focused = this.image_focused;
			final Bitmap[] image_bitmap = this.image_bitmap;
			LayerResView resView;
			for (int index = 0; index < imageSize; index++) {
				if (image_focused[index]) {
					resView = image[index];
					resView.setAnimation(outAnimation);
					image_focused[index] = false;
				} else {
					resView = image[index];
					resView.setAnimation(null);
					resView.setImageDrawable(null);
					if (image_bitmap[index] != null) {
						image_bitmap[index].recycle();
						image_bitmap[index] = null;
					}
				}
			}
			setBackgroundDrawable(null);
			if (bg_keepBitmap != null) {
				bg_keepBitmap.recycle();
				bg_keepBitmap = null;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// set_imageBitmap
	public boolean setLayerImageBitmap(Bitmap bitmap,
									   Animation inAnimation, Animation outAnimation,
									   Bitmap bg_bitmap) {
		try {
			final int imageSize = this.imageSize;
			final LayerResView[] image = this.image;
			final boolean[] image_focused = this.image_focused;
			final Bitmap[] image_bitmap = this.image_bitmap;
			boolean flag_finish = false;
			LayerResView resView;
			for (int index = 0; index < imageSize; index++) {
				if (image_focused[index]) {
					resView = image[index];
					resView.setAnimation(outAnimation);
					image_focused[index] = false;
				} else {
					resView = image[index];
					resView.setAnimation(null);
					resView.setImageDrawable(null);
					if (image_bitmap[index] != null) {
						image_bitmap[index].recycle();
						image_bitmap[index] = null;
					}
					// Only the first unfocused slot takes the new bitmap; any later unfocused slot
					// is just emptied.
					if (!flag_finish) {
						resView.setAnimation(inAnimation);
						resView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
						// Raises the new slot above the one running the out animation.
						resView.bringToFront();
						image_focused[index] = true;
						image_bitmap[index] = bitmap;
						flag_finish = true;
					}
				}
			}
			// Any old background is always dropped and recycled. A new one is set only when the
			// image was placed, and it stays until the next call because no listener removes it
			// here.
			setBackgroundDrawable(null);
			if (bg_keepBitmap != null) {
				bg_keepBitmap.recycle();
				bg_keepBitmap = null;
			}
			if (flag_finish && bg_bitmap != null) {
				setBackgroundDrawable(new BitmapDrawable(getResources(), bg_bitmap));
				this.bg_keepBitmap = bg_bitmap;
			}
			return flag_finish;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// setScroll_imageBitmap
	public boolean setLayerScrollBitmap(Bitmap bitmap, int pointX, int pointY,
										int moveX, int moveY, int duration,
										Animation inAnimation, Animation outAnimation,
										Bitmap bg_bitmap) {
		try {
			final int imageSize = this.imageSize;
			final LayerResView[] image = this.image;
			final boolean[] image_focused = this.image_focused;
			final Bitmap[] image_bitmap = this.image_bitmap;
			boolean flag_finish = false;
			LayerResView resView;
			for (int index = 0; index < imageSize; index++) {
				if (image_focused[index]) {
					resView = image[index];
					resView.setAnimation(outAnimation);
					image_focused[index] = false;
				} else {
					resView = image[index];
					resView.setAnimation(null);
					resView.setImageDrawable(null);
					if (image_bitmap[index] != null) {
						image_bitmap[index].recycle();
						image_bitmap[index] = null;
					}
					if (!flag_finish) {
						resView.setAnimation(inAnimation);
						resView.setImageDrawable(new BitmapDrawable(getResources(), bitmap),
												 pointX, pointY);
						resView.bringToFront();
						image_focused[index] = true;
						image_bitmap[index] = bitmap;
						
						// With no in animation the pan starts at once; otherwise the listener
						// starts it when the fade-in ends.
						if (inAnimation == null)
							resView.startScroll(moveX, moveY, duration);
						else {
							InAnimListenerForScroll inAnimListenerForScroll
								= this.inAnimListenerForScroll;
							if (inAnimListenerForScroll == null) {
								inAnimListenerForScroll = new InAnimListenerForScroll(this);
								this.inAnimListenerForScroll = inAnimListenerForScroll;
							}
							// The single listener holds only the values from the latest call.
							inAnimListenerForScroll.setLayerResView(resView, moveX, moveY, duration);
							inAnimation.setAnimationListener(inAnimListenerForScroll);
						}
						flag_finish = true;
					}
				}
			}
			setBackgroundDrawable(null);
			if (bg_keepBitmap != null) {
				bg_keepBitmap.recycle();
				bg_keepBitmap = null;
			}
			// The background is set only when an in animation exists, because its listener is what
			// removes it; otherwise it would never be removed.
			if (flag_finish && bg_bitmap != null && inAnimation != null) {
				setBackgroundDrawable(new BitmapDrawable(getResources(), bg_bitmap));
				this.bg_keepBitmap = bg_bitmap;
			}
			return flag_finish;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// setScroll_imageBitmap
	public boolean setLayerScrollBitmap(Bitmap bitmap, int pointing, int scroll, int duration,
										Animation inAnimation, Animation outAnimation,
										Bitmap bg_bitmap) {
		try {
			final int imageSize = this.imageSize;
			final LayerResView[] image = this.image;
			final boolean[] image_focused = this.image_focused;
			final Bitmap[] image_bitmap = this.image_bitmap;
			boolean flag_finish = false;
			LayerResView resView;
			for (int index = 0; index < imageSize; index++) {
				if (image_focused[index]) {
					resView = image[index];
					resView.setAnimation(outAnimation);
					image_focused[index] = false;
				} else {
					resView = image[index];
					resView.setAnimation(null);
					resView.setImageDrawable(null);
					if (image_bitmap[index] != null) {
						image_bitmap[index].recycle();
						image_bitmap[index] = null;
					}
					if (!flag_finish) {
						resView.setAnimation(inAnimation);
						resView.setImageDrawable(new BitmapDrawable(getResources(), bitmap),
												 pointing);
						resView.bringToFront();
						image_focused[index] = true;
						image_bitmap[index] = bitmap;
						
						// With no in animation the pan target is computed now; otherwise it is
						// computed from the offset when the in animation ends.
						if (inAnimation == null)
							resView.startScroll(scroll, duration);
						else {
							InAnimListenerForScroll inAnimListenerForScroll
								= this.inAnimListenerForScroll;
							if (inAnimListenerForScroll == null) {
								inAnimListenerForScroll = new InAnimListenerForScroll(this);
								this.inAnimListenerForScroll = inAnimListenerForScroll;
							}
							inAnimListenerForScroll.setLayerResView(resView, scroll, duration);
							inAnimation.setAnimationListener(inAnimListenerForScroll);
						}
						flag_finish = true;
					}
				}
			}
			setBackgroundDrawable(null);
			if (bg_keepBitmap != null) {
				bg_keepBitmap.recycle();
				bg_keepBitmap = null;
			}
			// As in the offset overload, the background is kept only while an in animation's
			// listener is there to remove it.
			if (flag_finish && bg_bitmap != null && inAnimation != null) {
				setBackgroundDrawable(new BitmapDrawable(getResources(), bg_bitmap));
				this.bg_keepBitmap = bg_bitmap;
			}
			return flag_finish;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
