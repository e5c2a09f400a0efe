/*
 * Shows a barometer screen: an animated needle and a large fading text readout follow a pressure
 * stream from the injected PressureSensor, while a second marker points at a pressure the user
 * saved. onCreate injects the sensor and reads preferences, onCreateView builds the dial and sets
 * the scale, and onResume and onPause subscribe to and unsubscribe from the stream. Each reading
 * gets the stored correction added, is multiplied by the unit factor, and is mapped to an angle
 * through min and degreeRatio, so setUnitsMinAndRange must run before any angle is computed.
 * Preference changes reach the registered listener and recolor or rescale the views in place, and
 * the menu opens other screens, saves the marker, exports CSV on a background task or clears
 * history.
 */
package pl.dorvirel.barometr.barometer.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import pl.dorvirel.barometr.ConfirmationDialogFragment;
import pl.dorvirel.barometr.ExportDialogFragment;
import pl.dorvirel.barometr.PressureSensor;
import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.app.BarometerApplication;
import pl.dorvirel.barometr.barometer.activities.CalibrationActivity;
import pl.dorvirel.barometr.barometer.activities.ChartActivity;
import pl.dorvirel.barometr.barometer.activities.PressureListActivity;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.barometer.views.BarometerArrow;
import pl.dorvirel.barometr.barometer.views.MyBarometerSecondArrow;
import pl.dorvirel.barometr.barometer.views.MyBarometerWheel;
import pl.dorvirel.barometr.utils.CsvExporter;
import pl.dorvirel.barometr.utils.Functions;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BarometerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private BarometerArrow arrow;
    /**
     * Angle in degrees at which the last needle animation ended; the next animation starts here,
     * so the needle moves on from where it is shown instead of jumping.
     */
    private long currRot;
    private TextSwitcher mSwitcher;
    private SharedPreferences prefManager;
    private boolean showBorders;
    private Context context;
    private MyBarometerSecondArrow pressureMarker;
    private Animation secondArrowAnimation;
    /**
     * Same role as currRot, for the saved-pressure marker.
     */
    private long secondArrowCurrRot;
    private boolean secondArrowEnabled;
    /**
     * min and range are in displayed units, not raw sensor values, because getRotation compares
     * pressure * units with min.
     */
    private float min;
    private float range;
    /**
     * Number of decimals in the text readout; 2, except for unit 5, where it is 3.
     */
    private int fractions;
    /**
     * Factor from sensor pressure to the displayed unit; it is 1 for units 1 and 4.
     */
    private float units;
    /**
     * Latest reading plus correction, still in sensor units; set on each stream event and saved by
     * the marker menu item.
     */
    private float pressure;
    private MyBarometerWheel mBarometerWheel;
    /**
     * Preference key for the pressure the marker points at; onOptionsItemSelected writes it and
     * getSecondArrowRotation reads it.
     */
    private final String SAVED_PRESSURE = "savedRotationNew";
    private RelativeLayout textLayout, wheelLayout;
    private Interpolator accelerateInterpolator;
    /**
     * Degrees of rotation per displayed unit; the scale covers 80% of a circle, 288 degrees, so
     * range 160 gives 288 / 160 = 1.8.
     */
    private float degreeRatio;
    /**
     * Offset added to every raw reading, kept in step with the "correctionNew" preference.
     */
    private float correction;
    private String unitsString;


    /**
     * The scoped graph's inject call in onCreate fills this, and it is first read when onResume
     * subscribes.
     */
    @Inject
    PressureSensor mPressureSensor;

    private Subscription mPressureSubscription;




    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the Context for preferences, resources, toasts and
        // intents throughout the fragment.
        context = getActivity();

        ((BarometerApplication) getActivity().getApplication()).createScopedGraph(new BarometerFragmentModule())
                .inject(this);

        // The listener stays registered until onDestroy, so preference changes also reach this
        // fragment while it is paused, and its handlers touch views created in onCreateView.
        prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        prefManager.registerOnSharedPreferenceChangeListener(this);
        secondArrowEnabled = prefManager.getBoolean("secondArrowEnabled", true);
        showBorders = prefManager.getBoolean("barometerShowBorders", false);
        // Read here and again on every preference change, so a calibration saved elsewhere applies
        // to the next reading.
        correction = prefManager.getFloat("correctionNew", 0.0f);

        // Shared by rotate and rotateSecondArrow, so a new animation does not reload the
        // interpolator.
        accelerateInterpolator = AnimationUtils.loadInterpolator(context,
                android.R.anim.accelerate_interpolator);

        // Without this call onCreateOptionsMenu would not be used for this fragment.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_barometer, container, false);

        wheelLayout = (RelativeLayout) view.findViewById(R.id.barometerWheelLayout);
        textLayout = (RelativeLayout) view.findViewById(R.id.barometerTextLayout);

        // Borders are applied only when enabled; otherwise the layouts keep the backgrounds from
        // the layout file.
        if (showBorders) {
            setBorderColor(Functions.getIntColorFromPrefs("barometerBordersColor", "#0099cc", prefManager));
        }

        mSwitcher = (TextSwitcher) view.findViewById(R.id.textSwitcher1);

        // Set animations on the TextSwitcher
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        in.setDuration(1000);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        out.setDuration(1000);
        mSwitcher.setInAnimation(in);
        mSwitcher.setOutAnimation(out);

        arrow = (BarometerArrow) view.findViewById(R.id.myArrow);
        mBarometerWheel = (MyBarometerWheel) view.findViewById(R.id.myBarometerWheel);
        // Must run after mSwitcher, arrow and mBarometerWheel are found, since setColors touches
        // all three and installs the view factory that the setText call below needs.
        setColors(Functions.getIntColorFromPrefs("barometerBaseColor", "#0099cc", prefManager),
                Functions.getIntColorFromPrefs("barometerTextColor", "#0099cc", prefManager),
                Functions.getIntColorFromPrefs("barometerNeedleColor", "#0099cc", prefManager));



        // Computes min, range, units, fractions, unitsString and degreeRatio; the placeholder text
        // and the marker angle below depend on them.
        setUnitsMinAndRange();

        mSwitcher.setText("000.00 " + unitsString);

        pressureMarker = (MyBarometerSecondArrow) view.findViewById(R.id.mySecondArrow1);
        setMarkerColor(Functions.getIntColorFromPrefs("barometerMarkerColor", "#FF0000", prefManager));
        int degrees = getSecondArrowRotation();
        // The animation ends at degrees - 360, one full turn back, which shows the same angle as
        // degrees, so storing degrees in secondArrowCurrRot keeps the next marker move starting at
        // the shown angle. With degrees 144 the marker spins from 0 to -216, which looks like 144.
        secondArrowAnimation = new RotateAnimation(secondArrowCurrRot, degrees -360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        secondArrowAnimation.setInterpolator(AnimationUtils.loadInterpolator(context,
                android.R.anim.accelerate_interpolator));
        secondArrowAnimation.setDuration(1200);
        // The 300 ms offset and fill-after let the marker sweep into place after the screen
        // appears and stay there afterwards.
        secondArrowAnimation.setStartOffset(300);
        secondArrowAnimation.setFillAfter(true);
        pressureMarker.startAnimation(secondArrowAnimation);
        secondArrowCurrRot = degrees;

        // The marker is hidden rather than skipped, so it still exists for
        // onSharedPreferenceChanged, which can restart its animation.
        if(!secondArrowEnabled) {
            pressureMarker.setVisibility(View.GONE);
        }
        // This view rotation adds to every animation angle, so angle 0 shows at 36 degrees and the
        // 288-degree scale ends at 324, leaving 36 + 36 = 72 degrees unused.
        arrow.setRotation(36);
        pressureMarker.setRotation(36);

        return view;
    }



    @Override public void onResume() {
        super.onResume();
        // Subscribe to updates
        mPressureSubscription = subscribePressure();
    }

    /**
     * Only the first reading in each one-second window passes, and delivery moves to the main
     * thread because the callback changes views.
     */
    private Subscription subscribePressure() {
        return mPressureSensor.getPressureSensor()
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Float>() {
                    @Override public void call(final Float aFloat) {
                        // pressure stays in sensor units and only the text is scaled: with
                        // correction 2, reading 1013.25, factor 1 and 2 fractions, the text is
                        // "1015.25 " followed by unitsString.
                        pressure = aFloat + correction;
                        mSwitcher.setText(String.format("%." + fractions + "f " + unitsString, pressure * units));
                        rotate();
                    }
                }, new Action1<Throwable>() {

                    // Any stream error ends this subscription and shows the dialog tagged
                    // "unsupporteddevice"; onDialogPositiveClick matches that same string and
                    // finishes the activity.
                    @Override public void call(final Throwable throwable) {
                        // Sensor stream failed, e.g. the device has no pressure sensor
                        DialogFragment newFragment = new ConfirmationDialogFragment();
                        newFragment.show(getActivity().getFragmentManager(), "unsupporteddevice");
                    }
                });
    }

    @Override public void onPause() {
        super.onPause();
        // Pairs with onResume so updates stop while the fragment is not in the foreground;
        // onResume has always assigned mPressureSubscription by then.
        mPressureSubscription.unsubscribe();
    }

    @Override public void onDestroy() {
        // The null check covers a fragment whose prefManager was never assigned.
        if (prefManager != null) {
            prefManager.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_barometer, menu);
        MenuItem item = menu.findItem(R.id.item_saved_pressure1);
        // The saved-pressure item needs the marker, so it is hidden and disabled when the marker
        // is off; this is checked when the menu is built.
        if (!secondArrowEnabled) {
            item.setEnabled(false).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_charts1:
                startActivity(new Intent(context, ChartActivity.class));
                handled = true;
                break;
            case R.id.item_saved_pressure1:
                // The marker moves to the needle's current angle and the corrected pressure is
                // saved in sensor units, so getSecondArrowRotation can re-aim it on any unit
                // scale; commit writes synchronously.
                rotateSecondArrow(getRotation());
                SharedPreferences.Editor editor = prefManager.edit();
                editor.putFloat(SAVED_PRESSURE, pressure);
                editor.commit();
                handled = true;
                break;
            case R.id.menu_item_export_data1:
                // Open a dialog to get filename to export data to
                DialogFragment exportDataDialog = new ExportDialogFragment();
                // The chosen filename comes back through onExportDialogPositiveClick.
                exportDataDialog.show(getActivity().getFragmentManager(), "BarometerFragment");
                handled = true;
                break;
            case R.id.menu_calibration1:
                startActivity(new Intent(context, CalibrationActivity.class));
                handled = true;
                break;
            case R.id.menu_delete_history1:
                DialogFragment newFragment = new ConfirmationDialogFragment();
                newFragment.show(getActivity().getFragmentManager(), "deletehistory");
                handled = true;
                break;
            case R.id.menu_pressure_list:
                startActivity(new Intent(context, PressureListActivity.class));
            default:
                break;
        }
        return handled;
    }

    /**
     * Receives the tag of the confirmed dialog: "unsupporteddevice" closes the activity,
     * "deletehistory" deletes at PressureProvider.CONTENT_URI with no selection, and other strings
     * do nothing.
     */
    public void onDialogPositiveClick(String message) {
        if (message.equals("unsupporteddevice")) {
            getActivity().finish();
        } else if (message.equals("deletehistory")) {
            context.getContentResolver().delete(PressureProvider.CONTENT_URI, null, null);
        }

    }

    /**
     * Runs the export on an AsyncTask so file writing stays off the main thread; the message is
     * the filename, possibly empty.
     */
    public void onExportDialogPositiveClick(String message) {
        ExportDataTask task = new ExportDataTask(message);
        task.execute();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Read before the key checks, so correction is current whatever key changed.
        correction = prefManager.getFloat("correctionNew", 0.0f);
        // & and | do not short-circuit, so every operand is evaluated, with the same outcome as &&
        // and ||. This branch runs only while the marker is enabled: it recolors the marker and
        // replays its last animation.
        if (key.equals("barometerMarkerColor") & prefManager.getBoolean("secondArrowEnabled", true)) {
            setMarkerColor(Functions.getIntColorFromPrefs("barometerMarkerColor", "#FF0000", prefManager));
            pressureMarker.startAnimation(secondArrowAnimation);
            secondArrowEnabled = true;
        } else if (key.equals("units") | key.equals("minValue") | key.equals("wheelRange") | key.equals("wheelRangeCustom")) {
            // Units or scale changed, so min, range and degreeRatio are recomputed and the marker
            // is re-aimed at the saved pressure; the needle catches up on the next reading through
            // rotate.
            setUnitsMinAndRange();
            rotateSecondArrow(getSecondArrowRotation());
        } else if (key.equals("correctionNew")) {
            correction = prefManager.getFloat("correctionNew", 0.0f);
        } else if (key.equals("barometerBaseColor") | key.equals("barometerTextColor") |key.equals("barometerNeedleColor")) {
            // setColors rebuilds the switcher's views, so the readout stays blank until the next
            // reading sets its text.
            setColors(Functions.getIntColorFromPrefs("barometerBaseColor", "#0099cc", prefManager),
                    Functions.getIntColorFromPrefs("barometerTextColor", "#0099cc", prefManager),
                    Functions.getIntColorFromPrefs("barometerNeedleColor", "#0099cc", prefManager));
         } else if (key.equals("barometerShowBorders") | key.equals("barometerBordersColor")) {
            showBorders = prefManager.getBoolean("barometerShowBorders", false);
            if (showBorders) {
                setBorderColor(Functions.getIntColorFromPrefs("barometerBordersColor", "#0099cc", prefManager));
            } else {
                disableBorders();
            }
        }
    }
    private void setColors(int baseColor, int textColor, int arrowColor) {
        mBarometerWheel.setColor(baseColor, textColor);
        arrow.setColor(arrowColor);
        // A ViewSwitcher holds at most two children and setFactory adds two new ones, so the old
        // views must be removed first.
        mSwitcher.removeAllViews();
        mSwitcher.setFactory(new Factory(textColor));
    }

    private void setMarkerColor(int color) {
        pressureMarker.setColor(color);
    }

    private void setBorderColor(int color) {
        // A Drawable keeps a single callback, so each layout gets its own instance, both tinted
        // with MULTIPLY in the same color.
        Drawable drawable1 = getResources().getDrawable(R.drawable.my_altimeter_border);
        drawable1.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Drawable drawable2 = getResources().getDrawable(R.drawable.my_altimeter_border);
        drawable2.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        textLayout.setBackgroundDrawable(drawable1);
        wheelLayout.setBackgroundDrawable(drawable2);
    }

    private void disableBorders() {
        // Clears the backgrounds that setBorderColor set.
        textLayout.setBackgroundDrawable(null);
        wheelLayout.setBackgroundDrawable(null);
    }

    /**
     * Supplies the switcher's TextViews in one color; setColors installs a new Factory on each
     * color change.
     */
    private class Factory implements ViewSwitcher.ViewFactory {
        private int color;

        public Factory(int color) {
            super();
            this.color = color;
        }

        public View makeView() {
            TextView t = new TextView(context);
            // The size is in scaled pixels, the unit setTextSize uses by default.
            t.setTextSize(50);
            t.setTextColor(color);
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            return t;
        }
    }

    private void setUnitsMinAndRange() {
        try {
            // "-1" is a sentinel meaning "use the unit's default min", replaced in the switch
            // below; an unparsable value becomes 0 with a toast, so it no longer matches -1 and
            // the scale starts at 0.
            min = Float.parseFloat(prefManager.getString("minValue", "-1"));
        } catch (NumberFormatException ex) {
            min = 0.0f;
            Toast toast = Toast.makeText(context, getResources().getString(R.string.invalid_min_barometer_value),
                    Toast.LENGTH_LONG);
            toast.show();
        }
        // 0 takes the custom range, 1 to 3 choose fixed ranges that double at each step, and any
        // other value leaves range as it was.
        int prefRange = Integer.parseInt(prefManager.getString("wheelRange", "3"));
        int decimals = 0;
        fractions = 2;
        // unitNumber is 1-based: unitNumber - 1 indexes the units string array, and unitNumber
        // itself selects a case below.
        final int unitNumber = Integer.parseInt(prefManager.getString("units", "1"));
        unitsString = context.getResources().getStringArray(R.array.settings_pressure_units)[unitNumber - 1];
        mBarometerWheel.setUnitsString(unitsString);
        // Each case sets a default min, the factor units, the wheel label decimals and the range,
        // all in the displayed unit; cases 1 and 4 are identical.
        switch (unitNumber) {
            case 1:
                if (min == -1)
                    min = 920f;
                units = 1.00f;
                switch (prefRange) {
                    case 0:
                        try {
                            range = Float.parseFloat(prefManager.getString("wheelRangeCustom", "160"));
                        } catch (NumberFormatException ex) {
                            range = 160f;
                        }
                        break;
                    case 1:
                        range = 40f;
                        break;
                    case 2:
                        range = 80f;
                        break;
                    case 3:
                        range = 160f;
                        break;
                }
                break;
            case 2:
                if (min == -1)
                    min = 690f;
                units = 0.75f;
                switch (prefRange) {
                    case 0:
                        try {
                            range = Float.parseFloat(prefManager.getString("wheelRangeCustom", "160"));
                        } catch (NumberFormatException ex) {
                            range = 160f;
                        }
                        break;
                    case 1:
                        range = 40f;
                        break;
                    case 2:
                        range = 80f;
                        break;
                    case 3:
                        range = 160f;
                        break;
                }
                break;
            case 3:
                if (min == -1)
                    min = 26f;
                units = 0.0295f;
                // Only cases 3 and 5 show decimals on the wheel, and only case 5 adds a third
                // digit to the readout.
                decimals = 2;
                switch (prefRange) {
                    case 0:
                        try {
                            range = Float.parseFloat(prefManager.getString("wheelRangeCustom", "8"));
                        } catch (NumberFormatException ex) {
                            range = 8f;
                        }
                        break;
                    case 1:
                        range = 2f;
                        break;
                    case 2:
                        range = 4f;
                        break;
                    case 3:
                        range = 8f;
                        break;
                }
                break;
            case 4:
                if (min == -1)
                    min = 920f;
                units = 1.00f;
                switch (prefRange) {
                    case 0:
                        try {
                            range = Float.parseFloat(prefManager.getString("wheelRangeCustom", "160"));
                        } catch (NumberFormatException ex) {
                            range = 160f;
                        }
                        break;
                    case 1:
                        range = 40f;
                        break;
                    case 2:
                        range = 80f;
                        break;
                    case 3:
                        range = 160f;
                        break;
                }
                break;
            case 5:
                if (min == -1)
                    min = 0.92f;
                units = 0.0009869f;
                decimals = 3;
                fractions = 3;
                switch (prefRange) {
                    case 0:
                        try {
                            range = Float.parseFloat(prefManager.getString("wheelRangeCustom", "0.160"));
                        } catch (NumberFormatException ex) {
                            range = 0.16f;
                        }
                        break;
                    case 1:
                        range = 0.04f;
                        break;
                    case 2:
                        range = 0.08f;
                        break;
                    case 3:
                        range = 0.16f;
                        break;
                }
                break;
        }
        mBarometerWheel.setMinAndRange(min, range, decimals, 8);
        // 0.8 of a full turn, 288 degrees, spread over range; case 3 with range 8 gives 36 degrees
        // per displayed unit.
        degreeRatio = (1 - 0.2f) * 360 / range;
    }

    private int getSecondArrowRotation() {
        // This local shadows the field; with nothing saved it falls back to 890 in sensor units.
        // With unit 1, min 920 and range 160: (890 - 920) * 1.8 = -54, clamped to 0.
        float pressure = prefManager.getFloat(SAVED_PRESSURE, 890f);
        int degrees = Math.round((pressure * units - min) * degreeRatio);

        // Clamping keeps the marker within the 288-degree scale.
        if (degrees > 288) {
            degrees = 288;
        } else if (degrees < 0) {
            degrees = 0;
        }
        return degrees;
    }

    private int getRotation() {
        // Same mapping for the live reading: pressure 1000 with unit 1, min 920 and range 160
        // gives 80 * 1.8 = 144 degrees, the middle of the scale.
        int degrees = Math.round((pressure * units - min) * degreeRatio);

        if (degrees > 288) {
            degrees = 288;
        } else if (degrees < 0) {
            degrees = 0;
        }
        return degrees;
    }

    private void rotate() {
        int degrees = getRotation();

        // Pivots at the view's center; fill-after holds the needle at the end angle, and storing
        // currRot lets the next reading animate from there.
        Animation rotateAnimation = new RotateAnimation(currRot, degrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(accelerateInterpolator);

        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(true);
        currRot = degrees;
        arrow.startAnimation(rotateAnimation);
    }

    private void rotateSecondArrow(int degrees) {
        // Replaces secondArrowAnimation, so a later marker color change replays this latest move
        // rather than the first sweep.
        secondArrowAnimation = new RotateAnimation(secondArrowCurrRot, degrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        secondArrowAnimation.setInterpolator(accelerateInterpolator);
        secondArrowAnimation.setDuration(1000);
        secondArrowAnimation.setFillAfter(true);
        pressureMarker.startAnimation(secondArrowAnimation);
        secondArrowCurrRot = degrees;
    }

    /**
     * Exports on a worker thread and reports the CsvExporter status code on the main thread as a
     * toast.
     */
    private class ExportDataTask extends AsyncTask<String, Void, Integer> {
        private String filename;

        public ExportDataTask(String filename) {
            this.filename = filename;
        }

        @Override protected Integer doInBackground(String... params) {
            CsvExporter csvExporter = new CsvExporter(context);
            // Returns one of the CsvExporter status codes matched in onPostExecute.
            return csvExporter.exportPressure(filename);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A code that no case matches leaves the message empty, and the toast is still shown.
            String resultMessage = "";
            switch (result) {
                case CsvExporter.SUCCESFULLY_SAVED:
                    // successfully exported; an empty name was saved under the folder name
                    String folder = context.getString(R.string.folder_name);
                    // With filename "data", the message ends with the folder name followed by
                    // "/data.csv".
                    resultMessage = context.getString(R.string.toast_saved_successfully) + " " + folder
                            + "/" + (filename.equals("") ? folder : filename) + ".csv";
                    break;
                case CsvExporter.EXTERNALSTORAGENOTAVAILABLE:
                    resultMessage = context.getString(R.string.external_storage_not_available);
                    break;
                case CsvExporter.EXPORTINGFAILED:
                    resultMessage = context.getString(R.string.error);
                    break;
                case CsvExporter.NODATATOEXPORT:
                    resultMessage = context.getString(R.string.no_data_to_export);
                    break;
            }
            Toast toast = Toast.makeText(context, resultMessage, Toast.LENGTH_LONG);
            toast.show();

        }

    }
}
