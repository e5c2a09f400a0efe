/*
 * Hosts a swipe pager with barometer, altimeter and optional hygrometer pages, and receives the
 * callbacks from the app's dialogs. Dialog results and volume-key presses are forwarded to the
 * page fragments, which are looked up by the tag FragmentPagerAdapter gives them.
 * altimeterPaneSelected tracks whether page 1 is selected; only then are volume keys turned into
 * short or long presses for the altimeter instead of being left to the system. On devices with
 * the pl_PL locale, a one-time dialog appears once a day has passed since the first launch.
 */
package pl.dorvirel.barometr;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

import pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragment;
import pl.dorvirel.barometr.barometer.fragments.BarometerFragment;

public class MainActivity extends FragmentActivity implements
		IExportDialogListener, INoticeDialogListener {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory. If this becomes too memory
	 * intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	private ActionBar actionBar;
	/**
	 * True while the pager shows page 1, the altimeter.
	 */
	private boolean altimeterPaneSelected = false;
	/**
	 * Read only in onCreate and used by getCount, so changing the setting affects the pager only
	 * after the activity is created again.
	 */
	private boolean higrometerEnabled = false;
	/**
	 * Set on the first down event of a volume key and cleared by a long press, so releasing the
	 * key counts as a short press only when no long press fired.
	 */
	private boolean shortPress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		higrometerEnabled = sharedPref.getBoolean("higrometerEnabled", false);
		// Set up the action bar.
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager_altimeter);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (position == 1) {
							altimeterPaneSelected = true;
						} else {
							altimeterPaneSelected = false;
						}
					}
				});
		// The default page is stored as a string index, and "0" is the barometer.
		mViewPager.setCurrentItem(Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this).getString(
						"defaultScreenNew", "0")));
		
		if (Locale.getDefault().toString().equals("pl_PL")) {		
			SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			// The flag starts out true and is cleared once the dialog is shown, so the dialog
			// appears at most once.
			if (prefManager.getBoolean("androidnowspam", true)) {
				Long installTime = prefManager.getLong("InstallTime", -1);
				// -1 marks that no install time has been recorded yet, so the current time is
				// stored as the first launch.
				if (installTime == -1) {
					installTime = System.currentTimeMillis();
					prefManager.edit().putLong("InstallTime", installTime).commit();
				}
				// With an install time of T, the dialog appears on the first onCreate at T plus
				// 86,400,001 ms or later.
				if (System.currentTimeMillis() - installTime > AlarmManager.INTERVAL_DAY) {
					// The flag is cleared before the dialog is shown, so closing it or recreating
					// the activity never shows it again.
					prefManager.edit().putBoolean("androidnowspam", false).commit();
					DialogFragment dialogFragment = new ConfirmationDialogFragment();
					dialogFragment.show(getFragmentManager(), "androidnowspam");
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		if (item.getItemId() == R.id.menu_settings1) {
			startActivity(new Intent(this, SettingsActivity.class));
			retVal = true;
		} else if (item.getItemId() == R.id.menu_androidnow) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://forum.androidnow.pl/threads/1129-APP-WIDGET-Barometr-Wysoko%C5%9Bciomierz")));
			retVal = false;
		} else {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0..2 yield null; getCount keeps the pager from asking for them.
			Fragment retVal = null;
			switch (position) {
			case 0:
				retVal = new BarometerFragment();
				break;
			case 1:
				retVal = new AltimeterWheelFragment();
				break;
			case 2:
				retVal = new HygrometerFragment();
				break;
			default:
				break;
			}
			return retVal;
		}

		@Override
		public int getCount() {
			// The hygrometer page, at index 2, exists only when its setting was enabled.
			return higrometerEnabled ? 3 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String retVal = null;
			switch (position) {
			case 0:
				retVal = "barometer";
				break;
			case 1:
				retVal = "Altimeter";
				break;
			case 2:
				retVal = "Hygrometer";
				break;
			default:
				break;
			}
			return retVal;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume events are consumed while the altimeter page is selected, so the system volume
		// stays unchanged.
		boolean retVal = true;
		if (altimeterPaneSelected) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// startTracking is needed for onKeyLongPress to be called for this key.
				event.startTracking();
				// Only the initial press, with repeat count 0, arms shortPress; auto-repeats do
				// not.
				if (event.getRepeatCount() == 0) {
					shortPress = true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				event.startTracking();
				if (event.getRepeatCount() == 0) {
					shortPress = true;
				}
				break;
			default:
				retVal = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retVal = true;
		if (altimeterPaneSelected) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				event.startTracking();
				// After a long press shortPress is false, so releasing the key does not also
				// trigger the short action.
				if (shortPress) {
					// Returns null until the pager has created the altimeter page.
					AltimeterWheelFragment altimeterFragment = (AltimeterWheelFragment) getFragment(1);
					if (altimeterFragment != null) {
						altimeterFragment.onShortVolumeUp();
					}
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				event.startTracking();
				if (shortPress) {
					AltimeterWheelFragment altimeterFragment = (AltimeterWheelFragment) getFragment(1);
					if (altimeterFragment != null) {
						altimeterFragment.onShortVolumeDown();
					}
				}
				break;
			default:
				retVal = super.onKeyUp(keyCode, event);
				break;
			}
		} else {
			retVal = super.onKeyUp(keyCode, event);
		}
		return retVal;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean retVal = true;
		if (altimeterPaneSelected) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				AltimeterWheelFragment altimeterFragment = (AltimeterWheelFragment) getFragment(1);
				if (altimeterFragment != null) {
					altimeterFragment.onLongVolumeUp();
				}
				// Stops the release that follows this long press from also counting as a short
				// press.
				shortPress = false;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				altimeterFragment = (AltimeterWheelFragment) getFragment(1);
				if (altimeterFragment != null) {
					altimeterFragment.onLongVolumeDown();
				}
				shortPress = false;
				break;
			default:
				// Returning false leaves long presses of other keys to normal handling.
				retVal = false;
				break;
			}
		} else {
			retVal = false;
		}
		return retVal;
	}

	@Override
	public void onExportDialogPositiveClick(DialogFragment dialog, String value) {
		// Only the dialog shown with the tag "BarometerFragment" is forwarded; results from other
		// export dialogs are ignored.
		if (dialog.getTag().equals("BarometerFragment")) {
			BarometerFragment fragment = (BarometerFragment) getFragment(0);
			if (fragment != null) {
				fragment.onExportDialogPositiveClick(value);
			}
		}

	}

	@Override
	public void onExportDialogNegativeClick(DialogFragment dialog) {
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The one-time dialog's positive button opens a forum page in a browser; any other
		// confirmation is forwarded to the barometer page with its tag.
		if ("androidnowspam".equals(dialog.getTag())) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://forum.androidnow.pl/threads/1129-APP-WIDGET-Barometr-Wysoko%C5%9Bciomierz")));
		} else {
			BarometerFragment fragment = (BarometerFragment) getFragment(0);
			if (fragment != null) {
				fragment.onDialogPositiveClick(dialog.getTag());
			}
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	private Fragment getFragment(int position) {
		// Finds the page only after the adapter has created it; otherwise the lookup returns null.
		String tag = makeFragmentName(mViewPager.getId(), position);
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	// Same tag scheme that FragmentPagerAdapter uses for its fragments
	private static String makeFragmentName(int viewId, int index) {
		// For example, a pager with id 2131 and position 1 gives "android:switcher:2131:1".
		return "android:switcher:" + viewId + ":" + index;
	}
}
