/*
 * Shows a string as light text with a darker outline by stacking two text views with the same
 * text, size and padding: a back view underneath and a fore view on top. Setters apply each change
 * to both views and, when the back view's look depends on it, ask the back view to rebuild its
 * background. That background is a bitmap in which the back view stamps its own text many times
 * around a square whose size is set by the depth, so the back color shows as a border around the
 * fore text. The back view defers the rebuild with flags and a posted runnable while it has no
 * size, and recycle releases the bitmap. Setters catch exceptions and return false instead of
 * throwing.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.jalvania.himawari.shared.MathManager;

final class HgeTextLayout
extends RelativeLayout
{

    /**
     * The default 15 dip text and 2 dip padding are set on both views. The padding equals the
     * outline depth, so the outline copies drawn into the padding area stay inside the view; at
     * density 2 this gives 30 px text and 4 px padding.
     */
    private void initialize(final Context context)
    {
        TextView     foreTextView = new TextView(context);
        BackTextView backTextView = new BackTextView(context);

        foreTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        foreTextView.setBackgroundColor(Color.TRANSPARENT);

        backTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backTextView.setBackgroundColor(Color.TRANSPARENT);

        float density = getResources().getDisplayMetrics().density;

        final float defTextSizeDip = 15f;
        final float defTextSizePixel = defTextSizeDip * density;

        foreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defTextSizePixel);
        backTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defTextSizePixel);

        foreTextView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        backTextView.setTextColor(Color.rgb(0x44, 0x44, 0x44));

        final float defPaddingSizeDip = 2f;
        // Rounding up keeps the pixel padding at least as large as the depth in pixels, for
        // example 2 dip at density 1.33 gives 2.66, which becomes 3 px.
        final int defPaddingSizePixel = MathManager.ceil(defPaddingSizeDip * density);

        foreTextView.setPadding(defPaddingSizePixel,
                                defPaddingSizePixel,
                                defPaddingSizePixel,
                                defPaddingSizePixel);

        backTextView.setPadding(defPaddingSizePixel,
                                defPaddingSizePixel,
                                defPaddingSizePixel,
                                defPaddingSizePixel);

        backTextView.setBgDepthSizeDip(defPaddingSizeDip);

        // The back view is added first, so the fore view draws over it; both match the parent, so
        // their text lines up exactly.
        addView(backTextView);
        addView(foreTextView);

        this.foreTextView = foreTextView;
        this.backTextView = backTextView;

        // Only the base size in dip is kept; pixel sizes are recomputed from the current density
        // on each change.
        this.textSizeDip = defTextSizeDip;
    }

    public HgeTextLayout(final Context context)
    {
        super(context);

        initialize(context);
    }

    /**
     * If a deferred background draw is waiting for a posted retry, the recycle happens when that
     * runnable runs, and the pending draw is cancelled. The method still returns true in that
     * case.
     */
    public boolean recycle()
    {
        boolean result = false;

        try {
            BackTextView backTextView = this.backTextView;
            backTextView.recycleBackground();

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public boolean setText(final String text)
    {
        return perform_setText(text, 0f);
    }

    public boolean setText(final String text, final float addSizeDip)
    {
        return perform_setText(text, addSizeDip);
    }

    /**
     * The added size is used for this call only, because textSizeDip is not updated, so a later
     * setText(text) returns to the base size. Example: base 15 plus 3 gives 18 dip, or 36 px at
     * density 2. A negative sum throws inside the try, so the method returns false and leaves the
     * text as it was.
     */
    private boolean perform_setText(final String text,
                                    final float addSizeDip)
    {
        boolean result = false;

        try {
            TextView     foreTextView = this.foreTextView;
            BackTextView backTextView = this.backTextView;

            float textSize = this.textSizeDip + addSizeDip;

            if (textSize < 0f) {
                throw new RuntimeException("textSizeDip + addSizeDip < 0f");
            }

            float textSizePixel = textSize * getResources().getDisplayMetrics().density;

            // Both views must get the same pixel size, or the outline built from the back view's
            // glyphs would not fit around the fore glyphs.
            if (foreTextView.getTextSize() != textSizePixel) {
                foreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixel);
            }

            if (backTextView.getTextSize() != textSizePixel) {
                backTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixel);
            }

            foreTextView.setText(text);
            backTextView.setText(text);

            // The outline bitmap depends on the text, so a rebuild is always requested after the
            // text changes.
            backTextView.drawBackground();

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public String getText()
    {
        // The fore view is read because both views hold the same text.
        CharSequence cs_result = this.foreTextView.getText();
        return (cs_result == null) ? null : cs_result.toString();
    }

    public boolean setTypeface(final Typeface tf)
    {
        boolean result = false;

        try {
            TextView foreTextView = this.foreTextView;
            foreTextView.setTypeface(tf);

            BackTextView backTextView = this.backTextView;
            backTextView.setTypeface(tf);

            backTextView.drawBackground();

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public boolean setTypeface(final Typeface tf, final int style)
    {
        boolean result = false;

        try {
            TextView foreTextView = this.foreTextView;
            foreTextView.setTypeface(tf, style);

            BackTextView backTextView = this.backTextView;
            backTextView.setTypeface(tf, style);

            backTextView.drawBackground();

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public Typeface getTypeface()
    {
        return foreTextView.getTypeface();
    }

    /**
     * Extra spacing is 0, so only the multiplier changes; it is applied to both views so that
     * wrapped lines stay aligned.
     */
    public boolean setLineSpacing(final float mult)
    {
        boolean result = false;

        try {
            TextView foreTextView = this.foreTextView;
            foreTextView.setLineSpacing(0f, mult);

            BackTextView backTextView = this.backTextView;
            backTextView.setLineSpacing(0f, mult);

            backTextView.drawBackground();

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unlike the size added in setText, this changes the stored base size. The background is
     * rebuilt only if the back view's pixel size really changed.
     */
    public boolean setTextSizeDip(final float size)
    {
        boolean result = false;

        try {
            float textSizePixel = size * getResources().getDisplayMetrics().density;

            TextView foreTextView = this.foreTextView;

            if (foreTextView.getTextSize() != textSizePixel) {
                foreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixel);
            }

            BackTextView backTextView = this.backTextView;

            if (backTextView.getTextSize() != textSizePixel) {
                backTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixel);
                backTextView.drawBackground();
            }

            this.textSizeDip = size;

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public float getTextSizeDip()
    {
        return this.textSizeDip;
    }

    /**
     * Only the back color is drawn into the bitmap, so a change to the fore color needs no
     * rebuild. Colors are compared by the default color of each view's color list.
     */
    public boolean setTextColors(final int foreColor,
                                 final int backColor)
    {
        boolean result = false;

        try {
            TextView foreTextView = this.foreTextView;

            if (foreTextView.getTextColors().getDefaultColor() != foreColor) {
                foreTextView.setTextColor(foreColor);
            }

            BackTextView backTextView = this.backTextView;

            if (backTextView.getTextColors().getDefaultColor() != backColor) {
                backTextView.setTextColor(backColor);
                backTextView.drawBackground();
            }

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public int getForeTextColor()
    {
        return foreTextView.getTextColors().getDefaultColor();
    }

    public int getBackTextColor()
    {
        return backTextView.getTextColors().getDefaultColor();
    }

    /**
     * Both views get padding of ceil(depth × density) px, so the texts keep the same position and
     * the wider outline still has room. A negative depth makes setBgDepthSizeDip throw, so the
     * method returns false.
     */
    public boolean setBackTextDepthDip(final float depth)
    {
        boolean result = false;

        try {
            BackTextView backTextView = this.backTextView;

            if (backTextView.getBgDepthSizeDip() != depth) {
                float density = getResources().getDisplayMetrics().density;
                int depthPixel = MathManager.ceil(depth * density);

                foreTextView.setPadding(depthPixel,
                                        depthPixel,
                                        depthPixel,
                                        depthPixel);

                backTextView.setPadding(depthPixel,
                                        depthPixel,
                                        depthPixel,
                                        depthPixel);

                backTextView.setBgDepthSizeDip(depth);
                backTextView.drawBackground();
            }

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public float getBackTextDepthDip()
    {
        return this.backTextView.getBgDepthSizeDip();
    }

    private TextView     foreTextView; 
    private BackTextView backTextView;
    /**
     * The base size in dip, without any per-call addition from setText.
     */
    private float        textSizeDip;

    /**
     * A text view that paints its own text into an offscreen bitmap many times, uses that bitmap
     * as its background, and then draws its text once more on top in the normal way.
     */
    static class BackTextView
    extends TextView
    {
        private static final String CLASS_NAME = "HgeTextLayout.BackTextView";

        private final Runnable postNotifyBgRunnable = new Runnable()
        {
            // The posted flag is cleared before notifying, so notifyRequestedBackground can act
            // again and may queue a further retry.
            @Override
            public void run()
            {
                f_postedNotifyBg = false;
                notifyRequestedBackground();
            }
        };

        public BackTextView(final Context context)
        {
            super(context);
        }

        /**
         * The bitmap, a canvas drawing into it, and a drawable wrapping it are kept together and
         * reused while the view size stays the same.
         */
        private Bitmap          bgBitmap = null;
        private Canvas          bgCanvas = null;
        private Drawable        bgDrawable = null;
        /**
         * The layout's initialize replaces this default with 2 dip.
         */
        private float           bgDepthSizeDip = 1f;

        public void setBgDepthSizeDip(final float depth)
        {
            if (depth < 0f) {
                throw new IllegalArgumentException("depth < 0f");
            }

            this.bgDepthSizeDip = depth;
        }

        public float getBgDepthSizeDip()
        {
            return this.bgDepthSizeDip;
        }

        /**
         * The request flags record pending work. f_postedNotifyBg is true while a retry runnable
         * is queued; during that time notifyRequestedBackground does nothing, and the requests
         * wait for the runnable.
         */
        private boolean f_requestRecycleBg = false;
        private boolean f_requestDrawBg = false;
        boolean f_postedNotifyBg = false;

        private boolean isRequested_recycleBackground()
        {
            return f_requestRecycleBg;
        }

        private boolean isRequested_drawBackground()
        {
            return f_requestDrawBg;
        }

        /**
         * A recycle request cancels any pending draw, so the bitmap is not rebuilt right after it
         * is released.
         */
        private void request_recycleBackground()
        {
            f_requestRecycleBg = true;
            f_requestDrawBg = false;

            notifyRequestedBackground();
        }

        private void request_drawBackground()
        {
            f_requestDrawBg = true;

            notifyRequestedBackground();
        }

        /**
         * Recycle is handled before draw. Each flag is cleared only if its step did not queue a
         * retry. start_recycleBackground never posts, so recycle requests always clear. A draw
         * that is waiting for a size keeps its flag set, so further drawBackground calls are
         * merged into the pending retry.
         */
        final void notifyRequestedBackground()
        {
            if (!f_postedNotifyBg && f_requestRecycleBg) {
                start_recycleBackground();

                if (!f_postedNotifyBg) {
                    f_requestRecycleBg = false;
                }
            }

            if (!f_postedNotifyBg && f_requestDrawBg) {
                start_drawBackground();

                if (!f_postedNotifyBg) {
                    f_requestDrawBg = false;
                }
            }
        }

        private void post_notifyRequestedBackground()
        {
            // A retry is marked as queued only when post accepts the runnable; if it does not, the
            // method throws instead of leaving the flag unset.
            if (post(postNotifyBgRunnable)) {
                f_postedNotifyBg = true;
            } else {
                throw new InternalError("post_notifyRequestedBackground failed");
            }
        }

        public void recycleBackground()
        {
            // A recycle that is already pending is not requested a second time.
            if (!isRequested_recycleBackground()) {
                request_recycleBackground();
            }
        }

        private void start_recycleBackground()
        {
            perform_recycleBackground();
        }

        private void perform_recycleBackground()
        {
            Bitmap bgBitmap = this.bgBitmap;

            // The drawable is detached before the bitmap is recycled, so the view never draws a
            // recycled bitmap. The fields are cleared even when there was no bitmap.
            if (bgBitmap != null) {
                setBackgroundDrawable(null);

                bgBitmap.recycle();
            }

            this.bgBitmap = null;
            this.bgCanvas = null;
            this.bgDrawable = null;
        }

        public void drawBackground()
        {
            // A call made while a draw is pending is absorbed by it. The retry counter is reset
            // only when a new request starts.
            if (!isRequested_drawBackground()) {
                countTryPostDrawBg = 0;
                request_drawBackground();
            }
        }

        private int countTryPostDrawBg = 0;

        /**
         * The old background is removed first, so draw() below does not copy the previous bitmap
         * into the new one, and empty text leaves no outline. A view of zero size has not been
         * laid out yet, so the draw is retried by posting, up to 10 times. After the tenth retry a
         * warning is logged, and the request is dropped because no post is queued.
         */
        private void start_drawBackground()
        {
            if (getBackground() != null) {
                setBackgroundDrawable(null);
            }

            CharSequence text = getText();

            if (text == null || text.length() == 0) {
                return;
            }

            int viewW = getWidth();
            int viewH = getHeight();

            if (viewW <= 0 || viewH <= 0) {
                if (countTryPostDrawBg >= 10) {
                    Log.w(CLASS_NAME, "canceled post_notifyRequestedBackground");
                    return;
                }

                post_notifyRequestedBackground();

                ++countTryPostDrawBg;
                return;
            }

            perform_drawBackground();
        }

        /**
         * The cached objects are taken out of the fields first. If drawing fails, the fields stay
         * null and the bitmap, which the catch blocks recycle, is not referenced again.
         */
        private void perform_drawBackground()
        {
            Bitmap   bgBitmap = this.bgBitmap;
            Canvas   bgCanvas = this.bgCanvas;
            Drawable bgDrawable = this.bgDrawable;

            this.bgBitmap = null;
            this.bgCanvas = null;
            this.bgDrawable = null;

            try {
                int viewW = getWidth();
                int viewH = getHeight();

                // A new bitmap is made when none is cached or the view size changed; otherwise the
                // old bitmap, canvas and drawable are reused.
                if (bgBitmap == null) {
                    bgBitmap = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888);
                    bgCanvas = new Canvas(bgBitmap);
                    bgDrawable = new BitmapDrawable(getResources(), bgBitmap);
                } else if (viewW != bgBitmap.getWidth() || viewH != bgBitmap.getHeight()) {
                    bgBitmap.recycle();

                    bgBitmap = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888);
                    bgCanvas = new Canvas(bgBitmap);
                    bgDrawable = new BitmapDrawable(getResources(), bgBitmap);
                }

                // With SRC mode, transparent replaces every pixel, which erases the previous
                // outline.
                bgCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

                // This copy is drawn at the view's own position and forms the centre of the
                // outline.
                draw(bgCanvas);

                // Draw the text repeatedly around its own outline to build the border.
                {
                    // The step is a whole number of pixels, and the depth is rounded up to a
                    // multiple of it. Example: density 2 and depth 2 give step 2, depth 4 px and
                    // max 4. The canvas moves to (4,4). The four loops then draw 4 copies each,
                    // moving left along y=4, up along x=-4, right along y=-4 and down along x=4,
                    // for 16 copies on the edge of a square of half-side 4 px. The last loop ends
                    // at (4,4), which the closing translate undoes.
                    float density = getResources().getDisplayMetrics().density;
                    float bgPadStepValue = FloatMath.floor(density);
                    float bgPadIncrValue = bgDepthSizeDip * density;
                    float bgPadMaxValueIn = FloatMath.ceil(bgPadIncrValue / bgPadStepValue) * bgPadStepValue;
                    float bgPadNowValue;

                    bgPadIncrValue = bgPadMaxValueIn;

                    bgPadNowValue = bgPadIncrValue;

                    bgCanvas.translate(bgPadIncrValue, bgPadIncrValue);

                    while (bgPadNowValue > -bgPadMaxValueIn) {
                        draw(bgCanvas);
                        bgCanvas.translate(-bgPadStepValue, 0f);
                        bgPadNowValue -= bgPadStepValue;
                    }

                    bgPadNowValue = bgPadIncrValue;

                    while (bgPadNowValue > -bgPadMaxValueIn) {
                        draw(bgCanvas);
                        bgCanvas.translate(0f, -bgPadStepValue);
                        bgPadNowValue -= bgPadStepValue;
                     }

                    bgPadNowValue = -bgPadMaxValueIn;

                    while (bgPadNowValue < bgPadIncrValue) {
                        draw(bgCanvas);
                        bgCanvas.translate(bgPadStepValue, 0f);
                        bgPadNowValue += bgPadStepValue;
                    }

                    bgPadNowValue = -bgPadMaxValueIn;

                    while (bgPadNowValue < bgPadIncrValue) {
                        draw(bgCanvas);
                        bgCanvas.translate(0f, bgPadStepValue);
                        bgPadNowValue += bgPadStepValue;
                    }

                    bgCanvas.translate(-bgPadIncrValue, -bgPadIncrValue);
                }

                // A view draws its background before its text, so the view's own text sits over
                // the stamped copies.
                setBackgroundDrawable(bgDrawable);

                // The objects are stored back only after drawing succeeded, for reuse by the next
                // draw.
                this.bgBitmap = bgBitmap;
                this.bgCanvas = bgCanvas;
                this.bgDrawable = bgDrawable;
            } catch (OutOfMemoryError e) {
                //例外の発生を警告。
                e.printStackTrace();
                Log.e(CLASS_NAME, "メモリが足りません。");

                // After a failure the view has no background and the fields stay null, so the next
                // request allocates a new bitmap.
                setBackgroundDrawable(null);

                if (bgBitmap != null) {
                    bgBitmap.recycle();
                }
            } catch (Exception e) {
                //例外の発生を警告。
                e.printStackTrace();

                setBackgroundDrawable(null);

                if (bgBitmap != null) {
                    bgBitmap.recycle();
                }
            }
        }

    }

}
