package net.jalvania.himawari.shared;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmapの各種作成ツール
 *
 */
public class BitmapCreater {

	/**
	 * Bitmapデータのコンフィグを変更。
	 * <P>
	 * 例外発生時は status == debug<br>
	 * </P>
	 * <STRONG>【OutOfMemoryError
	 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
	 *
	 * @param src
	 *            変更したいBitmap
	 * @param config
	 *            コンフィグ
	 * @param dither
	 *            ディザー
	 * @return Bitmap
	 * @throws OutOfMemoryError
	 */
	public static Bitmap changeConfig(final Bitmap src, final Bitmap.Config config, final boolean dither) throws OutOfMemoryError {
		Bitmap		newBitmap = null;
		try {
			// 引数チェック
			if (null == src)
				throw new NullPointerException("src == null");
			if (null == config)
				throw new NullPointerException("config == null");
			// 変更したいフォーマットが ARGB_8888 、またはditherが無指定の場合。
			if (Bitmap.Config.ARGB_8888 == config || false == dither) {
				// クローン
				newBitmap = src.copy(config, true);
			} else {
				// 新しいBitmapファイルを作る
				newBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
				Paint paint = new Paint();
				paint.setDither(dither);
				// 新しく作ったBitmapファイルを透明で塗りつぶし
				// 元のBitmapファイルを貼り付ける
				Canvas canvas = new Canvas(newBitmap);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
				canvas.drawBitmap(src, 0, 0, paint);
			}
		} catch (final OutOfMemoryError e) {
			if (null != newBitmap) newBitmap.recycle();
			// メモリ不足は再スロー
			throw e;
		} catch (final Exception e) {
			e.printStackTrace();
			if (null != newBitmap) newBitmap.recycle();
			newBitmap = null;
		}
		// 新しいBitmapファイルを返す
		return newBitmap;
	}

	/**
	 * 塗りつぶし済みのBitmapデータを生成する
	 * <P>
	 * 例外発生時は status == debug<br>
	 * </P>
	 * <STRONG>【OutOfMemoryError
	 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
	 *
	 * @param color
	 *            塗りつぶしたい色
	 * @param createWidth
	 *            新しく作るBitmapデータの幅
	 * @param createHeight
	 *            新しく作るBitmapデータの高さ
	 * @param config
	 *            新しく作るBitmapデータのコンフィグ
	 * @return Bitmap
	 * @throws OutOfMemoryError
	 */
	public static Bitmap createPainted(final int color, final int createWidth, final int createHeight, final Bitmap.Config config) throws OutOfMemoryError {
		Bitmap		newBitmap = null;
		try {
			// 引数チェック
			if (null == config)
				throw new NullPointerException("config == null");
			// ビットマップファイルを作る
			newBitmap = Bitmap.createBitmap(createWidth, createHeight, config);
			// 新しく作ったBitmapファイルを指定色ぬりつぶし
			final Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(color, PorterDuff.Mode.SRC);
		} catch (final OutOfMemoryError e) {
			if (null != newBitmap) newBitmap.recycle();
			// メモリ不足は再スロー
			throw e;
		} catch (final Exception e) {
			e.printStackTrace();
			if (null != newBitmap) newBitmap.recycle();
			newBitmap = null;
		}
		// 新しいBitmapファイルを返す
		return newBitmap;
	}

	/**
	 * 指定したサイズに縮小拡大したBitmapデータを生成
	 * <P>
	 * 例外発生時は status == debug<br>
	 * </P>
	 * <STRONG>【OutOfMemoryError
	 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
	 *
	 * @param src
	 *            元画像
	 * @param createWidth
	 *            新しく作るBitmapデータの幅
	 * @param createHeight
	 *            新しく作るBitmapデータの高さ
	 * @param config
	 *            新しく作るBitmapデータのコンフィグ
	 * @param filter
	 *            フィルター
	 * @param dither
	 *            ディザー
	 * @return Bitmap
	 * @throws OutOfMemoryError
	 */
	public static Bitmap createScaled(final Bitmap src, final int createWidth, final int createHeight, final Bitmap.Config config, final boolean filter,
			final boolean dither) throws OutOfMemoryError {
		Bitmap	newBitmap = null;
		try {
			// 引数チェック
			if (null == src)
				throw new NullPointerException("src == null");
			if (null == config)
				throw new NullPointerException("config == null");
			newBitmap = Bitmap.createBitmap(createWidth, createHeight, config);
			final Paint paint = new Paint();
			paint.setFilterBitmap(filter);
			paint.setDither(dither);
			final Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
			canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, createWidth, createHeight), paint);
		} catch (final OutOfMemoryError e) {
			if (null != newBitmap) newBitmap.recycle();
			// メモリ不足は再スロー
			throw e;
		} catch (final Exception e) {
			e.printStackTrace();
			if (null != newBitmap) newBitmap.recycle();
			newBitmap = null;
		}
		return newBitmap;
	}

	/**
	 * 塗りつぶしの拡張をしたBitmapデータを生成
	 * <P>
	 * <strong>例外発生時のエラー処理はなし</strong><br>
	 * </P>
	 * <STRONG>【OutOfMemoryError
	 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
	 *
	 * @param color
	 *            色
	 * @param src
	 *            元画像
	 * @param left
	 *            左側の拡張幅
	 * @param top
	 *            上側の拡張幅
	 * @param right
	 *            右側の拡張幅
	 * @param bottom
	 *            下側の拡張幅
	 * @param config
	 *            新しく作るBitmapデータのコンフィグ
	 * @param dither
	 *            ディザー
	 * @return Bitmap
	 * @throws OutOfMemoryError
	 */
	public static Bitmap addPainted(final int color, final Bitmap src, final int left, final int top, final int right, final int bottom,
			Bitmap.Config config, final boolean dither) throws OutOfMemoryError {
		Bitmap	newBitmap = null;
		try {
			// 引数チェック
			if (null == src)
				throw new NullPointerException("src == null");
			// コンフィグが未指定の場合は、元のコンフィグに合わせる
			if (null == config)
				config = src.getConfig();

			// 新しいサイズのBitmapを生成
			newBitmap = Bitmap.createBitmap(src.getWidth() + left + right, src.getHeight() + top + bottom, config);
			// 新しいBitmapに色塗り
			final Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(color, PorterDuff.Mode.SRC);
			// 絵を貼り付け
			final Paint paint = new Paint();
			paint.setFilterBitmap(false);
			paint.setDither(dither);
			canvas.drawBitmap(src, left, top, paint);
		} catch (final OutOfMemoryError e) {
			if (null != newBitmap) newBitmap.recycle();
			// メモリ不足は再スロー
			throw e;
		} catch (final Exception e) {
			e.printStackTrace();
			if (null != newBitmap) newBitmap.recycle();
			newBitmap = null;
		}
		// 新しいBitmapファイルを返す
		return newBitmap;
	}

	/**
	 * BitmapFactoryを使ってBitmap作成する場合、結構面倒くさいので。 基本インスタンスを再利用する使い方は、原則推奨しません。
	 * オプションの再設定が抜けると予期せぬ挙動になる可能性あり。
	 * <P>
	 * setOptionsのinJustDecodeBoundsは自動でfalseになります。trueで使う場合はgetWidth()でサイズチェックするときだけ。<br>
	 * setSampleSizeの設定がない場合デフォルトのまま(1:元のサイズ)で生成されます。
	 * <strong>必ずサイズチェックなどを行なって下さい。</strong><br>
	 * createBitmapの引数configは問答無用でコンフィグを設定します。<br>
	 * 例外発生時は status == debug<br>
	 * </P>
	 * <STRONG>【OutOfMemoryError
	 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
	 *
	 */
	public static class BitmapDecoder {
		private BitmapFactory.Options	options = null;

		/**
		 * オプションをそのまま利用
		 *
		 * @param opts
		 *            オプション
		 * @return 成功フラグ
		 */
		public boolean setOptions(final BitmapFactory.Options opts) {
			boolean result = false;
			try {
				if (null == opts)
					throw new NullPointerException("opts == null");
				// optsをそのまま利用
				options = opts;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * ファイルからBitmapFactory.Optionsを生成。 <BR>
		 * options.inJustDecodeBounds==true;<BR>
		 * を有効にする。
		 *
		 * @param pathName
		 * @return 成功フラグ
		 */
		public boolean setOptions(final String pathName) {
			boolean result = false;
			try {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathName, opts);
				options = opts;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * ファイルからBitmapFactory.Optionsを生成。 <BR>
		 * options.inJustDecodeBounds==true;<BR>
		 * を有効にする。
		 *
		 * @param file
		 * @return 成功フラグ
		 */
		public boolean setOptions(final File file) {
			boolean result = false;
			try {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), opts);
				options = opts;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * リソースからBitmapFactory.Optionsを生成。 <BR>
		 * options.inJustDecodeBounds==true;<BR>
		 * を有効にする。
		 *
		 * @param res
		 * @param id
		 * @return 成功フラグ
		 */
		public boolean setOptions(final Resources res, final int id) {
			boolean result = false;
			try {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				final TypedValue value = new TypedValue();
				final InputStream is = res.openRawResource(id, value);
				try {
					BitmapFactory.decodeResourceStream(res, value, is, null, opts);
				} finally {
					is.close();
				}
				options = opts;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * InputStreamからBitmapFactory.Optionsを生成。 <BR>
		 * options.inJustDecodeBounds==true;<BR>
		 * を有効にする。
		 *
		 * @param is
		 * @return 成功フラグ
		 */
		public boolean setOptions(final InputStream is) {
			boolean result = false;
			try {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				options = opts;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * サンプルサイズ設定
		 * <P>
		 * 0、1以外の数値を設定すると描画にかかる時間が短縮されるが、画像の品質は明らかに落ちる。
		 * </P>
		 *
		 * @param sampleSize
		 */
		public boolean setSampleSize(final int sampleSize) {
			boolean result = false;
			try {
				if (null == options)
					options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * サンプルサイズ設定
		 * <P>
		 * 設定されたサイズになるように自動で選択
		 * </P>
		 *
		 * @param targetWidth
		 * @param targetHeight
		 */
		public boolean setSampleSize(final int targetWidth, final int targetHeight) {
			boolean result = false;
			try {
				if (null == options)
					throw new NullPointerException("options == null");

				options.inSampleSize = checkSampleSize(targetWidth, targetHeight);
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Bitmap読み込み幅
		 * <p>
		 * 横幅
		 * </p>
		 *
		 * @return 横幅 ... エラーが起きた場合は -1
		 */
		public int getWidth() {
			int result = -1;
			try {
				if (null == options)
					throw new NullPointerException("options == null");

				result = options.outWidth;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Bitmap読み込み高さ
		 * <p>
		 * 縦幅
		 * </p>
		 *
		 * @return 縦幅 ... エラーが起きた場合は -1
		 */
		public int getHeight() {
			int result = -1;
			try {
				if (null == options)
					throw new NullPointerException("options == null");

				result = options.outHeight;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 横縦比を返す
		 * <P>
		 * 必ず[縦/横]の順番で返す。
		 * </P>
		 *
		 * @return 比率 ... エラーが起きた場合は -1
		 */
		public float getAspectXtoY() {
			float result = -1;
			try {
				if (null == options)
					throw new NullPointerException("options == null");
				result = (float) options.outHeight / options.outWidth;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 縦横比を返す
		 * <P>
		 * 必ず[横/縦]の順番で返す。
		 * </P>
		 *
		 * @return 比率 ... エラーが起きた場合は -1
		 */
		public float getAspectYtoX() {
			float result = -1;
			try {
				if (null == options)
					throw new NullPointerException("options == null");
				result = (float) options.outWidth / options.outHeight;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 設定されたサンプルサイズを返す
		 *
		 * @return サンプルサイズ ... エラーが起きた場合は -1
		 */
		public int getSampleSize() {
			int result = -1;
			try {
				if (null == options)
					throw new NullPointerException("options == null");
				result = options.inSampleSize;
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 指定したターゲットサイズになるように計算したサンプルサイズを返す
		 *
		 * @return サンプルサイズ ... エラーが起きた場合は -1
		 */
		public int checkSampleSize(final int targetWidth, final int targetHeight) {
			int result = -1;
			try {
				if (null == options)
					throw new NullPointerException("options == null");

				final int wSize = (int) ((float) options.outWidth / targetWidth);
				final int hSize = (int) ((float) options.outHeight / targetHeight);
				result = Math.max(1, Math.max(wSize, hSize));
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * set済みのサンプリングサイズに従い、ファイルからBitmap作成
		 * <P>
		 * createBitmapの引数configは問答無用でコンフィグを設定します。<br>
		 * config が null かつ isMutable が false の場合は、デコード結果をそのまま返します。
		 * </P>
		 * <STRONG>【OutOfMemoryError
		 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
		 *
		 * @param pathName
		 * @param config
		 * @param isMutable
		 * @return Bitmap
		 * @throws OutOfMemoryError
		 */
		public Bitmap createBitmap(final String pathName) throws OutOfMemoryError {
			return createBitmap(pathName, null, false);
		}

		public Bitmap createBitmap(final String pathName, final Bitmap.Config config, final boolean isMutable) throws OutOfMemoryError {
			Bitmap result = null;
			try {
				result = createBitmap(new File(pathName), config, isMutable);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * set済みのサンプリングサイズに従い、Fileからデータ作成
		 * <P>
		 * createBitmapの引数configは問答無用でコンフィグを設定します。<br>
		 * config が null かつ isMutable が false の場合は、デコード結果をそのまま返します。
		 * </P>
		 * <P>
		 * 例外発生時は status == debug<br>
		 * </P>
		 * <STRONG>【OutOfMemoryError
		 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
		 *
		 * @param file
		 * @param config
		 * @param isMutable
		 * @return
		 * @throws OutOfMemoryError
		 */
		public Bitmap createBitmap(final File file) throws OutOfMemoryError {
			return createBitmap(file, null, false);
		}

		public Bitmap createBitmap(final File file, final Bitmap.Config config, final boolean isMutable) throws OutOfMemoryError {
			Bitmap newBitmap = null;
			Bitmap newBitmap2 = null;
			// 初期化が無いとエラーが
			InputStream is = null;
			try {
				if (null == options)
					options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;

				is = new FileInputStream(file);
				newBitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
				// クローン
				if (null == config && false == isMutable) {
					newBitmap2 = newBitmap;
				} else {
					newBitmap2 = newBitmap.copy(config, isMutable);
					// クローン元を削除
					newBitmap.recycle();
					newBitmap = null;
				}
			} catch (final OutOfMemoryError e) {
				try {
					if (is != null) is.close();
				} catch (final IOException e1) {}
				if (null != newBitmap) newBitmap.recycle();
				if (null != newBitmap2) newBitmap2.recycle();
				newBitmap = newBitmap2 = null;
				// メモリ不足は再スロー
				throw e;
			} catch (final Exception e) {
				e.printStackTrace();
				try {
					if (is != null) is.close();
				} catch (final IOException e1) {}
				if (null != newBitmap) newBitmap.recycle();
				if (null != newBitmap2) newBitmap2.recycle();
				newBitmap = newBitmap2 = null;
			}
			return newBitmap2;
		}

		/**
		 * set済みのサンプリングサイズに従い、リソースidからBitmap作成
		 * <P>
		 * createBitmapの引数configは問答無用でコンフィグを設定します。<br>
		 * config が null かつ isMutable が false の場合は、デコード結果をそのまま返します。
		 * </P>
		 * <P>
		 * 例外発生時は status == debug<br>
		 * </P>
		 * <STRONG>【OutOfMemoryError
		 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
		 *
		 * @param res
		 * @param id
		 * @param config
		 * @param isMutable
		 * @return
		 * @throws OutOfMemoryError
		 */
		public Bitmap createBitmap(final Resources res, final int id) throws OutOfMemoryError {
			return createBitmap(res, id, null, false);
		}

		public Bitmap createBitmap(final Resources res, final int id, final Bitmap.Config config, final boolean isMutable) throws OutOfMemoryError {
			Bitmap newBitmap = null;
			Bitmap newBitmap2 = null;
			// 初期化が無いとエラーが
			InputStream is = null;
			try {
				if (null == options)
					options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				final TypedValue value = new TypedValue();
				is = res.openRawResource(id, value);
				newBitmap = BitmapFactory.decodeResourceStream(res, value, is, null, options);
				is.close();
				// クローン
				if (null == config && false == isMutable) {
					newBitmap2 = newBitmap;
				} else {
					newBitmap2 = newBitmap.copy(config, isMutable);
					// クローン元を削除
					newBitmap.recycle();
					newBitmap = null;
				}
			} catch (final OutOfMemoryError e) {
				try {
					if (is != null) is.close();
				} catch (final IOException e1) {}
				if (null != newBitmap) newBitmap.recycle();
				if (null != newBitmap2) newBitmap2.recycle();
				newBitmap = newBitmap2 = null;
				// メモリ不足は再スロー
				throw e;
			} catch (final Exception e) {
				e.printStackTrace();
				try {
					if (is != null) is.close();
				} catch (final IOException e1) {}
				if (null != newBitmap) newBitmap.recycle();
				if (null != newBitmap2) newBitmap2.recycle();
				newBitmap = newBitmap2 = null;
			}
			return newBitmap2;
		}

		/**
		 * set済みのサンプリングサイズに従い、InputStreamからデータ作成
		 * <P>
		 * createBitmapの引数configは問答無用でコンフィグを設定します。<br>
		 * config が null かつ isMutable が false の場合は、デコード結果をそのまま返します。
		 * </P>
		 * <P>
		 * 例外発生時は status == debug<br>
		 * </P>
		 * <STRONG>【OutOfMemoryError
		 * 対策】</STRONG>メモリ不足時は例外をスローするが、既に生成されたBitmapインスタンスはリサイクル完了している。
		 *
		 * @param is
		 * @param config
		 * @param isMutable
		 * @return
		 * @throws OutOfMemoryError
		 */
		public Bitmap createBitmap(final InputStream is) throws OutOfMemoryError {
			return createBitmap(is, null, false);
		}

		public Bitmap createBitmap(final InputStream is, final Bitmap.Config config, final boolean isMutable) throws OutOfMemoryError {
			Bitmap newBitmap = null;
			Bitmap newBitmap2 = null;
			try {
				if (null == options)
					options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				newBitmap = BitmapFactory.decodeStream(is, null, options);
				// クローン
				if (null == config && false == isMutable) {
					newBitmap2 = newBitmap;
				} else {
					newBitmap2 = newBitmap.copy(config, isMutable);
					// クローン元を削除
					newBitmap.recycle();
					newBitmap = null;
				}
			} catch (final OutOfMemoryError e) {
				if (null != newBitmap) newBitmap.recycle();
				if (null != newBitmap2) newBitmap2.recycle();
				newBitmap = newBitmap2 = null;
				// メモリ不足は再スロー
				throw e;
			} catch (final Exception e) {
				e.printStackTrace();
				if (null != newBitmap) newBitmap.recycle();
				if (null != newBitmap2) newBitmap2.recycle();
				newBitmap = newBitmap2 = null;
			}
			return newBitmap2;
		}
	}
}
