/*
 * Tints its image with a color filter chosen from a ColorStateList for the current drawable state.
 * The list comes from the tint XML attribute at construction or from setTint. drawableStateChanged
 * reapplies the color when the list varies by state.
 */
package com.mirono.newalbum;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Used for XML tints until setTint replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no match falls back to color 0, fully transparent, which with SRC_IN
            // blanks the image.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        if (context != null) {
            try {
                // The tint attribute is read with the given default style.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources, which handles color state
                // list resources. Otherwise the attribute is read as an inline value, or gives
                // null if absent.
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;
        if (tintList != null) {
            // A non-null list applies the color at once and redraws; a null list instead clears
            // any filter.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has one color for every state, so reapplying it would change nothing.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
