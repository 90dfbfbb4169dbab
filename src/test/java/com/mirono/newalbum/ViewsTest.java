/*
 * Tests the app's custom views in a plain Activity: the main layout's album art, loading panel and
 * tinted icon, and AspectRatioImageView measured alone and against a reference view. measure()
 * gives the view a 200 by 100 drawable, a 2 to 1 ratio, under AT_MOST bounds and returns the
 * measured width and height.
 */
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
import android.util.SparseArray;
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

    /** The panel, its icon and the album art, inflated from the main screen's layout. */
    @Test
    public void mainLayoutViewsFollowTheirAttributes() {
        activity.setContentView(R.layout.main);
        // Idling runs the layout pass, without which the measured sizes would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        View art = activity.findViewById(R.id.album_art);
        assertEquals(art.getMeasuredHeight(), art.getMeasuredWidth());

        SlidingPanel panel = activity.findViewById(R.id.loading_panel);
        TintableImageView icon = (TintableImageView) panel.getChildAt(0);
        // The icon gets a tint from the layout; a null tint clears the color filter.
        assertNotNull(icon.getColorFilter());
        icon.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(icon.getColorFilter());

        panel.hide();
        assertEquals(400, panel.getAnimation().getDuration());
        // hide() starts a 400 ms animation and the panel stays visible until it ends, so after
        // 1000 ms it is gone.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> saved = new SparseArray<>();
        activity.getWindow().getDecorView().saveHierarchyState(saved);
        activity.setContentView(R.layout.main);
        // The hidden state must survive being saved and restored onto a newly inflated layout.
        activity.getWindow().getDecorView().restoreHierarchyState(saved);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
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
    public void aspectRatioImageViewSizesOneAxisAndCapsAtItsReference() {
        AspectRatioImageView width = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        // Within at most 400 by 500, the height comes out 200, which is the 400 width over the 2
        // to 1 ratio.
        assertEquals(200, measure(width, 400, 500)[1]);

        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build());
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.audio_download_notification);
        reference.addView(capped);
        // The reference frame gets a fixed 400 by 400 size for the ratios to work from.
        activity.setContentView(reference, new FrameLayout.LayoutParams(400, 400));
        // Ratios of 0.5 and 0.25 of the 400 by 400 reference cap the view at 200 by 100, though
        // the bounds allow 1000.
        assertEquals(200, measure(capped, 1000, 1000)[0]);
        assertEquals(100, measure(capped, 1000, 1000)[1]);
    }
}
