package com.mirono.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelHidesAfterFadeAndKeepsHiddenState() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "100").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        activity.setContentView(panel);
        panel.hide();
        assertEquals(100, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        panel.setId(1);
        android.util.SparseArray<Parcelable> saved = new android.util.SparseArray<>();
        panel.saveHierarchyState(saved);
        SlidingPanel restored = new SlidingPanel(activity, attrs);
        restored.setId(1);
        restored.restoreHierarchyState(saved);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromXmlAndClears() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertNotNull(view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    private static int[] measure(AspectRatioImageView view, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromItsAttributes() {
        AspectRatioImageView both = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        assertEquals(300, measure(both, 300, 300)[0]);
        assertEquals(150, measure(both, 300, 300)[1]);

        AspectRatioImageView width = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        assertEquals(200, measure(width, 400, 500)[1]);

        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.audio_download_notification);
        reference.addView(capped);
        activity.setContentView(reference, new FrameLayout.LayoutParams(400, 400));
        assertEquals(200, measure(capped, 1000, 1000)[0]);
        assertEquals(100, measure(capped, 1000, 1000)[1]);
    }
}
