/*
 * An ImageView that sizes itself during measurement to keep its drawable's intrinsic aspect ratio,
 * optionally capped by a scaled size of a chosen ancestor view. The constructor reads XML
 * attributes into final fields once. onMeasure subtracts padding from the offered specs, may
 * shrink that box to the ancestor's scaled size, then derives exact width and/or height from the
 * drawable according to the adjust flags. When there is no drawable, no usable intrinsic size or
 * no flag, it falls back to ImageView's own measuring.
 */
package com.mivorio.dev872461.app1074912;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// The adjust attribute is a bit set: bit value 1 enables width adjustment and 2 enables
		// height adjustment, so 3 enables both.
		adjustWidth = (adjust & 1) == 1;
		adjustHeight = (adjust & 2) == 2;
		// With the NO_ID default, onMeasure never searches ancestors.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		// Both ratios default to 1.0, and onMeasure skips the ancestor limit unless at least one
		// ratio differs from 1.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// All values are copied into fields above, so the TypedArray can be released here.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// The spec mode is ignored and only the size is used; if padding exceeds that size, the
		// value goes negative.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Limit the available size by the scaled size of the ancestor with the given id
			ViewParent parent = getParent();
			while (parent != null) {
				if (parent instanceof View) {
					View view = (View) parent;
					if (view.getId() == ratioViewId) {
						// Both stay 0 when the ancestor has no layout params, and the checks below
						// then leave the limits unchanged.
						double refWidth = 0;
						double refHeight = 0;
						ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
						if (layoutParams != null) {
							// A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
							// negative, so the ancestor's last measured size is used instead.
							// Example: a measured width of 1000, widthRatio 0.5 and 20 px of
							// padding give refWidth 480.
							if (layoutParams.width > 0) {
								refWidth = layoutParams.width * widthRatio - hPadding;
							} else {
								refWidth = view.getMeasuredWidth() * widthRatio - hPadding;
							}
							if (layoutParams.height > 0) {
								refHeight = layoutParams.height * heightRatio - vPadding;
							} else {
								refHeight = view.getMeasuredHeight() * heightRatio - vPadding;
							}
						}
						// The limit can only shrink the box, never grow it.
						if (refWidth > 0 && maxWidth > refWidth) {
							maxWidth = refWidth;
						}
						if (refHeight > 0 && maxHeight > refHeight) {
							maxHeight = refHeight;
						}
						// Only the nearest ancestor with the matching id is used.
						break;
					}
				}
				parent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// With both flags set, the drawable is fitted inside the box at the smaller scale.
			// Example: drawable 200x100, box 400x300 → scales 2 and 3, min 2 → 400x200 plus
			// padding.
			if (adjustWidth && adjustHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so no ratio can be computed.
				if (dWidth <= 0 || dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double scaleFactorX = maxWidth / dWidth;
					// abs keeps the scale positive when padding made the box size negative.
					scaleFactorX = Math.abs(scaleFactorX);
					double scaleFactorY = maxHeight / dHeight;
					scaleFactorY = Math.abs(scaleFactorY);
					double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int newWidth = (int) (dWidth * scaleFactor + 0.5) + hPadding;
					int newHeight = (int) (dHeight * scaleFactor + 0.5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustWidth) {
				// With only bit 1 set, the width spec passes through unchanged and the height is
				// forced to match. Example: box width 300, drawable 200x100 → height 150 plus
				// vertical padding.
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double dHeight = drawable.getIntrinsicHeight();
					// re-calculate height based on width
					int newHeight = (int) (maxWidth * dHeight / dWidth + 0.5) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustHeight) {
				// With only bit 2 set, the height spec passes through and the width is forced.
				// Example: box height 300, drawable 200x100 → width 600 plus horizontal padding.
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double dWidth = drawable.getIntrinsicWidth();
					// re-calculate width based on height
					int newWidth = (int) (maxHeight * dWidth / dHeight + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
