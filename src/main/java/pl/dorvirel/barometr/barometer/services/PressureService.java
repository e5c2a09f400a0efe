/*
 * Takes one barometer reading per start and shows it on every home-screen widget, optionally also
 * saving it to the pressure provider. A start with ACTION_UPDATE or ACTION_REFRESHWIDGET holds a
 * partial wake lock and registers for pressure events. The first event schedules a stop one second
 * later, and the latest value seen by then is used. That stop applies the user's correction,
 * inserts a row only for ACTION_UPDATE, and redraws each widget with value, unit and trend arrow.
 * It then releases the lock and stops the service. getTrend is static so it can classify the
 * newest saved rows from any cursor ordered newest first.
 */
package pl.dorvirel.barometr.barometer.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import pl.dorvirel.barometr.MainActivity;
import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.activities.ChartActivity;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.barometer.widgets.PressureAppWidgetProvider;
import pl.dorvirel.barometr.utils.UnitGetter;

public class PressureService extends Service implements SensorEventListener {
    /**
     * Values returned by getTrend; refreshWidget maps them to an up, down or right-pointing arrow.
     */
    public static final int UPTREND = 1, DOWNTREND = 2, HORIZONTALTREND = 3;
    /**
     * Broadcast after a new row is stored, so listeners can reload their data.
     */
    public static final String ACTION_REFRESHFILTER = "pl.dorvirel.barometr.refresh";
    public static final String ACTION_REFRESHWIDGET = "pl.dorvirel.barometr.refreshWidget";
    public static final String ACTION_UPDATE = "pl.dorvirel.barometr.update";
    private static final String TAG = "PressureService";
    /**
     * Milliseconds between the first sensor event and stopRecording; readings in that window
     * overwrite each other.
     */
    private static final long DELAY = 1000;
    private PowerManager.WakeLock mWakeLock;
    private SensorManager mSensorManager;
    private Sensor mPressureSensor;
    /**
     * pressure holds the last raw reading until stopRecording adds correction; units multiplies it
     * for display, and correction is an additive offset, both taken from UnitGetter.
     */
    private float pressure = 0, units, correction;
    private Handler mHandler;
    private int decimals;
    /**
     * scheduledTask makes only the first sensor event post a stop; insertToDatabase is set per
     * start command to choose between saving and only redrawing.
     */
    private boolean useWakeLock, scheduledTask = false, insertToDatabase = true;
    private String textHpa;

    @Override
    public void onCreate() {
        super.onCreate();
        // The partial wake lock keeps the CPU running while the service waits for a sensor event
        // with the screen off.
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mHandler = new Handler();
        // Read once per service instance; acquireWakeLock and releaseWakeLock both check it, so
        // turning it off skips the lock entirely.
        useWakeLock = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pressure_service_wake_locks_enabled", true);
        UnitGetter.Units unitSettings = UnitGetter.getUnits(this);
        units = unitSettings.units;
        decimals = unitSettings.decimals;
        textHpa = unitSettings.unitsString;
        correction = unitSettings.correction;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start commands, so binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // With no action, or a device without a pressure sensor, nothing is recorded and the
        // service ends at once.
        if (action == null) stopSelf();
        else if (mPressureSensor == null) stopSelf();
        else switch (action) {
                case ACTION_UPDATE:
                    insertToDatabase = true;
                    startRecording();
                    break;
                case ACTION_REFRESHWIDGET:
                    insertToDatabase = false;
                    startRecording();
                    break;

                default:
                    stopSelf();
                    break;
            }
        // The system redelivers the last intent if the process is killed before stopSelf, so the
        // reading is retried.
        return Service.START_REDELIVER_INTENT;
    }

    private void startRecording() {
        acquireWakeLock();
        // If registration fails no event will ever arrive to schedule the stop, so the lock is
        // released and the service stopped here instead.
        boolean registered = mSensorManager.registerListener(this, mPressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (!registered) {
            releaseWakeLock();
            stopSelf();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first value of the event is used; later events in the delay window replace it.
        pressure = event.values[0];
        // if task is not scheduled yet, schedule it
        if (!scheduledTask) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        stopRecording();
                }
            }, DELAY);
            // The flag is never cleared in this class, so one service instance schedules at most
            // one stop.
            scheduledTask = true;
        }
    }

    private void stopRecording() {
        // Unregistering first stops further events from changing pressure while it is corrected
        // and stored.
        mSensorManager.unregisterListener(this, mPressureSensor);
        // The correction is added to the field itself, so the stored row and the widget text both
        // show the corrected value.
        pressure += correction;
        if (insertToDatabase) {
            ContentValues values = new ContentValues();
            values.put("pressure", pressure);
            values.put("date", System.currentTimeMillis());
            // The row is inserted before refreshWidget so its query already sees this reading when
            // computing the trend.
            getContentResolver().insert(PressureProvider.CONTENT_URI, values);
            sendBroadcast(new Intent(ACTION_REFRESHFILTER));
        }
        refreshWidget();
        // Released only after the widget update, so the lock covers the database and widget work.
        releaseWakeLock();
        stopSelf();
    }

    private void acquireWakeLock() {
        // The isHeld check keeps repeated starts from stacking acquisitions on the same lock.
        if (useWakeLock && mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (useWakeLock && mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void refreshWidget() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final ComponentName thisWidget = new ComponentName(this, PressureAppWidgetProvider.class);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // i is first the row limit of the query and is reused later as the number of decimal
        // places.
        int i = 30;
        // get database to display arrow, if there's no arrow that means no data to compare pressure
        final Cursor cursor = getContentResolver().query(PressureProvider.CONTENT_URI, null, null, null, "date DESC LIMIT " + i);
        int sizePressureText, sizeTextHpa, sizeArrowUp, sizeArrowHorizontal;
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        // Declared outside the loop, so a click action that sets nothing keeps the intent built
        // for the previous widget, or null for the first.
        Intent resultIntent = null;
        PendingIntent resultPendingIntent = null;


        // updating each widget
        for (int widgetId : allWidgetIds) {
            String textPressure = "";
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.pressure_widget_layout);
            int backGroundColor;
            int widgetWidth = 0;
            int textColor;
            String textArrowUp = "", textArrowHorizontal = "";


            //getting arrow
            if (cursor.moveToFirst() && cursor.getFloat(cursor.getColumnIndex("date")) > System.currentTimeMillis() - 18000000 & prefManager.getBoolean("refreshServiceOnOff", false)) {
                switch (getTrend(this, cursor)) {
                    case UPTREND:
                        textArrowUp = getResources().getString(R.string.arrow_up);
                        break;
                    case DOWNTREND:
                        textArrowUp = getResources().getString(R.string.arrow_down);
                        break;
                    case HORIZONTALTREND:
                        textArrowHorizontal = getResources().getString(R.string.arrow_right);
                        break;
                }
            }

            // depending on the widget size
            if (Build.VERSION.SDK_INT > 15) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            }
            if (widgetWidth > 220) {
                sizePressureText = 45;
                sizeTextHpa = 25;
                sizeArrowUp = 30;
                sizeArrowHorizontal = 31;
                // Precision is the widget accuracy setting plus the unit's own decimals; for
                // example "2" with decimals 0 gives "%.2f", so 1013.25 shows as 1013.25.
                i = Integer.valueOf(prefManager.getString("widget_pressure_accuracy", "2")) + decimals;
                textPressure = String.format("%." + i + "f", pressure * units);
            } else if (widgetWidth > 140) {
                sizePressureText = 30;
                sizeTextHpa = 14;
                sizeArrowUp = 21;
                sizeArrowHorizontal = 23;
                i = Integer.valueOf(prefManager.getString("widget_pressure_accuracy", "2")) + decimals;
                textPressure = String.format("%." + i + "f", pressure * units);
            } else {
                sizePressureText = 23;
                sizeTextHpa = 10;
                sizeArrowUp = 14;
                sizeArrowHorizontal = 17;
                textPressure = String.format("%." + decimals + "f", pressure * units);
                // for 4-digit number in hPa make text smaller
                if (Math.round(pressure * units) >= 1000 || textHpa.equals("inHg") || textHpa.equals("mmHg") || textHpa.equals("atm")) {
                    sizePressureText = 17;
                    sizeTextHpa = 8;
                    sizeArrowUp = 12;
                    sizeArrowHorizontal = 13;
                }
            }

            // 1 opens MainActivity and 2 opens ChartActivity, each with its parent back stack; 3
            // asks the widget provider to update all widgets.
            switch (Integer.parseInt(prefManager.getString("widgetClickAction", "1"))) {
                case 1:
                    resultIntent = new Intent(this, MainActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case 2:
                    resultIntent = new Intent(this, ChartActivity.class);
                    stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(ChartActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case 3:
                    // On click refresh widget
                    Intent intentUpdate = new Intent(this, PressureAppWidgetProvider.class);
                    intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                    // Targets every widget id, so tapping one widget refreshes all of them.
                    resultPendingIntent = PendingIntent.getBroadcast(this, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            try {
                textColor = Color.parseColor(prefManager.getString("widgetTextColor", "#0099cc"));
            } catch (IllegalArgumentException e) {
                // An unparsable color setting falls back to a fixed text color instead of failing
                // the update.
                textColor = 0xff0000ff;
            }
            String backGroundColorString = prefManager.getString("widgetBackgroundColor", "#000000");
            try {
                backGroundColor = Color.parseColor(backGroundColorString);
            } catch (IllegalArgumentException e) {
                backGroundColor = 0xff000000;
            }
            // "#0" cannot be parsed by Color.parseColor, so the black fallback is used and alpha 0
            // makes the background fully transparent. Any other value takes the alpha byte of the
            // parsed color, e.g. "#80000000" gives 128.
            int backgroundAlpha = (backGroundColorString.equals("#0")) ? 0 : Color.alpha(backGroundColor);
            // Set what intent fires at click
            remoteViews.setOnClickPendingIntent(R.id.widgetLayout, resultPendingIntent);
            // set up text and sizes
            setWidgetTextAndSize(remoteViews, textPressure, textArrowHorizontal, textArrowUp, textHpa, sizePressureText, sizeArrowHorizontal, sizeArrowUp, sizeTextHpa, backGroundColor, backgroundAlpha, textColor);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }// end updating each widget
        // closing cursor
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Sets the four text views through RemoteViews reflection calls, all with the same text color.
     * The background view is tinted with setColorFilter, and its transparency comes from setAlpha.
     */
    private void setWidgetTextAndSize(RemoteViews remoteViews, String textPressure, String textArrowHorizontal, String textArrowUp, String textHpa, int pressureTextSize, int arrowHorizontalSize, int arrowUpSize, int hpaSize, int backGroundColor, int backgroundAlpha, int textColor) {
        remoteViews.setTextViewText(R.id.widgetText, textPressure);
        // The plain setTextSize call takes the number as sp.
        remoteViews.setFloat(R.id.widgetText, "setTextSize", pressureTextSize);
        remoteViews.setTextViewText(R.id.widgetHpa, textHpa);
        remoteViews.setFloat(R.id.widgetHpa, "setTextSize", hpaSize);
        remoteViews.setTextViewText(R.id.widgetArrowRight, textArrowHorizontal);
        remoteViews.setFloat(R.id.widgetArrowRight, "setTextSize", arrowHorizontalSize);
        remoteViews.setTextViewText(R.id.widgetArrowVertical, textArrowUp);
        remoteViews.setFloat(R.id.widgetArrowVertical, "setTextSize", arrowUpSize);
        remoteViews.setInt(R.id.widgetBackground, "setColorFilter", backGroundColor);
        remoteViews.setInt(R.id.widgetBackground, "setAlpha", backgroundAlpha);
        remoteViews.setInt(R.id.widgetText, "setTextColor", textColor);
        remoteViews.setInt(R.id.widgetHpa, "setTextColor", textColor);
        remoteViews.setInt(R.id.widgetArrowRight, "setTextColor", textColor);
        remoteViews.setInt(R.id.widgetArrowVertical, "setTextColor", textColor);
    }

    public static int getTrend(Context context, Cursor cursor) {
        // The recording interval decides how many saved rows are compared and how far apart they
        // are; the default is one hour.
        long measureFrequency = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("refreshServiceFrequency", "3600000"));
        float pressurelast[];
        float difference_1_10, difference_1_20, difference_1_30, difference_2_20, difference_2_30, difference_3_30;
        int howMuchRowsRequired;
        int multiplyRows = 1;
        // Every 2 hours: the newest three rows cover four hours. Up needs both steps rising and a
        // total rise above 1, and down is the mirror case.
        if (measureFrequency == 2 * DateUtils.HOUR_IN_MILLIS) {
            howMuchRowsRequired = 3;
            if (cursor.getCount() >= howMuchRowsRequired) {
                cursor.moveToFirst();
                pressurelast = new float[howMuchRowsRequired];
                for (int i = 0; i < howMuchRowsRequired; i++) {
                    pressurelast[i] = cursor.getFloat(cursor.getColumnIndex("pressure"));
                    cursor.moveToNext();
                }
                difference_1_10 = pressurelast[0] - pressurelast[1];
                difference_2_20 = pressurelast[0] - pressurelast[2];
                difference_3_30 = pressurelast[1] - pressurelast[2];
                if ((difference_2_20 > 1) & (difference_1_10 > 0 & difference_3_30 > 0)) {
                    return UPTREND;
                } else if ((difference_2_20 < -1) & (difference_1_10 < 0 & difference_3_30 < 0)) {
                    return DOWNTREND;
                }
            }
        } else if (measureFrequency == 4 * DateUtils.HOUR_IN_MILLIS) {
            // Every 4 hours: only the newest two rows are compared, and a change above 1 in either
            // direction sets the trend.
            howMuchRowsRequired = 2;
            if (cursor.getCount() >= howMuchRowsRequired) {
                cursor.moveToFirst();
                pressurelast = new float[howMuchRowsRequired];
                for (int i = 0; i < howMuchRowsRequired; i++) {
                    pressurelast[i] = cursor.getFloat(cursor.getColumnIndex("pressure"));
                    cursor.moveToNext();
                }
                difference_1_10 = pressurelast[0] - pressurelast[1];
                if (difference_1_10 > 1) {
                    return UPTREND;
                } else if (difference_1_10 < -1) {
                    return DOWNTREND;
                }
            }
        } else if (measureFrequency == 15 * DateUtils.MINUTE_IN_MILLIS
                || measureFrequency == 30 * DateUtils.MINUTE_IN_MILLIS
                || measureFrequency == DateUtils.HOUR_IN_MILLIS) {
            if (measureFrequency == 15 * DateUtils.MINUTE_IN_MILLIS) {
                // multiplyRows is the number of rows per hour, so indices that are multiples of it
                // fall one hour apart.
                multiplyRows = 4;
            } else if (measureFrequency == 30 * DateUtils.MINUTE_IN_MILLIS) {
                multiplyRows = 2;
            }
            // Six hours of rows are required, e.g. 12 at 30 minutes, although at most index
            // 4×multiplyRows is read.
            howMuchRowsRequired = 6 * multiplyRows;
            if (howMuchRowsRequired <= cursor.getCount()) {
                cursor.moveToFirst();
                pressurelast = new float[howMuchRowsRequired];

                for (int i = 0; i < howMuchRowsRequired; i++) {
                    pressurelast[i] = cursor.getFloat(cursor.getColumnIndex("pressure"));
                    cursor.moveToNext();
                }
                // At 30 minutes (multiplyRows 2), these compare rows 0–2, 0–8, 0–6, 2–4 and 4–6:
                // the last hour, four hours, three hours, and the hour steps before it.
                difference_1_10 = pressurelast[0] - pressurelast[multiplyRows];
                difference_1_20 = pressurelast[0] - pressurelast[multiplyRows * 4];
                difference_1_30 = pressurelast[0] - pressurelast[multiplyRows * 3];
                difference_2_20 = pressurelast[multiplyRows] - pressurelast[multiplyRows * 2];
                difference_2_30 = pressurelast[multiplyRows * 2] - pressurelast[multiplyRows * 3];
                // Up needs each of three hourly steps rising plus either a three-hour rise above
                // 0.7 or a four-hour rise above 1.
                if (difference_1_10 > 0 && difference_2_20 > 0 && difference_2_30 > 0 && (difference_1_30 > 0.7 || difference_1_20 > 1)) {
                    return UPTREND;
                } else if (difference_1_10 < 0 && difference_2_20 < 0 & difference_2_30 < 0 && (difference_1_20 < -1 || difference_1_30 < -0.7)) {
                    return DOWNTREND;
                }
            }
        }


        // Reached for other intervals, too few rows, or changes below the thresholds, so missing
        // data shows as a flat trend.
        return HORIZONTALTREND;
    }

    /**
     * Accuracy changes are ignored; only the value matters for the single reading.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
