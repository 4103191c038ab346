/*
 * Robolectric tests that bind one widget id to the provider and send it the broadcasts Android
 * would. They then read the drawn views from the shadow widget manager, scheduled alarms from the
 * shadow alarm manager, and toasts. Settings are seeded straight into the widget_pref file under
 * keys ending in the widget id. Weather comes from the local server started once per class, and
 * background work is held or drained through Host.
 */
package ru.brineria.pogodawife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import ru.brineria.pogodawife.activity.ConfigActivity;
import ru.brineria.pogodawife.util.MyUtils;

/** The widget on the home screen, driven by the broadcasts that Android sends it. */
@RunWith(RobolectricTestRunner.class)
public class PogodaWidgetTest {
    private static final int WIDGET_ID = 3;

    private Application app;
    private ComponentName provider;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences sp;

    @BeforeClass
    public static void startWeatherServer() throws Exception {
        Host.startWeatherServer();
    }

    @Before
    public void bindWidget() {
        app = RuntimeEnvironment.getApplication();
        provider = new ComponentName(app, PogodaWidget.class);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(WIDGET_ID, provider);
        sp = app.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void updateDrawsWidgetWithClickIntentsAndAutoUpdateAlarm() {
        // Interval index 2 is seeded, and the alarm checks below rely on it scheduling an hourly
        // auto-update.
        sp.edit().putString("widget_city_title" + WIDGET_ID, "Омск").putInt("widget_number_update" + WIDGET_ID, 2).commit();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));

        assertEquals("Омск", text(R.id.cityText));
        assertEquals(PogodaWidget.getTimeClock(), text(R.id.timeClock));
        // The background is compared by the resource it was created from, which must be today's
        // month drawable.
        assertEquals(MyUtils.resourseSeason(new Date()), shadowOf(widget().findViewById(R.id.mainLinearLayout).getBackground()).getCreatedFromResId());

        ScheduledAlarm alarm = alarm("ru.brineria.pogodawife.intent.action.auto_update_widget");
        // The auto-update alarm falls on a whole hour in the future, so its trigger time is an
        // exact multiple of 3600000 ms.
        assertEquals(0, alarm.getTriggerAtMs() % 3600000);
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // A tap on the widget body must open the configuration screen for this widget id.
        widget().findViewById(R.id.mainLinearLayout).performClick();
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(WIDGET_ID, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // "never": no auto-update alarm; after a reboot the widget is drawn again
        sp.edit().putInt("widget_number_update" + WIDGET_ID, 0).putString("widget_city_title" + WIDGET_ID, "Самара").commit();
        // The boot broadcast has no component, so it reaches the widget through whatever receiver
        // is registered for it. With interval 0, the redraw must leave no alarm scheduled at all.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Самара", text(R.id.cityText));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void renewButtonFetchesWeather() throws Exception {
        // 37050 is a city the local server has a forecast for, and the values asserted below come
        // from that forecast.
        sp.edit().putString("widget_city_id" + WIDGET_ID, "37050").putString("widget_city_title" + WIDGET_ID, "Ставрополь").commit();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));

        // Holding the executor keeps the fetch pending, so the in-progress state can be seen:
        // progress bar shown and renew button hidden.
        CountDownLatch release = Host.holdBackgroundWork();
        try {
            widget().findViewById(R.id.widgetRenewButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, widget().findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.INVISIBLE, widget().findViewById(R.id.widgetRenewButton).getVisibility());
        } finally {
            release.countDown();
        }
        Host.finishBackgroundWork();

        assertEquals(View.INVISIBLE, widget().findViewById(R.id.progressBar).getVisibility());
        // The temperature is shown with its sign and unit, and the two images are the ones MyUtils
        // picks for the forecast's code.
        assertEquals("+5°C", text(R.id.temperatureTextView));
        assertEquals("облачно, небольшой дождь", text(R.id.weatherTypeTextView));
        assertTrue(text(R.id.timeTextView).startsWith("Обновлено"));
        assertEquals(R.drawable.sunny, shadowOf(widget().findViewById(R.id.imageSun).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rain_min, shadowOf(widget().findViewById(R.id.imageCloud).getBackground()).getCreatedFromResId());
    }

    @Test
    public void failedRefreshToastsAndKeepsWeather() throws Exception {
        // a city that the weather service doesn't know
        sp.edit().putString("widget_city_id" + WIDGET_ID, "1").commit();
        // The update broadcast draws the widget before the refresh, so the empty temperature
        // checked later is the initial drawing.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        PogodaWidget.updateWeather(app, WIDGET_ID);
        Host.finishBackgroundWork();
        assertEquals(app.getString(R.string.toast_net_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.temperatureTextView));
        // A failed fetch must not store a temperature for this widget.
        assertFalse(sp.contains("widget_temperature" + WIDGET_ID));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the no-weather toast is expected at once, with no background
        // work drained.
        shadowOf(cm).setActiveNetworkInfo(null);
        PogodaWidget.updateWeather(app, WIDGET_ID);
        assertEquals(app.getString(R.string.toast_net_no_weather), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clockAlarmRedrawsEveryMinuteUntilDisabled() throws Exception {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ScheduledAlarm alarm = alarm("ru.brineria.pogodawife.intent.action.update_widget");
        // The clock alarm fires on the next whole minute, at most 60000 ms from now.
        assertEquals(0, alarm.getTriggerAtMs() % 60000);
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 60000);

        // Firing the alarm must redraw the clock and schedule the next one. alarm throws if no
        // such alarm is scheduled.
        alarmManager().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PogodaWidget.getTimeClock(), text(R.id.timeClock));
        alarm("ru.brineria.pogodawife.intent.action.update_widget");

        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling the last widget must cancel every alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void deletingWidgetRemovesOnlyItsSettings() {
        // The nine per-widget keys are stored for this id and the next. String values suffice
        // because only key presence is checked.
        String[] keys = {"widget_city_id", "widget_city_title", "widget_city_region", "widget_number_update",
                "widget_temperature", "widget_weather_type", "widget_image_sun", "widget_image_cloud", "widget_time_update"};
        SharedPreferences.Editor editor = sp.edit();
        for (String key : keys)
            editor.putString(key + WIDGET_ID, "").putString(key + (WIDGET_ID + 1), "");
        editor.commit();

        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));

        for (String key : sp.getAll().keySet())
            assertTrue(key, key.endsWith(String.valueOf(WIDGET_ID + 1)));
        // Only the nine keys of the other id may remain.
        assertEquals(9, sp.getAll().size());
    }

    private void send(Intent intent) {
        // The explicit component sends the broadcast straight to the widget provider. Idling the
        // main looper runs its onReceive before the test continues.
        app.sendBroadcast(intent.setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widget() {
        return widgets.getViewFor(WIDGET_ID);
    }

    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    /**
     * Finds the alarm whose pending intent carries the given action, and fails the test when none
     * is scheduled.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : alarms()) {
            PendingIntent operation = alarm.operation;
            if (action.equals(shadowOf(operation).getSavedIntent().getAction()))
                return alarm;
        }
        throw new AssertionError("no alarm for " + action);
    }
}
