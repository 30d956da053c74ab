/*
 * Converts sp and dp values to pixels from the context's display metrics; sp is rounded to the
 * nearest int, dp stays fractional.
 */
package util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {

    public static int spToPx(Context context, float sp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (sp * metrics.scaledDensity + 0.5f);
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
