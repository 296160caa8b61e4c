/*
 * Swaps between two stacked text layouts so that a new string replaces the shown one with a
 * transition. Each setText writes into the layout that is not shown, brings it to the front and
 * attaches animations. With CROSSFADE, the new layout gets an in animation over the full duration,
 * and the old one gets an out animation over three quarters of it that keeps its end state. With
 * any other mode, only the old layout gets an out animation of zero length. currentLayoutId is -1
 * until the first text, and animateFirst decides whether that first text gets the in animation.
 * Style setters go to both layouts so either can be shown next, and getters read layout 0.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

final class HgeTextSwitcher
extends RelativeLayout
{

    private void initialize(final Context context)
    {
        HgeTextLayout[] textLayouts = new HgeTextLayout[2];

        int cntTextLayout = textLayouts.length;

        // The layouts are added in index order, so layout 1 starts on top; setText later changes
        // the order with bringToFront.
        for (int id = 0; id < cntTextLayout; ++id) {
            HgeTextLayout textLayout = new HgeTextLayout(context);

            textLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            textLayout.setBackgroundColor(Color.TRANSPARENT);

            textLayouts[id] = textLayout;
            addView(textLayout);
        }

        this.textLayouts = textLayouts;

        // -1 means no text has been set yet; getText returns null while it holds.
        this.currentLayoutId = -1;

        this.changeAnimation = ChangeAnimation.NONE;
        this.animateDuration = 0L;
        this.animateFirst = true;

        this.inAnimationCache = null;
        this.outAnimationCache = null;
    }

    public HgeTextSwitcher(final Context context)
    {
        super(context);

        initialize(context);
    }

    /**
     * Stops at the first layout that reports failure, so later layouts are left unrecycled; an
     * exception also gives false.
     */
    public boolean recycle()
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                if (!textLayouts[id].recycle()) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Any int is accepted, but only CROSSFADE is handled specially; every other value acts like
     * NONE. The cached animations are dropped so that the next transition creates new ones. A
     * negative duration returns false and changes nothing.
     */
    public boolean setChangeAnimation(final int animation, final long duration)
    {
        boolean result = false;

        try {
            if (duration < 0L) {
                throw new IllegalArgumentException("duration < 0");
            }

            this.changeAnimation = animation;
            this.animateDuration = duration;

            this.inAnimationCache = null;
            this.outAnimationCache = null;

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public int getChangeAnimation()
    {
        return this.changeAnimation;
    }

    /**
     * The caches are kept because the duration is set on each animation before every use.
     */
    public boolean setAnimateDuration(final long duration)
    {
        boolean result = false;

        try {
            if (duration < 0L) {
                throw new IllegalArgumentException("duration < 0");
            }

            this.animateDuration = duration;

            result = true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return result;
    }

    public long getAnimateDuration()
    {
        return this.animateDuration;
    }

    public boolean setAnimateFirst(final boolean enable)
    {
        this.animateFirst = enable;

        return true;
    }

    public boolean getAnimateFirst()
    {
        return this.animateFirst;
    }

    /**
     * Returns null for every mode except CROSSFADE. One cached instance is reused, and it is reset
     * first so that it runs again from its beginning.
     */
    private Animation createInAnimation(final int changeAnimation)
    {
        Animation inAnimation = null;

        switch (changeAnimation) {
            case ChangeAnimation.CROSSFADE: {
                inAnimation = inAnimationCache;

                if (inAnimation != null) {
                    inAnimation.reset();
                } else {
                    inAnimation = new HgeAnimation.FadeInAnimation();
                    inAnimationCache = inAnimation;
                }

                break;
            }
        }

        return inAnimation;
    }

    /**
     * Every mode reaches the default branch, so an out animation is always returned, cached and
     * reset like the in animation.
     */
    private Animation createOutAnimation(final int changeAnimation)
    {
        Animation outAnimation;

        switch (changeAnimation) {
            default: {
                outAnimation = outAnimationCache;

                if (outAnimation != null) {
                    outAnimation.reset();
                } else {
                    outAnimation = new HgeAnimation.FadeOutAnimation();
                    outAnimationCache = outAnimation;
                }

                break;
            }
        }

        return outAnimation;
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
     * The target layout is 1 when layout 0 is current, and 0 otherwise, so the first text goes to
     * layout 0 and later texts alternate.
     */
    private boolean perform_setText(final String text, final float addSizeDip)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int changeAnimation = this.changeAnimation;

            int currentLayoutId = this.currentLayoutId;
            int newLayoutId = (currentLayoutId == 0) ? 1 : 0;

            HgeTextLayout newLayout = textLayouts[newLayoutId];
            HgeTextLayout oldLayout = (currentLayoutId == -1) ? null : textLayouts[currentLayoutId];

            Animation inAnimation = null;
            Animation outAnimation = null;

            if (currentLayoutId != -1 || this.animateFirst) {
                long animateDuration = this.animateDuration;

                switch (changeAnimation) {
                    case ChangeAnimation.CROSSFADE: {
                        inAnimation = createInAnimation(changeAnimation);
                        inAnimation.setDuration(animateDuration);

                        if (currentLayoutId != -1) {
                            outAnimation = createOutAnimation(changeAnimation);
                            // Example: a duration of 400 ms gives a 300 ms out animation.
                            // fillAfter keeps the old layout in its end state after the animation
                            // finishes.
                            outAnimation.setDuration((long) (animateDuration * 0.75));
                            outAnimation.setFillAfter(true);
                        }

                        break;
                    }
                    default: {
                        if (currentLayoutId != -1) {
                            outAnimation = createOutAnimation(changeAnimation);
                            // A zero duration with fillAfter applies the out animation's end state
                            // to the old layout at once.
                            outAnimation.setDuration(0);
                            outAnimation.setFillAfter(true);
                        }

                        break;
                    }
                }
            }

            {
                // When the new text equals the text of the old layout, the new copy starts with a
                // newline. Example: setting "A" three times gives layout 0 "A", then layout 1
                // "\nA", then layout 0 "A" again, because "A" is compared against "\nA". Null text
                // is never changed.
                boolean isAdditionalReturn = false;

                {
                    if (text != null && oldLayout != null) {
                        isAdditionalReturn = text.equals(oldLayout.getText());
                    }
                }

                if (isAdditionalReturn) {
                    newLayout.setText("\n".concat(text), addSizeDip);
                } else {
                    newLayout.setText(text, addSizeDip);
                }
            }

            // Moves the new layout above the old one, so it draws over it during the transition.
            newLayout.bringToFront();

            // Passing null clears any animation left on a layout from an earlier transition, for
            // example the in layout when the mode is not CROSSFADE.
            newLayout.setAnimation(inAnimation);
            if (oldLayout != null) {
                oldLayout.setAnimation(outAnimation);
            }

            // start() makes each animation begin from its first frame on the next draw.
            if (inAnimation != null) {
                inAnimation.start();
            }

            if (outAnimation != null) {
                outAnimation.start();
            }

            // The id is updated only after every step succeeded; after an exception the old
            // current layout is kept.
            this.currentLayoutId = newLayoutId;

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The returned text may include the leading newline added for a repeated string.
     */
    public String getText()
    {
        int currentLayoutId = this.currentLayoutId;

        return (currentLayoutId == -1) ? null : this.textLayouts[currentLayoutId].getText();
    }

    public boolean setTypeface(final Typeface tf)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                textLayouts[id].setTypeface(tf);
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    public boolean setTypeface(final Typeface tf, final int style)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                textLayouts[id].setTypeface(tf, style);
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Layout 0 is read because every setter applies the same values to both layouts.
     */
    public Typeface getTypeface()
    {
        return textLayouts[0].getTypeface();
    }

    public boolean setLineSpacing(final float mult)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                textLayouts[id].setLineSpacing(mult);
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    public boolean setTextSizeDip(final float size)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                textLayouts[id].setTextSizeDip(size);
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    public float getTextSizeDip()
    {
        return textLayouts[0].getTextSizeDip();
    }

    public boolean setTextColors(final int foreColor, final int backColor)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                textLayouts[id].setTextColors(foreColor, backColor);
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    public int getForeTextColor()
    {
        return textLayouts[0].getForeTextColor();
    }

    public int getBackTextColor()
    {
        return textLayouts[0].getBackTextColor();
    }

    public boolean setBackTextDepthDip(final float depth)
    {
        try {
            HgeTextLayout[] textLayouts = this.textLayouts;

            int cntTextLayout = textLayouts.length;

            for (int id = 0; id < cntTextLayout; ++id) {
                textLayouts[id].setBackTextDepthDip(depth);
            }

            return true;
        } catch (Exception e) {
            //例外の発生を警告。
            e.printStackTrace();
        }

        return false;
    }

    public float getBackTextDepthDip()
    {
        return textLayouts[0].getBackTextDepthDip();
    }

    private HgeTextLayout[] textLayouts;

    private int currentLayoutId;

    private int changeAnimation;
    private long animateDuration;
    private boolean animateFirst;

    private Animation inAnimationCache;
    private Animation outAnimationCache;

    /**
     * Mode values passed to setChangeAnimation.
     */
    static class ChangeAnimation
    {
        public static final int NONE = 0;
        public static final int CROSSFADE = 2;
    }

}
