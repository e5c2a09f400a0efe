package pl.dorvirel.barometr.barometer.fragments;

import pl.dorvirel.barometr.app.AppModule;

/**
 * Dagger module extending the application graph so that {@link BarometerFragment} can be injected.
 */
@dagger.Module(addsTo = AppModule.class, complete = false, injects = BarometerFragment.class)
public class BarometerFragmentModule {

}
