/*
 * Sizes an image view so its drawable keeps its aspect ratio inside whatever room the parent's
 * measure specs leave. The constructor reads layout attributes once into final fields, and
 * onMeasure uses them on every pass. Measuring first works out the width and height available
 * after padding. It may shrink those bounds against a chosen ancestor scaled by the two ratios. It
 * then forces one or both dimensions to EXACTLY specs derived from the drawable's intrinsic size
 * before handing off to ImageView.
 */
package com.cyremex.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passes a default style of 0, so only the layout's own attributes and the theme apply.
        this(context, attrs, 0);
    }

    /**
     * Reads the keep-ratio flags (bit 1: width, bit 2: height), the optional
     * id of an ancestor view to size against (-1 when unset), and the width
     * and height ratios applied to that ancestor's size (1 when unset).
     */
    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        
        // Read the AspectRatioImageView attributes given in the layout
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // A keepRatio value of 3 sets both bits, which selects the branch in onMeasure that fits
        // the whole drawable inside both bounds.
        keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0) & 1) == 1;
        keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must be recycled once all values are copied out; no reads may follow this
        // call.
        a.recycle();
    }

    private final boolean keepWidthRatio;

    private final boolean keepHeightRatio;

    private final int relativeToId;

    private final double widthRatio;

    private final double heightRatio;

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec size minus padding can be zero or negative when the spec is small or
        // UNSPECIFIED.
        double maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // The ancestor search is skipped unless an id was set and at least one ratio differs from
        // 1.
        if (relativeToId != -1
                && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent vP = getParent();
            // Walks up the hierarchy and stops at the first parent that is not a View, so an id
            // that matches no ancestor leaves the bounds unchanged.
            while (vP instanceof View) {
                final View v = (View) vP;
                if (v.getId() == relativeToId) {
                    final ViewGroup.LayoutParams lP = v.getLayoutParams();
                    if (lP != null) {
                        // A fixed positive layout width wins over the measured width; for example,
                        // an ancestor 400 wide with widthRatio 0.5 and padding 20 gives 400 * 0.5
                        // - 20 = 180.
                        double selfRelatedWidth = (lP.width > 0 ? lP.width
                                : v.getMeasuredWidth())
                                * widthRatio - paddingWidth;
                        double selfRelatedHeight = (lP.height > 0 ? lP.height
                                : v.getMeasuredHeight())
                                * heightRatio - paddingHeight;
                        // The ancestor can only tighten the bound, never widen it, and a result of
                        // zero or below is ignored.
                        if (selfRelatedWidth > 0
                                && maxAvailableWidth > selfRelatedWidth) {
                            maxAvailableWidth = selfRelatedWidth;
                        }
                        if (selfRelatedHeight > 0
                                && maxAvailableHeight > selfRelatedHeight) {
                            maxAvailableHeight = selfRelatedHeight;
                        }
                    }
                    // The loop ends at the first ancestor with the id, even when its layout params
                    // are null.
                    break;
                }
                vP = v.getParent();
            }
        }
        
        final Drawable d = getDrawable();

        if (d != null) {
            if (keepWidthRatio && keepHeightRatio) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1, so that case falls back to normal
                // ImageView measuring.
                if (w > 0.0f && h > 0.0f) {
                    // Takes the smaller scale so the drawable fits both bounds; for example, a
                    // 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5 and a 300x150 content
                    // size. Math.abs keeps the factor positive when padding exceeds the spec size.
                    final double factor = Math.min(
                            Math.abs(maxAvailableWidth / w),
                            Math.abs(maxAvailableHeight / h));

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel; the padding is then added back.
                    final int width = (int) (w * factor + 0.5) + paddingWidth;
                    final int height = (int) (h * factor + 0.5) + paddingHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepWidthRatio) {
                final double w = d.getIntrinsicWidth();
                if (w > 0.0f) {
                    final double h = d.getIntrinsicHeight();
                    // The width follows the incoming spec and the height follows the drawable
                    // ratio; for example, a width of 300 and a 200x100 drawable give a height of
                    // 150.
                    final double scaledHeight = maxAvailableWidth * h / w;
                    final int height = (int) (scaledHeight + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepHeightRatio) {
                final double h = d.getIntrinsicHeight();
                if (h > 0.0f) {
                    final double w = d.getIntrinsicWidth();
                    // Mirrors the width case, deriving the width from the available height.
                    final double scaledWidth = maxAvailableHeight * w / h;
                    final int width = (int) (scaledWidth + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
