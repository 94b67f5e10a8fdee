package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;

/**
 * The app's identity: its colour and its name, which the share text falls back to.
 */
public final class ArtUtils
{
    private ArtUtils() {}

    /** The app's primary colour. */
    public static int getAppColor(Context context)
    {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name, as its launcher shows it. */
    public static String getAppTitle(Context context, int appColor)
    {
        // appColor is not read. loadLabel falls back to the package name when the app has no
        // label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
