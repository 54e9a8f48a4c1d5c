/*
 * A floating action button that draws a round count badge over the top-right corner of its content
 * area. setCount clamps and stores the count, builds the badge text, and once the view is laid out
 * starts an overshoot animation. The animation writes the shared scale field through
 * scaleProperty, and each write requests a redraw. onDraw then paints the border, fill and text
 * sized by that scale. The count is carried across state save and restore by SavedState.
 */
package com.altavex.asranehshop;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

public class CounterFab extends FloatingActionButton {

    private static final int WHITE = Color.parseColor("#FFffFFff");

    private static final Interpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();

    private final Paint circlePaint;
    private final Paint borderPaint;
    private final float borderWidth;
    private final Paint textPaint;
    private final Rect badgeBounds;
    private final Rect anchorBounds;

    private final float textSize;

    private final int animationDuration;

    private int count;
    private float scale;
    private float textHeight;
    private String countText;

    private ObjectAnimator animator;

    /**
     * The animator writes scale through set, which stores the value on the enclosing view and
     * schedules a redraw on the next animation frame.
     */
    private final Property<CounterFab, Float> scaleProperty = new Property(Float.class, "animation") {


        public Float getScale(CounterFab object) {
            return 0f;
        }

        public void setScale(CounterFab object, Float value) {
            CounterFab.this.scale = value;
            postInvalidateOnAnimation();
        }

        @Override
        public Object get(Object object) {
            return getScale((CounterFab) object);
        }

        @Override
        public void set(Object object, Object value) {
            setScale((CounterFab) object, (Float) value);
        }
    };

    public CounterFab(Context context) {
        this(context, null, 0);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizes are given in dp and turned into pixels through the screen density, so with density 2
     * the text is 22px and the border is 4px.
     */
    public CounterFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUseCompatPadding(true);

        final float DENSITY = getResources().getDisplayMetrics().density;
        textSize = 11 * DENSITY;
        borderWidth = DENSITY * 2;

        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        scale = 1f;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        // The fill copies the tint's default color, or else a plain ColorDrawable background's
        // color; with neither, circlePaint keeps Paint's default color.
        ColorStateList backgroundTint = getBackgroundTintList();
        if (backgroundTint != null) {
            circlePaint.setColor(backgroundTint.getDefaultColor());
        } else {
            Drawable background = getBackground();
            if (background instanceof ColorDrawable) {
                circlePaint.setColor(((ColorDrawable) background).getColor());
            }
        }

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(WHITE);

        Rect textBounds = new Rect();
        // The badge is measured once for the widest text it can show, "99+", so every count fits
        // without resizing.
        textPaint.getTextBounds("99+", 0, "99+".length(), textBounds);
        textHeight = textBounds.height();

        // The radius is half the larger of the text width and height; the square badge side is
        // twice that radius plus the border, so the border ring lies outside the text area.
        float radius = Math.max(textPaint.measureText("99+"), textHeight) / 2f;
        float width = radius + borderWidth;
        badgeBounds = new Rect(0, 0, (int) (width * 2f), (int) (width * 2f));

        anchorBounds = new Rect();

        // scale starts at 1, so a count set before layout, which skips the animation, is drawn at
        // full size on the first draw.
        updateText();
    }

    private void updateText() {
        // Counts above 99 collapse to "99+", so 150 shows "99+" and 42 shows "42".
        countText = count > 99 ? "99+" : String.valueOf(count);
    }

    private void animateChange() {
        // A change to zero shrinks the badge from 1 to 0. Any nonzero count, including 3 becoming
        // 4, pops it in from 0 to 1.
        float from = count == 0 ? 1f : 0f;
        float to = count != 0 ? 1f : 0f;

        // A running animation is cancelled first so that two animators never write scale at the
        // same time.
        if (isAnimating()) {
            animator.cancel();
        }

        animator = ObjectAnimator.ofObject(this, scaleProperty, null, from, to);
        animator.setInterpolator(OVERSHOOT_INTERPOLATOR);
        animator.setDuration(animationDuration);
        animator.start();
    }

    private boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The badge is still drawn while animating with count 0, so the shrink to nothing stays
        // visible.
        if (count <= 0 && !isAnimating()) return;

        // place the badge at the top-right corner of the button's content area
        if (getContentRect(anchorBounds)) {

            // The right edge of the badge lines up with the right edge of the content rect and its
            // top with the content top. If getContentRect fails, the badge keeps its last
            // position, which is initially 0,0.
            badgeBounds.offsetTo(anchorBounds.left + anchorBounds.width() - badgeBounds.width(),
                    anchorBounds.top);
        }

        final float CENTER_X = badgeBounds.centerX();
        final float CENTER_Y = badgeBounds.centerY();
        final float RADIUS = (badgeBounds.width() / 2f) * scale;

        // The white border ring shows around the fill.
        canvas.drawCircle(CENTER_X, CENTER_Y, RADIUS, borderPaint);
        // The border width shrinks with scale too, so during the animation the fill stays in
        // proportion to the ring.
        canvas.drawCircle(CENTER_X, CENTER_Y, RADIUS - borderWidth * scale, circlePaint);
        // The text size is set again on every draw because scale changes from frame to frame.
        textPaint.setTextSize(textSize * scale);
        // Moving the baseline down by half the measured "99+" height roughly centers the text
        // vertically.
        canvas.drawText(countText, CENTER_X, CENTER_Y + textHeight / 2, textPaint);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires that the state came from this view's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restoring goes through setCount, so a laid-out view animates the restored count in.
        setCount(savedState.count);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.count = count;

        return savedState;
    }

    /**
     * Negative values are stored as 0. The equality test runs on the raw argument before that
     * clamp.
     */
    public void setCount(int count) {
        if (count == this.count) return;

        this.count = count <= 0 ? 0 : count;

        updateText();
        // Before the first layout only the count and text change, with no animation.
        if (ViewCompat.isLaidOut(this)) {
            animateChange();
        }
    }

    private static class SavedState extends View.BaseSavedState {
        static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int count;

        private SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            // count is read after the superclass data, in the same order writeToParcel writes it.
            super(in);
            count = in.readInt();
        }

        @Override
        public String toString() {
            return CounterFab.class.getSimpleName()
                    + '.' + SavedState.class.getSimpleName() + "{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " count=" + count + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(count);
        }
    }
}
