/*
 * Declares a Dagger module that extends the AppModule graph so that AltimeterWheelFragment can be
 * injected from it.
 */
package pl.dorvirel.barometr.altimeter.fragments;

import dagger.Module;
import pl.dorvirel.barometr.app.AppModule;

@Module(
        addsTo = AppModule.class,
        complete = false,
        injects = {
                AltimeterWheelFragment.class,
        }

)
public class AltimeterWheelFragmentModule {

}
