package pl.dorvirel.barometr;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (the TextSwitchers of the dials) run Android's own code: Robolectric's default
 * shadow keeps a child index of its own that TextSwitcher.setText never sees, so the text shown
 * would not be the text set.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
