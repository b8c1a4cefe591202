/*
 * Robolectric tests of AspectRatioImageView's measuring. Each test builds the view from
 * attributes, may give it a ShapeDrawable of a set intrinsic size, measures it with exact width
 * and height specs and compares the result as "WxH". They cover matching width, height or both, an
 * ancestor that limits the size, an ancestor id found nowhere in the tree, and the case with no
 * drawable or no match attribute.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A null match leaves matchDimension unset, and a drawableWidth of 0 or less sets no drawable;
     * these are the two cases the last test uses.
     */
    private static AspectRatioImageView view(final String match, final int drawableWidth, final int drawableHeight) {
        final AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5");
        if (match != null)
            attributes.addAttribute(R.attr.matchDimension, match);
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
        if (drawableWidth > 0) {
            final ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(drawableWidth);
            drawable.setIntrinsicHeight(drawableHeight);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    /**
     * Both specs are EXACTLY, so any size other than width x height comes from the view's own
     * measuring.
     */
    private static String measure(final AspectRatioImageView view, final int width, final int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void matchingTheWidthFollowsTheDrawablesRatio() {
        // Matching the 600 width with a 200x100 drawable gives 600 * 100 / 200 = 300. With
        // width|height, a 100x50 drawable in a 300x400 box fits by width, giving 300x150.
        assertEquals("600x300", measure(view("width", 200, 100), 600, 1000));
        assertEquals("300x150", measure(view("width|height", 100, 50), 300, 400));
        // Matching the height, the width follows: 400 * 100 / 50
        assertEquals("800x400", measure(view("height", 100, 50), 1000, 400));
    }

    @Test
    public void anAncestorWithARatioLimitsTheSize() {
        // The FrameLayout carries the id that ancestorId names and a 1000x1000 layout size. With
        // widthRatio 0.5, the test expects the square drawable held to 1000 * 0.5 = 500 on each
        // side, below the 800 offered.
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        final AspectRatioImageView view = view("width|height", 100, 100);
        ancestor.addView(view);

        assertEquals("500x500", measure(view, 800, 800));
    }

    @Test
    public void anAncestorIdThatNoAncestorHasIsPassedOverUpToTheWindow() {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ancestorId, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.matchDimension, "width").build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Idling the main looper runs what setContentView queued, so the view sits in an activity
        // window before it is measured. The expected 600x300 is the same as with no ancestor at
        // all.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("600x300", measure(view, 600, 1000));
    }

    @Test
    public void withoutADrawableOrMatchItMeasuresAsAnImageView() {
        // Without a drawable or a match attribute, the exact specs are taken as they are, so both
        // cases give 600x1000.
        assertEquals("600x1000", measure(view("width", 0, 0), 600, 1000));
        assertEquals("600x1000", measure(view(null, 200, 100), 600, 1000));
    }
}
