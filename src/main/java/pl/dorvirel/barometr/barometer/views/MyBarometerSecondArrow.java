package pl.dorvirel.barometr.barometer.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The marker needle for a saved reading: drawn like the main needle, in its own colour.
 */
public class MyBarometerSecondArrow extends BarometerArrow {

    public MyBarometerSecondArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
