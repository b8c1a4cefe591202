package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** ImageView that tries to match its aspect ratio to that of the drawable.
 *  - Matching the width: the width follows the measure spec and the height follows
 *    the drawable's aspect ratio.
 *  - Matching the height: the height follows the measure spec and the width follows
 *    the drawable's aspect ratio.
 *  - Matching both: the drawable is scaled to fit into the available area.
 *
 *  If the id of an ancestor view is given and the width or height ratio differs from 1.0,
 *  the size of that ancestor, scaled by those ratios, is used as an upper limit.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int targetId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(final Context ctx, final AttributeSet attrs) {
        this(ctx, attrs, 0);
    }


    public AspectRatioImageView(final Context ctx, final AttributeSet attrs, final int defaultStyle) {
        super(ctx, attrs, defaultStyle);

        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // matchDimension is a bit mask. Bit 0x01 sets matchWidth and bit 0x02 sets matchHeight, so
        // 3 enables both, and the default 0 leaves plain ImageView measuring.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x01) == 0x01;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x02) == 0x02;
        // -1 means no ancestor is given, and onMeasure then skips the ancestor search.
        targetId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }


    /** Tries to match the size of the drawable in the desired dimension(s); otherwise, just
     * calls {@see android.widget.ImageView#onMeasure(int, int)}. In case of any problem that might
     * produce a divide by zero, or similar, will also call
     * {@see android.widget.ImageView#onMeasure(int, int)}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These hold the total horizontal and vertical padding. They are taken off the spec size
        // below and added back onto every spec built later.
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        double futureWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double futureHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor limit is looked up only when a ratio differs from 1.0. With both ratios at
        // 1.0, targetId is ignored.
        if (targetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find the ancestor with targetId; if there's one, use widthRatio and/or
            // heightRatio of its size (the fixed size from its layout, or its measured
            // size otherwise), minus the padding, as an upper limit
            // The walk stops at the window's root, whose parent is not a View
            ViewParent p = getParent();
            while (p instanceof View) {
                final View v = (View) p;
                if (v.getId() == targetId) {
                    ViewGroup.LayoutParams pl = v.getLayoutParams();
                    if (pl != null) {
                        // Only a positive layout size counts as fixed. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead, which
                        // is 0 if the ancestor has not been measured yet.
                        double w = pl.width > 0 ? pl.width : v.getMeasuredWidth();
                        w *= widthRatio;
                        w -= horizontalPadding;

                        double h;
                        if (pl.height > 0)
                            h = pl.height * heightRatio - verticalPadding;
                        else
                            h = v.getMeasuredHeight() * heightRatio - verticalPadding;

                        // A limit can only lower the available size, and a non-positive limit is
                        // ignored. Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px
                        // of padding gives a limit of 480.
                        if (w > 0 && futureWidth > w)
                            futureWidth = w;
                        if (h > 0 && futureHeight > h)
                            futureHeight = h;
                    }

                    // The search stops at the first ancestor with a matching id, even if that
                    // ancestor has no layout params.
                    break;
                }
                p = v.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                // Adjust both sides to fit in the given area
                int intrinsicDrwWidth = drawable.getIntrinsicWidth();
                int intrinsicDrwHeight = drawable.getIntrinsicHeight();

                if (intrinsicDrwWidth > 0 && intrinsicDrwHeight > 0) {
                    double bestFittingWidth = futureWidth;
                    double bestFittingHeight = futureHeight;

                    // Math.abs keeps the scale non-negative when padding exceeds the spec size.
                    // Example: a 300x400 area and a 100x50 drawable give scales 3 and 8; the
                    // smaller, 3, yields 300x150 plus padding.
                    final double scaleHeight = Math.abs(bestFittingHeight / intrinsicDrwHeight);
                    final double scaleWidth = Math.abs(bestFittingWidth / intrinsicDrwWidth);

                    final double scale = Math.min(scaleWidth, scaleHeight);
                    bestFittingWidth = intrinsicDrwWidth * scale;
                    bestFittingHeight = intrinsicDrwHeight * scale;

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating. Both specs are EXACTLY, so the parent's original modes no longer
                    // apply.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(bestFittingWidth + 0.5), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(verticalPadding + (int)(bestFittingHeight + 0.5), MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchWidth) {
                // Adjust width to fit available space, height to match the drawable's aspect ratio
                int intrinsicDrwWidth = drawable.getIntrinsicWidth();
                int intrinsicDrwHeight = drawable.getIntrinsicHeight();

                // Only the width is checked because it is the divisor. Example: futureWidth 600
                // and a 200x100 drawable give a height of 300 plus vertical padding.
                if (intrinsicDrwWidth > 0)
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(verticalPadding + (int)(0.5 + futureWidth * intrinsicDrwHeight / intrinsicDrwWidth), MeasureSpec.EXACTLY));
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchHeight) {
                // Adjust height to fit available space, width to match the drawable's aspect ratio
                int intrinsicDrwWidth = drawable.getIntrinsicWidth();
                int intrinsicDrwHeight = drawable.getIntrinsicHeight();

                // Only the height is checked here because it is the divisor in this case.
                if (intrinsicDrwHeight > 0)
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(0.5 + futureHeight * intrinsicDrwWidth / intrinsicDrwHeight), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
