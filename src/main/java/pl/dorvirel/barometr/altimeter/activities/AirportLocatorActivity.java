/*
 * An activity that hosts the airport locator fragment in the content root and tells it whether
 * Google Play services are usable. Availability is rechecked on every create. The flag reaches
 * both a new fragment and one the fragment manager restored after recreation. When the services
 * are missing, a toast tells the user.
 */
package pl.dorvirel.barometr.altimeter.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.fragments.AirportLocatorFragment;

public class AirportLocatorActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    boolean present = checkPlayServices();
	    FragmentManager fm = getSupportFragmentManager();
	    AirportLocatorFragment fragment = (AirportLocatorFragment) fm
	        .findFragmentById(android.R.id.content);
	    
	    // After a configuration change the manager restores the fragment, so adding only when none
	    // is found avoids stacking duplicates.
	    if (fragment == null) {
	      fragment = new AirportLocatorFragment();
	      fragment.setGooglePlayServicesAvailable(present);
	      fm.beginTransaction().add(android.R.id.content, fragment).commit();
	    }
	    else{
	    	// A restored fragment still receives the fresh availability result.
	    	fragment.setGooglePlayServicesAvailable(present);
	    }
	    
		if(!present){
			Toast.makeText(this, R.string.google_play_services_not_available, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		int resultCode =
			GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
		// unavailable.
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		} else {
			return true;
		}
	}
	

	
}
