/*
 * Lets a linear layout be removed from layout with an animation, and keeps that hidden state
 * across instance-state save and restore. The constructor reads the duration from XML and loads
 * the fade animation once. hide() sets the flag, applies the duration and the end listener, then
 * starts the animation; the listener sets GONE only when the animation finishes. On save the flag
 * is written into a SavedState parcel as an int. On restore, a hidden panel is set GONE at once,
 * with no animation.
 */
package com.mirono.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Linear layout whose hide ends by going GONE through hideOnAnimationEnd once a fade finishes.
 */
public class SlidingPanel extends LinearLayout {
    private Animation fadeAnimation = null;
    private boolean hidden = false;
    private int duration = 300;

    /**
     * Only the end callback acts, so the panel keeps its space in the layout for the whole
     * animation and leaves the layout only when it finishes.
     */
    Animation.AnimationListener hideOnAnimationEnd = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}
        @Override
        public final void onAnimationRepeat(Animation animation) {}
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A missing duration attribute keeps 300.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        // One instance is loaded here and reused by every hide() call, which resets its duration
        // and listener each time.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out over the duration, going GONE when the fade ends.
     */
    public void hide() {
        // Set before the animation starts, so a save during the animation already records the
        // panel as hidden.
        hidden = true;
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideOnAnimationEnd);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // The flag travels as an int because SavedState writes it with writeInt: 1 means hidden, 0
        // means shown.
        state.savedValue = hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above; the parent's own state
        // is unwrapped and passed on first.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        hidden = savedState.savedValue != 0;
        // A restored false leaves visibility as the parent state set it; only true forces GONE,
        // skipping the animation.
        if (hidden) {
            setVisibility(GONE);
        }
    }

    static class SavedState extends View.BaseSavedState {
        int savedValue;

        /**
         * Fields must be read in the same order writeToParcel writes them: the superclass data
         * first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass data so the Parcel constructor reads it back in the
            // right place.
            dest.writeInt(savedValue);
        }
    }
}
