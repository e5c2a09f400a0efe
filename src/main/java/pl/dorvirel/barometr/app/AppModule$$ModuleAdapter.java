/*
 * Registers AppModule's two provider methods with the Dagger 1 object graph under string keys, so
 * the injector can build a Context and a PressureSensor. getBindings wraps the one module instance
 * it is given in one adapter per key, and both adapters call back into that same module. The
 * PressureSensor adapter has a required order: the linker calls attach to resolve the Context
 * binding, getDependencies reports that binding to the graph, and only then can get pass the
 * Context value into the module method.
 */
package pl.dorvirel.barometr.app;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import pl.dorvirel.barometr.PressureSensor;

/**
 * A manifest of {@code @Provides} methods for AppModule.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * The "members/" prefix keys a members-injection entry point, so the graph can inject fields
   * into BarometerApplication itself.
   */
  private static final String[] INJECTS = { "members/pl.dorvirel.barometr.app.BarometerApplication", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AppModule$$ModuleAdapter() {
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, AppModule module) {
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("pl.dorvirel.barometr.PressureSensor", new ProvidePressureSensorProvidesAdapter(module));
  }

  /**
   * A {@code Binding<Context>} which was generated from AppModule.provideContext().
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final AppModule module;

    public ProvideContextProvidesAdapter(AppModule module) {
      // The false flag marks this binding as not a singleton, so each get call asks the module
      // again.
      super("android.content.Context", false, "pl.dorvirel.barometr.app.AppModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<PressureSensor>} which was generated from AppModule.providePressureSensor(android.content.Context).
   */
  public static final class ProvidePressureSensorProvidesAdapter extends ProvidesBinding<PressureSensor>
      implements Provider<PressureSensor> {
    private final AppModule module;
    private Binding<Context> context;

    public ProvidePressureSensorProvidesAdapter(AppModule module) {
      // The true flag makes this binding a singleton, matching @Singleton on
      // providePressureSensor, so the sensor is built once and then reused.
      super("pl.dorvirel.barometr.PressureSensor", true, "pl.dorvirel.barometr.app.AppModule", "providePressureSensor");
      this.module = module;
      setLibrary(true);
    }

    @Override @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Resolves the Context key, which this same module supplies; attach must run before get, or
      // the context field is still null.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", AppModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listing the Context binding here lets graph validation see that this binding depends on
      // it.
      getBindings.add(context);
    }

    @Override public PressureSensor get() {
      return module.providePressureSensor(context.get());
    }
  }
}
