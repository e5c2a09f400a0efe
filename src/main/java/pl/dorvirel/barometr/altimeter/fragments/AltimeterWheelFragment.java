/*
 * Shows altitude as fading text and three animated needles on a dial, computed from a pressure
 * stream and a reference pressure (QNH) held in shared preferences. onCreate injects the sensor
 * and reads the settings. onCreateView binds the views and applies colours, units and needle
 * scales. onResume and onPause start and stop a subscription whose readings, plus an optional
 * calibration offset, drive setArrows. The reference can be nudged through an action mode or the
 * volume methods, set from the current reading, or downloaded for an ICAO code by a background
 * task, and each change is saved to the "qnh" preference. A preference listener keeps fields and
 * views in step with the settings.
 */
package pl.dorvirel.barometr.altimeter.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Gravity;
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
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import pl.dorvirel.barometr.ConfirmationDialogFragment;
import pl.dorvirel.barometr.PressureSensor;
import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.activities.AirportLocatorActivity;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordActivity;
import pl.dorvirel.barometr.altimeter.airportLocator.Airport;
import pl.dorvirel.barometr.altimeter.airportLocator.AirportLocator;
import pl.dorvirel.barometr.altimeter.views.AltimeterBigArrow;
import pl.dorvirel.barometr.altimeter.views.AltimeterMiddleArrow;
import pl.dorvirel.barometr.altimeter.views.AltimeterSmallArrow;
import pl.dorvirel.barometr.altimeter.views.AltimeterWheel;
import pl.dorvirel.barometr.altimeter.views.AltimeterWheelMiddle;
import pl.dorvirel.barometr.app.BarometerApplication;
import pl.dorvirel.barometr.utils.Functions;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AltimeterWheelFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActionMode.Callback {
    /**
     * Filled by the scoped graph in onCreate, which must happen before onResume subscribes to it.
     */
    @Inject
    PressureSensor mPressureSensor;

    private AltimeterWheel myWheel;
    private AltimeterBigArrow myBigArrow;
    private AltimeterMiddleArrow myMiddleArrow;
    private AltimeterSmallArrow mySmallArrow;
    private AltimeterWheelMiddle myWheelMiddle;
    private TextSwitcher mSwitcher;

    private Context context;
    private SharedPreferences prefManager;
    private RelativeLayout textLayout;
    private RelativeLayout wheelLayout;

    private MenuItem itemRefresh;
    /**
     * When true, the next reading reduces each needle angle to under one turn; resetArrows sets it
     * again.
     */
    private boolean firstTimeRotation = true;

    private float pressure;

    private Interpolator interpolator;
    private Subscription mPressureSubscription;

    /**
     * Target angles in degrees for the next animation; the Curr fields are the start angles the
     * next animation turns from.
     */
    private int smallRotation;
    private int middleRotation;
    private int bigRotation;
    private int smallCurrRotation;
    private int middleCurrRotation;
    private int bigCurrRotation;

    /**
     * Altitude, in the display unit, that moves each needle through one full 360-degree turn;
     * setOneTurns reads these from preferences.
     */
    private int bigOneTurn;
    private int middleOneTurn;
    private int smallOneTurn;

    private boolean useBarometerCalibration;
    private boolean showBorders;

    private final int NOCONNECTION = -1;
    private final int INVALIDQNH = -2;
    private final int ERROR = -3;

    /**
     * Reference pressure kept in hPa; pressureUnits only converts it for display.
     */
    private float p0 = 1013;
    private String unitsString = "";
    private float units = 1;
    /**
     * Factor from hPa to the display unit: 1 for hPa, 0.02953 for the other unit.
     */
    private float pressureUnits = 1;
    /**
     * Calibration offset added to every raw reading; it stays 0 while calibration is off.
     */
    private float correction = 0;
    private boolean isHPaUsed;

    public AltimeterWheelFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The sensor is injected here, before onResume uses it.
        context = getActivity();
        ((BarometerApplication) getActivity().getApplication())
                .createScopedGraph(new AltimeterWheelFragmentModule())
                .inject(this);
        prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered here and removed in onDestroy, so setting changes reach the fragment even
        // while it is paused.
        prefManager.registerOnSharedPreferenceChangeListener(this);
        p0 = prefManager.getFloat("qnh", 1013.0f);
        interpolator = AnimationUtils.loadInterpolator(context,
                android.R.anim.accelerate_interpolator);

        useBarometerCalibration = prefManager.getBoolean("useBarometerCalibration", true);
        showBorders = prefManager.getBoolean("altimeterShowBorders", true);
        if (useBarometerCalibration) {
            // When calibration is off, correction keeps its default of 0.
            correction = prefManager.getFloat("correctionNew", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_altimeter_wheel, container, false);
        mSwitcher = (TextSwitcher) view.findViewById(R.id.textSwitcherAltimeter);
        wheelLayout = (RelativeLayout) view.findViewById(R.id.altimeterWheelLayout);
        textLayout = (RelativeLayout) view.findViewById(R.id.altimeterTextLayout);
        if (showBorders) {
            setBorderColor(Functions.getIntColorFromPrefs("altimeterBordersColor", "#FFFFFF", prefManager));
        }

        Animation in = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        // The 900 ms fades match the needle animation length set in rotateAnimation.
        in.setDuration(900);
        Animation out = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_out);
        out.setDuration(900);
        mSwitcher.setInAnimation(in);
        mSwitcher.setOutAnimation(out);

        myWheel = (AltimeterWheel) view.findViewById(R.id.myAltimeterWheel1);
        myBigArrow = (AltimeterBigArrow) view.findViewById(R.id.myAltimeterBigArrow1);
        myMiddleArrow = (AltimeterMiddleArrow) view.findViewById(R.id.myAltimeterMiddleArrow1);
        mySmallArrow = (AltimeterSmallArrow) view.findViewById(R.id.myAltimeterSmallArrow1);
        myWheelMiddle = (AltimeterWheelMiddle) view.findViewById(R.id.myAltimeterWheelMiddle1);

        // Each new view starts its needles from zero, while firstTimeRotation decides whether the
        // first reading is reduced.
        smallRotation = 0;
        middleRotation = 0;
        bigRotation = 0;
        smallCurrRotation = 0;
        middleCurrRotation = 0;
        bigCurrRotation = 0;

        // setColors also installs the text factory, so it must run before the switcher is given
        // any text.
        setColors(Functions.getIntColorFromPrefs("altimeterBaseColor", "#FFFFFF", prefManager),
                Functions.getIntColorFromPrefs("altimeterTextColor", "#FFFFFF", prefManager),
                Functions.getIntColorFromPrefs("altimeterBigNeedleColor", "#FFFFFF", prefManager),
                Functions.getIntColorFromPrefs("altimeterMediumNeedleColor", "#C0C0C0", prefManager),
                Functions.getIntColorFromPrefs("altimeterSmallNeedleColor", "#FFFFFF", prefManager));

        // Order matters: setQNHOnWheel formats with isHPaUsed and pressureUnits, and
        // setUnitsNumberOnWheel reads smallOneTurn, which setOneTurns sets.
        setPressureUnit();

        setQNHOnWheel();
        setUnits();
        setOneTurns();

        setUnitsNumberOnWheel();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed on each resume and released in onPause, so readings arrive only while the
        // fragment is in the foreground.
        mPressureSubscription = subscribePressure();
    }

    private Subscription subscribePressure() {
        // Only the first reading in each one-second window is used and the rest are dropped.
        // Results move to the main thread because the callback updates views.
        return mPressureSensor.getPressureSensor()
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Float>() {
                    @Override
                    public void call(Float aFloat) {
                        // Adds the calibration offset, so every text and needle update uses the
                        // corrected value.
                        pressure = aFloat + correction;
                        setArrows();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any error from the sensor stream shows a confirmation dialog tagged
                        // "unsupporteddevice" on the activity's fragment manager.
                        DialogFragment dialog = new ConfirmationDialogFragment();
                        dialog.show(getActivity().getFragmentManager(), "unsupporteddevice");
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the subscribe in onResume.
        mPressureSubscription.unsubscribe();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        prefManager.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_altimeter_wheel, menu);
        itemRefresh = menu.findItem(R.id.item_altimeter_refresh);
        // Falls back to "epkk" when no code is stored and is shown upper-cased over two lines,
        // e.g. "QNH\nEPKK".
        String icao = prefManager.getString("altimeter_icao_code", "epkk").toUpperCase(Locale.getDefault()).trim();
        itemRefresh.setTitle("QNH\n" + icao);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.item_recording:
                startActivity(new Intent(getActivity(), AltimeterRecordActivity.class));
                break;
            case R.id.item_altimeter_refresh:
                // Starts a background download whose result replaces p0 only on success.
                new DownloadQNH().execute();
                break;
            case R.id.item_altimeter_fine_tune:
                // This fragment is the action mode callback, so its button clicks reach
                // onActionItemClicked.
                getActivity().startActionMode(this);
                break;
            case R.id.item_altimeter_airport_locator:
                startActivity(new Intent(getActivity(), AirportLocatorActivity.class));
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.item_altimeter_cont_plus_one: {
                // Steps are given in displayed units; increaseP0 scales them to hPa, and
                // onPrepareActionMode titles the buttons with the resulting step.
                increaseP0(1);
                break;
            }
            case R.id.item_altimeter_cont_minus_one: {
                decreaseP0(1);
                break;
            }
            case R.id.item_altimeter_cont_plus_point_one: {
                increaseP0(0.1f);
                break;
            }
            case R.id.item_altimeter_cont_minus_point_one: {
                decreaseP0(0.1f);
                break;
            }
            default: {
                // Returning false tells the action mode the item was not handled here.
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.fragment_altimeter_wheel_contextual_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // In hPa the buttons step by 1 and 0.1. In the other unit increaseP0 divides by an extra
        // ten, so the same buttons step by 0.1 and 0.01 of that unit.
        if (isHPaUsed) {
            menu.findItem(R.id.item_altimeter_cont_plus_one).setTitle("+1");
            menu.findItem(R.id.item_altimeter_cont_minus_one).setTitle("-1");
            menu.findItem(R.id.item_altimeter_cont_plus_point_one).setTitle("+0.1");
            menu.findItem(R.id.item_altimeter_cont_minus_point_one).setTitle("-0.1");
        } else {
            menu.findItem(R.id.item_altimeter_cont_plus_one).setTitle("+0.1");
            menu.findItem(R.id.item_altimeter_cont_minus_one).setTitle("-0.1");
            menu.findItem(R.id.item_altimeter_cont_plus_point_one).setTitle("+0.01");
            menu.findItem(R.id.item_altimeter_cont_minus_point_one).setTitle("-0.01");
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Each branch reloads only the values that depend on the changed key.
        if (key.equals("altimeter_units")) {
            setUnits();
        } else if (key.equals("altimeter_pressure_units")) {
            // The shown QNH depends on the pressure unit, so it is reformatted straight after.
            setPressureUnit();
            setQNHOnWheel();
        } else if (key.equals("altimeter_icao_code")) {
            String icao = prefManager.getString("altimeter_icao_code", "epkk").toUpperCase(Locale.getDefault()).trim();
            // The menu may not exist yet when this key changes.
            if (itemRefresh != null) {
                itemRefresh.setTitle("QNH\n" + icao);
            }
        } else if (key.equals("altimeter_big_hand_turn") || key.equals("altimeter_medium_hand_turn") ||
                key.equals("altimeter_small_hand_turn")) {
            // New scales change both the number printed on the dial and the needle angles, so the
            // needles re-normalise on the next reading.
            setOneTurns();
            setUnitsNumberOnWheel();
            resetArrows();
        } else if (key.equals("correctionNew") & useBarometerCalibration) {
            // The offset updates only while calibration is enabled.
            correction = prefManager.getFloat("correctionNew", 0);
            resetArrows();
        } else if (key.equals("useBarometerCalibration")) {
            useBarometerCalibration = prefManager.getBoolean("useBarometerCalibration", true);
            if (useBarometerCalibration) {
                correction = prefManager.getFloat("correctionNew", 0);
            } else {
                correction = 0;
            }
            resetArrows();
        } else if (key.equals("altimeterBaseColor") || key.equals("altimeterTextColor") || key.equals("altimeterBigNeedleColor") ||
                key.equals("altimeterMediumNeedleColor") || key.equals("altimeterSmallNeedleColor")) {
            setColors(Functions.getIntColorFromPrefs("altimeterBaseColor", "#FFFFFF", prefManager),
                    Functions.getIntColorFromPrefs("altimeterTextColor", "#FFFFFF", prefManager),
                    Functions.getIntColorFromPrefs("altimeterBigNeedleColor", "#FFFFFF", prefManager),
                    Functions.getIntColorFromPrefs("altimeterMediumNeedleColor", "#C0C0C0", prefManager),
                    Functions.getIntColorFromPrefs("altimeterSmallNeedleColor", "#FFFFFF", prefManager));
        } else if (key.equals("altimeterShowBorders") || key.equals("altimeterBordersColor")) {
            // Both keys re-read the show flag and then either recolour the borders or remove them.
            showBorders = prefManager.getBoolean("altimeterShowBorders", false);
            if (showBorders) {
                setBorderColor(Functions.getIntColorFromPrefs("altimeterBordersColor", "#FFFFFF", prefManager));
            } else {
                disableBorders();
            }
        } else if (key.equals("qnh")) {
            // A stored "qnh" change, including one from saveQNH, reloads p0 (1013 when absent) and
            // redraws the dial value.
            p0 = prefManager.getFloat("qnh", 1013.0f);
            setQNHOnWheel();
        }
    }

    /**
     * The base colour is also passed to the two long arrows as their second colour.
     */
    private void setColors(int base, int text, int bigArrowColor, int mediumArrowColor, int smallArrowColor) {
        myWheel.setColor(base, text);
        myBigArrow.setColor(bigArrowColor, base);
        myMiddleArrow.setColor(mediumArrowColor, base);
        mySmallArrow.setColor(smallArrowColor);
        myWheelMiddle.setColor(base);
        // A ViewSwitcher holds at most two children. The old text views are removed first so the
        // new factory can add two more in the text colour.
        mSwitcher.removeAllViews();
        mSwitcher.setFactory(new Factory(text));
    }

    private void setBorderColor(int color) {
        // Two separate drawables are needed because a Drawable instance keeps one set of bounds
        // and one callback, so it cannot serve two views.
        Drawable d1 = getResources().getDrawable(R.drawable.my_altimeter_border);
        // MULTIPLY tints the border image by the chosen colour.
        d1.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Drawable d2 = getResources().getDrawable(R.drawable.my_altimeter_border);
        d2.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        textLayout.setBackgroundDrawable(d1);
        wheelLayout.setBackgroundDrawable(d2);
    }

    private void disableBorders() {
        textLayout.setBackgroundDrawable(null);
        wheelLayout.setBackgroundDrawable(null);
    }

    private void setArrows() {
        // Altitude from the corrected pressure and the reference, scaled by units into the display
        // unit (3.28 for feet).
        float metres = Functions.getAltitude(pressure, p0) * units;
        // Shown rounded to whole units, e.g. "250m".
        mSwitcher.setText(String.format("%.0f", metres) + unitsString);

        // Example at 250 with turns of 100, 1000 and 10000. The small needle's raw angle is 900
        // and its whole turns make a diff of 720, so it animates to 180. The middle needle goes to
        // 90 and the big one to 9.
        if (firstTimeRotation) {
            int bigDiff = 0, middleDiff = 0, smallDiff = 0;
            int tempSmallRot = (int) ((metres / smallOneTurn) * 360f);
            // Below one turn, and for negative altitudes, no reduction is applied and the diff
            // stays 0.
            if (metres >= smallOneTurn) {
                smallDiff = (int) (((metres - (metres % smallOneTurn)) * 360) / smallOneTurn);
            }
            smallRotation = tempSmallRot - smallDiff;

            int tempMiddleRot = (int) ((metres / middleOneTurn) * 360f);
            if (metres >= middleOneTurn) {
                middleDiff = (int) (((metres - (metres % middleOneTurn)) * 360) / middleOneTurn);
            }
            middleRotation = tempMiddleRot - middleDiff;

            int tempBigRot = (int) ((metres / bigOneTurn) * 360f);
            if (metres >= bigOneTurn) {
                bigDiff = (int) (((metres - (metres % bigOneTurn)) * 360) / bigOneTurn);
            }
            bigRotation = tempBigRot - bigDiff;

            rotate();
            // Stored unreduced so the next ordinary update continues smoothly: at 260 it animates
            // from 900 to 936, which looks like 180 to 216.
            smallCurrRotation = tempSmallRot;
            middleCurrRotation = tempMiddleRot;
            bigCurrRotation = tempBigRot;
            firstTimeRotation = false;
        } else {
            // Later updates use the full angle with no reduction, so each animation turns the
            // needle through the actual altitude change since the last reading.
            smallRotation = (int) ((metres / smallOneTurn) * 360f);
            middleRotation = (int) ((metres / middleOneTurn) * 360f);
            bigRotation = (int) ((metres / bigOneTurn) * 360f);

            rotate();

            bigCurrRotation = bigRotation;
            middleCurrRotation = middleRotation;
            smallCurrRotation = smallRotation;
        }
    }

    private void rotate() {
        // Each animation starts at the stored current angle and ends at the target angle.
        myBigArrow.startAnimation(rotateAnimation(bigRotation, bigCurrRotation));
        myMiddleArrow.startAnimation(rotateAnimation(middleRotation, middleCurrRotation));
        mySmallArrow.startAnimation(rotateAnimation(smallRotation, smallCurrRotation));
    }

    private Animation rotateAnimation(int degrees, int currRot) {
        // The pivot sits at the centre of the arrow view.
        Animation rotate = new RotateAnimation(currRot,
                degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(interpolator);
        rotate.setDuration(900);
        // fillAfter holds the needle at its end angle after the animation stops, since the view
        // itself is never rotated.
        rotate.setFillAfter(true);
        return rotate;
    }

    private void setQNHOnWheel() {
        // Example: 1013 hPa shows "1013.0"; in the other unit it shows 1013 × 0.02953 as "29.91".
        int decimalPlaces = (isHPaUsed) ? 1 : 2;
        myWheel.setQNH(String.format("%." + decimalPlaces + "f", p0 * pressureUnits));
    }

    private void setUnitsNumberOnWheel() {
        // Uses integer division: a small turn of 100 prints "10", and values under 10 print "0".
        myWheel.setUnitsNumber(String.valueOf(smallOneTurn / 10));
    }

    private void saveQNH() {
        // commit writes synchronously and also triggers this fragment's "qnh" preference branch.
        prefManager.edit().putFloat("qnh", p0).commit();
    }

    private void increaseP0(float value) {
        // p0 stays in hPa. In hPa a step of 1 adds 1; otherwise the step is divided by 0.2953, so
        // 1 adds about 3.39 hPa, which is 0.1 in the displayed unit.
        p0 += value / ((isHPaUsed) ? pressureUnits : pressureUnits * 10);
        saveQNH();
        setQNHOnWheel();
    }

    private void decreaseP0(float value) {
        p0 -= value / ((isHPaUsed) ? pressureUnits : pressureUnits * 10);
        saveQNH();
        setQNHOnWheel();
    }

    private void makeToast(String string) {
        Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }

    /**
     * Public entry points: short presses move the reference by one button step, and a long press
     * up downloads it.
     */
    public void onShortVolumeUp() {
        increaseP0(1);

    }

    public void onShortVolumeDown() {
        decreaseP0(1);
    }

    public void onLongVolumeUp() {
        new DownloadQNH().execute();
    }

    public void onLongVolumeDown() {
        // Takes the latest corrected reading as the reference; before any reading, pressure still
        // holds 0.
        p0 = pressure;
        saveQNH();
        setQNHOnWheel();
    }

    private void setUnits() {
        // The preference is stored as a string: "1" selects metres and "2" feet. Any other value
        // keeps the previous unit and factor.
        switch (Integer.parseInt(prefManager.getString("altimeter_units", "1"))) {
            case 1:
                unitsString = "m";
                units = 1;
                myWheel.setUnits("METRES");
                break;
            case 2:
                unitsString = "ft";
                units = 3.28f;
                myWheel.setUnits("FEET");
                break;
        }
        // A unit change alters the angle scale, so the next reading re-normalises the needles.
        resetArrows();
    }

    /**
     * The TextSwitcher calls this to create its two text views, each in the given colour.
     */
    private class Factory implements ViewSwitcher.ViewFactory {
        private int color;

        public Factory(int color) {
            this.color = color;
        }

        /**
         * Large centred text, so each altitude swap fades in place.
         */
        public View makeView() {
            TextView t = new TextView(context);
            t.setTextSize(70);
            t.setTextColor(color);
            t.setGravity(Gravity.CENTER);
            return t;
        }
    }

    private class DownloadQNH extends AsyncTask<String, Void, qnhResult> {

        @Override
        protected void onPreExecute() {
            // Swaps the refresh item for a progress bar until onPostExecute, which requires
            // itemRefresh to exist from onCreateOptionsMenu.
            itemRefresh.setActionView(R.layout.progressbar);
            itemRefresh.expandActionView();
        }

        @Override
        protected qnhResult doInBackground(String... params) {
            qnhResult result = new qnhResult();
            // Starts as AIRPORT_NOT_FOUND, so a null lookup result keeps that error with a qnh of
            // 0.
            result.setError(QNH_ERRORS.AIRPORT_NOT_FOUND);
            result.setQnh(0f);
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // Without an active, connected network the lookup is skipped entirely.
            if (null == networkInfo || !networkInfo.isConnected()) {
                result.setError(QNH_ERRORS.NO_CONNECTION);
            } else {
                try {
                    // Runs off the main thread, so the blocking network call and XML parsing are
                    // allowed here.
                    Airport airport = AirportLocator.getLatestAirportConditionsForGivenICAO(prefManager.getString("altimeter_icao_code", "epkk").trim());
                    if (airport != null) {
                        result.setQnh(airport.getPressure());
                        result.setError(QNH_ERRORS.NO_ERROR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result.setError(QNH_ERRORS.OTHER_ERROR);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // An IllegalArgumentException is reported as an invalid QNH; every other
                    // failure is reported as a general error.
                    result.setError(QNH_ERRORS.INVALID_QNH);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    result.setError(QNH_ERRORS.OTHER_ERROR);
                } catch (SAXException e) {
                    e.printStackTrace();
                    result.setError(QNH_ERRORS.OTHER_ERROR);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setError(QNH_ERRORS.OTHER_ERROR);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(qnhResult result) {
            // Skipped once the fragment has no activity, since getString and the toast need one.
            if (getActivity() != null) {
                switch (result.getError()) {
                    case NO_ERROR: {
                        // Only a successful download changes p0; the new value is then shown and
                        // saved.
                        p0 = result.getQnh();
                        setQNHOnWheel();
                        saveQNH();
                        break;
                    }
                    case INVALID_QNH: {
                        makeToast(getString(R.string.invalid_qnh));
                        break;
                    }
                    case NO_CONNECTION: {
                        makeToast(getString(R.string.no_internet_connection));
                        break;
                    }
                    case AIRPORT_NOT_FOUND: {
                        makeToast(getString(R.string.airport_not_found));
                        break;
                    }
                    case OTHER_ERROR: {
                        makeToast(getString(R.string.error));
                        break;
                    }
                    default: {
                        makeToast(getString(R.string.error));
                        break;
                    }
                }
            }
            // Runs in every case, so the refresh item is always restored.
            itemRefresh.collapseActionView();
            itemRefresh.setActionView(null);
            super.onPostExecute(result);
        }

    }

    /**
     * Outcome of a download, chosen in doInBackground and turned into a message in onPostExecute.
     */
    private enum QNH_ERRORS {
        NO_ERROR, NO_CONNECTION, INVALID_QNH, AIRPORT_NOT_FOUND, OTHER_ERROR
    }

    /**
     * Carries the error and the downloaded pressure from the background thread to onPostExecute.
     */
    private class qnhResult {
        private QNH_ERRORS error;
        private float qnh;

        public QNH_ERRORS getError() {
            return error;
        }

        public void setError(QNH_ERRORS error) {
            this.error = error;
        }

        public float getQnh() {
            return qnh;
        }

        public void setQnh(float qnh) {
            this.qnh = qnh;
        }


    }

    private void setPressureUnit() {
        // "1" selects hPa with factor 1 and one decimal place, and "2" the other unit with factor
        // 0.02953 and two decimal places. Other values keep the previous setting.
        switch (Integer.parseInt(prefManager.getString("altimeter_pressure_units", "1"))) {
            case 1:
                pressureUnits = 1;
                isHPaUsed = true;
                break;
            case 2:
                pressureUnits = 0.02953f;

                isHPaUsed = false;
                break;
        }
    }

    private void setOneTurns() {
        // Stored as strings and parsed here, so a non-numeric value throws NumberFormatException.
        bigOneTurn = Integer.parseInt(prefManager.getString("altimeter_big_hand_turn", "10000"));
        middleOneTurn = Integer.parseInt(prefManager.getString("altimeter_medium_hand_turn", "1000"));
        smallOneTurn = Integer.parseInt(prefManager.getString("altimeter_small_hand_turn", "100"));
    }

    private void resetArrows() {
        // Does not move the needles itself; the next reading animates them from 0 to the reduced
        // angles.
        firstTimeRotation = true;
        bigCurrRotation = 0;
        middleCurrRotation = 0;
        smallCurrRotation = 0;
    }
}
