/*
 * Static helpers reading the configuration's size class and the display metrics, for choosing
 * layouts by screen size.
 */
package com.belbevex.nellakharismaalbum;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen's size class and width.
 */
final class ScreenUtils {
  private ScreenUtils() {
  }

  /** The screen's size class is large or above. */
  static boolean isLargeScreen(Context context) {
    // Masks out the size bits: LARGE and XLARGE pass, SMALL and NORMAL do not.
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /** The display's width in portrait, its shorter side, in pixels. */
  static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // E.g. 1920 by 1080 in landscape gives 1080, the same as in portrait.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
