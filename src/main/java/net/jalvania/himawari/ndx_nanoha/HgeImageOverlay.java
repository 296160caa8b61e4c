/*
 * Shows an image with a transparent drawing layer stacked on top. The view holds two children that
 * fill it: a HgeImageSwitcher for the main image, and an ImageView above it for an ARGB_8888
 * overlay bitmap that matches the pixel size of the switcher's current bitmap. Most display
 * settings are passed straight to the switcher, but scale type and alpha go to both layers so they
 * stay aligned. Loading a content clears the overlay, frees the cached images, loads through the
 * switcher, then rebuilds the overlay. Overpainting draws a decoded image into the main bitmap for
 * good, while cache entries are decoded ahead of time and later drawn onto the overlay by index.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.jalvania.himawari.shared.BitmapCreater;
import net.jalvania.himawari.shared.BitmapManager;

/**
 * CG用Viewウィジット
 *
 * 現在表示中の画像は、Drawableクラス、または、Bitmapクラスでのアクセスをサポートします。<br/>
 * 表示中の画像の上にオーバーレイ用の画像を重ねて描画できます。<br/>
 */
final class HgeImageOverlay extends RelativeLayout {
    /**
     * Log tag used when a decode or bitmap allocation runs out of memory.
     */
    private static final String CLASS_NAME = "HgeImageOverlay";

    // 動作ステータス
    public static final int RESULT_COMPLETED = -1;                   //結果：成功
    /**
     * The int-returning load methods report RESULT_READ_ERROR when opening or unpacking a content
     * fails, and RESULT_VIEW_ERROR when decoding, drawing or overlay setup fails.
     */
    public static final int RESULT_READ_ERROR = 100;                 //結果：読込エラー
    public static final int RESULT_VIEW_ERROR = 200;                 //結果：ビューエラー

    /**
     * Bottom layer; its current bitmap is both the target of overpaint and the size template for
     * the overlay bitmap.
     */
    private HgeImageSwitcher mainImageSwitcher;
    private ImageView overlayImageView;
    /**
     * The overlay bitmap, its canvas and its drawable are set together in
     * perform_createOverlayImageBitmap and nulled together in perform_disposeOverlayImageBitmap,
     * so all three are either null or all set.
     */
    private Bitmap overlayImageBitmap;
    private Canvas overlayImageCanvas;
    private Drawable overlayImageDrawable;
    /**
     * Parallel to overlayImageCacheBitmaps: index i in both lists describes one cache entry. Rects
     * are stored in unscaled coordinates and multiplied by the current scale when drawn.
     */
    private ArrayList<RectF> overlayImageCacheRectFs;
    /**
     * An entry may be null when it was added with a null content name.
     */
    private ArrayList<Bitmap> overlayImageCacheBitmaps;

    /**
     * 初期化。
     */
    private void initialize(Context context) {
        HgeImageSwitcher vHgeImageSwitcher = null;
        ImageView vImageView = null;

        vHgeImageSwitcher = new HgeImageSwitcher(context);
        vImageView = new ImageView(context);

        vHgeImageSwitcher.setLayoutParams(
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT)
        );
        vHgeImageSwitcher.setBackgroundColor(Color.TRANSPARENT);
        vImageView.setLayoutParams(
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT)
        );
        vImageView.setBackgroundColor(Color.TRANSPARENT);

        // Children added later draw above earlier ones, so this order puts the overlay ImageView
        // over the main switcher.
        this.addView(vHgeImageSwitcher);
        this.addView(vImageView);

        this.mainImageSwitcher = vHgeImageSwitcher;
        this.overlayImageView = vImageView;
        // The overlay bitmap is only created once a content has been loaded.
        this.overlayImageBitmap = null;
        this.overlayImageCanvas = null;
        this.overlayImageDrawable = null;

        this.overlayImageCacheRectFs = new ArrayList<RectF>();
        this.overlayImageCacheBitmaps = new ArrayList<Bitmap>();
    }

    /**
     * コンストラクタ。
     */
    public HgeImageOverlay(Context context) {
        super(context);

        this.initialize(context);
    }

    public boolean recycle() {
        return perform_recycle();
    }

    private boolean perform_recycle() {
        boolean result = false;

        try {
            // The && short-circuits: if disposing the overlay fails, the caches are kept and the
            // switcher is not recycled, and false is returned. An exception in any step also
            // yields false.
            if (perform_disposeOverlayImageBitmap() && perform_disposeOverlayImageCaches()) {
                result = mainImageSwitcher.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean setDecodeBaseSize(int baseWidth, int baseHeight) {
        // The overlay bitmap follows the size of the switcher's bitmap, so this decode size also
        // sets the overlay size indirectly.
        return mainImageSwitcher.setDecodeBaseSize(baseWidth, baseHeight);
    }

    public boolean clearDecodeBaseSize() {
        return mainImageSwitcher.clearDecodeBaseSize();
    }

    public int getDecodeBaseWidth() {
        return mainImageSwitcher.getDecodeBaseWidth();
    }

    public int getDecodeBaseHeight() {
        return mainImageSwitcher.getDecodeBaseHeight();
    }

    public boolean setChangeAnimation(int animation, long duration) {
        return mainImageSwitcher.setChangeAnimation(animation, duration);
    }

    public int getChangeAnimation() {
        return mainImageSwitcher.getChangeAnimation();
    }

    public boolean setAnimateDuration(long duration) {
        return mainImageSwitcher.setAnimateDuration(duration);
    }

    public long getAnimateDuration() {
        return mainImageSwitcher.getAnimateDuration();
    }

    public boolean setAnimateFirst(boolean animate) {
        return mainImageSwitcher.setAnimateFirst(animate);
    }

    public boolean getAnimateFirst() {
        return mainImageSwitcher.getAnimateFirst();
    }

    public boolean setScaleType(ImageView.ScaleType type) {
        boolean result = false;

        try {
            // The overlay gets the new scale type only if the switcher accepted it. Both bitmaps
            // have the same pixel size, so the same scale type keeps the overlay aligned with the
            // main image.
            if (mainImageSwitcher.setScaleType(type)) {
                overlayImageView.setScaleType(type);
                result = true;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public ImageView.ScaleType getScaleType() {
        return mainImageSwitcher.getScaleType();
    }

    public boolean setAlpha(int alpha) {
        boolean result = false;

        try {
            // Alpha is set on the overlay only after the switcher accepted it, so both layers fade
            // together.
            if (mainImageSwitcher.setAlpha(alpha)) {
                overlayImageView.setAlpha(alpha);
                result = true;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getCurrentContentName() {
        return mainImageSwitcher.getCurrentContentName();
    }

    public Drawable getCurrentDrawable() {
        return mainImageSwitcher.getCurrentDrawable();
    }

    public Bitmap getCurrentBitmap() {
        return mainImageSwitcher.getCurrentBitmap();
    }

    /**
     * These scale factors turn the rect coordinates used by overpaint and the cache methods into
     * pixel positions in the current bitmap.
     */
    public float getCurrentScaleXSize() {
        return mainImageSwitcher.getCurrentScaleXSize();
    }

    public float getCurrentScaleYSize() {
        return mainImageSwitcher.getCurrentScaleYSize();
    }

    /**
     * 現在のオーバーレイ表示子要素に使われているDrawableを取得。
     * 表示に使用されているDrawableを取得、取得できない可能性あり。
     */
    public Drawable getCurrentOverlayDrawable() {
        // Null before the first content is loaded, after recycle, or when the switcher has no
        // current bitmap.
        return overlayImageDrawable;
    }

    /**
     * 現在のオーバーレイ表示子要素に使われているBitmapを取得。
     * 表示に使用されているBitmapを取得、取得できない可能性あり。
     */
    public Bitmap getCurrentOverlayBitmap() {
        return overlayImageBitmap;
    }

    public boolean clearImage() {
        return perform_clearImage();
    }

    private boolean perform_clearImage() {
        // Each step runs only if the one before it succeeded. Clearing the overlay first and
        // rebuilding it last lets perform_createOverlayImageBitmap either dispose the overlay or
        // size it to whatever bitmap the switcher holds after clearing.
        boolean result = true;

        if (result) {
            result = perform_clearOverlayImageBitmap();
        }
        if (result) {
            result = perform_disposeOverlayImageCaches();
        }
        if (result) {
            result = mainImageSwitcher.clearImage();
        }
        if (result) {
            result = perform_createOverlayImageBitmap();
        }

        return result;
    }

    public int setContent(String contentName) {
        return perform_setContent(contentName, false, false);
    }

    /**
     * @see #perform_setContent
     */
    public int setUnarchiveContent(String contentName) {
        return perform_setContent(contentName, true, false);
    }

    /**
     * @see #perform_setContent
     */
    public int setGameinfoContent(String contentName) {
        return perform_setContent(contentName, false, true);
    }

    private int perform_setContent(String contentName, boolean isUnarchive, boolean isGameinfo) {
        // isGameinfo is checked before isUnarchive, so it wins if both are true. The overlay is
        // wiped and the caches freed before loading, because cache rects and bitmaps were sized
        // against the previous image.
        int result = RESULT_COMPLETED;

        if (result == RESULT_COMPLETED) {
            if (!perform_clearOverlayImageBitmap()) {
                result = RESULT_VIEW_ERROR;
            }
        }
        if (result == RESULT_COMPLETED) {
            if (!perform_disposeOverlayImageCaches()) {
                result = RESULT_VIEW_ERROR;
            }
        }
        if (result == RESULT_COMPLETED) {
            if (isGameinfo) {
                // The switcher's own result code is returned unchanged, so any value other than
                // RESULT_COMPLETED stops the remaining steps.
                result = mainImageSwitcher.setGameinfoContent(contentName);
            } else if (isUnarchive) {
                result = mainImageSwitcher.setUnarchiveContent(contentName);
            } else {
                result = mainImageSwitcher.setContent(contentName);
            }
        }
        if (result == RESULT_COMPLETED) {
            // If the new image has the same size as the old one, the already cleared overlay
            // bitmap is kept; otherwise it is replaced.
            if (!perform_createOverlayImageBitmap()) {
                result = RESULT_VIEW_ERROR;
            }
        }

        return result;
    }

    public int overpaintContent(RectF targetRectF, String contentName) {
        return perform_overpaintContent(targetRectF, contentName, false, false);
    }

    /**
     * @see #perform_overpaintContent
     */
    public int overpaintUnarchiveContent(RectF targetRectF, String contentName) {
        return perform_overpaintContent(targetRectF, contentName, true, false);
    }

    /**
     * @see #perform_overpaintContent
     */
    public int overpaintGameinfoContent(RectF targetRectF, String contentName) {
        return perform_overpaintContent(targetRectF, contentName, false, true);
    }

    /**
     * 貼り付け
     */
    private int perform_overpaintContent(RectF targetRectF, String contentName, boolean isUnarchive, boolean isGameinfo) {
        // Decodes a content and draws it permanently into the switcher's current bitmap, not onto
        // the overlay. Without a rect or a current bitmap, it returns RESULT_VIEW_ERROR before
        // opening anything.
        int result = RESULT_COMPLETED;

        if (targetRectF == null) {
            result = RESULT_VIEW_ERROR;

        } else if (mainImageSwitcher.getCurrentBitmap() == null) {
            result = RESULT_VIEW_ERROR;

        }
        if (result == RESULT_COMPLETED) {
            // ローカル変数
            HgeContentsManager contentsManager = new HgeContentsManager();
            // The decoder is set up in two passes below: options first, then the actual decode,
            // each reading a fresh stream from contentsManager.
            BitmapCreater.BitmapDecoder bmpDecoder = new BitmapCreater.BitmapDecoder();
            Bitmap tempBmp = null;
            Bitmap currentBmp = mainImageSwitcher.getCurrentBitmap();

            float tempWindowXSize = mainImageSwitcher.getCurrentScaleXSize();
            float tempWindowYSize = mainImageSwitcher.getCurrentScaleYSize();
            // Worked example: a rect with left 10, top 20, width 101, height 51 and scale 2.0
            // gives paint position (20, 40). Width is (101-1)*2 = 200; on a 200-pixel-wide bitmap
            // this is clamped to 200-20 = 180. Height is (51-1)*2 = 100, which a 300-pixel-high
            // bitmap leaves as it is.
            float tempPaintX = targetRectF.left * tempWindowXSize;
            float tempPaintY = targetRectF.top * tempWindowYSize;
            float tempViewWidth = (targetRectF.width() - 1) * tempWindowXSize;
            // The clamp keeps the painted area from running past the right edge of the current
            // bitmap.
            if (tempViewWidth > (currentBmp.getWidth() - tempPaintX)) {
                tempViewWidth = currentBmp.getWidth() - tempPaintX;
            }
            int tempWidth = Math.round(tempViewWidth);
            float tempViewHeight = (targetRectF.height() - 1) * tempWindowYSize;
            // The same clamp is applied at the bottom edge.
            if (tempViewHeight > (currentBmp.getHeight() - tempPaintY)) {
                tempViewHeight = currentBmp.getHeight() - tempPaintY;
            }
            int tempHeight = Math.round(tempViewHeight);

            if (result == RESULT_COMPLETED) {
                // As in perform_setContent, the gameinfo source takes precedence over the
                // unarchive source.
                if (isGameinfo) {
                    if (!contentsManager.openGameinfo(contentName)) {
                        result = RESULT_READ_ERROR;
                    }
                } else if (isUnarchive) {
                    if (!contentsManager.openUnarchive(contentName)) {
                        result = RESULT_READ_ERROR;
                    }
                } else {
                    if (!contentsManager.open(contentName)) {
                        result = RESULT_READ_ERROR;
                    }
                }
            }
            // アーカイブ内のエントリは一旦ファイルに展開する
            if (result == RESULT_COMPLETED && contentsManager.getType() == HgeContentsManager.Type.ARCHIVE) {
                if (!contentsManager.decodeArchiveEntryToFile(false)) {
                    result = RESULT_READ_ERROR;
                }
            }
            if (result == RESULT_COMPLETED) {
                if (!bmpDecoder.setOptions(contentsManager.getInputStream())) {
                    result = RESULT_VIEW_ERROR;
                }
            }
            if (result == RESULT_COMPLETED) {
                // The sample size is derived from the target width and height, so the decoded
                // bitmap can still differ from the target size; that case is handled when
                // painting.
                if (!bmpDecoder.setSampleSize(tempWidth, tempHeight)) {
                    result = RESULT_VIEW_ERROR;
                }
            }
            if (result == RESULT_COMPLETED) {
                try {
                    tempBmp = bmpDecoder.createBitmap(contentsManager.getInputStream());
                    if (tempBmp == null) {
                        result = RESULT_VIEW_ERROR;
                    }
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is an Error rather than an Exception, so it is caught
                    // explicitly. The cleanup below still runs.
                    e.printStackTrace();
                    Log.e(CLASS_NAME, "メモリが足りません。");
                    result = RESULT_VIEW_ERROR;
                }
            }
            if (result == RESULT_COMPLETED) {
                // An exact size match is painted directly; any other size is scaled to tempWidth
                // by tempHeight while painting. Both calls pass the same two flags.
                if (tempWidth == tempBmp.getWidth() && tempHeight == tempBmp.getHeight()) {
                    if (!BitmapManager.overpaint(currentBmp, tempPaintX, tempPaintY, tempBmp, true, false)) {
                        result = RESULT_VIEW_ERROR;
                    }
                } else if (!BitmapManager.overpaintScaled(currentBmp, tempPaintX, tempPaintY, tempBmp, tempWidth, tempHeight, true, false)) {
                    result = RESULT_VIEW_ERROR;
                }
            }
            if (result == RESULT_COMPLETED) {
                // The pixels changed in place, so the drawable is invalidated to redraw them.
                mainImageSwitcher.getCurrentDrawable().invalidateSelf();
            }

            // Reached on every path once the rect and bitmap checks pass, so the decoded temporary
            // is freed and the content closed even after a failure.
            if (tempBmp != null) {
                tempBmp.recycle();
            }
            contentsManager.close();
        }

        return result;
    }

    /**
     * (内部仕様)
     * オーバーレイ表示で使用する描画関連情報を無効化する。
     *
     * @return 無効化できたかどうか
     */
    private boolean perform_disposeOverlayImageBitmap() {
        boolean result = false;

        try {
            // The view is detached from the drawable before the bitmap is recycled, because
            // Android throws when drawing a recycled bitmap.
            overlayImageView.setImageDrawable(null);

            if (overlayImageBitmap != null) {
                overlayImageBitmap.recycle();
            }
            // All three fields are reset even when no bitmap existed, so a repeated call is
            // harmless.
            overlayImageBitmap = null;
            overlayImageCanvas = null;
            overlayImageDrawable = null;

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * (内部仕様)
     * オーバーレイ表示で用いるBitmapの描画内容を消去する。
     *
     * @return 消去できたかどうか
     */
    private boolean perform_clearOverlayImageBitmap() {
        boolean result = false;

        try {
            // With no canvas yet there is nothing to wipe, and this counts as success.
            if (overlayImageCanvas != null) {
                // If filling the canvas fails, false is returned without invalidating the
                // drawable.
                if (BitmapManager.toPaint(overlayImageCanvas, Color.TRANSPARENT) == false) {
                    return result;
                }

                overlayImageDrawable.invalidateSelf();
            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * (内部仕様)
     * オーバーレイ表示で用いるBitmapを生成または確認する。
     * ＊大きさの異なる画像が設定されていた場合、現在あるオーバーレイ表示子要素に使用されているBitmapは無効になる。
     *
     * @return Canvasが生成できたかどうか、
     * 　 　　または、既にあるBitmapが有効であるかどうか。
     */
    private boolean perform_createOverlayImageBitmap() {
        boolean result = false;

        try {
            // Without a current bitmap, the overlay is disposed and the result of that disposal is
            // returned.
            Bitmap imgBmp = mainImageSwitcher.getCurrentBitmap();
            boolean reCreate = false;

            if (imgBmp == null) {
                result = perform_disposeOverlayImageBitmap();
                return result;

            } else {
                int width = imgBmp.getWidth();
                int height = imgBmp.getHeight();

                // Example: going from an 800x600 image to another 800x600 image keeps the overlay
                // bitmap and its contents. Going to 640x480 replaces it with a new transparent
                // bitmap.
                if (overlayImageBitmap == null) {
                    reCreate = true;
                } else {
                    if (width != overlayImageBitmap.getWidth() || height != overlayImageBitmap.getHeight()) {
                        reCreate = true;
                    }
                }

                if (reCreate == true) {
                    if (perform_disposeOverlayImageBitmap() == false) {
                        return result;
                    }

                    // The old overlay is already disposed at this point, so if creation returns
                    // null the overlay stays empty and false is returned.
                    Bitmap tempBmp = BitmapCreater.createPainted(Color.TRANSPARENT, width, height, Bitmap.Config.ARGB_8888);
                    if (tempBmp == null) {
                        return result;
                    }

                    // The drawable is built with the context resources so that density scaling
                    // applies.
                    Drawable drawable = new BitmapDrawable(getContext().getResources(), tempBmp);

                    overlayImageBitmap = tempBmp;
                    overlayImageCanvas = new Canvas(tempBmp);
                    overlayImageDrawable = drawable;

                    overlayImageView.setImageDrawable(drawable);
                }
            }

            result = true;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e(CLASS_NAME, "メモリが足りません。");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean disposeOverlayImageCaches() {
        return perform_disposeOverlayImageCaches();
    }

    private boolean perform_disposeOverlayImageCaches() {
        try {
            // Every non-null cache bitmap is recycled, then both lists are emptied. After this,
            // ids restart at 0 and earlier ids no longer refer to anything.
            ArrayList<Bitmap> caches = overlayImageCacheBitmaps;
            int cnt = caches.size();
            int p = 0;

            while (p < cnt) {
                Bitmap temp = caches.get(p);
                if (temp != null) {
                    temp.recycle();
                }
                p++;
            }

            overlayImageCacheRectFs.clear();
            overlayImageCacheBitmaps.clear();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public int getOverlayImageCacheSize() {
        // The rect list and the bitmap list always grow together, so either size gives the entry
        // count.
        return overlayImageCacheRectFs.size();
    }

    /**
     * キャッシュの追加
     */
    public int addOverlayImageCacheByContent(RectF targetRectF, String contentName) {
        return perform_addOverlayImageCacheByContent(targetRectF, contentName, false, false);
    }

    public int addOverlayImageCacheByUnarchiveContent(RectF targetRectF, String contentName) {
        return perform_addOverlayImageCacheByContent(targetRectF, contentName, true, false);
    }

    public int addOverlayImageCacheByGameinfoContent(RectF targetRectF, String contentName) {
        return perform_addOverlayImageCacheByContent(targetRectF, contentName, false, true);
    }

    private int perform_addOverlayImageCacheByContent(RectF targetRectF, String contentName, boolean isUnarchive, boolean isGameinfo) {
        // Returns the index of the new cache entry, or -1 when there is no rect, no current
        // bitmap, or loading fails.
        int result = -1;

        if (targetRectF == null) {
            result = -1;
        } else if (mainImageSwitcher.getCurrentBitmap() == null) {
            result = -1;

        } else {
            // ローカル変数
            Bitmap bitmap = null;  // キャッシュに追加するBitmap
            // Gate for the steps below; once a step fails, no later step runs and no entry is
            // added.
            boolean isProgress = true;

            // コンテンツ名がnullの場合は画像無しのキャッシュとして追加する
            if (contentName != null) {
                // Only the decoded temporary can still be non-null when cleanup runs; ownership of
                // the final bitmap passes to the cache.
                Bitmap tempBmp = null;
                Bitmap currentBmp = mainImageSwitcher.getCurrentBitmap();

                HgeContentsManager contentsManager = new HgeContentsManager();
                BitmapCreater.BitmapDecoder bmpDecoder = new BitmapCreater.BitmapDecoder();

                float tempWindowXSize = mainImageSwitcher.getCurrentScaleXSize();
                float tempWindowYSize = mainImageSwitcher.getCurrentScaleYSize();
                // The size is computed the same way as in perform_overpaintContent, so the cached
                // bitmap already has the pixel size it will be drawn at.
                float tempPaintX = targetRectF.left * tempWindowXSize;
                float tempPaintY = targetRectF.top * tempWindowYSize;
                float tempViewWidth = (targetRectF.width() - 1) * tempWindowXSize;
                if (tempViewWidth > (currentBmp.getWidth() - tempPaintX)) {
                    tempViewWidth = currentBmp.getWidth() - tempPaintX;
                }
                int tempWidth = Math.round(tempViewWidth);
                float tempViewHeight = (targetRectF.height() - 1) * tempWindowYSize;
                if (tempViewHeight > (currentBmp.getHeight() - tempPaintY)) {
                    tempViewHeight = currentBmp.getHeight() - tempPaintY;
                }
                int tempHeight = Math.round(tempViewHeight);

                if (isProgress) {
                    if (isGameinfo) {
                        if (!contentsManager.openGameinfo(contentName)) {
                            isProgress = false;
                        }
                    } else if (isUnarchive) {
                        if (!contentsManager.openUnarchive(contentName)) {
                            isProgress = false;
                        }
                    } else {
                        if (!contentsManager.open(contentName)) {
                            isProgress = false;
                        }
                    }
                }
                if (isProgress) {
                    // アーカイブ内のエントリは一旦ファイルに展開する
                    if (contentsManager.getType() == HgeContentsManager.Type.ARCHIVE) {
                        if (!contentsManager.decodeArchiveEntryToFile(false)) {
                            isProgress = false;
                        }
                    }
                }
                if (isProgress) {
                    if (!bmpDecoder.setOptions(contentsManager.getInputStream())) {
                        isProgress = false;
                    }
                }
                if (isProgress) {
                    // If no sample size can be set for the target width and height, no entry is
                    // added.
                    if (!bmpDecoder.setSampleSize(tempWidth, tempHeight)) {
                        isProgress = false;
                    }
                }
                if (isProgress) {
                    try {
                        tempBmp = bmpDecoder.createBitmap(contentsManager.getInputStream());
                        if (tempBmp == null) {
                            isProgress = false;
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Log.e(CLASS_NAME, "メモリが足りません。");
                        isProgress = false;
                    }
                }
                if (isProgress) {
                    try {
                        // On an exact size match the decoded bitmap becomes the cache bitmap.
                        // tempBmp is nulled so that the cleanup below does not recycle it.
                        if (tempWidth == tempBmp.getWidth() && tempHeight == tempBmp.getHeight()) {
                            bitmap = tempBmp;
                            tempBmp = null;
                        } else {
                            // Otherwise a scaled ARGB_8888 copy is made, and the decoded original
                            // is recycled below.
                            bitmap = BitmapCreater.createScaled(tempBmp, tempWidth, tempHeight, Bitmap.Config.ARGB_8888, true, false);
                        }
                        if (bitmap == null) {
                            isProgress = false;
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Log.e(CLASS_NAME, "メモリが足りません。");
                        isProgress = false;
                    }
                }

                if (tempBmp != null) {
                    tempBmp.recycle();
                }
                contentsManager.close();
            }

            if (isProgress) {
                // The same RectF object is stored without copying. Both lists are appended
                // together, so the returned index is the same in each: the first entry in an empty
                // cache gets 0, the next gets 1.
                overlayImageCacheRectFs.add(targetRectF);
                overlayImageCacheBitmaps.add(bitmap);
                result = overlayImageCacheRectFs.size() - 1;
            } else {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        return result;
    }

    /**
     * Wipes only what was drawn on the overlay; the cache entries stay and can be drawn again.
     */
    public boolean clearOverlayImage() {
        return perform_clearOverlayImageBitmap();
    }

    /**
     * キャッシュの描画
     */
    public boolean drawOverlayImage(int id) {
        return perform_drawOverlayImage(id);
    }

    private boolean perform_drawOverlayImage(int id) {
        // Returns false if there is no current bitmap or the id is out of range. An entry with a
        // null bitmap draws nothing but still returns true.
        boolean result = false;

        try {
            if (mainImageSwitcher.getCurrentBitmap() == null) {
                result = false;

            } else {
                // Drawing adds to whatever is already on the overlay; to show only one entry, call
                // clearOverlayImage first.
                ArrayList<Bitmap> cache = overlayImageCacheBitmaps;
                if (id >= 0 && id < cache.size()) {
                    Bitmap cacheBitmap = cache.get(id);

                    if (cacheBitmap != null) {
                        RectF rf = overlayImageCacheRectFs.get(id);
                        // The stored rect's left and top are scaled by the current factors,
                        // matching the scaling used when the entry's size was computed.
                        float tempPaintX = rf.left * mainImageSwitcher.getCurrentScaleXSize();
                        float tempPaintY = rf.top * mainImageSwitcher.getCurrentScaleYSize();

                        BitmapManager.overpaint(overlayImageCanvas, tempPaintX, tempPaintY, cacheBitmap, true, false);
                        // The drawable is invalidated so the overlay view redraws the canvas with
                        // the new pixels.
                        overlayImageDrawable.invalidateSelf();
                    }
                    result = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 画像切り替えアニメーションの種類（HgeImageSwitcherと共通）
     */
    static class ChangeAnimation extends HgeImageSwitcher.ChangeAnimation {}
}
