package net.jalvania.himawari.shared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * ビットマップファイルの管理
 *
 */
public class BitmapManager {

	/** 重ね描きの基準位置 (中央) **/
	public static final int ALIGN_CENTER = 0x01 * 0b0000;
	/** 重ね描きの基準位置 **/
	public static final int ALIGN_LEFT = 0x01 * 0b0001;
	/** 重ね描きの基準位置 **/
	public static final int ALIGN_TOP = 0x01 * 0b0010;
	/** 重ね描きの基準位置 **/
	public static final int ALIGN_RIGHT = 0x01 * 0b0100;
	/** 重ね描きの基準位置 **/
	public static final int ALIGN_BOTTOM = 0x01 * 0b1000;

	/**
	 * 指定領域の画像データを塗りつぶす
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param target
	 *            塗りつぶしたい画像
	 * @param color
	 *            色
	 */
	public static boolean toPaint(final Bitmap target, final int color) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");
			// Creating a Canvas on an immutable Bitmap throws, so that case lands in the catch
			// below and returns false instead of drawing.
			final Canvas canvas = new Canvas(target);
			result = toPaint(canvas, color);
		} catch (final Exception e) {
			// Every failure is swallowed here, so a false return is the only signal the caller
			// gets.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定領域の画像データを塗りつぶす
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param canvas
	 *            塗りつぶしたいキャンバス
	 * @param color
	 *            色
	 * @return 塗りつぶし結果
	 */
	public static boolean toPaint(final Canvas canvas, final int color) {
		boolean result = false;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			// SRC mode replaces each pixel, alpha included, instead of blending. A translucent
			// color therefore leaves translucent pixels, not a tint over the old image.
			canvas.drawColor(color, PorterDuff.Mode.SRC);
			result = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param target
	 *            重ね描きしたいBitmapデータ
	 * @param left
	 *            x座標
	 * @param top
	 *            y座標
	 * @param op_src
	 *            重ね描きする画像
	 * @return 上書き結果
	 */
	public static boolean overpaint(final Bitmap target, final float left, final float top, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");
			final Canvas canvas = new Canvas(target);
			result = overpaint(canvas, left, top, op_src, filter, dither);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param canvas
	 *            重ね描きキャンバス
	 * @param left
	 *            x座標
	 * @param top
	 *            y座標
	 * @param op_src
	 *            重ね描きする画像
	 * @return 上書き結果
	 */
	public static boolean overpaint(final Canvas canvas, final float left, final float top, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			if (null == op_src)
				throw new NullPointerException("op_src == null");

			final Paint paint = new Paint();
			// The filter flag smooths the bitmap when it is sampled at non-integer positions or
			// scaled. Dither only affects drawing to lower-depth targets.
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			canvas.drawBitmap(op_src, left, top, paint);
			result = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * alignを無指定(ALIGN_CENTERだったりeなど) にした場合は、指定画像を中心に描く
	 * </P>
	 *
	 * @param target
	 *            重ね描きしたいBitmapデータ
	 * @param align
	 *            描きこみ場所
	 * @param op_src
	 *            重ね描きする画像
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return 上書き結果
	 */
	public static boolean overpaint(final Bitmap target, final int align, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");

			final Canvas canvas = new Canvas(target);
			result = overpaint(canvas, align, op_src, filter, dither);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * alignを無指定(ALIGN_CENTERだったりeなど) にした場合は、指定画像を中心に描く
	 * </P>
	 *
	 * @param canvas
	 *            重ね描きするキャンバス
	 * @param align
	 *            描きこみ場所
	 * @param op_src
	 *            重ね描きする画像
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return 上書き結果
	 */
	public static boolean overpaint(final Canvas canvas, final int align, final Bitmap op_src, final boolean filter, final boolean dither) {
		// This method starts at true and clears it in the catch, unlike the coordinate variants.
		// The outcome is the same: false only when something threw.
		boolean result = true;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			if (null == op_src)
				throw new NullPointerException("op_src == null");

			final int targetWidth = canvas.getWidth();
			final int targetHeight = canvas.getHeight();
			final int opSrcWidth = op_src.getWidth();
			final int opSrcHeight = op_src.getHeight();

			// The integer difference is halved as a float, so odd differences give half-pixel
			// offsets. For example, a 100-wide canvas and a 51-wide source give 24.5. When the
			// source is larger than the canvas the offset goes negative and the image is clipped
			// on both sides.
			float localCoordX = (targetWidth - opSrcWidth) / 2.0f;
			float localCoordY = (targetHeight - opSrcHeight) / 2.0f;

			// The flags are tested in a fixed order. LEFT|RIGHT ends up right-aligned and
			// TOP|BOTTOM ends up bottom-aligned, because the later test overwrites the earlier
			// one. With align 0 no test matches and the centered values stay.
			if ((align & ALIGN_LEFT) == ALIGN_LEFT)
				localCoordX = 0.0f;
			if ((align & ALIGN_TOP) == ALIGN_TOP)
				localCoordY = 0.0f;
			if ((align & ALIGN_RIGHT) == ALIGN_RIGHT)
				localCoordX = targetWidth - opSrcWidth;
			if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM)
				localCoordY = targetHeight - opSrcHeight;

			final Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			canvas.drawBitmap(op_src, localCoordX, localCoordY, paint);
		} catch (final Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く スケーリングやる
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param target
	 *            重ね描きしたいBitmapデータ
	 * @param rect
	 *            描きこみ先の領域
	 * @param op_src
	 *            重ね描きする画像
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Bitmap target, final RectF rect, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");
			final Canvas canvas = new Canvas(target);
			result = overpaintScaled(canvas, rect, op_src, filter, dither);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く スケーリングやる
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param canvas
	 *            重ね描きキャンバス
	 * @param rect
	 *            描きこみ先の領域
	 * @param op_src
	 *            重ね描きする画像
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Canvas canvas, final RectF rect, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			if (null == op_src)
				throw new NullPointerException("op_src == null");
			final Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			// The whole source bitmap is mapped onto rect, so the scale factor on each axis is
			// rect size divided by source size. Each axis is scaled on its own.
			canvas.drawBitmap(op_src, new Rect(0, 0, op_src.getWidth(), op_src.getHeight()), rect, paint);
			result = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く スケーリングやる
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param target
	 *            重ね描きしたいBitmapデータ
	 * @param left
	 *            x座標
	 * @param top
	 *            y座標
	 * @param op_src
	 *            重ね描きする画像
	 * @param op_width
	 *            拡張後の幅
	 * @param op_height
	 *            拡張後の高さ
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Bitmap target, final float left, final float top, final Bitmap op_src, final float op_width,
			final float op_height, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");
			final Canvas canvas = new Canvas(target);
			result = overpaintScaled(canvas, left, top, op_src, op_width, op_height, filter, dither);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く スケーリングやる
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param canvas
	 *            重ね描きキャンバス
	 * @param left
	 *            x座標
	 * @param top
	 *            y座標
	 * @param op_src
	 *            重ね描きする画像
	 * @param op_width
	 *            拡張後の幅
	 * @param op_height
	 *            拡張後の高さ
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Canvas canvas, final float left, final float top, final Bitmap op_src, final float op_width,
			final float op_height, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			if (null == op_src)
				throw new NullPointerException("op_src == null");
			final Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			// The destination is built from the top-left corner plus the requested size, so
			// op_width and op_height are the drawn size in canvas pixels, not a scale factor.
			canvas.drawBitmap(op_src
					// 原点からの指定サイズ
					, new Rect(0, 0, op_src.getWidth(), op_src.getHeight())
					// x からの指定サイズ
					, new RectF(left, top, left + op_width, top + op_height), paint);
			result = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く スケーリングやる
	 * <P>
	 * alignを無指定(ALIGN_CENTERだったりeなど) にした場合は、指定画像を中心に描く
	 * <p>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param target
	 *            重ね描きしたいBitmapデータ
	 * @param align
	 *            描きこみ場所
	 * @param op_src
	 *            重ね描きする画像
	 * @param op_width
	 *            拡張後の幅
	 * @param op_height
	 *            拡張後の高さ
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Bitmap target, final int align, final Bitmap op_src, final float op_width, final float op_height,
			final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");
			final Canvas canvas = new Canvas(target);
			result = overpaintScaled(canvas, align, op_src, op_width, op_height, filter, dither);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したBitmapデータ上に別のBitmapデータを重ね描く スケーリングやる
	 * <P>
	 * alignを無指定(ALIGN_CENTERだったりeなど) にした場合は、指定画像を中心に描く
	 * <p>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 *
	 * @param canvas
	 *            重ね描きキャンバス
	 * @param align
	 *            描きこみ場所
	 * @param op_src
	 *            重ね描きする画像
	 * @param op_width
	 *            拡張後の幅
	 * @param op_height
	 *            拡張後の高さ
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Canvas canvas, final int align, final Bitmap op_src, final float op_width, final float op_height,
			final boolean filter, final boolean dither) {
		boolean result = true;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			if (null == op_src)
				throw new NullPointerException("op_src == null");
			final int targetWidth = canvas.getWidth();
			final int targetHeight = canvas.getHeight();
			// Centering uses the requested drawn size, not the source bitmap's own size. The
			// source is stretched to op_width by op_height without keeping its aspect ratio.
			float localCoordX = (targetWidth - op_width) / 2.0f;
			float localCoordY = (targetHeight - op_height) / 2.0f;
			if ((align & ALIGN_LEFT) == ALIGN_LEFT)
				localCoordX = 0.0f;
			if ((align & ALIGN_TOP) == ALIGN_TOP)
				localCoordY = 0.0f;
			// As in the unscaled variant, RIGHT and BOTTOM are tested last and win over LEFT and
			// TOP.
			if ((align & ALIGN_RIGHT) == ALIGN_RIGHT)
				localCoordX = targetWidth - op_width;
			if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM)
				localCoordY = targetHeight - op_height;
			final Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			canvas.drawBitmap(op_src
					// 原点からの指定サイズ
					, new Rect(0, 0, op_src.getWidth(), op_src.getHeight())
					// x からの指定サイズ
					, new RectF(localCoordX, localCoordY, localCoordX + op_width, localCoordY + op_height), paint);
		} catch (final Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * キャンバスに収まるように縮小拡大して重ね描く
	 * <P>
	 * 縦横比を保ったまま、キャンバスに収まる最大のサイズで描く<br>
	 * align に追従して重ね描く<br>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * <br>
	 * alignを無指定(ALIGN_CENTERだったりeなど) にした場合は、指定画像を中心に描く
	 * </P>
	 *
	 * @param target
	 *            重ね描きしたいBitmapデータ
	 * @param align
	 *            描きこみ場所
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Bitmap target, final int align, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = false;
		try {
			if (null == target)
				throw new NullPointerException("target == null");
			final Canvas canvas = new Canvas(target);
			result = overpaintScaled(canvas, align, op_src, filter, dither);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * キャンバスに収まるように縮小拡大して重ね描く
	 * <P>
	 * 縦横比を保ったまま、キャンバスに収まる最大のサイズで描く<br>
	 * align に追従して重ね描く<br>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * <br>
	 * alignを無指定(ALIGN_CENTERだったりeなど) にした場合は、指定画像を中心に描く
	 * </P>
	 *
	 * @param canvas
	 *            重ね描きキャンバス
	 * @param align
	 *            描きこみ場所
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return 上書き結果
	 */
	public static boolean overpaintScaled(final Canvas canvas, final int align, final Bitmap op_src, final boolean filter, final boolean dither) {
		boolean result = true;
		try {
			// 引数チェック
			if (null == canvas)
				throw new NullPointerException("canvas == null");
			if (null == op_src)
				throw new NullPointerException("op_src == null");

			final int targetWidth = canvas.getWidth();
			final int targetHeight = canvas.getHeight();
			final int _opSrcWidth = op_src.getWidth();
			final int _opSrcHeight = op_src.getHeight();

			// オリジナルの縦横比
			final float ratioX = (float) _opSrcWidth / _opSrcHeight;
			// サイズ調整 (まず高さを合わせる)
			float opSrcHeight = targetHeight;
			// The code first fits the height exactly and derives the width from it, then falls
			// back to fitting the width if that overflows. For example, a 400x300 canvas and a
			// 200x100 source give width 600, which exceeds 400. The width is set to 400 and the
			// height to 400 * (100 / 200) = 200. The result is centered at y = 50.
			float opSrcWidth = targetHeight * ratioX;
			if (opSrcWidth > targetWidth) {
				// 幅がはみ出す場合は幅に合わせる
				opSrcWidth = targetWidth;
				opSrcHeight = targetWidth * ((float) _opSrcHeight / _opSrcWidth);
			}

			// 1ピクセル不足の補正
			if (Math.round(opSrcWidth) == targetWidth - 1) {
				opSrcWidth = targetWidth;
			}
			// In the height-first branch the height already equals targetHeight, so this check
			// only changes anything after the width-fit branch has run.
			if (Math.round(opSrcHeight) == targetHeight - 1) {
				opSrcHeight = targetHeight;
			}

			// 描画基準値の推測
			float localCoordX = (targetWidth - opSrcWidth) / 2.0f;
			float localCoordY = (targetHeight - opSrcHeight) / 2.0f;

			if ((align & ALIGN_LEFT) == ALIGN_LEFT)
				localCoordX = 0.0f;
			if ((align & ALIGN_TOP) == ALIGN_TOP)
				localCoordY = 0.0f;
			// RIGHT and BOTTOM are tested after LEFT and TOP and override them when both are set.
			if ((align & ALIGN_RIGHT) == ALIGN_RIGHT)
				localCoordX = targetWidth - opSrcWidth;
			if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM)
				localCoordY = targetHeight - opSrcHeight;

			final Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			// 描画
			canvas.drawBitmap(
							// Bitmap
							op_src
							// 原点からの指定サイズ
							, new Rect(0, 0, _opSrcWidth, _opSrcHeight)
							// 左上座標
							, new RectF(localCoordX, localCoordY
							// 右端
									, localCoordX + opSrcWidth
							// 下端
									, localCoordY + opSrcHeight
							// ペイント
									), paint);
		} catch (final Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
