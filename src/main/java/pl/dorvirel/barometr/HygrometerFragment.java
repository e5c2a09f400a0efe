/*
 * Shows relative humidity on the shared dial layout. Readings from the humidity sensor appear as a
 * whole percentage in the text switcher and turn the main arrow to a proportional angle. A second
 * marker arrow shows a humidity the user saved from the menu; it is kept in default shared
 * preferences and restored each time the view is built. The sensor listener is registered in
 * onResume and removed in onPause, and onCreate must run first because it sets up the sensor
 * manager, preferences and interpolator that the view code uses.
 */
package pl.dorvirel.barometr;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import pl.dorvirel.barometr.barometer.views.BarometerArrow;
import pl.dorvirel.barometr.barometer.views.MyBarometerSecondArrow;
import pl.dorvirel.barometr.barometer.views.MyBarometerWheel;

public class HygrometerFragment extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

	private Context context;
	private SensorManager mSensorManager;
	/**
	 * Holds the default relative-humidity sensor looked up in onCreate.
	 */
	private Sensor mHumiditySensor;
	private BarometerArrow arrow;
	private MyBarometerSecondArrow marker;
	private MyBarometerWheel mBarometerWheel;
	private TextSwitcher mSwitcher;
	private Interpolator accelerateInterpolator;
	/**
	 * Time of the last accepted reading, in whole seconds of sensor time; it throttles updates.
	 */
	private long lasttimestamp;
	private long timestamp;
	/**
	 * End angle of the last main-arrow animation, used as the start of the next one so the arrow
	 * turns on from where it stopped.
	 */
	private long currRot;
	/**
	 * End angle of the last marker animation, serving the same purpose for the second arrow.
	 */
	private long secondArrowCurrRot;
	private SharedPreferences prefManager;
	private final String SAVED_HUMIDITY = "savedHigrometerRotation";
	/**
	 * Latest accepted reading, truncated to a whole percent; the menu also saves this value.
	 */
	private float humidity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		prefManager = PreferenceManager.getDefaultSharedPreferences(context);
		prefManager.registerOnSharedPreferenceChangeListener(this);
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mHumiditySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		accelerateInterpolator = AnimationUtils.loadInterpolator(context,
				android.R.anim.accelerate_interpolator);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each new view starts from angle 0, and a lasttimestamp of 0 lets the first sensor event
		// through at once.
		secondArrowCurrRot = currRot = lasttimestamp = 0;
		View view = inflater.inflate(R.layout.fragment_barometer, container,
				false);
		mSwitcher = (TextSwitcher) view.findViewById(R.id.textSwitcher1);
		final int color = getResources().getColor(
				android.R.color.holo_blue_dark);
		mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				TextView t = new TextView(context);
				t.setTextSize(50);
				t.setTextColor(color);
				return t;
			}
		});
		Animation in = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		in.setDuration(1000);
		Animation out = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);
		out.setDuration(1000);
		mSwitcher.setInAnimation(in);
		mSwitcher.setOutAnimation(out);
		arrow = (BarometerArrow) view.findViewById(R.id.myArrow);
		arrow.setColor(color);
		mBarometerWheel = (MyBarometerWheel) view
				.findViewById(R.id.myBarometerWheel);
		mBarometerWheel.setColor(color, color);
		mBarometerWheel.setMinAndRange(0, 100, 0, 10);
		mBarometerWheel.setUnitsString("%");
		mSwitcher.setText("0%");
		marker = (MyBarometerSecondArrow) view.findViewById(R.id.mySecondArrow1);
		marker.setColor(Integer.parseInt(prefManager.getString("colorSecondArrow", "-65536")));
		// Both arrows get a fixed base rotation of 36 degrees; the animated angles of 0..288 are
		// applied on top of it.
		arrow.setRotation(36);
		marker.setRotation(36);
		// Moves the marker to the saved humidity as soon as the view exists.
		rotateSecondArrow(getSecondArrowRotation());
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mHumiditySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (prefManager != null) {
			prefManager.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_hygrometer, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.id.item_save_humidity:
			// Animates the marker to the current reading, then stores the humidity itself rather
			// than the angle; getSecondArrowRotation converts it back.
			rotateSecondArrow(getRotation());
			SharedPreferences.Editor editor = prefManager.edit();
			editor.putFloat(SAVED_HUMIDITY, humidity);
			editor.commit();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Nanoseconds are turned into whole seconds, for example 12,345,678,901,234 ns becomes
		// 12,345 s.
		timestamp = event.timestamp/1000000000; 
		// A reading is accepted only when more than 5 seconds have passed since the last accepted
		// one, so at most one update happens in about six seconds.
		if (timestamp-lasttimestamp > 5){
			// The int cast truncates, so 45.9 becomes 45 before it is shown and used for the
			// angle.
			humidity = (int)event.values[0];
			mSwitcher.setText(String.format("%.0f", humidity)+"%");
			rotate();
			lasttimestamp = timestamp;
		}
	}

	private void rotate() {
		int degrees = getRotation();
		// Rotates about the arrow's centre; fillAfter keeps it at the end angle after the
		// animation finishes.
		RotateAnimation rotation = new RotateAnimation(currRot, degrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotation.setInterpolator(accelerateInterpolator);
		rotation.setDuration(1000);
		rotation.setFillAfter(true);
		currRot = degrees;
		arrow.startAnimation(rotation);
	}
	
	// 0..100 % maps onto 0..288 degrees of the dial
	private int getRotation(){
		// For example, 45% gives 129.6, which rounds to 130 degrees; readings outside 0..100 are
		// clamped to 0..288.
		int degrees = Math.round(humidity*2.88f);
		if (degrees > 288)
			degrees = 288;
		else if (degrees < 0)
			degrees = 0;
		return degrees;
	}
	
	private int getSecondArrowRotation(){
		// The saved humidity is mapped with the same 2.88 factor and clamping as the live reading.
		int degrees = Math.round(prefManager.getFloat(SAVED_HUMIDITY, 0.0f)*2.88f);
		if (degrees > 288)
			degrees = 288;
		else if (degrees < 0)
			degrees = 0;
		return degrees;
	}
	
	private void rotateSecondArrow(int degrees) {
		RotateAnimation rotation = new RotateAnimation(secondArrowCurrRot, degrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotation.setInterpolator(accelerateInterpolator);
		rotation.setDuration(1000);
		rotation.setFillAfter(true);
		marker.startAnimation(rotation);
		// Records the end angle so the next marker animation starts from it.
		secondArrowCurrRot = degrees;
	}

}
