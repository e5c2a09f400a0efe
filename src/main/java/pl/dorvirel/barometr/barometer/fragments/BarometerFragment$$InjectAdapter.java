package pl.dorvirel.barometr.barometer.fragments;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.dorvirel.barometr.PressureSensor;

/**
 * Dagger binding that creates {@link BarometerFragment} and injects its {@code @Inject} fields.
 * Generated for Dagger's use; not meant to be used directly.
 */
public final class BarometerFragment$$InjectAdapter extends Binding<BarometerFragment> implements Provider<BarometerFragment>, MembersInjector<BarometerFragment> {
  /**
   * Resolved in attach and read in injectMembers, so attach must run before any injection.
   */
  private Binding<PressureSensor> mPressureSensor;

  public BarometerFragment$$InjectAdapter() {
    // The first key is used for providing the fragment and the second for members injection; false
    // marks it as not a singleton.
    super("pl.dorvirel.barometr.barometer.fragments.BarometerFragment", "members/pl.dorvirel.barometr.barometer.fragments.BarometerFragment", false, BarometerFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mPressureSensor = (Binding<PressureSensor>) linker.requestBinding("pl.dorvirel.barometr.PressureSensor", BarometerFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members-injection dependency, because BarometerFragment has no @Inject constructor.
    injectMembersBindings.add(mPressureSensor);
  }

  @Override
  public BarometerFragment get() {
    BarometerFragment result = new BarometerFragment();
    // Uses the no-argument constructor and then sets only the field-injected members.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BarometerFragment object) {
    // A fresh value is taken from the binding on each call.
    object.mPressureSensor = mPressureSensor.get();
  }

}
