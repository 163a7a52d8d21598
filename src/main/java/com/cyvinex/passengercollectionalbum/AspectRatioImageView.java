/*
 * Sizes an image view to its drawable's proportions during measuring. XML attributes choose which
 * dimensions to fit, an optional ancestor id, and width and height ratios. onMeasure may first
 * shrink the offered space to a fraction of that ancestor's size. It then computes exact
 * dimensions from the drawable's intrinsic size and hands them to ImageView's own measuring. With
 * no drawable, or nothing to fit, it measures as a plain ImageView.
 */
package com.cyvinex.passengercollectionalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * When fitWidth is also set, the drawable scales to fit inside both dimensions at once.
	 */
	private final boolean fitHeight;
	private final boolean fitWidth;

	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this( context, attrs, 0 );
	} // end of AspectRatioImageView constructor

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit set: 1 fits width, 2 fits height and 3 fits both; an absent attribute or 0
		// fits neither.
		int fitFlags = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
		fitWidth = (fitFlags & 1) == 1;
		fitHeight = (fitFlags & 2) == 2;
		// NO_ID means no ratio ancestor. Both ratios default to 1.0, and at 1.0 the ancestor
		// limit is also skipped.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	} // end of AspectRatioImageView constructor

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Limit the available space to a fraction of the size of the given ancestor view
		if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walks up from the direct parent to the nearest view with the id, stopping when a
			// parent is not a View; if none matches, the available space stays unchanged.
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lparams = parent.getLayoutParams();
					if (lparams != null) {
						int w = parent.getMeasuredWidth();
						// A positive layout size is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's measured size is used instead. w is
						// reused for the height below.
						if (lparams.width > 0) w = lparams.width;
						double pw = (w * widthRatio) - paddingWidth;
						w = parent.getMeasuredHeight();
						if (lparams.height > 0) w = lparams.height;
						double ph = (w * heightRatio) - paddingHeight;
						// A limit applies only if it is positive and smaller than the offered
						// space. Example: an ancestor 1000 wide, widthRatio 0.5 and padding 20
						// give pw 480, so 600 offered shrinks to 480.
						if ((pw > 0) && (availableWidth > pw)) availableWidth = pw;
						if ((ph > 0) && (availableHeight > ph)) availableHeight = ph;
					}
					break;
				}
				ViewParent vp = parent.getParent();
				parent = (vp instanceof View) ? (View) vp : null;
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				final double intrinsicW = drawable.getIntrinsicWidth();
				final double intrinsicH = drawable.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1, which falls back to default
				// measuring.
				if ((intrinsicW > 0) && (intrinsicH > 0)) {
					final double scaleX = Math.abs(availableWidth / intrinsicW);
					final double scaleY = Math.abs(availableHeight / intrinsicH);
					// Taking the smaller scale keeps the drawable inside both limits. Example: 300
					// by 400 available and a 100 by 200 drawable give scales 3 and 2, so the
					// result is 200 by 400 plus padding.
					final double scale = Math.min(scaleX, scaleY);
					final int targetW = paddingWidth + (int)((intrinsicW * scale) + 0.5);
					final int targetH = paddingHeight + (int)((intrinsicH * scale) + 0.5);
					super.onMeasure( MeasureSpec.makeMeasureSpec(targetW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(targetH, MeasureSpec.EXACTLY) );
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				final double intrinsicW = drawable.getIntrinsicWidth();
				final double intrinsicH = drawable.getIntrinsicHeight();
				if (intrinsicW > 0) {
					// The width spec is kept and only the height is forced. Example: 300 available
					// and a 100 by 50 drawable give a height of 150 plus vertical padding.
					final double resizedWidth = availableWidth;
					final double resizedHeight = resizedWidth * intrinsicH / intrinsicW;
					final int targetH = paddingHeight + (int)(0.5 + resizedHeight);
					super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetH, MeasureSpec.EXACTLY) );
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double intrinsicW = drawable.getIntrinsicWidth();
				double intrinsicH = drawable.getIntrinsicHeight();
				if (intrinsicH > 0) {
					// This mirrors the width case: the height spec is kept and an exact width is
					// derived from the intrinsic ratio.
					final double resizedHeight = availableHeight;
					final double resizedWidth = resizedHeight * intrinsicW / intrinsicH;
					final int targetW = paddingWidth + (int)(0.5 + resizedWidth);
					super.onMeasure( MeasureSpec.makeMeasureSpec(targetW, MeasureSpec.EXACTLY), heightMeasureSpec );
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	} // end of onMeasure

} // end of class AspectRatioImageView
