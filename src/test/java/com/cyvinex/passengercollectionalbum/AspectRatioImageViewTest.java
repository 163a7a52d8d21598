/*
 * view builds the image view from an attribute set, adding widthRatio, heightRatio and the
 * ancestor id only when ratios are given; measure gives it a drawable of a chosen intrinsic size
 * and exact measure specs, then reports the measured size as text. The assertions show the
 * measured size following the drawable's proportions rather than filling the offered space.
 */
package com.cyvinex.passengercollectionalbum;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String fit, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.ratioParent, "@id/audio_download_notification");
        }
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    }

    /** Measures in exactly width x height and returns "measuredWidth x measuredHeight". */
    private static String measure(AspectRatioImageView view, int w, int h, int drawableW, int drawableH) {
        GradientDrawable drawable = new GradientDrawable();
        // setSize fixes the GradientDrawable's intrinsic width and height, giving the view known
        // proportions to keep.
        drawable.setSize(drawableW, drawableH);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void keepsTheDrawablesAspectRatioInTheGivenSpace() {
        // 400x300 and 200x100: fitting both ways scales by 2, fitting the height alone by 3.
        assertEquals("400x200", measure(view("width|height", null, null), 400, 300, 200, 100));
        // Fitting the height alone scales 100 to 300, so 200 becomes 600, wider than the 400
        // offered.
        assertEquals("600x300", measure(view("height", null, null), 400, 300, 200, 100));
    }

    @Test
    public void staysWithinTheRatiosOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.audio_download_notification);
        // Layout params give the ancestor 800x800; 0.5 and 0.25 of that are the 400 and 200
        // limits.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", "0.25");
        parent.addView(view);
        // The ancestor leaves 400x200 of the 1000x1000 offered: the width limits a wide
        // drawable, the height a tall one.
        assertEquals("400x133", measure(view, 1000, 1000, 300, 100));
        // Worked: 300x100 scaled by 400/300 gives 400x133; 100x300 scaled by 200/300 gives 67x200.
        assertEquals("67x200", measure(view, 1000, 1000, 100, 300));
    }
}
