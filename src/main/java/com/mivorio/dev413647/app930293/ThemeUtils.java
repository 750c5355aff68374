package com.mivorio.dev413647.app930293;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the screens' toolbar theme and of the controls drawn over it (ARGB ints). */
public final class ThemeUtils {
    /** 87% white and 87% black, the text colours for dark and light backgrounds. */
    private static final int LIGHT_FOREGROUND = 0xDFFFFFFF;
    private static final int DARK_FOREGROUND = 0xDF000000;

    /** The resource that a theme attribute points at, or 0 when the theme leaves it unset. */
    public static int resolveResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute, or 0 when the theme leaves it unset. */
    public static int resolveColor(Context context, int attrResId) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attrResId});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The background of a toolbar styled with styleResId: its colorPrimary. */
    public static int getBackgroundColor(Context context, int styleResId) {
        return resolveColor(new ContextThemeWrapper(context, styleResId), R.attr.colorPrimary);
    }

    /** Light or dark foreground, whichever contrasts more with the background. */
    public static int getContrastColor(int backgroundColor) {
        int opaque = backgroundColor | 0xFF000000;
        return ColorUtils.calculateContrast(Color.WHITE, opaque) >= ColorUtils.calculateContrast(Color.BLACK, opaque)
                ? LIGHT_FOREGROUND : DARK_FOREGROUND;
    }

    /** A muted foreground, halfway from the foreground to the background. */
    public static int getMutedColor(int backgroundColor, int foregroundColor) {
        return ColorUtils.blendARGB(foregroundColor, backgroundColor, 0.5f);
    }
}
