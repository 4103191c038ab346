package ru.brineria.pogodawife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import ru.brineria.pogodawife.activity.ConfigActivity;

/**
 * The start (see README): Robolectric plays the home screen and the system around the widget.
 * It places one widget, searches the city given as -Dcity, picks the first one found, saves,
 * and prints what the widget shows. The weather comes from -Dpogoda.server.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostExample {

    @Test
    public void placeWidgetAndPickCity() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(context, PogodaWidget.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Any id works once it is bound. The configuration screen is opened for the same id.
        int widgetId = 1;

        // the launcher binds the widget and the system enables and draws it
        widgets.bindAppWidgetId(widgetId, provider);
        // Same order as a launcher: enable, then update for the new id.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Runs both queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();

        // the launcher opens the configuration screen, the system's search hands it the query
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, ConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class, configure).setup();
        ConfigActivity activity = controller.get();
        // -Dcity sets the query, which defaults to "Сам".
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, System.getProperty("city", "Сам")));
        // Waits for the search task, so its list or its toast is shown before the checks below.
        Host.finishBackgroundWork();
        printToast();

        ListView list = (ListView) activity.findViewById(R.id.listResult);
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("found: " + list.getItemAtPosition(i));
        // There is nothing to pick when the search found nothing or the service failed. The widget
        // is then printed as it stands.
        if (list.getCount() > 0) {
            // a person taps the first city, then Save
            shadowOf(list).performItemClick(0);
            printToast();
            shadowOf(activity).clickMenuItem(R.id.menu_item_save);
            // Save starts the weather fetch, so this waits for it before the widget is read.
            Host.finishBackgroundWork();
            printToast();
        }

        View widget = widgets.getViewFor(widgetId);
        System.out.println("widget: city " + text(widget, R.id.cityText) + ", " + text(widget, R.id.temperatureTextView)
                + ", " + text(widget, R.id.weatherTypeTextView) + "; " + text(widget, R.id.timeTextView)
                + "; clock " + text(widget, R.id.timeClock));
    }

    /**
     * Number of toasts already seen, so each new toast is printed once.
     */
    private static int toastsSeen;

    private static void printToast() {
        // Only the newest toast is printed, even if several appeared since the last call.
        if (ShadowToast.shownToastCount() > toastsSeen)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toastsSeen = ShadowToast.shownToastCount();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
