/*
 * Converts density-independent pixel counts to device pixels, using the display metrics captured
 * at construction.
 */
package pl.dorvirel.barometr.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DIPGetter {
    private DisplayMetrics mDisplayMetrics;

    public DIPGetter(Context context) {
        Resources r = context.getResources();
        mDisplayMetrics = r.getDisplayMetrics();
    }

    /**
     * The result is truncated to int: at density 1.5, 3 dp gives 4.5, returned as 4.
     */
    public int getDIP(int input) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, mDisplayMetrics);
    }
}
