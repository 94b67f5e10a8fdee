package com.melrolio.BeethovenClassicalMusicFree;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build doesn't include: it loads no ad, and the
 * screens' ad layout stays empty.
 */
public final class AdManager
{
    /**
     * Both methods do nothing, so callers may call them at any point in a screen's life.
     */
    private AdManager() {}

    /** Would load a content ad into the layout. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {}

    /** Would refresh the ads shown. */
    public static void refresh() {}
}
