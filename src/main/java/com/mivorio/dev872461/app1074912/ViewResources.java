package com.mivorio.dev872461.app1074912;

/**
 * Attribute holders for the app's custom views, taken from res/values/attrs.xml.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /** adjust, heightRatio, ratioViewId, widthRatio: the index order AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
