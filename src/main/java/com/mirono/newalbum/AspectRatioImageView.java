/*
 * An ImageView that sizes itself to its drawable's proportions within the space its measure specs
 * give, optionally capped to a fraction of a chosen ancestor's size. The constructor reads the
 * adjust flags, the ancestor id and two ratios from styled attributes. onMeasure first narrows the
 * available width and height using that ancestor, then fits the drawable in both dimensions,
 * derives height from width, or derives width from height. It falls back to plain ImageView
 * measurement when no flag is set, there is no drawable or the intrinsic size is unknown.
 */
package com.mirono.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Fractions of the reference ancestor's size; both default to 1.0, and when both are 1.0 the
     * ancestor is not consulted at all.
     */
    private final double heightRatio;
    /**
     * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int referenceViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // The TypedArray is recycled once all five values are read, so every read must come before
        // that call.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 enables width adjustment, bit 2 height adjustment; a value of
        // 3 enables both.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor cap applies only when a reference id is set and at least one ratio differs
        // from 1.0.
        if (!(this.referenceViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the available size to a fraction of the reference ancestor's size
            for (View view = (View) getParent(); view != null; view = (View) view.getParent()) {
                if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size wins over the measured size, since match_parent
                        // and wrap_content are negative; e.g. width 1000, ratio 0.5 and padding 20
                        // give a cap of 480.
                        double maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                        double maxHeight = (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) * this.heightRatio - verticalPadding;
                        // A non-positive cap is ignored, and the cap can only shrink the available
                        // space, never grow it.
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, so no
                // proportion can be taken.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Taking the smaller scale makes the image fit both ways; e.g. a 200x100 drawable
                // in 400x400 gets min(2, 4) = 2, giving 400x200.
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
                // back after scaling.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((scale * intrinsicHeight) + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Height follows the drawable's proportions; e.g. 300 available width for a
                    // 600x400 drawable gives 200 plus vertical padding, while the width spec
                    // passes through unchanged.
                    int height = verticalPadding + (int) (((availableWidth * drawable.getIntrinsicHeight()) / intrinsicWidth) + 0.5d);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // Width is scaled from the available height the same way, and the height spec
                    // passes through unchanged.
                    int width = horizontalPadding + (int) (((availableHeight * drawable.getIntrinsicWidth()) / intrinsicHeight) + 0.5d);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
