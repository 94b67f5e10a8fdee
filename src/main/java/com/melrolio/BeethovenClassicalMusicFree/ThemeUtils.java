package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screen's theme and of the toolbar theme it names, for the music controls.
 */
public final class ThemeUtils
{
    private ThemeUtils() {}

    /** The colour a theme attribute holds, such as R.attr.colorPrimary. */
    public static int getAttrColor(Context context, int attr)
    {
        // An unset attribute reads as 0, which is fully transparent black, not an error.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // The TypedArray is recycled in finally, so a getColor that throws still hands it
            // back.
            values.recycle();
        }
    }

    /** The resource a theme attribute names, such as the toolbar theme; 0 when there is none. */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A new wrapper on each call: its theme is themeResId laid over the context's own.
     */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text and icon colour of a themed context. */
    public static int getTextColor(Context themedContext)
    {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The primary colour dimmed to half, for a mode that is off. */
    public static int getSecondaryColor(Context themedContext, int primaryColor)
    {
        // Keeps the RGB and sets alpha to 0x80, so 0xFF3366CC becomes 0x803366CC. & binds tighter
        // than |, so the masks apply in that order.
        return primaryColor & 0x00FFFFFF | 0x80000000;
    }
}
