package com.mirono.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view whose measured size can follow the drawable's aspect ratio and be capped at a
 * fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int referenceViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, i, 0);
        // adjust is a bit set: bit 1 enables width adjustment, bit 2 height adjustment; a value of
        // 3 enables both.
        this.adjustWidth = (obtainStyledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (obtainStyledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no reference ancestor, which turns the ancestor size cap off.
        this.referenceViewId = obtainStyledAttributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = (double) obtainStyledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = (double) obtainStyledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int mode = MeasureSpec.getMode(i);
        int mode2 = MeasureSpec.getMode(i2);
        int size = MeasureSpec.getSize(i);
        int size2 = MeasureSpec.getSize(i2);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        double size3 = ((double) (MeasureSpec.getSize(i) - paddingLeft));
        double size4 = ((double) (MeasureSpec.getSize(i2) - paddingTop));
        // The ancestor search runs only with a reference id and a ratio other than 1 on either
        // axis; with both ratios at 1 the cap is skipped.
        if (!(this.referenceViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the available size to a fraction of the reference ancestor's size
            for (View view = (View) getParent(); view != null; view = (View) view.getParent()) {
                if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit positive layout width wins over the measured width. With
                        // width 400 and ratio 0.5, minus 20 of padding, the cap is 180.
                        double d = ((double) (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth())) * this.widthRatio;
                        double d2 = ((double) paddingLeft);
                        d -= d2;
                        d2 = ((double) (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight())) * this.heightRatio;
                        double d3 = ((double) paddingTop);
                        d2 -= d3;
                        // The cap only ever shrinks the available content size, and a cap of zero
                        // or less is ignored.
                        if (d > 0.0d && size3 > d) {
                            size3 = d;
                        }
                        if (d2 > 0.0d && size4 > d2) {
                            size4 = d2;
                        }
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int i3;
            double intrinsicWidth;
            if (this.adjustWidth && this.adjustHeight) {
                intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as plain colour fills, fall back to
                // normal measuring.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(i, i2);
                    return;
                }
                // One scale factor fits the whole drawable inside both limits while keeping its
                // ratio. A 200x100 drawable in 300x300 of content scales by 1.5, giving 300x150.
                double min = Math.min(Math.abs(size3 / intrinsicWidth), Math.abs(size4 / intrinsicHeight));
                // 1073741824 is MeasureSpec.EXACTLY; adding 0.5 before the int cast rounds to the
                // nearest pixel, and padding is added back after scaling.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * min) + 0.5d) + paddingLeft, 1073741824),
                        MeasureSpec.makeMeasureSpec((int) ((min * intrinsicHeight) + 0.5d) + paddingTop, 1073741824));
            } else if (this.adjustWidth) {
                intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Height follows the available width: 300 wide with a 200x100 drawable gives
                    // 150 plus vertical padding. The width spec is passed on unchanged.
                    i3 = paddingTop + ((int) ((((size3 * ((double) drawable.getIntrinsicHeight())) / intrinsicWidth) + 0.5d) + 0.0d));
                    super.onMeasure(i, 0 | MeasureSpec.makeMeasureSpec(i3, 1073741824));
                    return;
                }
                super.onMeasure(i, i2);
            } else if (this.adjustHeight) {
                intrinsicWidth = (double) drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0.0d) {
                    // Width follows the available height in the same way; the height spec is
                    // passed on unchanged.
                    i3 = paddingLeft + ((int) ((((size4 * ((double) drawable.getIntrinsicWidth())) / intrinsicWidth) + 0.5d) + 0.0d));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(i3, 1073741824) | 0, i2);
                    return;
                }
                super.onMeasure(i, i2);
            } else {
                super.onMeasure(i, i2);
            }
        } else {
            super.onMeasure(i, i2);
        }
    }
}
