package com.cyremex.newsongs;

/** The attribute sets the custom views read. */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** keepRatio (0), heightRatio (1), relativeTo (2), widthRatio (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
