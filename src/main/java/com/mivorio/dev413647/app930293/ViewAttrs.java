package com.mivorio.dev413647.app930293;

/** The styleable attributes of the app's own views, in the order that aapt gives them. */
final class ViewAttrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
