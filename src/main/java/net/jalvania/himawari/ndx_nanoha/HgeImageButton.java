/*
 * An image button that shows one bitmap normally and another while pressed, using a
 * StateListDrawable, and owns both bitmaps. Content is opened by name through HgeContentsManager,
 * decoded with a sample size aimed at a base size, and painted at a scale and alignment onto a
 * transparent canvas of that base size. The result is then installed, and the bitmaps it replaces
 * are recycled. An unset base size (-1) falls back to the view's current width and height.
 * Failures are caught and printed, then reported as false or as a RESULT_ code rather than thrown.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.ImageButton;

import net.jalvania.himawari.shared.BitmapCreater;
import net.jalvania.himawari.shared.BitmapManager;

final class HgeImageButton extends ImageButton {
	/**
	 * Tag passed to Log.e when decoding or painting runs out of memory.
	 */
	private static final String
		CLASS_NAME					= "HgeImageSwitcher";

	/**
	 * Bitmap drawn in the default state; the button owns it and recycles it on replacement or in
	 * recycle().
	 */
	private Bitmap
		imageBitmap;				// 画像ビットマップ
	/**
	 * Bitmap drawn while pressed; owned and recycled the same way as imageBitmap.
	 */
	private Bitmap
		imageBitmap_pressed;
	private int
		decodeBaseWidth;			// デコードベース幅 -1 = 未設定
	private int
		decodeBaseHeight;			// デコードベース高さ -1 = 未設定
	/**
	 * Multiplier on the base size that gives the painted size; for example, a 300x150 base with
	 * scale 0.8 paints the image into 240x120.
	 */
	private float
		decodeBaseScale;			// ベーススケール 1.0 = 等倍
	/**
	 * Passed unchanged to BitmapManager.overpaintScaled as its alignment argument.
	 */
	private int
		decodeBaseAlign;			// ベースアライン

	/**
	 * Return codes of setGameinfoContent; success is -1, so any other value is a failure.
	 */
	public static final int
		RESULT_COMPLETED			= -1,
		RESULT_READ_ERROR			= 100,
		RESULT_VIEW_ERROR			= 200;

	/**
	 * Each flag is a distinct bit and center is zero, so they can form a mask, for example
	 * LEFT|TOP = 3.
	 */
	public static final int
		ALIGN_CENTER				= 0,
		ALIGN_LEFT					= 1,
		ALIGN_TOP					= 1<<1,
		ALIGN_RIGHT					= 1<<2,
		ALIGN_BOTTOM				= 1<<3;

	/**
	 * Resets to the defaults: no bitmaps, base size unset, scale 1 and centered.
	 */
	private void initialize() {
		this.imageBitmap						= null;
		this.imageBitmap_pressed				= null;
		this.decodeBaseWidth					= -1;
		decodeBaseHeight						= -1;
		decodeBaseScale							= 1f;
		decodeBaseAlign							= ALIGN_CENTER;
	}
	public HgeImageButton(Context context) {
		super(context, null, R.style.HgeImageButton);
		initialize();
	}
	public boolean recycle() {								return perform_recycle(); }
	/**
	 * Returns false only if an exception occurs while clearing or recycling.
	 */
	private boolean perform_recycle() {
		boolean
			result				= true;
		Bitmap
			imageBitmap;
		Bitmap
			imageBitmap_pressed;

		try {
			// Detaches the drawable first so the view never draws a bitmap after it has been
			// recycled.
			setImageDrawable(null);
			imageBitmap			= this.imageBitmap;
			imageBitmap_pressed	= this.imageBitmap_pressed;
			if (imageBitmap != null) {
				imageBitmap.recycle();
				this.imageBitmap	= null;
			}
			if (imageBitmap_pressed != null) {
				imageBitmap_pressed.recycle();
				this.imageBitmap_pressed	= null;
			}
		}
		catch (Exception e) {
			result				= false;
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Zero is accepted. A negative value makes this return false and leaves both stored sizes
	 * unchanged.
	 */
	public boolean setDecodeBaseSize(int width, int height){
		boolean
			result				= true;

		try {
			if (width < 0 )						throw new IllegalArgumentException("width < 0");
			else if (height < 0 )				throw new IllegalArgumentException("height < 0");
			else {
				decodeBaseWidth			= width;
				decodeBaseHeight		= height;
			}
		}
		catch (Exception e) {
			result				= false;
			e.printStackTrace();
		}
		return result;
	}
	public boolean clearDecodeBaseSize() {
		decodeBaseWidth							= -1;
		decodeBaseHeight						= -1;
		return true;
	}
	/**
	 * Before layout getWidth() is 0, so an unset base width then yields 0.
	 */
	public int getDecodeBaseWidth () {
		int
			result					= decodeBaseWidth;
		if (result == -1) {
			result					= getWidth();
		}
		return result;
	}
	public int getDecodeBaseHeight () {
		int
			result					= decodeBaseHeight;
		if (result == -1) {
			result					= getHeight();
		}
		return result;
	}
	/**
	 * Only a negative scale is rejected; align is stored without any check.
	 */
	public boolean setDecodeBaseScale(float scale, int align) {
		boolean
			result					= true;

		try {
			if (scale < 0f)							throw new IllegalArgumentException("scale < 0f");
			decodeBaseScale							= scale;
			decodeBaseAlign							= align;
		}
		catch (Exception e) {
			result				= false;
			e.printStackTrace();
		}
		return result;
	}
	public float getDecodeBaseScale() {
		return decodeBaseScale;
	}
	public float getDecodeBaseAlign() {
		return decodeBaseAlign;
	}
	/**
	 * Takes ownership of both arguments. A null argument leaves that state drawing nothing.
	 */
	public boolean perform_setImageBitmap(Bitmap bitmap, Bitmap bitmap_pressed) {
		boolean
			result;
		Bitmap
			imageBitmap;
		Bitmap
			imageBitmap_pressed;
		StateListDrawable
			sld;

		try {
			result				= true;

			sld					= new StateListDrawable();
			// The pressed entry must be added before the empty state set, because
			// StateListDrawable uses the first matching entry and an empty set matches every
			// state.
			if (bitmap_pressed == null) {
				sld.addState(new int[] { android.R.attr.state_pressed }, null);
			} else {
				sld.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(),bitmap_pressed));
			}
			if (bitmap == null) {
				sld.addState(new int[0], null);
			}
			else {
				sld.addState(new int[0], new BitmapDrawable(getResources(),bitmap));
			}
			setImageDrawable(sld);

			// Old bitmaps are recycled only after the new drawable is installed. If recycling
			// throws, the drawable is cleared and the error is rethrown to the outer catch, so the
			// fields keep their old values.
			try {
				imageBitmap			= this.imageBitmap;
				imageBitmap_pressed	= this.imageBitmap_pressed;
				if (imageBitmap != null) {
					imageBitmap.recycle();
				}
				if (imageBitmap_pressed != null) {
					imageBitmap_pressed.recycle();
				}
			}
			catch (Exception e) {
				setImageDrawable(null);
				throw e;
			}
			this.imageBitmap	= bitmap;
			this.imageBitmap_pressed = bitmap_pressed;
		}
		catch (Exception e) {
			result				= false;
			e.printStackTrace();
		}
		return result;
	}
	public boolean clearImage() {
		return perform_clearImage();
	}
	/**
	 * Installs an empty state list, which also recycles the current bitmaps.
	 */
	private boolean perform_clearImage() {
		boolean
			result					= true;

		if (result) {
			if (perform_setImageBitmap(null, null) == false)		result = false;
		}
		return result;
	}
	/**
	 * Builds both state bitmaps at the base size. setOptions reads one input stream, setSampleSize
	 * sizes the decode for the base size, and createBitmap then reads a second stream. The decoded
	 * temporary is painted scaled and aligned onto a transparent canvas, then recycled. A null
	 * content leaves that state's bitmap null.
	 */
	private boolean perform_setCanonicalContent(HgeContentsManager content,HgeContentsManager content_pressed) {
		boolean
			result					= true;
		int
			decodeBaseWidth;
		int
			decodeBaseHeight;
		Bitmap
			bitmap_temp;
		Bitmap
			bitmap;
		Bitmap
			bitmap_pressed;
		BitmapCreater.BitmapDecoder
			bitmapDecoder;

		// Both base dimensions are read once, so both states use the same size even if the view is
		// resized during decoding.
		decodeBaseWidth			= getDecodeBaseWidth();
		decodeBaseHeight		= getDecodeBaseHeight();

		bitmapDecoder			= new BitmapCreater.BitmapDecoder();
		bitmap					= null;
		bitmap_pressed			= null;
		if (content != null)
		{
			bitmap_temp				= null;
			if (result)
			{
				if (bitmapDecoder.setOptions(content.getInputStream()) == false)														result = false;
			}
			if (result)
			{
				if (bitmapDecoder.setSampleSize(decodeBaseWidth, decodeBaseHeight) == false)											result = false;
			}
			if (result)
			{
				try
				{
					bitmap_temp = bitmapDecoder.createBitmap(content.getInputStream());
					if (bitmap_temp == null)										result = false;
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					Log.e(CLASS_NAME, "メモリが足りません。");
					result = false;
				}
			}
			if (result)
			{
				try
				{
					bitmap				= BitmapCreater.createPainted(
						Color.TRANSPARENT,
						decodeBaseWidth,
						decodeBaseHeight,
						Bitmap.Config.ARGB_8888);
					if (bitmap == null)												result = false;
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					Log.e(CLASS_NAME, "メモリが足りません。");
					result = false;
				}
			}
			if (result)
			{
				if (
					BitmapManager.overpaintScaled(
						bitmap,
						decodeBaseAlign,
						bitmap_temp,
						decodeBaseWidth * getDecodeBaseScale(),
						decodeBaseHeight * getDecodeBaseScale(),
						true,
						false) == false)
				{
					result 						= false;
				}
			}
			if (bitmap_temp != null)		bitmap_temp.recycle();
		}
		if (content_pressed != null)
		{
			bitmap_temp				= null;
			// Once the normal state has failed, result stays false, so the pressed state is
			// skipped.
			if (result)
			{
				if (bitmapDecoder.setOptions(content_pressed.getInputStream()) == false)														result = false;
			}
			if (result)
			{
				if (bitmapDecoder.setSampleSize(decodeBaseWidth, decodeBaseHeight) == false)											result = false;
			}
			if (result)
			{
				try
				{
					bitmap_temp = bitmapDecoder.createBitmap(content_pressed.getInputStream());
					if (bitmap_temp == null)										result = false;
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					Log.e(CLASS_NAME, "メモリが足りません。");
					result = false;
				}
			}
			if (result)
			{
				try
				{
					bitmap_pressed				= BitmapCreater.createPainted(
						Color.TRANSPARENT,
						decodeBaseWidth,
						decodeBaseHeight,
						Bitmap.Config.ARGB_8888);
					if (bitmap_pressed == null)												result = false;
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					Log.e(CLASS_NAME, "メモリが足りません。");
					result = false;
				}
			}
			if (result)
			{
				if (
					BitmapManager.overpaintScaled(
						bitmap_pressed,
						decodeBaseAlign,
						bitmap_temp,
						decodeBaseWidth * getDecodeBaseScale(),
						decodeBaseHeight * getDecodeBaseScale(),
						true,
						false) == false)
				{
					result 						= false;
				}
			}
			if (bitmap_temp != null)		bitmap_temp.recycle();
		}

		// On success, ownership of both bitmaps passes to perform_setImageBitmap.
		if (result)
		{
			if (perform_setImageBitmap(bitmap,bitmap_pressed) == false)							result = false;
		}
		// On any failure, the bitmaps built here are recycled so that none are left unowned.
		if (result == false)
		{
			if (bitmap != null)				bitmap.recycle();
			if (bitmap_pressed != null)				bitmap_pressed.recycle();
		}
		// Both contents are closed here whether or not the build succeeded.
		if (content != null)	content.close();
		if (content_pressed != null)	content_pressed.close();
		return result;
	}
	public int setGameinfoContent(String contentName,String contentName_pressed) {
		return perform_setGameinfoContent(contentName,contentName_pressed);
	}
	/**
	 * A null name skips that state. Failing to open a content gives RESULT_READ_ERROR, and failing
	 * to decode or paint gives RESULT_VIEW_ERROR.
	 */
	private int perform_setGameinfoContent(String contentName,String contentName_pressed) {
		int
			result					= RESULT_COMPLETED;
		HgeContentsManager
			content					= null;
		HgeContentsManager
			content_pressed			= null;

		if (result == RESULT_COMPLETED)
		{
			if (contentName != null)
			{
				content			= new HgeContentsManager();
				if (content.openGameinfo(contentName) == false)		result = RESULT_READ_ERROR;
			}
		}
		if (result == RESULT_COMPLETED)
		{
			if (contentName_pressed != null)
			{
				content_pressed = new HgeContentsManager();
				if (content_pressed.openGameinfo(contentName_pressed) == false)		result = RESULT_READ_ERROR;
			}
		}

		if (result == RESULT_COMPLETED)
		{
			if (perform_setCanonicalContent(content,content_pressed) == false)		result = RESULT_VIEW_ERROR;
		}
		// After a read error the canonical step never ran, so the contents opened so far are
		// closed here.
		if (result != RESULT_COMPLETED)
		{
			if (content != null)	content.close();
			if (content_pressed != null)	content_pressed.close();
		}
		return result;
	}
}
