package com.renverix.nctdream.bom;

/**
 * Attribute arrays for obtainStyledAttributes, in ascending attribute id order; a view reads each
 * attribute at its index here.
 */
final class ViewStyleables {
    private ViewStyleables() {
    }

    static final class Styleable {
        /**
         * 0 aspectAdjust (flags: 1 height from width, 2 width from height), 1 aspectHeightRatio,
         * 2 aspectParent (ancestor id), 3 aspectWidthRatio (fractions of that ancestor's size).
         */
        static final int[] AspectRatioImageView = {
                R.attr.aspectAdjust,
                R.attr.aspectHeightRatio,
                R.attr.aspectParent,
                R.attr.aspectWidthRatio,
        };

        private Styleable() {
        }
    }
}
