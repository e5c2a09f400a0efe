/*
 * Passes home-screen widget events on to PressureService. Both a regular update and an options or
 * size change start the service with the refresh-widget action, and the service does the
 * redrawing. Neither widget ids nor new options are sent along.
 */
package pl.dorvirel.barometr.barometer.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.dorvirel.barometr.barometer.services.PressureService;

public class PressureAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        Intent serviceIntent = new Intent(context.getApplicationContext(),
                PressureService.class);
        serviceIntent.setAction(PressureService.ACTION_REFRESHWIDGET);
        context.startService(serviceIntent);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // One request covers every widget instance; the ids array is not used.
        Intent i = new Intent(context.getApplicationContext(),
                PressureService.class);
        i.setAction(PressureService.ACTION_REFRESHWIDGET);
        context.startService(i);
    }


}
