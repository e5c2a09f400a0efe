/*
 * Supplies the application object wherever a Context is injected, and builds a PressureSensor from
 * that Context; the PressureSensor provider is singleton-scoped, so every injection shares one
 * sensor instance.
 */
package pl.dorvirel.barometr.app;

import android.content.Context;

import dagger.Provides;

import javax.inject.Singleton;

import pl.dorvirel.barometr.PressureSensor;

/**
 * Module for the base app.
 *
 */
@dagger.Module(
        library = true,
        injects = {BarometerApplication.class
        }
)
public class AppModule {

    private BarometerApplication mBarometerApplication;

    public AppModule(BarometerApplication barometerApplication) {
            mBarometerApplication = barometerApplication;
    }

    @Provides
    public Context provideContext() {
            // The application object lives for the whole process, so it is returned for every
            // Context request.
            return mBarometerApplication;
    }

    @Provides
    @Singleton
    public PressureSensor providePressureSensor(Context context) {
            return new PressureSensor(context);
    }
}
