package com.mivorio.dev325277.app455805;

/**
 * Resource ids the views read through one place.
 */
final class AppResourceIds {
    private AppResourceIds() {
    }

    static final class StyleableIds {
        // Attributes of the scrim layouts; index 0 is insetForeground, the scrim drawable.
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
