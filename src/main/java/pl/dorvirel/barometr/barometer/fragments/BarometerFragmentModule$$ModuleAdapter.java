package pl.dorvirel.barometr.barometer.fragments;

import dagger.internal.ModuleAdapter;

/**
 * Dagger adapter for {@link BarometerFragmentModule}.
 * Generated for Dagger's use; not meant to be used directly.
 */
public final class BarometerFragmentModule$$ModuleAdapter extends ModuleAdapter<BarometerFragmentModule> {
  /**
   * This key must match the members key used by BarometerFragment$$InjectAdapter.
   */
  private static final String[] INJECTS = { "members/pl.dorvirel.barometr.barometer.fragments.BarometerFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public BarometerFragmentModule$$ModuleAdapter() {
    // complete is false because PressureSensor and other bindings come from AppModule in the
    // parent graph.
    super(BarometerFragmentModule.class, INJECTS, STATIC_INJECTIONS,
        false /* overrides */,
        INCLUDES, false /* complete */,
        false /* library */);
  }

  @Override
  public BarometerFragmentModule newModule() {
    return new BarometerFragmentModule();
  }
}
