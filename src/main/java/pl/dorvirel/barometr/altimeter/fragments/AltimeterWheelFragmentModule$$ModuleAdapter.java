/*
 * Describes the module to Dagger: it may inject the members of AltimeterWheelFragment, has no
 * static injections and includes no other modules, and newModule builds the instance the graph
 * uses.
 */
package pl.dorvirel.barometr.altimeter.fragments;

import dagger.internal.ModuleAdapter;

public final class AltimeterWheelFragmentModule$$ModuleAdapter extends ModuleAdapter<AltimeterWheelFragmentModule> {
  /**
   * The members/ prefix is Dagger's key form for injecting the fields of an existing object.
   */
  private static final String[] INJECTS = { "members/pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragment" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AltimeterWheelFragmentModule$$ModuleAdapter() {
    super(pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragmentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override public pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragmentModule newModule() {
    return new pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragmentModule();
  }
}
