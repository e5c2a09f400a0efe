package pl.dorvirel.barometr.app;

import android.app.Application;

import dagger.ObjectGraph;

/**
 * Holds the application-wide Dagger graph built from {@link AppModule}; fragments extend it with
 * their own modules through {@link #createScopedGraph(Object...)}.
 */
public class BarometerApplication extends Application {
    private ObjectGraph mObjectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        mObjectGraph = ObjectGraph.create(new AppModule(this));
    }

    public ObjectGraph createScopedGraph(Object... modules) {
        return mObjectGraph.plus(modules);
    }
}
