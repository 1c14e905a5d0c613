/*
 * Measures an ImageView so its size follows the drawable's aspect ratio, using layout attributes
 * read once in the constructor. The aspectAdjust bits choose whether height follows width, width
 * follows height, or the drawable is scaled to fit both, and the derived sizes are passed on as
 * EXACTLY specs. Before that, the available size can be capped at a fraction of a chosen
 * ancestor's size. Without a drawable, a usable intrinsic size or a flag, it falls back to
 * ImageView's normal measuring.
 */
package com.renverix.nctdream.bom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * NO_ID means no ancestor cap is applied.
     */
    private final int parentViewId;
    /**
     * Both ratios default to 1, and the ancestor cap is only used when at least one differs from
     * 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The TypedArray is recycled once all values are copied into final fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // aspectAdjust is a bit flag: bit 1 derives the size from width, bit 2 from height, and
        // both together scale the drawable to fit.
        this.ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        this.ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Available space is the spec size less padding, taken whatever the spec mode is, and it
        // can be negative when padding is larger.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Limit the available size by a fraction of the given ancestor's size
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            View parentView;

            // Walks up the ancestors until the parent is no longer a View, stopping at the first
            // one whose id matches.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parentView.getParent()) {
                parentView = (View) parent;

                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();

                    if (lp != null) {
                        // An explicit positive layout width is preferred over the measured width.
                        // Example: lp.width 400, widthRatio 0.5, paddingH 20 gives limitW 180, so
                        // an available width of 300 drops to 180.
                        double baseW = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                        double limitW = baseW * widthRatio - paddingH;

                        double limitH = ((lp.height > 0)
                                ? (lp.height * heightRatio - paddingV)
                                : (parentView.getMeasuredHeight() * heightRatio - paddingV));

                        // Limits only ever shrink the available size; a limit of zero or less is
                        // ignored.
                        if ((limitW > 0) && (availableWidth > limitW)) {
                            availableWidth = limitW;
                        }

                        if ((limitH > 0) && (availableHeight > limitH)) {
                            availableHeight = limitH;
                        }
                    }

                    // The walk ends at the first matching ancestor even if it has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (ratioFromWidth && ratioFromHeight) {
                double origW = d.getIntrinsicWidth();
                double origH = d.getIntrinsicHeight();

                if ((origW > 0) && (origH > 0)) {
                    // Scales to fit both sides. Example: a 200x100 drawable in 300x300 gives scale
                    // min(1.5, 3) = 1.5, so 300x150 plus padding. Math.abs keeps the scale
                    // positive when padding made the available size negative.
                    double scale = Math.min(Math.abs(availableWidth / origW), Math.abs(availableHeight / origH));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingH + (int) (origW * scale + 0.5), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(paddingV + (int) (origH * scale + 0.5), MeasureSpec.EXACTLY));
                } else {
                    // Drawables without a positive intrinsic size, such as those reporting -1,
                    // keep the default measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromWidth) {
                double origW = d.getIntrinsicWidth();

                if (origW > 0) {
                    // Height follows width. Example: a 200x100 drawable with 300 available width
                    // gives h = 150; the width spec is passed through unchanged.
                    double h = availableWidth * d.getIntrinsicHeight() / origW;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingV + (int) (h + 0.5), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromHeight) {
                double origH = d.getIntrinsicHeight();

                if (origH > 0) {
                    // Width follows height the same way, and the height spec is passed through
                    // unchanged.
                    double w = availableHeight * d.getIntrinsicWidth() / origH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingH + (int) (w + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No aspectAdjust bits set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
