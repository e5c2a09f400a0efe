package pl.dorvirel.barometr;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Makes Android's SharedPreferences change "listeners hear a null key on clear()" follow the app's
 * target SDK, as a device does: it applies from Android R on, and the app targets an older one.
 * Robolectric otherwise enables it for every app.
 */
@Implements(Compatibility.class)
public class TargetSdkCompatibility extends ShadowCompatibility {
    /** SharedPreferencesImpl's CALLBACK_ON_CLEAR_CHANGE. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == CALLBACK_ON_CLEAR_CHANGE) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
