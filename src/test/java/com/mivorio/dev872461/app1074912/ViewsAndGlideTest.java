/*
 * Checks under Robolectric that Glide ends up with the ARGB_8888 decode format, and that
 * AspectRatioImageView sizes itself from its drawable's shape. Each view test builds its view
 * through the view() helper, which gives it a 200x100 drawable, then measures it against chosen
 * MeasureSpecs. The expected sizes all follow from that 2:1 shape, from the adjust mode set in the
 * attributes and, in one test, from an ancestor's size.
 */
package com.mivorio.dev872461.app1074912;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        // The field is private, so it is read by reflection with setAccessible; if the library
        // renames it, getDeclaredField throws NoSuchFieldException and the test errors.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }

    @Test
    public void aspectRatioImageViewSizesASideFromTheDrawable() {
        // With width fixed at 300, the height follows the 2:1 drawable: 300 * 100 / 200 = 150.
        AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // With height fixed at 50, the width follows: 50 * 200 / 100 = 100, well within the
        // AT_MOST 1000 bound.
        AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsTheScaledAncestor() {
        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The ancestor carries the id that ratioViewId names and a 400x400 layout size. Adding the
        // view to it puts the ancestor in the view's parent chain.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(both);
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // The width is capped at half the ancestor's 400: 200x100 fits as it is.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    /**
     * Every view built here gets a 200x100 ShapeDrawable, so each expected size in the tests above
     * rests on this 2:1 intrinsic shape.
     */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }
}
