/*
 * Robolectric test that inflates a test layout into a FrameLayout, then measures four of its views
 * under exact and at-most specs. With the 100x50 drawable it checks that each view keeps a 2:1
 * width-to-height ratio, and that the capped view limits the width used to compute its height.
 */
package com.cyrevik.souratealmulk;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * AT_MOST 1000 is loose enough never to bind, because the largest size these views ask for is
     * 400.
     */
    private static final int UNBOUNDED = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /** The drawable is 100x50 px; the ancestor's layout size is 400x300 px. */
    @Test
    public void sizesFromTheDrawableRatioAndTheAncestorCap() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.test_aspect_ratio, container, false);
        // Inflating without attaching and then calling addView gives root the container as its
        // parent.
        container.addView(root);

        View fitWidth = root.findViewById(R.id.fit_width);
        fitWidth.measure(exactly(300), UNBOUNDED);
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(150, fitWidth.getMeasuredHeight());

        View fitHeight = root.findViewById(R.id.fit_height);
        // Height fixed at 200 gives a width of 200 × 2 = 400, which fits within the 1000 limit.
        fitHeight.measure(UNBOUNDED, exactly(200));
        assertEquals(400, fitHeight.getMeasuredWidth());
        assertEquals(200, fitHeight.getMeasuredHeight());

        View fitBoth = root.findViewById(R.id.fit_both);
        // With both sides exact, a width of 300 gives a height of 150, which fits in 200, so the
        // width decides.
        fitBoth.measure(exactly(300), exactly(200));
        assertEquals(300, fitBoth.getMeasuredWidth());
        assertEquals(150, fitBoth.getMeasuredHeight());

        // Half the ancestor's 400 px caps the width used for the height at 200.
        View capped = root.findViewById(R.id.capped);
        capped.measure(exactly(300), UNBOUNDED);
        assertEquals(100, capped.getMeasuredHeight());
    }
}
