/*
 * Shows the list of stored readings by adding a PressureListFragment to the window's content area,
 * only once.
 */
package pl.dorvirel.barometr.barometer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import pl.dorvirel.barometr.barometer.fragments.PressureListFragment;

/**
 * Hosts the list of stored readings.
 */
public class PressureListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would put a second list on top.
		if (fm.findFragmentById(android.R.id.content) == null) {
			fm.beginTransaction().add(android.R.id.content, new PressureListFragment(), PressureListFragment.TAG).commit();
		}
	}
}
