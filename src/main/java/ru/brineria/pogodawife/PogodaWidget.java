/*
 * Runs a home-screen weather widget that keeps each placed instance's city, last forecast and
 * update interval in the "widget_pref" preferences, under keys made of a name plus the widget id.
 * A one-shot alarm fires every minute with UPDATE_WIDGET_ACTION; onReceive redraws every instance
 * from its stored values and schedules the next minute, so the clock stays current without network
 * use. Each redraw also schedules or cancels that widget's own fetch alarm. A fetch broadcast,
 * sent by that alarm or by the renew button, shows the progress bar and starts FetchWeatherTask.
 * When the task succeeds, it stores the new values and calls updateWidget to draw them.
 */
package ru.brineria.pogodawife;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.brineria.pogodawife.activity.ConfigActivity;
import ru.brineria.pogodawife.model.Forecast;
import ru.brineria.pogodawife.network.HttpQuery;
import ru.brineria.pogodawife.util.MyUtils;

public class PogodaWidget extends AppWidgetProvider {

    /**
     * These three actions tell apart the minute redraw, a refresh by hand and a scheduled fetch
     * for one widget.
     */
    private static final String UPDATE_WIDGET_ACTION = "ru.brineria.pogodawife.intent.action.update_widget";
    private static final String UPDATE_WEATHER_ACTION = "ru.brineria.pogodawife.intent.action.update_weather";
    private static final String AUTO_UPDATE_WIDGET_ACTION = "ru.brineria.pogodawife.intent.action.auto_update_widget";

    /**
     * Each key prefix gets the widget id appended, so "widget_temperature" for widget 5 becomes
     * "widget_temperature5".
     */
    private static final String   WIDGET_TEMPERATURE = "widget_temperature";
    private static final String WIDGET_WEATHER_TYPE = "widget_weather_type";
    private static final String WIDGET_IMAGE_SUN = "widget_image_sun";
    private static final String WIDGET_IMAGE_CLOUD = "widget_image_cloud";
    private static final String WIDGET_TIME_UPDATE = "widget_time_update";

    /**
     * On boot, onReceive only redraws all widgets from stored values.
     */
    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Starts the minute redraw chain when the first instance of the widget is placed.
        setAlarm(context);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setAlarm(Context context) {
        // The long division drops the part of the current minute, which leaves Math.rint nothing
        // to round, and one minute is then added. For example, 125000 ms becomes 2 * 60000 + 60000
        // = 180000, the start of the next minute.
        long time = (long) Math.rint(System.currentTimeMillis()/(1000*60)) * 1000*60 + 1000*60;

        Intent intent = new Intent(context, PogodaWidget.class);
        intent.setAction(UPDATE_WIDGET_ACTION);
        // Request code 0 and this action make the PendingIntent equal to the one onDisabled
        // builds, so that call can cancel it.
        final PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before KitKat, set fires at the exact time. From KitKat on, set may be delayed, so
        // setExact is used to keep the clock on the minute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            am.set(AlarmManager.RTC_WAKEUP, time, pIntentAlarm);
        else
            am.setExact(AlarmManager.RTC_WAKEUP, time, pIntentAlarm);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Redraws from cached preferences only. New weather comes from the fetch actions.
        for (int widget_id : appWidgetIds) {
            updateWidget(context, appWidgetManager, widget_id);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Clears every per-widget key that this class or the city configuration stores for the
        // removed ids.
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        for (int widget_id : appWidgetIds) {
            editor.remove("widget_city_id" + widget_id);
            editor.remove("widget_city_title" + widget_id);
            editor.remove("widget_city_region" + widget_id);
            editor.remove("widget_number_update" + widget_id);

            editor.remove(WIDGET_TEMPERATURE + widget_id);
            editor.remove(WIDGET_WEATHER_TYPE + widget_id);
            editor.remove(WIDGET_IMAGE_SUN + widget_id);
            editor.remove(WIDGET_IMAGE_CLOUD + widget_id);
            editor.remove(WIDGET_TIME_UPDATE + widget_id);
        }
        // commit writes synchronously before the method returns.
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Must match the intent built in setAlarm (same component, action and request code 0), or
        // cancel will not find the minute alarm.
        Intent intent = new Intent(context, PogodaWidget.class);
        intent.setAction(UPDATE_WIDGET_ACTION);
        final PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntentAlarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every broadcast looks up all current instances of this provider.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        String action = intent.getAction();

        // The minute tick redraws everything and then sets the next one-shot alarm, which keeps
        // the chain going.
        if (action.equalsIgnoreCase(UPDATE_WIDGET_ACTION)) {
            onUpdate(context, appWidgetManager, appWidgetIds);
            setAlarm(context);
        }

        // Only the instance whose id is in the extra is refreshed. The default 0 is
        // AppWidgetManager.INVALID_APPWIDGET_ID, so a missing extra matches no widget.
        if (action.equalsIgnoreCase(UPDATE_WEATHER_ACTION) || action.equalsIgnoreCase(AUTO_UPDATE_WIDGET_ACTION)) {
            for (int widget_id : appWidgetIds)
                if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == widget_id) {
                    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_main);
                    // Shows the spinner in place of the renew button while the fetch runs.
                    // FetchWeatherTask.onPostExecute swaps them back.
                    view.setViewVisibility(R.id.progressBar, android.view.View.VISIBLE);
                    view.setViewVisibility(R.id.widgetRenewButton, android.view.View.INVISIBLE);
                    appWidgetManager.updateAppWidget(widget_id, view);

                    updateWeather(context, widget_id);
                }
        }

        if (action.equalsIgnoreCase(BOOT_ACTION)) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        }


    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        Log.d("ttt", "update id = " + widgetID);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        // This is an index into R.array.updateSettingsValues, and 0 turns scheduled fetches off.
        int widgetNumberUpdate = sp.getInt("widget_number_update" + widgetID, 0);

        // setting for web update
        Intent intent = new Intent(context, PogodaWidget.class);
        intent.setAction(AUTO_UPDATE_WIDGET_ACTION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent penIntent;

        if (widgetNumberUpdate != 0) {
            // Using the widget id as the request code gives each widget its own fetch alarm.
            // Setting it again on every redraw replaces the earlier alarm, because the
            // PendingIntent is equal.
            penIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);

            int timeUpdate = context.getResources().getIntArray(R.array.updateSettingsValues)[widgetNumberUpdate];
            // The long division rounds down to a whole number of intervals, and one more interval
            // is added. With an interval of 3600000 at time 7300000, this gives 2 + 1 = 3, so the
            // alarm fires at 10800000.
            long time =  (1 + (long) Math.rint(System.currentTimeMillis() / timeUpdate)) * timeUpdate ;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, penIntent);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, penIntent);

        } else {
            // This is built the same way as the scheduling branch, so cancel removes any fetch
            // alarm set before for this widget.
            penIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
            alarmManager.cancel(penIntent);
        }

        // setting for start config activity onClick widget
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        // A tap on the widget body opens ConfigActivity for this widget id.
        intent = new Intent(context, ConfigActivity.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

        PendingIntent pIntent = PendingIntent.getActivity(context, widgetID, intent, 0);
        widgetView.setOnClickPendingIntent(R.id.mainLinearLayout, pIntent);

        // setting for update weather by hand
        intent = new Intent(context, PogodaWidget.class);
        intent.setAction(UPDATE_WEATHER_ACTION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

        pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
        widgetView.setOnClickPendingIntent(R.id.widgetRenewButton, pIntent);

        // Before the first successful fetch, the texts are empty and both images use
        // R.drawable.empty.
        String widgetCityTitle = sp.getString("widget_city_title" + widgetID, context.getString(R.string.config_city_title_default));
        String   widgetTemperature = sp.getString(WIDGET_TEMPERATURE + widgetID, "");
        String widgetWeatherType = sp.getString(WIDGET_WEATHER_TYPE + widgetID, "");
        int widgetImageSun = sp.getInt(WIDGET_IMAGE_SUN + widgetID, R.drawable.empty);
        int widgetImageCloud = sp.getInt(WIDGET_IMAGE_CLOUD + widgetID, R.drawable.empty);
        String widgetTimeUpdate = sp.getString(WIDGET_TIME_UPDATE + widgetID, "");

        widgetView.setTextViewText(R.id.cityText, widgetCityTitle);
        widgetView.setTextViewText(R.id.temperatureTextView, widgetTemperature);
        widgetView.setTextViewText(R.id.weatherTypeTextView, widgetWeatherType);
        widgetView.setInt(R.id.imageSun, "setBackgroundResource", widgetImageSun);
        widgetView.setInt(R.id.imageCloud, "setBackgroundResource", widgetImageCloud);
        widgetView.setTextViewText(R.id.timeTextView, widgetTimeUpdate);
        // The clock text is taken at redraw time, and the minute alarm keeps it fresh.
        widgetView.setTextViewText(R.id.timeClock, getTimeClock());

        // The background resource is chosen by MyUtils.resourseSeason from today's date.
        widgetView.setInt(R.id.mainLinearLayout, "setBackgroundResource", MyUtils.resourseSeason(new Date(System.currentTimeMillis())));

        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    public static void updateWeather(Context context, int widgetID) {
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // When no city has been configured, the defaults come from string resources.
        String widgetCityId = sp.getString("widget_city_id" + widgetID, context.getString(R.string.config_city_id_default));
        String widgetCityTitle = sp.getString("widget_city_title" + widgetID, context.getString(R.string.config_city_title_default));

        Forecast forecast = new Forecast();
        forecast.setCityId(widgetCityId);
        forecast.setCityTitle(widgetCityTitle);

        boolean networkAvailable = false;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The fetch starts only when there is a connected active network. Otherwise a toast is
        // shown and nothing is stored.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            networkAvailable = true;
        }
        if (networkAvailable) {
            // The HTTP request runs off the main thread. The result comes back to onPostExecute on
            // the main thread.
            new FetchWeatherTask(widgetID, context).execute(forecast);
        } else {
            Toast.makeText(context, context.getString(R.string.toast_net_no_weather), Toast.LENGTH_SHORT).show();
        }
    }

    public static String getTimeClock() {
        // get current time
        Calendar calendar = Calendar.getInstance();
        int hour   = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String h = Integer.toString(hour);
        String m = Integer.toString(minute);

        // Pads to two digits, so 9:05 is shown as "09:05" and not "9:5".
        if (h.length() < 2)  h = "0" + h;
        if (m.length() < 2)  m = "0" + m;

        return  ("" + h + ":" + m);
    }


    /**
     * Carries the widget id and context through the background fetch, so the result is stored
     * under that widget's keys.
     */
    private static class FetchWeatherTask extends AsyncTask<Forecast,Void,Forecast> {

        private int mWidgetId;
        private RemoteViews mRemoteView;
        private Context mContext;

        public FetchWeatherTask(int widgetId, Context context) {
            mWidgetId = widgetId;
            mContext = context;
            // This view only carries the progress bar and renew button visibility changes in
            // onPostExecute.
            mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.widget_main);
        }

        @Override
        protected Forecast doInBackground(Forecast... params) {
            // Uses only the first Forecast passed to execute, which is already filled with the
            // city id and title.
            return new HttpQuery().fetchWeather(params[0]);
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(Forecast forecast) {
            // The button and spinner are restored first, so the spinner stops whether the fetch
            // succeeded or not.
            mRemoteView.setViewVisibility(R.id.progressBar, android.view.View.INVISIBLE);
            mRemoteView.setViewVisibility(R.id.widgetRenewButton, android.view.View.VISIBLE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            appWidgetManager.updateAppWidget(mWidgetId, mRemoteView);


            // A null result ends the task silently, without a toast, and keeps the old values.
            if (forecast == null) return;
            // All three values are needed to build the stored texts and images. If any is missing,
            // a failure toast is shown instead.
            if (forecast.getClouds() != null && forecast.getWeatherType() != null && forecast.getCurrentTemperature() != null) {

                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy     HH:mm");
                Date date = new Date(System.currentTimeMillis());
                String timeUpdate = mContext.getString(R.string.config_time_update_text) + "  " + df.format(date);

                SharedPreferences sp = mContext.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The temperature is stored with the R.string.celsy suffix appended, ready to be
                // shown.
                editor.putString(WIDGET_TEMPERATURE + mWidgetId, "" + forecast.getCurrentTemperature() + mContext.getString(R.string.celsy));
                editor.putString(WIDGET_WEATHER_TYPE + mWidgetId, forecast.getWeatherType());
                editor.putInt(WIDGET_IMAGE_SUN + mWidgetId, MyUtils.resourseSun(forecast.getClouds()));
                editor.putInt(WIDGET_IMAGE_CLOUD + mWidgetId, MyUtils.resourseCloud(forecast.getClouds()));
                editor.putString(WIDGET_TIME_UPDATE + mWidgetId, timeUpdate);
                // The values must be committed before updateWidget, because the redraw reads them
                // back from preferences.
                editor.commit();

                // This redraw also resets the widget's fetch alarm to the next interval boundary.
                updateWidget(mContext, appWidgetManager, mWidgetId);

            } else {
                Toast.makeText(mContext, mContext.getString(R.string.toast_net_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
