/*
 * Builds and fills AltimeterWheelFragment instances for Dagger. attach looks up the PressureSensor
 * binding and getDependencies reports it. get and injectMembers then copy the sensor into the
 * fragment's field, so attach must run before either of them.
 */
package pl.dorvirel.barometr.altimeter.fragments;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.dorvirel.barometr.PressureSensor;

/**
 * A binding for {@link AltimeterWheelFragment} which injects dependencies.
 */
public final class AltimeterWheelFragment$$InjectAdapter extends Binding<AltimeterWheelFragment>
    implements Provider<AltimeterWheelFragment>, MembersInjector<AltimeterWheelFragment> {
  private Binding<PressureSensor> mPressureSensor;

  public AltimeterWheelFragment$$InjectAdapter() {
    super("pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragment", "members/pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragment", false, AltimeterWheelFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // The binding is looked up by its key string, with the fragment class passed as the requester.
    mPressureSensor = (Binding<PressureSensor>) linker.requestBinding("pl.dorvirel.barometr.PressureSensor", AltimeterWheelFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPressureSensor);
  }

  @Override
  public AltimeterWheelFragment get() {
    AltimeterWheelFragment result = new AltimeterWheelFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AltimeterWheelFragment object) {
    // Writes the field directly, which works because the fragment keeps it non-private in this
    // package.
    object.mPressureSensor = mPressureSensor.get();
  }

}
